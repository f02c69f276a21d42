import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point and application controller.
 *
 * Wires together the loading, menu and game screens, keeps the
 * settings and registration data in record stores and sends score
 * and registration requests through an {@link HttpFetcher}.
 */
public class sgMIDlet extends MIDlet implements CommandListener {
  private int rankingCount       = 0;
  private int slotCount       = 5;
  public boolean trialFlag = false;
  public int startLevel = 0;
  public int level     = 1;
  public int points   = 0;

  private final static String storePrefix      = new String("mxb_xb1_");
  private final static String appRecordName      = new String("a"+storePrefix+"app");
  private final static String settingsRecordName  = new String(storePrefix+"set");

  private Dictionary strings;
  public String language = null;

  private Display display;
  private GameScreen loadingScreen = null;
  private GameplayCanvas gameplay = null;
  private MenuScreen listScreen = null;
  private Canvas gameCanvas = null;
  private Canvas listCanvas = null;

  private Command exitCommand;
  private Command primaryCommand;
  private Command pauseCommand;
  private Command resumeCommand;
  private Command okCommand;
  private Command mainMenuCommand;
  private Command backCommand;
  private Command goCommand;

  private TextField nameField;

  public boolean menuIdle = true;

  public boolean fullCanvas = false;
  private boolean configured   = false;
  private boolean initialized  = false;
  private boolean pendingAlert = false;
  private boolean exitAllowed  = true;

  Alert alert = new Alert("message");
  public boolean showLogo   = true;
  public boolean smallScreen = false;
  private int listIndex = -1;
  private int menuIndex   = 0;
  private int device    = 0;
  public int softKeyAnchor    = 0;
  public int screenWidth  = 0;
  public int screenHeight = 0;

  private boolean cancelled     = false;
  private boolean requestInFlight = false;
  private boolean nameSaved    = false;

  private final HttpFetcher httpClient;
  private String scoreUrl = new String("http://www.game-server.example/xmasballs/srv");
  private String regUrl = new String("http://www.game-server.example/reg/srv");

  private Form nameForm       = null;
  public  String playerName      = null;
  private TimedName[] ranking     = null;
  private TextField serialField     = null;
  private TextField activationField = null;

  private StringItem idItem;
  private StringItem keyItem;

  private Form serialForm;
  private Form activationForm;

  private String registrationId = null;
  private String registrationKey = null;
  private String receipt     = null;

  public boolean unregistered = true;
  public boolean demoMode = true;

  /**
   * Creates the HTTP client for the score service.
   */
  public sgMIDlet() {
    httpClient = new HttpFetcher(scoreUrl);
  }

  /**
   * Initializes the application on its first start; later calls
   * do nothing.
   */
  protected final void startApp() {
    if (!initialized) initialize();
  }

  /**
   * Pauses a running game when the application is moved to the
   * background.
   */
  protected final void pauseApp() {
    if (!menuIdle) {
      pauseGame(false);
    }
  }

  /**
   * Stops a running game, saves the settings when allowed and
   * drops the references to the screens.
   * @param unconditional indicates whether shutdown is forced without opportunity to cancel
   */
  protected final void destroyApp(boolean unconditional) {
    if (gameplay != null) {
      gameplay.showMessage(null, 0, 1);
      gameplay.resetState();
      gameplay.exitGame();
    }

    if (exitAllowed) saveSettings();

    display.setCurrent(null);
    loadingScreen = null;
    listScreen  = null;
    gameplay  = null;
    display   = null;
  }

  /**
   * Performs first-time setup of the MIDlet and UI.
   * Detects the device, loads the registration data and the
   * persisted settings, builds the commands and forms and
   * chooses the initial screen.
   */
  public final void initialize() {
    display = Display.getDisplay(this);

    device  = detectDevice();
    goCommand = new Command("GO!", Command.OK, 1);

    showSplash();

    loadingScreen.setCountdown(-1, 30);

    if (!loadRecord())
      generateId();
    else
      validateKey();

    boolean isFreshInstall = false;
    if (!loadSettings()) {
      isFreshInstall = true;

      language = new String("EnUs");
      playerName = new String("*");
      receipt = new String("0");
      level  = 1;
      points = 0;
    }
    else
      configured = true;

    if (language.compareTo("Ita") != 0) language  = new String("EnUs");
    strings = new Dictionary(language);

    applyDevice(device);

    initialized = true;

    setScreenSize(loadingScreen.canvas.getWidth(), loadingScreen.canvas.getHeight());

    if (isFreshInstall && device > 0) {
      loadingScreen.setCountdown(0, 0);
    }
    else if (device > 0) {
      leaveGame();
    }
    else
      showScreen(Dictionary.DEVICE_SELECT);
  }

  /**
   * Detects the device type from the platform name and returns
   * a corresponding code (0 when unknown).
   */
  private int detectDevice() {
    int deviceType    = 0;

    softKeyAnchor    = Graphics.RIGHT;
    smallScreen = false;

    try {
      String platform = System.getProperty("microedition.platform").toLowerCase();

      if (platform.indexOf("nokia") > -1) {
        if (platform.startsWith("nokia3650") || platform.startsWith("nokia3600"))
        {
          deviceType = 204;
          showLogo   = false;
        } else deviceType = 201;
      } else if (platform.indexOf("nec") > -1)  deviceType = 205;
      else if (platform.indexOf("sonyericsson") > -1)
      {
        if (platform.indexOf("p910") > -1) deviceType = 206;
        else deviceType = 202;
      }
    } catch (Exception e) {
      deviceType = 0;
    }
    return deviceType;
  }

