package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import harness.Phone;

/** The mail jobs against the stand-in: lists, labels, search, conversations, actions, attachments, compose, drafts. */
public class MailTest {
    private Mail mail;

    @After
    public void stop() throws Exception {
        mail.stop();
    }

    @Test
    public void theInboxRefreshesByItsKeyAndFromTheMenu() throws Exception {
        mail = Mail.signedIn();
        // Each post adds one conversation to alice's inbox, so the three seeded rows become 4,
        // then 5, then 6. Key 0 and the menu's Refresh both reload the list.
        mail.post("bob", "bu=sfc&to=alice@example.com&subject=Tickets&body=Two+seats");
        mail.phone.keys("0");
        mail.waitForRows(4);
        assertEquals("Tickets", mail.subjects().get(0));
        mail.post("carol", "bu=sfc&to=alice@example.com&subject=Slides&body=Attached+soon");
        mail.menu("Refresh");
        mail.waitForRows(5);
        assertEquals("Slides", mail.subjects().get(0));
        // The newest row comes first and is not active.
        assertTrue((Boolean) Mail.get(mail.rows().get(0), "active") == false);
        mail.post("bob", "bu=sfc&to=alice@example.com&subject=Photos&body=Two+more");
        mail.phone.keys("1");
        mail.waitForRows(6);
    }

    @Test
    public void goesToFoldersAndChoosesTheLabelsOfTheMenu() throws Exception {
        mail = Mail.signedIn();
        mail.menu("Go to label", "Starred");
        mail.waitForRows(1);
        assertEquals("Lunch on Thursday?", mail.subjects().get(0));
        mail.menu("Go to label", "Spam");
        mail.waitForRows(1);
        assertEquals("You have won", mail.subjects().get(0));
        mail.menu("Go to label", "Edit labels");
        Object labels = mail.waitForScreen("MailboxScreen");
        for (Object item : mail.items()) {
            if ("Work".equals(Mail.get(item, "label"))) {
                mail.toggle(item);
            }
        }
        mail.phone.command("Save");
        Vector<String> texts = new Vector<String>();
        // getVisibleItems is static. "Work (1)" says one conversation now carries the label.
        for (Object item : (Vector<?>) mail.type("MailboxScreen").getMethod("getVisibleItems").invoke(null)) {
            texts.add((String) Mail.get(item, "text"));
        }
        assertTrue(texts.toString(), texts.contains("Work (1)"));
        mail.menu("Go to label", "Work");
        mail.waitForRows(1);
        assertEquals("Plan for the launch", mail.subjects().get(0));
    }

    /** Opens the conversation of the row, waiting for its messages. */
    private Vector<Object> open(int row, int messages) {
        mail.focus(row);
        mail.press(Mail.FIRE);
        mail.waitForScreen("MessageList");
        // The screen fills in after it appears, so this waits for the message count as well as the
        // screen.
        Phone.waitFor(messages + " messages", () -> mail.items().size() == messages);
        return mail.items();
    }

    private static Object message(Object row) {
        return Mail.get(row, "message");
    }

    @Test
    public void readsAConversationAndOpensItAgainFromThePhone() throws Exception {
        mail = Mail.signedIn();
        Vector<Object> rows = open(1, 3);
        // Of the three messages, the first is shown folded and the last open with its body.
        assertFalse((Boolean) Mail.get(message(rows.get(0)), "active"));
        assertTrue((Boolean) Mail.get(message(rows.get(2)), "active"));
        assertEquals("Great. Carol, could you send the screens by Friday?\n", Mail.get(message(rows.get(2)), "name"));
        mail.focus(0);
        mail.press(Mail.FIRE);
        Phone.waitFor("the first body", () -> (Boolean) Mail.get(message(mail.items().get(0)), "active"));
        assertTrue(((String) Mail.get(message(mail.items().get(0)), "name")).startsWith("Hi Alice,"));
        mail.phone.command("OK");
        mail.waitForScreen("InboxScreen");
        assertFalse(mail.thread("alice", "t1").isUnread());
        // With the server stopped, the second opening can only use what the phone kept. The first
        // body, fetched before, now shows as well.
        mail.server.stop();
        rows = open(1, 3);
        assertTrue((Boolean) Mail.get(message(rows.get(0)), "active"));
        assertTrue((Boolean) Mail.get(message(rows.get(2)), "active"));
    }

    /** Opens the first message of the conversation Plan for the launch. */
    private Object openFirstMessageOfThePlan() {
        open(1, 3);
        mail.focus(0);
        mail.press(Mail.FIRE);
        Phone.waitFor("the first body", () -> (Boolean) Mail.get(message(mail.items().get(0)), "active"));
        return mail.items().get(0);
    }

