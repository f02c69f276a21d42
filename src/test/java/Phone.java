import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet started in MicroEmulator's Headless, driven as a user drives it: key codes (the
 * soft keys of the full canvas are -6 and -7) and the commands the current screen shows.
 */
final class Phone {
    /** What the emulator's event and timer threads threw; a test fails on any of it. */
    static final List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<Throwable>());

    static {
        if (Thread.getDefaultUncaughtExceptionHandler() == null)
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
    }

    final sgMIDlet midlet;

    private Phone(sgMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Starts a new MIDlet with its record stores in memory or in files under user.home. A MIDlet
     * still running is ended first (destroyApp, as the emulator would call it) and the settings
     * it saves are emptied, so that each start is a first one.
     */
    static Phone start(String rms) {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        if (before instanceof sgMIDlet && get(before, "display") != null) {
            call(before, "destroyApp", false);
            try {
                String[] stores = RecordStore.listRecordStores();
                for (int i = 0; stores != null && i < stores.length; i++) RecordStore.deleteRecordStore(stores[i]);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            before.notifyDestroyed();
        }
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "sgMIDlet"});
        waitFor("a new MIDlet", () -> MIDletBridge.getCurrentMIDlet() != before);
        Phone phone = new Phone((sgMIDlet) MIDletBridge.getCurrentMIDlet());
        waitFor("a first screen", () -> phone.current() != null);
        return phone;
    }

    /** First start: the device list, the loading screen and its second image, English. */
    static Phone startToMainMenu() {
        return startToMainMenu("memory", "Default/midp1/Nokia", "English");
    }

    static Phone startToMainMenu(String rms, String device, String language) {
        Phone phone = start(rms);
        phone.choose(Dictionary.DEVICE_SELECT, device);
        phone.waitForLoading(0);
        phone.key('5');
        phone.waitForLoading(4);
        phone.key('5');
        phone.choose(Dictionary.LANGUAGE, language);
        phone.waitForMenu(Dictionary.MAIN_MENU);
        return phone;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (!uncaught.isEmpty()) throw new AssertionError("thrown while waiting for " + what, uncaught.get(0));
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object target, String name, Object... args) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Presses and releases a key, then waits until the event thread has handled both. */
    void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
        settle();
    }

    /** Holds a key long enough for a frame of the game (50 ms) to see it. */
    void press(int code) {
        display().keyPressed(code);
        sleep(200);
        display().keyReleased(code);
        settle();
    }

    void settle() {
        final boolean[] done = {false};
        Display.getDisplay(midlet).callSerially(() -> done[0] = true);
        waitFor("the event thread", () -> done[0] || get(midlet, "display") == null);
        sleep(50);
    }

    String text(short entry) {
        return ((Dictionary) get(midlet, "strings")).getEntry(entry);
    }

    MenuScreen menu() {
        return (MenuScreen) get(midlet, "listScreen");
    }

    void waitForMenu(short priority) {
        waitFor("menu " + priority + " (" + current() + ")", () -> menu() != null && menu().getPriority() == priority
                && current() == menu().canvas);
    }

    List<String> items() {
        List<String> labels = new ArrayList<String>();
        for (Object label : (Vector) get(menu(), "items")) labels.add(get(label, "text").toString());
        return labels;
    }

    String title() {
        return (String) get(menu(), "title");
    }

    /** Moves the highlight down to the item with this label and selects it with 5. */
    void choose(short priority, String label) {
        waitForMenu(priority);
        int index = items().indexOf(label);
        assertTrue(label + " in " + items(), index >= 0);
        while (menu().getSelected() != index) key('8');
        key('5');
    }

    GameScreen loading() {
        return (GameScreen) get(midlet, "loadingScreen");
    }

    void waitForLoading(int mode) {
        waitFor("loading screen " + mode, () -> loading() != null && loading().getMode() == mode
                && current() == loading().canvas);
    }

    /** Presses the soft key (or, on a form or an alert, the button) that shows this command. */
    void command(String label) {
        Displayable screen = current();
        Vector commands = (Vector) call(screen, "getCommands");
        for (Object command : commands) {
            if (((Command) command).getLabel().equals(label)) {
                display().commandAction((Command) command, screen);
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    String alert() {
        waitFor("an alert", () -> current() instanceof Alert);
        return ((Alert) current()).getString();
    }

    void dismissAlert() {
        display().commandAction(Alert.DISMISS_COMMAND, current());
        settle();
    }

    /** Types into the form's text field and presses OK. */
    void submit(String text) {
        waitFor("a form", () -> current() instanceof Form);
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++)
            if (form.get(i) instanceof TextField) ((TextField) form.get(i)).setString(text);
        command(text(Dictionary.OK));
    }
}