  /**
   * Apply device-specific UI and layout settings.
   *
   * Adjusts the layout flags (showLogo, smallScreen, softKeyAnchor)
   * for the device and rebuilds the commands and forms.
   *
   * @param deviceCode numeric device identifier (0 = unknown)
   */
  private void applyDevice(int deviceCode) {
    showLogo   = true;
    smallScreen = false;
    softKeyAnchor    = Graphics.RIGHT;

    if (deviceCode == 204)
    {
      showLogo = false;
    }
    else if (deviceCode
        > 204 &&
        208 > deviceCode)
    {
      softKeyAnchor = Graphics.LEFT;
    }
    else if (deviceCode > 207 && 211 > deviceCode)
    {
      smallScreen = true;
    }
    else if (deviceCode == 211)
    {
      smallScreen = true;
      softKeyAnchor   = Graphics.HCENTER;
    }

    device = deviceCode;

    if (listScreen != null) {
      ((CommandCanvas) listCanvas).unregisterCommand(primaryCommand);
      ((CommandCanvas) listCanvas).unregisterCommand(backCommand);

      buildForms();

      ((CommandCanvas) listCanvas).registerCommand(primaryCommand);
    } else
      buildForms();
  }

  public final void setScreenSize(int w, int h) {
    screenWidth = w;

    screenHeight = (device != 206 && device > 0) || h < 250 ? h : 164;
  }

  private void buildForms() {
    mainMenuCommand = new Command(strings.getEntry(Dictionary.MAIN_MENU), Command.BACK, 2);
    pauseCommand  = new Command(strings.getEntry(Dictionary.OPTIONS), Command.OK, 1);
    resumeCommand = new Command(strings.getEntry(Dictionary.RESUME), Command.OK, 1);

    exitCommand  = new Command(strings.getEntry(Dictionary.EXIT), Command.BACK, 2);

    if (smallScreen)
      primaryCommand = new Command(strings.getEntry(Dictionary.OPTIONS), Command.OK, 1);
    else
      primaryCommand = new Command(strings.getEntry(Dictionary.SELECT), Command.OK, 1);


    okCommand = new Command(strings.getEntry(Dictionary.OK), Command.BACK, 2);
    backCommand = new Command(strings.getEntry(Dictionary.BACK), Command.BACK, 2);

    nameField = new TextField(strings.getEntry(Dictionary.PLAYER_NAME), "", 20, TextField.ANY);

    idItem  = new StringItem(strings.getEntry(Dictionary.REGISTRATION_ID)+": ", registrationId);
    keyItem = new StringItem(strings.getEntry(Dictionary.ACTIVATION)+": ", strings.getEntry(Dictionary.ACTIVATION_INFO));

    serialField   = new TextField(strings.getEntry(Dictionary.REGISTRATION_KEY)+":", "", 11, TextField.ANY);
    activationField = new TextField(strings.getEntry(Dictionary.CD_KEY)+":", "", 16, TextField.ANY);

    serialForm = new Form(strings.getEntry(Dictionary.ENTER_KEY));
    serialForm.addCommand(okCommand);
    serialForm.addCommand(backCommand);
    serialForm.append(idItem);
    serialForm.append(serialField);
    serialForm.setCommandListener(this);

    activationForm = new Form(strings.getEntry(Dictionary.ACTIVATION));
    activationForm.addCommand(okCommand);
    activationForm.addCommand(backCommand);
    activationForm.append(activationField);
    activationForm.append(keyItem);
    activationForm.setCommandListener(this);

    nameForm = new Form(strings.getEntry(Dictionary.SEND_SCORE));
    nameForm.addCommand(okCommand);
    nameForm.addCommand(backCommand);
    nameForm.append(nameField);
    nameForm.setCommandListener(this);
  }

  /**
   * Exits the application.
   *
   * Shows a popup on the menu screen and, if it returns true,
   * calls {@link #destroyApp(boolean)} and
   * {@link javax.microedition.midlet.MIDlet#notifyDestroyed()}.
   * Exceptions during shutdown are printed to standard output.
   */
  public final void exitApp() {
    if (confirm(strings.getEntry(Dictionary.PLEASE_WAIT), listScreen)) {
      try {
        destroyApp(false);
        notifyDestroyed();
      } catch (Exception x) {
        System.out.println("Unable to exit application\n" + x);
      }
    }
  }

  /**
   * Shows a popup message on the menu screen.
   *
   * @param text the message to display in the popup (may be null)
   * @param screen target screen to show popup; must not be null
   * @return the result reported by the menu screen
   */
  private static boolean confirm(String text, MenuScreen screen) {
    return screen.showPopup(text, 0, 1);
  }

  /**
   * Handles command actions delivered by the UI framework and
   * dispatches them to the matching handlers.
   */
  public final void commandAction(Command command, Displayable screen) {
    if (command == mainMenuCommand && gameplay != null) {
      gameplay.exitGame();
    } else if (command == okCommand) {
      if (screen == serialForm) {
        checkSerial();
      } else if (screen == activationForm) {
        submitActivation();
      } else if (screen == nameForm) {
        if (requestInFlight) {
          showAlert(strings.getEntry(Dictionary.CONNECTING), false, nameForm, 5000);
        } else {
          submitScore();
        }
      }
    } else
    if (command == pauseCommand) {
      pauseGame(false);
    } else if (command == resumeCommand) {
      resumeGame();
    } else if (command == goCommand) {
      continueLoading();
    } else if (command == exitCommand) {
      if (listScreen != null) {
        if (listScreen.getPriority() == Dictionary.MAIN_MENU) {
          if (checkCancelled()) {
            confirm(null, listScreen);
            showAlert("connection cancelled by user", true, listScreen.canvas, 5000);
            return;
          }
          showScreen(Dictionary.EXIT);
        } else if (listScreen.getPriority() == Dictionary.EXIT)
          exitApp();
      }
    } else if (command == backCommand) {
      if (screen == nameForm) {
        display.setCurrent(listScreen.canvas);
      } else if (listScreen.getPriority() == Dictionary.VIEW_RANKING) {
        checkCancelled();
        showScreen(Dictionary.ONLINE);
      } else if (screen == serialForm || screen == activationForm)
        showScreen(Dictionary.REGISTRATION);
      else if (listScreen.getPriority() == Dictionary.OPTIONS ||
                 listScreen.getPriority() == Dictionary.ONLINE ||
                 listScreen.getPriority() == Dictionary.EXIT ||
                 listScreen.getPriority() == Dictionary.LEVEL_SELECT ||
                 listScreen.getPriority() == Dictionary.REGISTRATION) {
        showScreen(Dictionary.MAIN_MENU);
      } else {
        showScreen(Dictionary.OPTIONS);
      }
    }
  }