    /** Fire on the link of the index in a message, the down and up keys moving to it. */
    private void followLink(Object row, int link) {
        mail.focusItem(row);
        // Stops after 40 presses, so a link that is never reached fails at the assert instead of
        // looping.
        for (int i = 0; i < 40 && (Integer) Mail.call(row, "getCursorIndex") != link; i++) {
            mail.press((Integer) Mail.call(row, "getCursorIndex") < link ? Mail.DOWN : Mail.UP);
        }
        assertEquals(link, Mail.call(row, "getCursorIndex"));
        mail.press(Mail.FIRE);
    }

    @Test
    public void followsTheLinksOfABody() throws Exception {
        mail = Mail.signedIn();
        Object row = openFirstMessageOfThePlan();
        assertEquals("[tel:+15550100, http://www.example.com/launch]", Mail.get(row, "items").toString());
        followLink(row, 1);
        assertEquals("http://www.example.com/launch", Phone.platformRequests.get(0));
        followLink(row, 0);
        MessageDialogText: {
            Object dialog = Mail.call(mail.app(), "getDialog");
            assertEquals("Call +15550100?", String.join(" ", (String[]) Mail.get(dialog, "textLines")));
        }
        // Fire confirms the call dialog; only then is the tel: request recorded, as the second
        // entry.
        mail.press(Mail.FIRE);
        assertEquals("tel:+15550100", Phone.platformRequests.get(1));
        mail.phone.command("OK");
        mail.waitForScreen("InboxScreen");
        open(0, 1);
        mail.phone.command("OK");
        mail.waitForScreen("InboxScreen");
        // An address in a body is a link too, and following it opens compose with the address
        // filled in.
        mail.post("bob", "bu=sfc&to=alice@example.com&subject=Ask+Carol&body=Write+to+carol@example.com");
        mail.phone.keys("0");
        mail.waitForRows(4);
        row = open(0, 1).get(0);
        followLink(row, 0);
        Object compose = mail.waitForScreen("ComposeScreen");
        assertEquals("carol@example.com", Mail.call(Mail.get(compose, "toField"), "getText"));
    }

    @Test
    public void theRestOfALongMessageIsFetchedByItsLink() throws Exception {
        mail = Mail.signedIn();
        StringBuilder body = new StringBuilder("Minutes");
        for (int i = 1; i <= 40; i++) {
            body.append("%0ALine+").append(i);
        }
        mail.post("bob", "bu=sfc&to=alice@example.com&subject=Minutes&body=" + body);
        mail.phone.keys("0");
        mail.waitForRows(4);
        Object row = open(0, 1).get(0);
        // The first view holds only part of the body, and link 0 fetches the rest.
        assertFalse(((String) Mail.get(message(row), "name")).contains("Line 40"));
        followLink(row, 0);
        Phone.waitFor("the whole message", () -> ((String) Mail.get(message(mail.items().get(0)), "name")).contains("Line 40\n"));
    }

    @Test
    public void theThreadActionsSayWhatTheyDoAndChangeTheListAndTheServer() throws Exception {
        mail = Mail.signedIn();
        open(0, 1);
        mail.menu("Actions", "Remove star");
        mail.waitForScreen("InboxScreen");
        // Actions reach the server and the list at different times, so each is waited for on its
        // own.
        Phone.waitFor("no star", () -> !mail.thread("alice", "t2").isStarred());
        Phone.waitFor("the unstarred row", () -> !(Boolean) Mail.get(mail.rows().get(0), "compact"));
        mail.focus(2);
        mail.menu("Actions", "Add star");
        Phone.waitFor("the star", () -> mail.thread("alice", "t3").isStarred());
        Phone.waitFor("the starred row", () -> (Boolean) Mail.get(mail.rows().get(2), "compact"));
        mail.focus(1);
        // Shortcut keys: 6 marks as read, 4 archives, 3 reports spam and # deletes. Each of the
        // last three takes a row off: 3 to 2, 2 to 1, 1 to 0.
        mail.phone.keys("6");
        Phone.waitFor("read", () -> !mail.thread("alice", "t1").isUnread());
        Phone.waitFor("the read row", () -> (Boolean) Mail.get(mail.rows().get(1), "active"));
        mail.focus(0);
        mail.phone.keys("4");
        mail.waitForRows(2);
        assertFalse(mail.thread("alice", "t2").labels.contains("Inbox"));
        mail.focus(1);
        mail.phone.keys("3");
        mail.waitForRows(1);
        assertTrue(mail.thread("alice", "t3").labels.contains("Spam"));
        mail.focus(0);
        mail.phone.keys("#");
        mail.waitForRows(0);
        assertTrue(mail.thread("alice", "t1").labels.contains("Trash"));
        mail.menu("Go to label", "Trash");
        mail.waitForRows(1);
        // Moving to the inbox takes the one conversation out of the Trash list.
        mail.menu("Actions", "Move to Inbox");
        mail.waitForRows(0);
        assertTrue(mail.thread("alice", "t1").labels.contains("Inbox"));
    }

