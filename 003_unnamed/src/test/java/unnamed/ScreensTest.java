package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import harness.Phone;

/** The screens' common parts: keys, soft keys, the main menu, dialogs, Options and About. */
public class ScreensTest {
    private Mail mail;

    @After
    public void stop() throws Exception {
        mail.stop();
    }

    /** The texts of a menu's items and the shortcut keys they show. */
    private static String texts(Object menu) {
        Vector<String> texts = new Vector<String>();
        for (Object surface : (Vector<?>) Mail.get(menu, "items")) {
            Object item = Mail.get(surface, "target");
            // An iconKey of 0 means the item shows no shortcut key.
            char key = (Character) Mail.get(item, "iconKey");
            texts.add(Mail.get(item, "text") + (key != 0 ? " " + key : ""));
        }
        return texts.toString();
    }

    @Test
    public void theKeysMoveThroughTheItems() throws Exception {
        mail = Mail.signedIn();
        assertEquals(0, Mail.get(mail.screen(), "focusIndex"));
        mail.press(Mail.DOWN);
        mail.press(Mail.DOWN);
        assertEquals(2, Mail.get(mail.screen(), "focusIndex"));
        mail.press(Mail.DOWN);
        // A third DOWN stays at 2: focus stops at the last of the three rows and does not wrap.
        assertEquals(2, Mail.get(mail.screen(), "focusIndex"));
        mail.press(Mail.UP);
        assertEquals(1, Mail.get(mail.screen(), "focusIndex"));
    }

    @Test
    public void theSoftKeysAndTheMainMenuWithItsShortcuts() throws Exception {
        mail = Mail.signedIn();
        assertEquals("[Menu]", StartTest.labels(mail.app()));
        mail.phone.command("Menu");
        Object menu = Mail.get(mail.screen(), "overlay");
        assertEquals("[Actions, Go to label, Refresh 1, Compose 2, Exit Gmail]", texts(menu));
        Object labels = Mail.get(Mail.get(((Vector<?>) Mail.get(menu, "items")).get(1), "target"), "submenu");
        assertEquals("[Inbox 0, Starred, Sent Mail, Contacts, All Mail, Spam, Trash, Edit labels, Options, About]", texts(labels));
        Object actions = Mail.get(Mail.get(((Vector<?>) Mail.get(menu, "items")).get(0), "target"), "submenu");
        assertEquals("[Archive 4, Remove star 5, Mark as read 6, Report spam 3, Delete #, Search]", texts(actions));
        // Menu a second time closes the overlay.
        mail.phone.command("Menu");
        assertFalse((Boolean) Mail.call(mail.screen(), "hasOverlay"));
        mail.phone.keys("2");
        mail.waitForScreen("ComposeScreen");
        // The two soft keys may come in either order.
        assertTrue(StartTest.labels(mail.app()).matches("\\[(Discard, Menu|Menu, Discard)\\]"));
    }

    @Test
    public void theShortcutKeysCanBeHidden() throws Exception {
        // This JAD line hides the shortcuts and turns them off, so key 2 leaves the inbox shown.
        mail = Mail.start("HideKeyShortcuts: true\n");
        mail.signIn("alice", "secret", true);
        mail.waitForRows(3);
        mail.phone.command("Menu");
        assertEquals("[Actions, Go to label, Refresh, Compose, Exit Gmail]", texts(Mail.get(mail.screen(), "overlay")));
        mail.phone.command("Menu");
        mail.phone.keys("2");
        assertEquals("InboxScreen", mail.screenName());
    }

    @Test
    public void aDialogAsksBeforeChangesAreDiscarded() throws Exception {
        mail = Mail.signedIn();
        mail.menu("Compose");
        Object compose = mail.waitForScreen("ComposeScreen");
        mail.type(Mail.get(compose, "subjectField"), "Notes");
        mail.phone.command("Discard");
        Object dialog = Mail.call(mail.app(), "getDialog");
        assertEquals("Discard your changes to this message?", String.join(" ", (String[]) Mail.get(dialog, "textLines")));
        assertEquals("[Cancel, Discard]", StartTest.labels(mail.app()));
        mail.phone.command("Cancel");
        assertEquals("ComposeScreen", mail.screenName());
        assertEquals("Notes", Mail.call(Mail.get(compose, "subjectField"), "getText"));
        // The first Discard opens the dialog, and the second confirms it through the dialog's soft
        // key.
        mail.phone.command("Discard");
        mail.phone.command("Discard");
        mail.waitForScreen("InboxScreen");
    }