  /**
   * Central dispatcher for the items chosen in the menus.
   * Executes navigation, forms, network requests and device
   * selection based on {@code action}.
   */
  public final void handleAction(short action, Displayable screen) {
    if (action == Dictionary.EXIT) {
      commandAction(exitCommand, screen);
    } else if (action == Dictionary.BACK) {
      commandAction(backCommand, screen);
    } else if (action == Dictionary.ITALIAN) {
      if (confirm(strings.getEntry(Dictionary.PLEASE_WAIT), listScreen)) setLanguage("Ita");
    } else if (action == Dictionary.ENGLISH) {
      if (confirm(strings.getEntry(Dictionary.PLEASE_WAIT), listScreen)) setLanguage("EnUs");
    } else if (action == Dictionary.OPTIONS) {
      showScreen(Dictionary.OPTIONS);
    } else if (action == Dictionary.REGISTRATION_INFO) {
      showAlert(
           strings.getEntry(Dictionary.REGISTRATION_ID)+
           ": "+
           registrationId+
           (unregistered ? "\n\nstatus: NOT REGISTERED" : "\n\nstate: REGISTERED\n\n"+
           strings.getEntry(Dictionary.REGISTRATION_KEY)+
           ": "+
           registrationKey),
            true,
            listScreen.canvas,
            5000);
    } else if (action == Dictionary.ENTER_KEY) {
      showSerialForm();
    } else if (action == Dictionary.ACTIVATION) {
      showActivationForm();
    } else if (action == Dictionary.REGISTRATION) {
      if (demoMode)
        showScreen(Dictionary.REGISTRATION);
      else
        showSerialForm();
    } else if (action == Dictionary.INTRO) {
      showSplash();
    } else if (action == Dictionary.HELP) {
      showWaitScreen();
    } else if (action == Dictionary.LANGUAGE) {
      showScreen(Dictionary.LANGUAGE);
    } else if (action == Dictionary.ONLINE) {
      showScreen(Dictionary.ONLINE);
    } else if (action == Dictionary.DEVICE_SELECT) {
      showScreen(Dictionary.DEVICE_SELECT);
    } else if (action == Dictionary.PLAY) {
      showScreen(Dictionary.LEVEL_SELECT);
    } else if (action == Dictionary.SEND_SCORE) {
      showNameForm((byte)0);
    } else if (action == Dictionary.VIEW_RANKING) {
      sendIdRequest();
    } else if (action == Dictionary.RECEIPT) {
      showAlert(
           strings.getEntry(Dictionary.RECEIPT_TITLE)+
           
           "\n---------\n"+
           strings.getEntry(Dictionary.RECEIPT)+
           ": "+
           receipt,
           true, listScreen.canvas, 5000);
    } else if (action > 200 && action < 300) {
      applyDevice(action);
      setScreenSize(listScreen.canvas.getWidth(), listScreen.canvas.getHeight());
      listScreen.destroy();
      listScreen = null;

      if (configured)
        showScreen(Dictionary.OPTIONS);
      else
        showSplash();
    } else if (action > 300 && action < 400) startGame(action - 301);
  }

  /**
   * Set the current language for UI strings. Rebuilds the
   * commands and forms when the language changes and then shows
   * the options menu, or the main menu on the first setup.
   *
   * @param lang language code (e.g., "EnUs", "Ita")
   */
  public final void setLanguage(String lang) {
    boolean wasConfigured = configured;

    configured = true;

    if (!language.equals(lang)) {
      language  = new String(lang);
      strings  = new Dictionary(language);

      ((CommandCanvas)listCanvas).unregisterCommand(primaryCommand);
      ((CommandCanvas)listCanvas).unregisterCommand(backCommand);

      buildForms();

      ((CommandCanvas)listCanvas).registerCommand(primaryCommand);
    }

    if (wasConfigured)
      showScreen(Dictionary.OPTIONS);
    else
      showScreen(Dictionary.MAIN_MENU);
  }

  /**
   * Show the form for entering the player name before a score
   * is sent, unless a cancelled request is still pending.
   */
  private void showNameForm(byte index) {
    if (listScreen != null) menuIndex = listScreen.getSelected();

    if (cancelled) {
      showAlert("trying 2 cancel previous connection.. retry please", true, listScreen.canvas, 5000);
    } else {
      nameField.setString(playerName);
      display.setCurrent(nameForm);
    }
  }

  /**
   * Display the splash/loading screen with the first background
   * image, unless a loading screen is already shown.
   */
  private void showSplash() {
    if (loadingScreen != null) return;

    if (listScreen != null) listIndex = listScreen.getSelected();

    showLoader((byte)0, "/sfondo1.png");

    loadingScreen.setCountdown(0, 0);
  }

  /**
   * Display the loading screen of type 3 with the first
   * background image, unless a loading screen is already shown.
   */
  private void showWaitScreen() {
    if (loadingScreen != null) return;

    if (listScreen != null) listIndex = listScreen.getSelected();

    showLoader((byte)3, "/sfondo1.png");
  }

