/*
 * Runs the Online and Registration menus end to end against a local HttpServer that ScoreServer
 * starts. The server is set as the JVM's HTTP proxy for the whole class, so the MIDlet's requests
 * reach it. Each test then checks the alerts, menus and stored receipt that follow from the
 * answers. One test points the proxy at a port with nothing listening to reach the error path, and
 * the last calls handleSuccess directly with answer strings to check parsing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The online jobs against the score and registration stand-in, reached through the proxy settings. */
public class OnlineTest {
    /**
     * The server is shared by every test of the class and stopped once at the end.
     */
    private static HttpServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = ScoreServer.start(0);
        // These are the standard Java proxy properties, so HTTP requests made through java.net in
        // this JVM go to the local server's port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
        // The properties are cleared so later test classes connect without the proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @After
    public void nothingThrown() {
        assertTrue("uncaught: " + Phone.uncaught, Phone.uncaught.isEmpty());
    }

    private static Phone withPoints(int points) {
        Phone phone = Phone.startToMainMenu();
        // Points are set before Online opens, because the menu's title and items are built from
        // them.
        phone.midlet.points = points;
        phone.choose(Dictionary.MAIN_MENU, "Online");
        phone.waitForMenu(Dictionary.ONLINE);
        return phone;
    }

    private static String sendScore(Phone phone, String name) {
        phone.choose(Dictionary.ONLINE, "Send score");
        phone.submit(name);
        return phone.alert();
    }

    @Test
    public void sendScoreShowsPositionPointsAndReceiptThenRankingAndReceipt() {
        Phone phone = withPoints(900);
        // With points above 0 the menu offers Send score; with 0 it only offers View ranking.
        assertEquals(Arrays.asList("Send score", "View ranking", "Back"), phone.items());
        assertEquals("Online: 900", phone.title());
        String first = sendScore(phone, "ann");
        assertTrue(first, first.startsWith("Send score: OK\n--------\nPosition: "));
        assertTrue(first, first.contains("\n--------\nann: 900 pts\n--------\nReceipt: "));
        String receipt = (String) Phone.get(phone.midlet, "receipt");
        // The stored receipt is 16 characters and ends the alert text.
        assertEquals(16, receipt.length());
        assertTrue(first.endsWith(receipt));
        phone.dismissAlert();
        phone.waitForMenu(Dictionary.ONLINE);
        // Once a receipt is stored, the menu gains a Receipt item.
        assertEquals(Arrays.asList("Send score", "View ranking", "Receipt", "Back"), phone.items());

        phone.midlet.points = 1000000;
        phone.choose(Dictionary.ONLINE, "Send score");
        Phone.waitFor("a form", () -> phone.current() instanceof javax.microedition.lcdui.Form);
        assertEquals("the last name comes prefilled", "ann",
                ((javax.microedition.lcdui.TextField) ((javax.microedition.lcdui.Form) phone.current()).get(0)).getString());
        phone.submit("bob");
        // A million points puts the new score first in the ranking.
        assertTrue(phone.alert().startsWith("Send score: OK\n--------\nPosition: 1\n"));
        phone.dismissAlert();

        phone.choose(Dictionary.ONLINE, "View ranking");
        phone.waitForMenu(Dictionary.VIEW_RANKING);
        assertEquals("bob:", phone.items().get(0));
        // The ranking lists names by score, bob's 1000000 above ann's 900.
        assertEquals("ann:", phone.items().get(1));
        assertTrue(phone.title().startsWith("Ranking "));
        phone.key(-6);
        phone.waitForMenu(Dictionary.ONLINE);

        String last = (String) Phone.get(phone.midlet, "receipt");
        // Each sent score replaces the stored receipt, and the Receipt item shows only the last
        // one.
        assertFalse(receipt.equals(last));
        phone.choose(Dictionary.ONLINE, "Receipt");
        assertEquals("Last score sent\n---------\nReceipt: " + last, phone.alert());
    }

    @Test
    public void aNameWithOtherCharactersIsRefusedAndNotSent() {
        Phone phone = withPoints(700);
        // A name with other characters is refused before any request is sent.
        assertEquals("Invalid name: letters and digits only", sendScore(phone, "*"));
        phone.dismissAlert();
        phone.waitForMenu(Dictionary.ONLINE);
        org.microemu.device.j2se.J2SEInputMethod keypad =
                (org.microemu.device.j2se.J2SEInputMethod) org.microemu.device.DeviceFactory.getDevice().getInputMethod();
        // Key 5 through the emulator's input method selects the highlighted Send score, which
        // brings the name form back.
        keypad.buttonPressed(null, '5');
        keypad.buttonReleased(null, '5');
        Phone.waitFor("the name form again", () -> phone.current() instanceof javax.microedition.lcdui.Form);
        phone.command("Back");
        phone.waitForMenu(Dictionary.ONLINE);
        phone.choose(Dictionary.ONLINE, "View ranking");
        phone.waitForMenu(Dictionary.VIEW_RANKING);
        // The refused name never reached the server's ranking.
        assertFalse(phone.items().contains("*:"));
    }