    @Test
    public void theOptionsAreKept() throws Exception {
        mail = Mail.signedIn();
        mail.menu("Go to label", "Options");
        mail.waitForScreen("OptionsScreen");
        Vector<String> toggles = new Vector<String>();
        for (Object item : mail.items()) {
            toggles.add(Mail.get(item, "label") + " " + Mail.get(item, "checked"));
            // The list records each state before its toggle. The first two stay on, and the other
            // three flip: headers off, large fonts on, signature off. The checks after the restart
            // test each flip.
            if (!((String) Mail.get(item, "label")).startsWith("Keep") && !((String) Mail.get(item, "label")).startsWith("Tell")) {
                mail.toggle(item);
            }
        }
        assertEquals("[Keep mail and the account on this phone true, Tell the server what is on the phone when refreshing true, "
                + "Show the headers of messages true, Use large fonts false, Add \"Sent from Gmail for mobile\" to the mail I send true]",
                toggles.toString());
        mail.phone.command("Save");
        mail.waitForScreen("InboxScreen");
        mail.menu("Exit");
        Phone.waitFor("the exit", () -> !mail.phone.running());
        mail.phone.restart();
        mail.waitForRows(3);
        Object font = Mail.get(Mail.get(mail.type("FontCache").getMethod("getFont").invoke(null), "renderer"), "font");
        assertEquals(javax.microedition.lcdui.Font.SIZE_LARGE, ((javax.microedition.lcdui.Font) font).getSize());
        mail.focus(1);
        mail.press(Mail.FIRE);
        mail.waitForScreen("MessageList");
        Phone.waitFor("the messages", () -> mail.items().size() == 3);
        StringBuilder shown = new StringBuilder();
        for (Object line : (Vector<?>) Mail.get(mail.items().get(2), "lines")) {
            shown.append(Mail.get(line, "platformId"));
        }
        assertFalse("no headers: " + shown, shown.toString().contains("To:"));
        mail.phone.command("OK");
        mail.waitForScreen("InboxScreen");
        mail.menu("Compose");
        Object compose = mail.waitForScreen("ComposeScreen");
        assertEquals(null, Mail.call(Mail.get(compose, "bodyField"), "getDescription"));
        mail.phone.command("Discard");
        mail.menu("Go to label", "Options");
        mail.waitForScreen("OptionsScreen");
        assertFalse((Boolean) Mail.get(mail.items().lastElement(), "checked"));
    }

    @Test
    public void aboutOpensItsLinksInTheBrowser() throws Exception {
        mail = Mail.signedIn();
        mail.menu("Go to label", "About");
        mail.waitForScreen("AboutScreen");
        for (Object item : mail.items()) {
            if ("Terms of service".equals(Mail.get(item, "text"))) {
                mail.focusItem(item);
            }
        }
        mail.press(Mail.FIRE);
        assertEquals("http://www.vendor.example/accounts/TOS?hl=en", Phone.platformRequests.get(0));
        mail.phone.command("OK");
        mail.waitForScreen("InboxScreen");
    }

    @Test
    public void wrapsTextAtWordsAndLineBreaks() throws Exception {
        mail = Mail.start();
        Object font = mail.type("FontCache").getMethod("getBoldFont").invoke(null);
        java.lang.reflect.Method wrap = mail.type("FormView").getMethod("wrapText", mail.type("Font2"), String.class, int.class,
                int.class, mail.type("AppSession"), boolean.class);
        String text = "The plan for the launch is ready";
        int width = (Integer) Mail.call(font, "getWidth", "The plan for the");
        // Two pixels over the width of "The plan for the" keeps those words on one line and pushes
        // "launch" to the next.
        String[] lines = (String[]) wrap.invoke(null, font, text, width + 2, -1, null, false);
        assertEquals("[The plan for the, launch is ready]", java.util.Arrays.toString(lines));
        // With the last argument true, the line break splits the text even though a width of 1000
        // would fit it on one line.
        lines = (String[]) wrap.invoke(null, font, "one\ntwo", 1000, -1, null, true);
        assertEquals("[one, two]", java.util.Arrays.toString(lines));
    }
}
