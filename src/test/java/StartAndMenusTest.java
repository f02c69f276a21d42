/*
 * Drives the MIDlet through the Phone harness from its first start to the menus and back out: the
 * device list and intro lead to the language choice and the main menu, then options, help paging,
 * the intro, registration info and save-and-exit are each checked by key presses and menu choices.
 * The reads and writes of named fields go through Phone.get and Phone.set, and the harness waits
 * for a menu or loading stage before the next key or assertion. The last test reruns a start
 * inside a class loader that refuses every com.nokia class, so the MIDlet must reach its menu on
 * another canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class StartAndMenusTest {

    /**
     * Runs after each test and fails it whenever the static Phone.uncaught holds anything, so
     * errors that never reached a test's own assertions still fail it.
     */
    @After
    public void nothingThrown() {
        assertTrue("uncaught: " + Phone.uncaught, Phone.uncaught.isEmpty());
    }

    @Test
    public void firstStartLeadsThroughDeviceListIntroAndLanguageToMainMenu() {
        Phone phone = Phone.start("memory");
        phone.waitForMenu(Dictionary.DEVICE_SELECT);
        assertEquals(11, phone.items().size());
        assertTrue(phone.current() instanceof SoftKeyCanvas);

        phone.key('5');
        // Each key is followed by a wait for the screen it leads to, so the next key goes to that
        // screen.
        phone.waitForLoading(0);
        assertEquals("PRESS [GO!] is up", 0, Phone.get(phone.loading(), "count"));
        phone.key(-7);
        phone.waitForLoading(4);
        phone.key(-7);
        phone.waitForMenu(Dictionary.LANGUAGE);
        assertEquals(Arrays.asList("Italiano", "English"), phone.items());

        phone.choose(Dictionary.LANGUAGE, "English");
        phone.waitForMenu(Dictionary.MAIN_MENU);
        assertEquals("Demo - Main menu", phone.title());
        assertEquals(Arrays.asList("Help", "Options", "Play", "Online", "Registration", "Intro", "Save and exit"),
                phone.items());
        // On arrival the highlight sits on "Play", the third entry, not on the first.
        assertEquals("Play", phone.items().get(phone.menu().getSelected()));
    }

    @Test
    public void deviceEntryPicksAnotherProfile() {
        Phone phone = Phone.startToMainMenu();
        phone.choose(Dictionary.MAIN_MENU, "Options");
        phone.choose(Dictionary.OPTIONS, "Device");
        phone.waitForMenu(Dictionary.DEVICE_SELECT);
        assertEquals("the current profile is highlighted", 0, phone.menu().getSelected());

        phone.choose(Dictionary.DEVICE_SELECT, "Nec");
        phone.waitForMenu(Dictionary.OPTIONS);
        // Choosing "Nec" sets device to 207 and softKeyAnchor to 4; the restart in
        // saveAndExitKeepsSettingsForTheNextStart checks the same 207.
        assertEquals(207, Phone.get(phone.midlet, "device"));
        assertEquals(4, phone.midlet.softKeyAnchor);

        phone.choose(Dictionary.OPTIONS, "Device");
        // Key -6 leaves the device list without a choice and returns to Options.
        phone.key(-6);
        phone.waitForMenu(Dictionary.OPTIONS);
    }

    @Test
    public void languageSwitchRelabelsMenusAndCommands() {
        Phone phone = Phone.startToMainMenu();
        phone.choose(Dictionary.MAIN_MENU, "Options");
        // The entry's label carries the current language, so it must be chosen as "Language
        // English" here and as "Lingua Italiano" once the language is switched.
        phone.choose(Dictionary.OPTIONS, "Language English");
        phone.choose(Dictionary.LANGUAGE, "Italiano");
        phone.waitForMenu(Dictionary.OPTIONS);
        assertEquals("Opzioni", phone.title());
        assertEquals(Arrays.asList("Lingua Italiano", "Telefono", "Indietro"), phone.items());
        assertEquals("Indietro", phone.menu().getCommand(javax.microedition.lcdui.Command.BACK).getLabel());
        assertEquals("Seleziona", phone.menu().getCommand(javax.microedition.lcdui.Command.OK).getLabel());

        phone.key(-6);
        phone.waitForMenu(Dictionary.MAIN_MENU);
        assertEquals("Demo - Menu principale", phone.title());

        phone.choose(Dictionary.MAIN_MENU, "Opzioni");
        phone.choose(Dictionary.OPTIONS, "Lingua Italiano");
        phone.choose(Dictionary.LANGUAGE, "English");
        phone.waitForMenu(Dictionary.OPTIONS);
        assertEquals(Arrays.asList("Language English", "Device", "Back"), phone.items());
    }

    private static String firstLine(GameScreen help, int page) {
        // Pages count from 1 but helpVector from 0, so page 1 reads elementAt(0), and item 0 of
        // that page's TextList is its heading.
        return ((TextList) ((Vector) Phone.get(help, "helpVector")).elementAt(page - 1)).getItemText(0);
    }

    @Test
    public void helpPagesWrapAroundAndFollowTheLanguage() {
        Phone phone = Phone.startToMainMenu();
        phone.choose(Dictionary.MAIN_MENU, "Help");
        phone.waitForLoading(3);
        GameScreen help = phone.loading();
        // helpPageCount is read only once the loading flag turns false.
        Phone.waitFor("the help text", () -> !(Boolean) Phone.get(help, "loading"));
        int pages = (Integer) Phone.get(help, "helpPageCount");
        assertEquals(3, pages);
        assertEquals("Keys", firstLine(help, 1));

        // With 3 pages: '6' moves 1 to 2, '4' twice gives 1 then 3, '8' wraps 3 to 1, and '2'
        // wraps 1 back to 3.
        phone.key('6');
        assertEquals(2, Phone.get(help, "helpPage"));
        assertEquals("Rules", firstLine(help, 2));
        phone.key('4');
        phone.key('4');
        assertEquals("back past the first page to the last", pages, Phone.get(help, "helpPage"));
        phone.key('8');
        assertEquals("on past the last page to the first", 1, Phone.get(help, "helpPage"));
        phone.key('2');
        assertEquals(pages, Phone.get(help, "helpPage"));

        phone.key('5');
        phone.waitForMenu(Dictionary.MAIN_MENU);

        phone.choose(Dictionary.MAIN_MENU, "Options");
        phone.choose(Dictionary.OPTIONS, "Language English");
        phone.choose(Dictionary.LANGUAGE, "Italiano");
        phone.key(-6);
        phone.choose(Dictionary.MAIN_MENU, "Aiuto");
        phone.waitForLoading(3);
        GameScreen aiuto = phone.loading();
        Phone.waitFor("the Italian help text", () -> !(Boolean) Phone.get(aiuto, "loading"));
        assertEquals("Tasti", firstLine(aiuto, 1));
    }

    @Test
    public void introRunsAgainAndReturnsToTheMenu() {
        Phone phone = Phone.startToMainMenu();
        phone.choose(Dictionary.MAIN_MENU, "Intro");
        phone.waitForLoading(0);
        // The steps count is sampled and then awaited until it grows, which shows the intro is
        // running before '5' is pressed.
        int step = (Integer) Phone.get(phone.loading(), "steps");
        Phone.waitFor("the intro to run", () -> (Integer) Phone.get(phone.loading(), "steps") > step);
        phone.key('5');
        phone.waitForLoading(4);
        phone.key('5');
        phone.waitForMenu(Dictionary.MAIN_MENU);
        assertEquals("Intro", phone.items().get(phone.menu().getSelected()));
    }

    @Test
    public void registrationInfoShowsTheIdUnregistered() {
        Phone phone = Phone.startToMainMenu();
        phone.choose(Dictionary.MAIN_MENU, "Registration");
        phone.choose(Dictionary.REGISTRATION, "Info");
        String id = (String) Phone.get(phone.midlet, "registrationId");
        // The id must be eight lowercase letters or digits, and the alert text embeds it verbatim.
        assertTrue(id.matches("[0-9a-z]{8}"));
        assertEquals("ID: " + id + "\n\nstatus: NOT REGISTERED", phone.alert());
    }

    @Test
    public void saveAndExitKeepsSettingsForTheNextStart() {
        File stores = new File(System.getProperty("user.home"));
        // Both calls empty the directory named by user.home, so the "file" store starts without
        // saved data and none is left behind.
        deleteAll(stores);
        // The extra arguments are the device and language picked during this first start.
        Phone phone = Phone.startToMainMenu("file", "Nec", "Italiano");
        String id = (String) Phone.get(phone.midlet, "registrationId");
        phone.midlet.playerName = "ann";
        phone.midlet.points = 1234;
        phone.midlet.level = 3;
        Phone.set(phone.midlet, "receipt", "0123456789ABCDEF");

        phone.choose(Dictionary.MAIN_MENU, "Salva ed esci");
        phone.choose(Dictionary.EXIT, "Salva ed esci");
        // A null display field is taken as the sign that the exit finished.
        Phone.waitFor("the exit", () -> Phone.get(phone.midlet, "display") == null);

        Phone again = Phone.start("file");
        // The second start with the same store goes straight to the main menu, without the device
        // and language menus the first start needed.
        again.waitForMenu(Dictionary.MAIN_MENU);
        assertEquals("Menu principale", again.text(Dictionary.MAIN_MENU));
        assertEquals(207, Phone.get(again.midlet, "device"));
        assertEquals("ann", again.midlet.playerName);
        assertEquals(1234, again.midlet.points);
        assertEquals(3, again.midlet.level);
        assertEquals("0123456789ABCDEF", Phone.get(again.midlet, "receipt"));
        assertEquals(id, Phone.get(again.midlet, "registrationId"));
        deleteAll(stores);
    }

    private static void deleteAll(File dir) {
        File[] files = dir.listFiles();
        // Recurses depth first, so a directory's contents are deleted before the directory itself;
        // listFiles gives null for a plain file, which ends the recursion, and results of delete
        // are ignored.
        if (files != null) for (File file : files) {
            deleteAll(file);
            file.delete();
        }
    }

    /** Without Nokia's FullCanvas the MIDlet runs on its MIDP 2 canvas. */
    @Test
    public void withoutFullCanvasTheMidp2CanvasReachesTheMainMenu() throws Throwable {
        // Under surefire the test class path is read from its own property, otherwise from
        // java.class.path.
        String[] path = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
                .split(File.pathSeparator);
        URL[] urls = new URL[path.length];
        for (int i = 0; i < path.length; i++) urls[i] = new File(path[i]).toURI().toURL();
        // The platform loader as parent means the application and test classes are defined again
        // by this loader instead of being delegated, and findClass refuses every com.nokia class.
        ClassLoader withoutNokia = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader()) {
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                if (name.startsWith("com.nokia.")) throw new ClassNotFoundException(name);
                return super.findClass(name);
            }
        };
        try {
            // This test class is loaded afresh through the new loader, so every class
            // startOnMainCanvas touches comes from it.
            withoutNokia.loadClass("StartAndMenusTest").getMethod("startOnMainCanvas").invoke(null);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // The cause is rethrown so an assertion failure inside the reflective call fails this
            // test as itself.
            throw e.getCause();
        }
    }

    /**
     * Public and static so the reflective call can invoke it with a null receiver; here the
     * current screen must be MainCanvas rather than the SoftKeyCanvas seen in the first test.
     */
    public static void startOnMainCanvas() {
        Phone phone = Phone.startToMainMenu();
        assertTrue(phone.current() instanceof MainCanvas);
        assertFalse(phone.items().isEmpty());
    }
}