    @Test
    public void aWrongRegistrationKeyFails() {
        Phone phone = Phone.startToMainMenu();
        phone.choose(Dictionary.MAIN_MENU, "Registration");
        phone.choose(Dictionary.REGISTRATION, "Enter key");
        // An 11-character key is sent and refused, and the MIDlet stays unregistered.
        phone.submit("12345678901");
        assertEquals("Registration: failed!!", phone.alert());
        assertTrue(phone.midlet.unregistered);
    }

    @Test
    public void activationChecksTheLengthAndTheServerRefusesTheKey() {
        Phone phone = Phone.startToMainMenu();
        phone.choose(Dictionary.MAIN_MENU, "Registration");
        phone.choose(Dictionary.REGISTRATION, "Activation");
        phone.submit("ABCD");
        // A CD key that is not 16 characters long is refused without a request.
        assertEquals("Invalid CD key: 16 characters", phone.alert());
        phone.dismissAlert();

        phone.choose(Dictionary.REGISTRATION, "Activation");
        phone.submit("ABCDEFGHIJKLMNOP");
        // The server's own refusal text is shown as it comes.
        Phone.waitFor("the answer", () -> "ERROR: WRONG CD KEY".equals(phone.alert()));
        phone.dismissAlert();
        phone.waitForMenu(Dictionary.MAIN_MENU);
        assertTrue(phone.midlet.unregistered);
    }

    @Test
    public void withTheServerDownAConnectionErrorLeadsBackToTheMainMenu() throws Exception {
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        int port = closed.getLocalPort();
        // Closing the socket leaves a port number with nothing listening, so the proxy connection
        // fails.
        closed.close();
        System.setProperty("http.proxyPort", "" + port);
        try {
            Phone phone = withPoints(0);
            assertEquals(Arrays.asList("View ranking", "Back"), phone.items());
            phone.choose(Dictionary.ONLINE, "View ranking");
            Phone.waitFor("the error", () -> "Connection error".equals(phone.alert()));
            phone.dismissAlert();
            phone.waitForMenu(Dictionary.MAIN_MENU);
        } finally {
            // The proxy port is put back even when the test fails, so later tests reach the
            // server.
            System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        }
    }

    /** The parsers, fed the answers the real servers give through the fetcher's callback. */
    @Test
    public void answersAreParsedByPositionReceiptEntriesAndCode() {
        Phone phone = withPoints(250);
        ((javax.microedition.lcdui.TextField) Phone.get(phone.midlet, "nameField")).setString("ann");
        // The second argument picks the job: 1 sending a score, 2 the ranking, 100 activation. In
        // "1|00042…" the leading 1 means success, the next five digits give position 42, and the
        // 16 characters after them are the receipt.
        phone.midlet.handleSuccess("1|00042ABCDEFGHIJKLMNOP", 1);
        assertEquals("Send score: OK\n--------\nPosition: 42\n--------\nann: 250 pts\n--------\nReceipt: ABCDEFGHIJKLMNOP",
                phone.alert());
        phone.dismissAlert();
        phone.waitForMenu(Dictionary.ONLINE);

        phone.midlet.handleSuccess("1|00007SHORT", 1);
        // "SHORT" has 5 characters, so it is neither shown nor stored; the earlier receipt stays.
        assertEquals("a receipt under 16 characters is not shown", "Send score: OK\n--------\nPosition: 7\n--------\nann: 250 pts",
                phone.alert());
        phone.dismissAlert();
        assertEquals("ABCDEFGHIJKLMNOP", Phone.get(phone.midlet, "receipt"));

        // Three entries, each ending in "#", give the three names in order, and the count appears
        // in the title "Ranking 3".
        phone.midlet.handleSuccess("1|030000001200carl#0000000950dee#0000000003ed#", 2);
        phone.waitForMenu(Dictionary.VIEW_RANKING);
        assertEquals(Arrays.asList("carl:", "dee:", "ed:", "Back"), phone.items());
        assertEquals("Ranking 3", phone.title());

        phone.midlet.handleSuccess("0", 2);
        // An answer of "0" fails the request and leads back to the main menu.
        assertEquals("Request failed", phone.alert());
        phone.dismissAlert();
        phone.waitForMenu(Dictionary.MAIN_MENU);

        phone.midlet.handleSuccess("2", 100);
        // Answer 2 on an activation reports the key as already used.
        assertEquals("CD KEY ALREADY USED", phone.alert());
        phone.dismissAlert();
        phone.waitForMenu(Dictionary.MAIN_MENU);
    }
}