    @Test
    public void showsTheAttachmentsOfAMessage() throws Exception {
        mail = Mail.signedIn();
        openFirstMessageOfThePlan();
        mail.menu("Actions", "Attachments");
        Object list = mail.waitForScreen("ItemListScreen");
        assertEquals("2 attachments", Mail.get(list, "title"));
        // Index 0 is the text attachment and index 1 the image, in the order of the list title's
        // count of two.
        mail.focus(1);
        mail.press(Mail.FIRE);
        Phone.waitFor("the image", () -> "MessageScreen".equals(mail.screenName()) && mail.items().size() == 1
                && mail.items().get(0).getClass().getSimpleName().equals("ImageItem"));
        assertEquals("board.png", Mail.get(mail.screen(), "title"));
        mail.phone.command("OK");
        mail.waitForScreen("ItemListScreen");
        mail.focus(0);
        mail.press(Mail.FIRE);
        Phone.waitFor("the text", () -> "MessageScreen".equals(mail.screenName()) && mail.items().size() == 1
                && mail.items().get(0).getClass().getSimpleName().equals("ErrorItem"));
        assertTrue(((String) Mail.get(mail.items().get(0), "label")).startsWith("Launch plan: 1. finish"));
        mail.menu("Go to label", "Inbox");
        mail.waitForRows(3);
        open(2, 1);
        mail.menu("Actions", "Attachments");
        mail.waitForScreen("ItemListScreen");
        mail.focus(0);
        mail.press(Mail.FIRE);
        // The third row's attachment is one the client refuses to show.
        Phone.waitFor("the refusal", () -> "MessageScreen".equals(mail.screenName()) && mail.items().size() == 1);
        assertEquals("This attachment can't be shown.", Mail.get(mail.items().get(0), "label"));
    }

    /** In compose, fire on the field opens the contacts; the contact of the name is checked, OK. */
    private void pickContact(String field, String name) {
        Object compose = mail.screen();
        mail.focusItem(Mail.get(compose, field));
        mail.press(Mail.FIRE);
        mail.waitForScreen("ContactPicker");
        Phone.waitFor("the contacts", () -> mail.items().size() > 0);
        for (Object item : mail.items()) {
            // A contact is picked by its owner's tag, and only if the item is enabled.
            if (name.equals(Mail.get(Mail.get(item, "owner"), "tag")) && (Boolean) Mail.get(item, "enabled")) {
                mail.focusItem(item);
                mail.press(Mail.FIRE);
                break;
            }
        }
        mail.phone.command("OK");
        mail.waitForScreen("ComposeScreen");
    }

    private String text(String field) {
        return (String) Mail.call(Mail.get(mail.screen(), field), "getText");
    }

    @Test
    public void composesAndSendsANewMailWithTheSignature() throws Exception {
        mail = Mail.signedIn();
        mail.menu("Compose");
        Object compose = mail.waitForScreen("ComposeScreen");
        pickContact("toField", "Carol Chen");
        assertEquals("carol@example.com", text("toField"));
        mail.type(Mail.get(compose, "subjectField"), "Screens");
        mail.type(Mail.get(compose, "bodyField"), "Here they are");
        mail.menu("Actions", "Send");
        mail.waitForScreen("InboxScreen");
        // Carol's newest conversation is the last in her store.
        mailserver.MailStore.Conversation sent = mail.threads("carol").get(mail.threads("carol").size() - 1);
        assertEquals("Screens", sent.last().subject);
        // The signature follows the body after a blank line, as the Options default sets it.
        assertEquals("Here they are\n\nSent from Gmail for mobile: mobile.google.com", sent.last().body);
        assertTrue(sent.labels.contains("Inbox"));
        assertTrue(mail.thread("alice", sent.id).labels.contains("Sent Mail"));
    }

    @Test
    public void aMailTheServerRefusesSaysWhy() throws Exception {
        mail = Mail.signedIn();
        mail.menu("Compose");
        Object compose = mail.waitForScreen("ComposeScreen");
        mail.menu("Actions", "Send");
        // With no recipient, the client asks in a dialog and sends nothing.
        assertEquals("Please enter a recipient.", String.join(" ", (String[]) Mail.get(Mail.call(mail.app(), "getDialog"), "textLines")));
        mail.press(Mail.FIRE);
        mail.focusItem(Mail.get(compose, "toField"));
        mail.press(Mail.FIRE);
        mail.waitForScreen("ContactPicker");
        mail.phone.keys("bob@");
        mail.phone.command("OK");
        mail.waitForScreen("ComposeScreen");
        mail.menu("Actions", "Send");
        // The server's refusal follows the client's own line in the alert.
        assertEquals("The mail was not sent.\nERROR:bob@ is not an e-mail address.", mail.alert());
        // Compose stays open, so the mail is kept after the refusal.
        assertEquals("ComposeScreen", mail.screenName());
    }