  /**
   * Create and present a {@link GameScreen} of the given type
   * with the given background image and the GO! command.
   */
  private void showLoader(byte index, String bg) {
    Canvas canvas = createCanvas();

    loadingScreen = new GameScreen(this, strings, canvas, 0x000099, 0xffffff, 0xffff00, 0xffff00);

    ((CommandCanvas)canvas).setDefaultScreen(loadingScreen);
    ((CommandCanvas)canvas).registerCommand(goCommand);

    loadingScreen.setMode(index, bg);

    display.setCurrent(loadingScreen.canvas);
  }

  /**
   * Continue the loading sequence by transitioning between
   * loading stages. When loading completes the application
   * leaves the loading screen for the menus.
   */
  public final void continueLoading() {
    loadingScreen.setCountdown(0, 0);

    if (initialized) {
      if (loadingScreen.getMode() == 0)
        loadingScreen.setMode((byte)4, "/sfondo2.png");
      else {
        loadingScreen.stop();
        leaveGame();
      }
    } else
      loadingScreen.setCountdown(5, 0);
  }

  /**
   * Show the language menu on the first setup or the main menu
   * otherwise, and release the game screen.
   */
  public final void leaveGame() {
    System.gc();

    if (!configured) showScreen(Dictionary.LANGUAGE);
    else
    showScreen(Dictionary.MAIN_MENU);

    if (gameplay != null) {
      gameplay.release();
      gameplay = null;
      gameCanvas = null;
    }

    System.gc();
  }

