package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import harness.Phone;

/** Signing in to the stand-in server, the notices it sends, and the rules of its responses. */
public class SignInTest {
    private Mail mail;

    /**
     * Each test sets mail itself, so no null check is made here.
     */
    @After
    public void stop() throws Exception {
        mail.stop();
    }

    private String message() {
        // A label that is not enabled counts as no message, so a hidden earlier text reads as "".
        Object label = Mail.get(mail.screen(), "message");
        return (Boolean) Mail.get(label, "enabled") ? (String) Mail.get(label, "text") : "";
    }

    @Test
    public void signsInAndRefusesEmptyFieldsAndWrongPasswords() throws Exception {
        mail = Mail.start();
        Object screen = mail.screen();
        // The user field is edited in a text box of its own, opened by FIRE on the focused item.
        mail.focusItem(Mail.get(screen, "userField"));
        mail.press(Mail.FIRE);
        Phone.waitFor("a text box", () -> mail.phone.current() instanceof javax.microedition.lcdui.TextBox);
        ((javax.microedition.lcdui.TextBox) mail.phone.current()).setString("alice");
        // Cancel drops the typed name, so the sign-in below meets an empty user field even with a
        // password.
        mail.phone.command("Cancel");
        mail.type(Mail.get(screen, "passwordField"), "secret");
        mail.phone.command("Sign in");
        assertEquals("Please enter your user name and password.", message());
        mail.signIn("alice", "wrong", true);
        // The refusal comes back from the server, so it is waited for before it is read.
        Phone.waitFor("the refusal", () -> message().startsWith("Wrong"));
        assertEquals("Wrong user name or password.", message());
        assertEquals("SignInScreen", mail.screenName());
        // The full address signs in the same account as the bare name.
        mail.signIn("alice@example.com", "secret", true);
        mail.waitForScreen("InboxScreen");
        mail.waitForRows(3);
        assertEquals("Lunch on Thursday?", mail.subjects().get(0));
    }

    @Test
    public void aRememberedAccountSignsInByItselfAfterExitAlsoWhenTheServerStartedAgain() throws Exception {
        mail = Mail.start();
        java.io.File sessions = new java.io.File(mail.phone.home, "sessions.txt");
        // Sessions go to the file before the sign-in, so the token given is written there.
        mail.server.keepSessions(sessions);
        mail.signIn("alice", "secret", true);
        mail.waitForRows(3);
        mail.menu("Exit");
        Phone.waitFor("the exit", () -> !mail.phone.running());
        mail.server.stop();
        // The same port, because the client still reaches the server at the URL it was started
        // with.
        mailserver.MailServer again = new mailserver.MailServer(mailserver.MailServer.defaultStore(), mail.server.getPort());
        try {
            again.keepSessions(sessions);
            // The new server holds the token only through the file it read.
            mail.phone.restart();
            mail.waitForScreen("InboxScreen");
            mail.waitForRows(3);
        } finally {
            again.stop();
        }
    }

    @Test
    public void anAccountNotRememberedIsAskedForAgain() throws Exception {
        mail = Mail.start();
        mail.signIn("alice", "secret", false);
        mail.waitForRows(3);
        mail.menu("Exit");
        Phone.waitFor("the exit", () -> !mail.phone.running());
        mail.phone.restart();
        mail.waitForScreen("SignInScreen");
    }

    @Test
    public void anOptionalUpgradeIsShownOnce() throws Exception {
        mail = Mail.start();
        mail.server.notice = "optional";
        mail.signIn("alice", "secret", true);
        Object upgrade = mail.waitForScreen("UpgradeScreen");
        assertEquals("Upgrade available", Mail.get(upgrade, "title"));
        mail.phone.command("Later");
        mail.waitForScreen("InboxScreen");
        // The server still sends the notice with this list; the screen must not come a second
        // time.
        mail.menu("Go to label", "Starred");
        mail.waitForScreen("InboxScreen");
        mail.waitForRows(1);
        assertEquals("InboxScreen", mail.screenName());
    }

    @Test
    public void aBlockingMessageLeadsBackToTheInbox() throws Exception {
        mail = Mail.start();
        mail.server.notice = "blocking";
        mail.signIn("alice", "secret", true);
        Object message = mail.waitForScreen("UpgradeScreen");
        assertEquals("Message", Mail.get(message, "title"));
        mail.phone.command("OK");
        mail.waitForScreen("InboxScreen");
    }

    @Test
    public void aForcedUpgradeOpensTheDownloadAndExits() throws Exception {
        mail = Mail.start();
        mail.server.notice = "forced";
        mail.signIn("alice", "secret", true);
        Object upgrade = mail.waitForScreen("UpgradeScreen");
        assertEquals("Upgrade required", Mail.get(upgrade, "title"));
        mail.phone.command("Upgrade");
        Phone.waitFor("the exit", () -> !mail.phone.running());
        // The forced upgrade names the server's download URL; the phone records it as a platform
        // request.
        assertEquals(mail.server.getUrl() + "/download", Phone.platformRequests.get(0));
    }

    @Test
    public void aServerThatCantBeReachedIsSaidSo() throws Exception {
        mail = Mail.signedIn();
        mail.server.stop();
        mail.phone.keys("0");
        assertEquals("The server can't be reached.", mail.alert());
        mail.waitForScreen("InboxScreen");
        assertEquals(3, mail.rows().size());
    }

    @Test
    public void aTokenNoLongerGoodAsksToSignInAgain() throws Exception {
        mail = Mail.signedIn();
        mail.server.stop();
        // No kept sessions here, so the token the client holds is unknown to the new server.
        mailserver.MailServer restarted = new mailserver.MailServer(mailserver.MailServer.defaultStore(), mail.server.getPort());
        try {
            mail.menu("Go to label", "Inbox");
            mail.waitForScreen("SignInScreen");
            assertEquals("Please sign in again.", message());
        } finally {
            restarted.stop();
        }
    }
}
