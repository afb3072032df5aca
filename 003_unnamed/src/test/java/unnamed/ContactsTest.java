package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import harness.Phone;

/** The contacts: the list and its filter, a contact's details, and the pickers of compose. */
public class ContactsTest {
    private Mail mail;

    @After
    public void stop() throws Exception {
        mail.stop();
    }

    /** The names (and, when shown, the addresses) of the rows shown. */
    private Vector<String> shownRows() {
        Vector<String> rows = new Vector<String>();
        for (Object item : mail.items()) {
            // Only enabled rows count: those the filter leaves.
            if ((Boolean) Mail.get(item, "enabled")) {
                Object entry = Mail.get(item, "owner");
                rows.add(Mail.get(entry, "tag") + ((Boolean) Mail.get(item, "selected") ? " " + Mail.get(entry, "value") : ""));
            }
        }
        return rows;
    }

    private Object openContacts() {
        mail.menu("Go to label", "Contacts");
        Object picker = mail.waitForScreen("ContactPicker");
        // Waits for all four items before anything reads them.
        Phone.waitFor("the contacts", () -> mail.items().size() == 4);
        return picker;
    }

    /** The texts of the details screen's items. */
    private Vector<String> details() {
        Vector<String> texts = new Vector<String>();
        for (Object item : mail.items()) {
            String name = item.getClass().getSimpleName();
            if (name.equals("TextLabel") || name.equals("HyperLink")) {
                texts.add((String) Mail.get(item, "text"));
            } else if (!name.equals("Component")) {
                texts.add(name);
            }
        }
        return texts;
    }

    @Test
    public void listsTheContactsNarrowsThemAndShowsTheirDetails() throws Exception {
        mail = Mail.signedIn();
        openContacts();
        assertEquals("[Bob Baker, Carol Chen, Dan Dupont]", shownRows().toString());
        mail.phone.keys("ca");
        assertEquals("[Carol Chen]", shownRows().toString());
        // After the two presses of -8 and "b" only Bob Baker shows, so the filter is "b", not
        // "cab".
        mail.press(-8);
        mail.press(-8);
        mail.phone.keys("b");
        assertEquals("[Bob Baker]", shownRows().toString());
        mail.press(Mail.FIRE);
        mail.waitForScreen("DetailScreen");
        Phone.waitFor("the details", () -> mail.items().size() > 5);
        assertEquals("[TextBlock, ImageItem, +1 555 0100, mobile, +1 555 0199, work, bob@example.com, work, "
                + "bob.baker@home.example, home, 12 Harbour Road, Portsmouth, work, notes, Met at the spring conference, Send email]",
                details().toString());
    }

    @Test
    public void writesToAndCallsAContactFromItsDetails() throws Exception {
        mail = Mail.signedIn();
        openContacts();
        mail.phone.keys("car");
        mail.press(Mail.FIRE);
        mail.waitForScreen("DetailScreen");
        Phone.waitFor("the details", () -> details().contains("Send email"));
        for (Object item : mail.items()) {
            if ("+1 555 0142".equals(Mail.get(item, "text"))) {
                mail.focusItem(item);
            }
        }
        // The first press asks whether to call, the second confirms; the request carries the
        // number without spaces.
        mail.press(Mail.FIRE);
        mail.press(Mail.FIRE);
        assertEquals("tel:+15550142", Phone.platformRequests.get(0));
        // The last item is "Send email".
        mail.focusItem(mail.items().lastElement());
        mail.press(Mail.FIRE);
        mail.waitForScreen("ComposeScreen");
        assertEquals("Carol Chen <carol@example.com>", Mail.call(Mail.get(mail.screen(), "toField"), "getText"));
    }

    @Test
    public void thePickersOfComposeFillItsFields() throws Exception {
        mail = Mail.signedIn();
        mail.menu("Compose");
        Object compose = mail.waitForScreen("ComposeScreen");
        mail.focusItem(Mail.get(compose, "toField"));
        mail.press(Mail.FIRE);
        mail.waitForScreen("ContactPicker");
        Phone.waitFor("the contacts", () -> mail.items().size() == 4);
        // The picker of compose lists each address as its own row, so Bob Baker shows twice.
        assertEquals("[Bob Baker bob@example.com, Bob Baker bob.baker@home.example, Carol Chen carol@example.com, "
                + "Dan Dupont dan@elsewhere.example]", shownRows().toString());
        mail.focus(0);
        mail.press(Mail.FIRE);
        mail.focus(3);
        mail.press(Mail.FIRE);
        mail.phone.command("OK");
        mail.waitForScreen("ComposeScreen");
        assertEquals("bob@example.com, dan@elsewhere.example", Mail.call(Mail.get(compose, "toField"), "getText"));
        mail.focusItem(Mail.get(compose, "toField"));
        mail.press(Mail.FIRE);
        mail.waitForScreen("AddressPicker");
        // The address picker holds the two chosen addresses; unticking the first leaves only
        // Dan's.
        assertEquals(2, mail.items().size());
        mail.toggle(mail.items().get(0));
        mail.phone.command("OK");
        mail.waitForScreen("ComposeScreen");
        assertEquals("dan@elsewhere.example", Mail.call(Mail.get(compose, "toField"), "getText"));
    }
}