    @Test
    public void repliesToAllAndForwardsWithTheAttachments() throws Exception {
        mail = Mail.signedIn();
        open(1, 3);
        mail.menu("Actions", "Reply to all");
        Object compose = mail.waitForScreen("ComposeScreen");
        assertEquals("Bob Baker <bob@example.com>", text("toField"));
        assertEquals("carol@example.com", text("ccField"));
        assertEquals("Re: Plan for the launch", text("subjectField"));
        mail.type(Mail.get(compose, "bodyField"), "Friday works");
        mail.menu("Actions", "Send");
        mail.waitForScreen("MessageList");
        Phone.waitFor("the reply in the conversation", () -> mail.items().size() == 4);
        assertTrue(mail.thread("bob", "t1").last().body.startsWith("Friday works"));
        // getScreen 0 is the list under the conversation; its first row's summary takes the
        // reply's text.
        Object first = ((Vector<?>) Mail.get(Mail.call(mail.app(), "getScreen", 0), "threads")).get(0);
        assertTrue((String) Mail.get(first, "summary"), ((String) Mail.get(first, "summary")).startsWith("Plan for the launch - Friday works"));
        assertTrue(mail.thread("carol", "t1").last().body.startsWith("Friday works\n\nSent from Gmail"));
        mail.focus(0);
        mail.menu("Actions", "Forward");
        compose = mail.waitForScreen("ComposeScreen");
        assertEquals("Forward", Mail.get(compose, "title"));
        assertEquals("plan.txt, board.png", Mail.get(Mail.get(compose, "attachmentHeader"), "text"));
        pickContact("toField", "Dan Dupont");
        mail.menu("Actions", "Send");
        mail.waitForScreen("MessageList");
        // The reply made four messages and the forward makes five.
        Phone.waitFor("the forward", () -> mail.thread("alice", "t1").messages.size() == 5);
        assertEquals(2, mail.thread("alice", "t1").last().attachments.size());
        assertEquals("Fwd: Plan for the launch", mail.thread("alice", "t1").last().subject);
    }

    private boolean hasRecord(String name) {
        try {
            return (Boolean) mail.type("ComposeScreen").getMethod("hasRecord", String.class).invoke(null, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void keepsDraftsOnThePhoneAndOffersTheMailAutosavedWhenTheClientEnded() throws Exception {
        mail = Mail.signedIn();
        mail.menu("Compose");
        Object compose = mail.waitForScreen("ComposeScreen");
        pickContact("toField", "Bob Baker");
        mail.type(Mail.get(compose, "subjectField"), "Budget");
        // The autosave does not happen at once, so the test sleeps 20 seconds before looking for
        // its record.
        Thread.sleep(20000);
        Phone.waitFor("the autosave", () -> hasRecord("autosave"));
        mail.phone.stop();
        // The account was kept, so after the restart the inbox shows without signing in.
        mail.phone.restart();
        mail.waitForRows(3);
        mail.menu("Resume draft: Budget");
        compose = mail.waitForScreen("ComposeScreen");
        assertEquals("bob@example.com", text("toField"));
        mail.menu("Actions", "Save draft");
        assertTrue(String.join(" ", (String[]) Mail.get(Mail.call(mail.app(), "getDialog"), "textLines")).startsWith("Drafts are kept"));
        mail.press(Mail.FIRE);
        mail.waitForScreen("InboxScreen");
        mail.menu("Resume draft: Budget");
        compose = mail.waitForScreen("ComposeScreen");
        assertEquals("Budget", text("subjectField"));
        assertEquals("bob@example.com", text("toField"));
        mail.phone.command("Discard");
        // Fire confirms the discard dialog; after that neither the draft nor the autosave record
        // is left.
        mail.press(Mail.FIRE);
        mail.waitForScreen("InboxScreen");
        assertFalse(hasRecord("draft") || hasRecord("autosave"));
    }

    @Test
    public void searchesAndListsTheResults() throws Exception {
        mail = Mail.signedIn();
        mail.menu("Actions", "Search");
        Phone.waitFor("the search box", () -> mail.phone.current() instanceof javax.microedition.lcdui.TextBox);
        ((javax.microedition.lcdui.TextBox) mail.phone.current()).setString("photos");
        mail.phone.command("Search");
        mail.waitForScreen("InboxScreen");
        mail.waitForRows(1);
        assertEquals("Photos from the weekend", mail.subjects().get(0));
        assertEquals("Search: photos", Mail.get(mail.screen(), "title"));
    }
}