  /**
   * Show one of the application's menu screens.
   * Builds the menu contents for the requested {@code slot},
   * attaches the matching commands and makes the menu current.
   */
  public final void showScreen(short slot) {
    int index = 0;

    if (listScreen == null) {
      listCanvas = createCanvas();

      listScreen = new MenuScreen(this, listCanvas);

      ((CommandCanvas)listCanvas).setCommandHandler(listScreen);
      listScreen.setBackgroundImage("/sfondo1.png");

      ((CommandCanvas)listCanvas).registerCommand(primaryCommand);
    } else {
      index = listScreen.getSelected();
      listScreen.clear();

      Command command;

      if ((command = listScreen.getCommand(Command.BACK)) != null) {
        if (command == backCommand)
          ((CommandCanvas)listCanvas).unregisterCommand(backCommand);
        else
          ((CommandCanvas)listCanvas).unregisterCommand(exitCommand);
      }
    }

    listScreen.setTitleLayout(8, Graphics.HCENTER);

    if (slot == Dictionary.MAIN_MENU) {
      ((CommandCanvas)listCanvas).registerCommand(exitCommand);

      listScreen.addItem(strings.getEntry(Dictionary.HELP), null, Dictionary.HELP);
      listScreen.addItem(strings.getEntry(Dictionary.OPTIONS), null, Dictionary.OPTIONS);
      listScreen.addItem(strings.getEntry(Dictionary.PLAY), null, Dictionary.PLAY);
      listScreen.addItem(strings.getEntry(Dictionary.ONLINE), null, Dictionary.ONLINE);

      if (demoMode)
        listScreen.addItem(strings.getEntry(Dictionary.REGISTRATION), null, Dictionary.REGISTRATION);
      else if (unregistered)
        listScreen.addItem(strings.getEntry(Dictionary.REGISTER), null, Dictionary.REGISTRATION);

      listScreen.addItem(strings.getEntry(Dictionary.INTRO), null, Dictionary.INTRO);

      if (exitAllowed)
        listScreen.addItem(strings.getEntry(Dictionary.SAVE_AND_EXIT), null, Dictionary.EXIT);
      else
        listScreen.addItem(strings.getEntry(Dictionary.EXIT), null, Dictionary.EXIT);

      if (unregistered)
        listScreen.setTitle(strings.getEntry(Dictionary.DEMO)+" - "+strings.getEntry(Dictionary.MAIN_MENU));
      else
        listScreen.setTitle(strings.getEntry(Dictionary.MAIN_MENU));

      if (listIndex >= 0)
        listScreen.setSelected(listIndex);
      else
        listScreen.setSelected(2);
    } else if (slot == Dictionary.OPTIONS) {
      listIndex = index;

      ((CommandCanvas)listCanvas).registerCommand(backCommand);

      if (language.equals("EnUs"))
        listScreen.addItem(strings.getEntry(Dictionary.LANGUAGE) + " " + strings.getEntry(Dictionary.ENGLISH), null, Dictionary.LANGUAGE);
      else
        listScreen.addItem(strings.getEntry(Dictionary.LANGUAGE) + " " + strings.getEntry(Dictionary.ITALIAN), null, Dictionary.LANGUAGE);

      listScreen.addItem(strings.getEntry(Dictionary.DEVICE_SELECT), null, Dictionary.DEVICE_SELECT);
      listScreen.addItem(strings.getEntry(Dictionary.BACK), null, Dictionary.BACK);
      listScreen.setTitle(strings.getEntry(Dictionary.OPTIONS));
      if (menuIndex > 0) listScreen.setSelected(menuIndex);
    } else if (slot == Dictionary.ONLINE) {
      listIndex = index;

      ((CommandCanvas)listCanvas).registerCommand(backCommand);

      if (points > 0) listScreen.addItem(strings.getEntry(Dictionary.SEND_SCORE), null, Dictionary.SEND_SCORE);

      listScreen.addItem(strings.getEntry(Dictionary.VIEW_RANKING), null, Dictionary.VIEW_RANKING);

      if (receipt.length() > 2)
        listScreen.addItem(strings.getEntry(Dictionary.RECEIPT), null, Dictionary.RECEIPT);

      listScreen.addItem(strings.getEntry(Dictionary.BACK), null, Dictionary.BACK);

      listScreen.setTitle(strings.getEntry(Dictionary.ONLINE)+": "+Utils.formatGrouped(points));

      if (menuIndex > 0) listScreen.setSelected(menuIndex);
    } else if (slot == Dictionary.VIEW_RANKING) {
      listIndex = index;

      ((CommandCanvas)listCanvas).registerCommand(backCommand);

      for (int i = 0; i < rankingCount; i++)
      listScreen.addItem(ranking[i].name+":", ""+ranking[i].timestamp, (short)(i+1));

      listScreen.addItem(strings.getEntry(Dictionary.BACK), null, Dictionary.BACK);
      listScreen.setTitle(strings.getEntry(Dictionary.RANKING)+" "+rankingCount);
    } else if (slot == Dictionary.REGISTRATION) {
      listIndex = index;

      ((CommandCanvas)listCanvas).registerCommand(backCommand);

      listScreen.addItem(strings.getEntry(Dictionary.REGISTRATION_INFO), null, Dictionary.REGISTRATION_INFO);

      if (unregistered) {
        listScreen.addItem(strings.getEntry(Dictionary.ENTER_KEY), null, Dictionary.ENTER_KEY);
        listScreen.addItem(strings.getEntry(Dictionary.ACTIVATION), null, Dictionary.ACTIVATION);
      }

      listScreen.addItem(strings.getEntry(Dictionary.BACK), null, Dictionary.BACK);
      listScreen.setTitle(strings.getEntry(Dictionary.REGISTRATION));

      if (menuIndex > 0) listScreen.setSelected(menuIndex);
    } else {
      if (slot == Dictionary.LANGUAGE) {
        menuIndex = index;

        if (configured) {
          ((CommandCanvas)listCanvas).registerCommand(backCommand);
          if (language.equals("EnUs")) {
            listScreen.addItem(strings.getEntry(Dictionary.ITALIAN), null, Dictionary.ITALIAN);
          } else
            listScreen.addItem(strings.getEntry(Dictionary.ENGLISH), null, Dictionary.ENGLISH);

          listScreen.addItem(strings.getEntry(Dictionary.BACK), null, Dictionary.BACK);
        } else {
          listScreen.addItem(strings.getEntry(Dictionary.ITALIAN), null, Dictionary.ITALIAN);
          listScreen.addItem(strings.getEntry(Dictionary.ENGLISH), null, Dictionary.ENGLISH);
        }
      } else if (slot == Dictionary.DEVICE_SELECT) {
        menuIndex = index;

        listScreen.setTitleLayout(8, Graphics.LEFT);

        if (device > 0)
          ((CommandCanvas)listCanvas).registerCommand(backCommand);

        listScreen.addItem("Default/midp1/Nokia", null, (short)201);
        listScreen.addItem("S.E. s-k700/500-508", null, (short)202);
        listScreen.addItem("S.E. z1010", null, (short)203);
        listScreen.addItem("Nokia 3600/3650", null, (short)204);
        listScreen.addItem("S.E. p900-910/f-z500", null, (short)205);
        listScreen.addItem("S.E. p9xx FLIP CLOSED", null, (short)206);
        listScreen.addItem("Nec", null, (short)207);
        listScreen.addItem("Siem cx65", null, (short)208);
        listScreen.addItem("Moto v300-600", null, (short)209);
        listScreen.addItem("Moto v80/e398/a760", null, (short)210);
        listScreen.addItem("Moto v980", null, (short)211);

        if (device > 200) listScreen.setSelected(device - 201);
      } else if (slot == Dictionary.LEVEL_SELECT) {
        menuIndex = index;

        ((CommandCanvas)listCanvas).registerCommand(backCommand);

        for (int i = 0; i < slotCount; i++)
          if (level >= i) listScreen.addItem(strings.getEntry(Dictionary.FIRST_LEVEL+i), null, (short)(301+i));

        listScreen.addItem(strings.getEntry(Dictionary.BACK), null, Dictionary.BACK);
      } else if (slot == Dictionary.EXIT) {
        listIndex = listScreen.getSelected();

        if (exitAllowed) {
          ((CommandCanvas)listCanvas).registerCommand(backCommand);
          listScreen.addItem(strings.getEntry(Dictionary.SAVE_AND_EXIT), null, Dictionary.EXIT);
          listScreen.addItem(strings.getEntry(Dictionary.BACK), null, Dictionary.BACK);
        } else
          listScreen.addItem(strings.getEntry(Dictionary.EXIT), null, Dictionary.EXIT);
      }

      listScreen.setTitle(strings.getEntry(slot));
    }

    listScreen.setPriority(slot);
    listScreen.showPopup(null, 0, 0);

    if (loadingScreen != null) {
      loadingScreen.release();
      loadingScreen = null;
    }

    if (pendingAlert) {
      display.setCurrent(alert, listScreen.canvas);

      pendingAlert = false;
    } else display.setCurrent(listScreen.canvas);
  }

  public final void showAlert(String info, boolean wait, Displayable canvas, int timeout) {
    if (info != null) alert.setString(info);

    if (wait)
      alert.setTimeout(Alert.FOREVER);
    else
      alert.setTimeout(timeout);

    if (canvas != null) {
      pendingAlert = false;

      // MicroEmulator's setCurrent(Alert, Displayable) leaves a shown form's
      // text field holding the keys: hide the form first, then show the alert
      display.setCurrent(canvas);
      display.setCurrent(alert);
    } else
      pendingAlert = true;
  }

  public final void startGame(int level) {
    startLevel = level;

    if (listScreen != null) {
      confirm(strings.getEntry(Dictionary.PLEASE_WAIT), listScreen);
      listScreen.destroy();
      listScreen = null;
    }

    menuIdle = false;
    System.gc();

    gameCanvas = createCanvas();
    gameplay = new GameplayCanvas(this, strings, gameCanvas);

    ((CommandCanvas)gameCanvas).setScreen(gameplay);
    ((CommandCanvas)gameCanvas).registerCommand(pauseCommand);
    ((CommandCanvas)gameCanvas).registerCommand(mainMenuCommand);

    display.setCurrent(gameCanvas);

    gameplay.showTitle();
  }

  public final void pauseGame(boolean active) {
    if (gameplay != null) {
      menuIdle = true;

      ((CommandCanvas)gameCanvas).unregisterCommand(pauseCommand);

      if (gameplay.isRunning() || active) ((CommandCanvas)gameCanvas).registerCommand(resumeCommand);

      gameplay.pauseGame();
    }
  }

  public final void resumeGame() {
    if (gameplay != null && gameplay.isRunning()) {
      ((CommandCanvas)gameCanvas).unregisterCommand(resumeCommand);
      ((CommandCanvas)gameCanvas).registerCommand(pauseCommand);

      menuIdle = false;

      gameplay.resumeGame();
    }
  }

  /**
   * Creates the canvas suited to the device: a SoftKeyCanvas when
   * Nokia's FullCanvas is available, else a MainCanvas when
   * GameCanvas is available, else an {@link AppCanvas}.
   * {@code fullCanvas} is false only in the last case.
   */
  private Canvas createCanvas() {
    fullCanvas = true;

    try {
      Class.forName("com.nokia.mid.ui.FullCanvas");

      return (Canvas)Class.forName("SoftKeyCanvas").newInstance();
    } catch (Exception e) {
      try {
        Class.forName("javax.microedition.lcdui.game.GameCanvas");

        return (Canvas)Class.forName("MainCanvas").newInstance();

      } catch (Exception e1) {
        fullCanvas = false;

        return new AppCanvas();
      }
    }
  }

  /**
   * Show the registration key entry form, or a message when the
   * form is not available.
   */
  private void showSerialForm() {
    if (demoMode) {
      if (listScreen != null) listIndex = listScreen.getSelected();
      display.setCurrent(serialForm);
    } else
      showAlert(strings.getEntry(Dictionary.REGISTRATION_CLOSED), true, listScreen.canvas, 1000);
  }

  /**
   * Validate the entered registration key. On success the
   * registration record is saved and the main menu is shown.
   */
  private void checkSerial() {
    registrationKey = new String(serialField.getString());

    if (validateKey()) {
      showAlert(strings.getEntry(Dictionary.REGISTRATION)+": "+strings.getEntry(Dictionary.OK)+"!!", true, null, 1000);
      showScreen(Dictionary.MAIN_MENU);

      saveRecord();
    } else
      showAlert(strings.getEntry(Dictionary.REGISTRATION)+": "+strings.getEntry(Dictionary.FAILED)+"!!", true, listScreen.canvas, 1000);
  }

  /**
   * Generate a pseudo-random eight character registration
   * identifier of digits and lowercase letters, store it as both
   * id and key and save the registration record.
   */
  private void generateId() {
    StringBuffer temp = new StringBuffer(8);

    for (int i = 0; i < 8; ++i) {
      switch(Utils.randomInRange(1, 2)) {
        case 1: temp.append((char)Utils.randomInRange(48, 57));
           break;
        case 2: temp.append((char)Utils.randomInRange(97, 122));
      }
    }

    registrationId = new String(temp.toString());
    registrationKey = new String(temp.toString());

    saveRecord();
  }

  /**
   * Checks the registration key against the registration id.
   * The key must have 11 characters; the positions and shifts
   * used to decode it are themselves encoded in the key.
   * Sets {@code unregistered} to false when validation passes.
   */
  private boolean validateKey() {
    int a0 = 0;
    int a1 = 0;
    int a3 = 0;

    if (registrationId == null || registrationKey == null) return false;

    if (registrationKey.startsWith(registrationId)) return false;
    else
    if (registrationKey.length() != 11) return false;

    char c = registrationKey.charAt(0);

    while (Utils.cycleChar(c, 7, true, false) > '0') {
      c = Utils.cycleChar(c, 7, true, false);
    }

    a1 = c - '0';

    c = registrationKey.charAt(a1);

    while (Utils.cycleChar(c, 1, true, false) >= '/') {
      c = Utils.cycleChar(c, 1, true, false);
      a0++;
    }

    a0--;

    c = registrationKey.charAt(a1 + 3);

    while (Utils.cycleChar(c, 4, true, false) > '0')
      c = Utils.cycleChar(c, 4, true, false);

    a3 = c - '0';

    boolean sw = true;

    int c1 = 0;
    int ctr = 0;

    for (int i = 1; i < 11; ++i) {
      if (i == a1 || i == a1 + 3) ++i;

      c = registrationKey.charAt(i);

      if (ctr >= a3) {
        sw = !sw;
        ctr = 0;
      }

      c = Utils.cycleChar(c, a0, sw, true);

      ctr++;

      if (c != registrationId.charAt(c1)) return false;

      c1++;
    }

    unregistered = false;

    return true;
  }

  /**
   * Attempt to load the registration record from the record
   * store. Returns true on success and populates
   * {@code registrationId} and {@code registrationKey}.
   */
  private boolean loadRecord() {
    RecordStoreManager recordManager = new RecordStoreManager();

    boolean result = false;

    if (recordManager.openStore(appRecordName, false)) {
      try {
        registrationId = new String(recordManager.getRecord(1));
        registrationKey = new String(recordManager.getRecord(2));

        recordManager.closeStore();

        result = true;
      } catch (Exception e) {
        recordManager.closeStore();
      }
    }

    return result;
  }

  private void saveRecord() {
    RecordStoreManager recordManager = new RecordStoreManager();

    recordManager.deleteStore(appRecordName);

    recordManager.openStore(appRecordName, true);

    recordManager.addRecords(new String[] {
      registrationId,
      registrationKey
    });

    recordManager.closeStore();
  }

  /**
   * Load persisted game settings (language, device, player name,
   * points, level, trial flag, receipt) from the settings record
   * store. Returns false when they could not be loaded.
   */
  private boolean loadSettings() {
    RecordStoreManager recordManager = new RecordStoreManager();

    boolean result = false;
    int tempDevice = device;

    if (recordManager.openStore(settingsRecordName, false)) {
      try {
        language = new String(recordManager.getRecord(1));
        device = Integer.parseInt(recordManager.getRecord(2));

        playerName = new String(recordManager.getRecord(3));
        points = Integer.parseInt(recordManager.getRecord(4));
        level = Integer.parseInt(recordManager.getRecord(5));
        trialFlag = recordManager.getRecord(6).compareTo("T") == 0;
        receipt = new String(recordManager.getRecord(7));

        recordManager.closeStore();

        result = true;
      } catch (Exception e) {
        recordManager.closeStore();

        device = tempDevice;

        level = 1;
      }
    }

    if (level < 1) level = 2;

    return result;
  }

  public final void saveSettings() {
    RecordStoreManager recordManager = new RecordStoreManager();

    recordManager.deleteStore(settingsRecordName);

    recordManager.openStore(settingsRecordName, true);

    String[] settings = new String[7];

    settings[0] = language;
    settings[1] = Integer.toString(device);
    settings[2] = playerName;
    settings[3] = Integer.toString(points);
    settings[4] = Integer.toString(level);
    settings[5] = trialFlag ? "T" : "F";
    settings[6] = receipt;

    recordManager.addRecords(settings);
    recordManager.closeStore();
  }

  private void showActivationForm() {
    if (listScreen != null) menuIndex = listScreen.getSelected();

    display.setCurrent(activationForm);
  }

  private void submitActivation() {
    if (activationField.getString().length() == 16) {
      confirm(strings.getEntry(Dictionary.CONNECTING)+" | "+strings.getEntry(Dictionary.REGISTRATION), listScreen);
      showAlert(strings.getEntry(Dictionary.CONNECTING), false, listScreen.canvas, 5000);

      sendRequest(100, "c="+registrationId+
                       "&k="+activationField.getString());
    } else {
      showAlert(strings.getEntry(Dictionary.INVALID_CD_KEY), false, listScreen.canvas, 5000);
    }
  }

  private void submitScore() {
    if (Utils.isAlphanumeric(nameField.getString())) {
      confirm(strings.getEntry(Dictionary.CONNECTING), listScreen);
      showAlert(strings.getEntry(Dictionary.CONNECTING), false, listScreen.canvas, 5000);

      int trialCode = 0;

      if (trialFlag) {
        if (receipt.length() < 2) trialCode = 1;
      }

      sendRequest(1, "u="+nameField.getString()+"&"+
                       "id="+registrationId+"&"+
                       "free="+trialCode+"&"+
                       "pts="+points);
    } else {
      showAlert(strings.getEntry(Dictionary.INVALID_NAME), false, listScreen.canvas, 5000);
    }
  }

  private void sendIdRequest() {
    confirm(strings.getEntry(Dictionary.CONNECTING), listScreen);
    showAlert(strings.getEntry(Dictionary.CONNECTING), false, listScreen.canvas, 5000);

    sendRequest(2, "id="+registrationId);
  }

  public final boolean checkCancelled() {
    cancelled = requestInFlight;
    return requestInFlight;
  }

  /**
   * Called by {@link HttpFetcher} when a request completes
   * successfully; passes the response on to
   * {@link #dispatchResponse(boolean,StringBuffer,int)}.
   */
  public final void handleSuccess(String result, int code) {
    StringBuffer buffer = new StringBuffer();

    buffer.append(result);

    dispatchResponse(true, buffer, code);
  }

  /**
   * Called by {@link HttpFetcher} when a request fails; passes
   * the message on to {@link #dispatchResponse(boolean,StringBuffer,int)}.
   */
  public final void handleFailure(String result, int code) {
    StringBuffer buffer = new StringBuffer();

    if (result != null) buffer.append(result);

    dispatchResponse(false, buffer, code);
  }

  /**
   * Central response dispatcher for network requests. On failure
   * an error is shown and the main menu returns; otherwise the
   * response is handed to the parser for the request {@code code},
   * unless the request was cancelled.
   */
  public final void dispatchResponse(boolean success, StringBuffer result, int code) {
    requestInFlight = false;

    if (!success) {
      confirm(null, listScreen);

      showAlert(strings.getEntry(Dictionary.CONNECTION_ERROR), true, null, 5000);
      httpClient.setBaseUrl(scoreUrl);

      showScreen(Dictionary.MAIN_MENU);

      return;
    } else
    if (cancelled) {
      cancelled = false;
      return;
    }

    switch (code) {
      case 0:
        return;
      case 1:
        parseScoreResponse(success, result.toString());
        return;
      case 2:
        parseListResponse(success, result.toString());
        return;
      case 100:
        httpClient.setBaseUrl(scoreUrl);

        parseKeyResponse(success, result.toString());
      default:
    }
  }

  /**
   * Enqueue an HTTP request to the remote server. Depending on
   * {@code action} a different script is called: 1 sends a
   * score, 2 asks for the ranking and 100 sends an activation
   * code to the registration server. Responses arrive at
   * {@link #dispatchResponse(boolean,StringBuffer,int)}.
   */
  public final void sendRequest(int action, String params) {
    try {
      int unregisteredFlag = 0;

      if (unregistered) unregisteredFlag = 1;

      switch (action) {
        case 1:
          httpClient.enqueue("msg01.asp",
                             "a=001&"+
                             "l="+strings.getEntry(Dictionary.LANGUAGE_CODE)+"&"+
                             "v="+HttpFetcher.encodeQuery("1.0")+"&"+
                             "d="+unregisteredFlag+"&"+params, this, 1);
          break;
        case 2:
          httpClient.enqueue("msg02.asp",
                             "a=002&"+
                             "l="+strings.getEntry(Dictionary.LANGUAGE_CODE)+"&"+
                             "v="+HttpFetcher.encodeQuery("1.0")+"&"+
                             "d="+unregisteredFlag+"&"+params, this, 2);
          break;
        case 100:
          httpClient.setBaseUrl(regUrl);
          httpClient.enqueue("msg_rg.asp",
                             HttpFetcher.encodeQuery("a=100&"+params+
                                                     "&v="+"1.0"+
                                                     "&ap="+strings.getEntry(Dictionary.APP_NAME)+
                                                     "&d="+System.getProperty("microedition.platform")),
                             this, 100);
          break;
      }

      cancelled = false;
      requestInFlight = true;
    } catch (IOException e) {
    }
  }

  private void storeName() {
    nameSaved = true;

    playerName = new String(nameField.getString());
  }

  /**
   * Process the registration server's answer to an activation
   * code. A leading 0 is followed by the registration key, which
   * is validated and, if valid, saved with the registration
   * record; other codes report a wrong or already used key.
   */
  private void parseKeyResponse(boolean success, String result) {
    if (success) {
      Integer code = new Integer(Integer.parseInt(result.substring(0, 1)));

      if (code.intValue() == 0) {
        registrationKey = new String(result.substring(1, result.length()));

        if (validateKey()) {
          showAlert(strings.getEntry(Dictionary.REGISTRATION)+": "+strings.getEntry(Dictionary.OK)+"!!", true, null, 1000);
          showScreen(Dictionary.MAIN_MENU);

          saveRecord();
        } else
          showAlert(strings.getEntry(Dictionary.REGISTRATION)+": "+strings.getEntry(Dictionary.FAILED)+"!!", true, listScreen.canvas, 1000);
      } else {
        showAlert(code.intValue() == 1? "ERROR: WRONG CD KEY" : "CD KEY ALREADY USED", true, null, 1000);
        showScreen(Dictionary.MAIN_MENU);
      }
    } else {
      showAlert(strings.getEntry(Dictionary.CONNECTION_ERROR)+" >"+result.toString(), true, null, 1000);
      showScreen(Dictionary.MAIN_MENU);
    }
  }

  /**
   * Parse the server's answer to a sent score. Extracts the
   * result code, the position and an optional receipt, shows
   * them and returns to the online menu.
   */
  private void parseScoreResponse(boolean success, String result) {
    if (success) {
      String response = null;

      int code = Utils.parseDigits(result, 0, 1);

      if (code > 0) {
        if (!nameSaved) storeName();

        int number = Utils.parseDigits(result, 2, 5);

        response = Utils.substringSafe(result, 7, result.length());

        if (response.length() >= 16) {
          receipt = new String(response);
          response = new String("\n--------\n"+strings.getEntry(Dictionary.RECEIPT)+": "+receipt);
        } else
          response = new String("");

        String message =
           strings.getEntry(Dictionary.SEND_SCORE)+
           ": "+
           strings.getEntry(Dictionary.OK)+
           "\n--------\n"+
           
           strings.getEntry(Dictionary.POSITION)+
           ": "+
           number+
           "\n--------\n"+
           playerName+
           ": "+
           points+
           " pts"+
           response;

        showAlert(message, true, null, 1000);
        showScreen(Dictionary.ONLINE);
      } else {
        showAlert(strings.getEntry(Dictionary.REQUEST_FAILED), true, null, 1000);
        showScreen(Dictionary.MAIN_MENU);
      }
    } else {
      showAlert(strings.getEntry(Dictionary.CONNECTION_ERROR)+" >"+result.toString(), true, null, 1000);
      showScreen(Dictionary.MAIN_MENU);
    }
  }

  private void parseListResponse(boolean success, String result) {
    if (success) {
      int code = Utils.parseDigits(result, 0, 1);
      int offset = 2;

      if (code > 0) {
        rankingCount = Utils.parseDigits(result, 2, 2);
        offset  += 2;

        ranking = new TimedName[rankingCount];

        boolean done = false;
        int index  = 0;

        StringBuffer buffer = new StringBuffer();

        // each entry: a 10 digit number followed by a name ending in '#'
        while (!done && index < rankingCount) {
          ranking[index] = new TimedName();

          ranking[index].timestamp = Utils.parseDigits(result, offset, 10);

          offset += 10;

          while (offset < result.length() &&
                 Utils.substringSafe(result, offset, offset + 1).compareTo("#") != 0) {
            buffer.append(Utils.substringSafe(result, offset, offset + 1));
            offset++;
          }

          ranking[index].name = new String(buffer.toString());

          buffer.delete(0, 200);

          if (offset >= result.length() - 1) {
            done = true;
          }

          index++;
          offset++;
        }

        rankingCount = index;

        showScreen(Dictionary.VIEW_RANKING);
      } else {
        showAlert(strings.getEntry(Dictionary.REQUEST_FAILED), true, null, 1000);
        showScreen(Dictionary.MAIN_MENU);
      }
    } else {
      showAlert(strings.getEntry(Dictionary.CONNECTION_ERROR)+" >"+result.toString(), true, null, 1000);
      showScreen(Dictionary.MAIN_MENU);
    }
  }

}
