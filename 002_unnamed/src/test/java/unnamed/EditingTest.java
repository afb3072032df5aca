package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import harness.Phone;

/** Editing a document, its commands, the hotkey functions and the preview, from the start of the MIDlet. */
public class EditingTest {

    /**
     * Reads the private cursor offset of the document shown by reflection; the cast fails when the
     * screen shown has no such field.
     */
    private static int cursor(Editor editor) {
        return (Integer) Editor.field(editor.phone.current(), "cursor");
    }

    @Test
    public void textIsChangedAtTheCursorAndSavedAsShown() throws Exception {
        Editor editor = Editor.start("");
        editor.newDocument("abc\ndef");
        // In "abc\ndef" a new document leaves the cursor at the end, offset 7; '2' moves it up to
        // the first line and '5' opens that line in the edit box.
        editor.phone.keys("2");
        editor.phone.keys("5");
        assertEquals("abc", ((TextBox) editor.phone.waitForScreen("Edit")).getString());
        editor.type("xyz12");
        editor.waitForText("xyz12\ndef");
        editor.phone.keys("0");
        editor.waitForText("xyz12\n\ndef");
        editor.phone.keys("#");
        editor.waitForText("xyz12\ndef");
        // After the delete the cursor stands before "def", so the insert box of '*' puts Q at
        // offset 6.
        editor.phone.keys("*");
        editor.type("Q");
        editor.waitForText("xyz12\nQdef");
        assertEquals("xyz12\nQdef", new String(editor.saveAs("e.txt", "UTF-8"), "UTF-8"));
    }

    @Test
    public void theSevenCommandsEachDoTheirAction() throws Exception {
        Editor editor = Editor.start("");
        Phone phone = editor.phone;
        editor.write("d.txt", "doc".getBytes("UTF-8"));
        Displayable doc = editor.open("d.txt", "UTF-8");
        // Each command's screen, and the way back to the document from it.
        String[][] commands = { { "Main menu", "Main menu", "d.txt" }, { "Save", "Code pages", "Back" },
                                { "Save as", "Save", "Back" }, { "Edit", "Edit", "Back" },
                                { "Preview", "unnamed.AppSettings", "Back" }, { "Options", "Options", "Back" } };
        for (String[] command : commands) {
            phone.command(command[0]);
            Phone.waitFor(command[0], () -> phone.current() != doc);
            phone.waitForScreen(command[1]);
            // Only entries whose way back is "Back" leave their screen with Back; the main menu
            // entry goes straight to the list with the document.
            if (command[2].equals("Back")) {
                phone.command("Back");
            }
            // Back from Options ends on the main menu, so the document is chosen there again.
            if (command[0].equals("Options") || command[0].equals("Main menu")) {
                phone.select("d.txt");
            }
            Phone.waitFor("the document after " + command[0], () -> phone.current() == doc);
        }
        phone.command("Close");
        phone.waitForScreen("Main menu");
        // Only the five fixed entries are left, because the closed document is no longer listed.
        assertEquals(5, ((List) phone.current()).size());
    }

    @Test
    public void hotkeysRunTheirFunctionsAndABindingActsAtOnce() throws Exception {
        Editor editor = Editor.start("");
        Phone phone = editor.phone;
        editor.newDocument("one two\nthree\nfour");
        phone.keys("2");
        // "one two\nthree\nfour" is 18 chars long. From column 4 of "four", '2' goes to column 4
        // of "three", 8 + 4 = 12.
        assertEquals(12, cursor(editor));
        phone.keys("1");
        assertEquals(8, cursor(editor));
        phone.keys("6");
        phone.keys("3");
        // "three" starts at 8 and ends at 8 + 5 = 13.
        assertEquals(13, cursor(editor));
        phone.keys("4");
        phone.keys("8");
        assertEquals(18, cursor(editor));
        phone.keys("7");
        assertEquals(4, cursor(editor));
        phone.keys("9");
        assertEquals(18, cursor(editor));
        // Clear the slot of '#' (delete), and put the code pages on '*' and the rotation on '#'.
        phone.command("Options");
        phone.select("Hotkeys");
        phone.select("Delete");
        phone.command("Clear");
        phone.select("Code pages");
        phone.waitForScreen("unnamed.HotkeyMenu$KeyAssignScreen");
        phone.press(Canvas.KEY_STAR);
        phone.select("Rotation");
        phone.waitForScreen("unnamed.HotkeyMenu$KeyAssignScreen");
        phone.press(Canvas.KEY_POUND);
        phone.waitForScreen("Hotkeys");
        phone.command("OK");
        phone.command("Back");
        editor.write("r.txt", "read".getBytes("UTF-8"));
        editor.open("r.txt", "UTF-8");
        editor.waitForText("read");
        // '#' now rotates instead of deleting, so the text stays "read" and the rotation setting
        // turns to 1.
        phone.keys("#");
        editor.waitForText("read");
        assertEquals((byte) 1, editor.setting("unnamed.AppSettings", "rotation"));
        Displayable doc = phone.current();
        phone.keys("0*");
        phone.waitForScreen("Code pages");
        phone.command("Back");
        // The line break typed before the code pages survives, since Back leaves the text alone.
        editor.waitForText("\nread");
        phone.keys("*");
        phone.waitForScreen("Code pages");
        phone.select("UTF-16LE");
        // Read again as UTF-16LE, the bytes 'r','e' and 'a','d' pair into 0x6572 and 0x6461, and
        // the unsaved line break is gone.
        editor.waitForText("\u6572\u6461");
        assertFalse("the document read again replaces the one shown",
                ((java.util.Vector) editor.setting("unnamed.AppSettings", "screens")).contains(doc));
    }

    @Test
    public void previewShowsTheTagsStrippedToBeReadOnly() throws Exception {
        Editor editor = Editor.start("");
        editor.newDocument("<h1>Title</h1><P class=x>Body <b>bold</b><br/>end");
        Displayable doc = editor.phone.current();
        editor.phone.command("Preview");
        Phone.waitFor("the preview", () -> editor.phone.current() != doc);
        editor.waitForText("\nTitle\n\nBody bold\nend");
        assertEquals("Preview", Editor.call(editor.phone.current(), "getName"));
        // The preview is read-only, so the keys that move, delete and insert leave its text as it
        // was.
        editor.phone.keys("5#0");
        editor.waitForText("\nTitle\n\nBody bold\nend");
        editor.phone.command("Back");
        Phone.waitFor("the document", () -> editor.phone.current() == doc);
    }

    @Test
    public void stripperReplacesKnownTagsAndDropsTheOthers() {
        assertEquals(" [LINK: here]  [IMAGE: ] \n..::T::..\n", TagEditor.strip(
                "<a href=\"x\">here</a><IMG src='a.png'/><title>T</title>"));
        // The comment and the unknown span are dropped, leaving the two spaces around them.
        assertEquals("a  b", TagEditor.strip("a <!-- note --> <span>b</span>"));
        // A '<' that opens no tag stays in the text.
        assertEquals("x < y", TagEditor.strip("x < y"));
        assertEquals("", TagEditor.strip("<unknown/>"));
        assertEquals(" [1]  [2 ]", TagEditor.strip("<td>1</td><th>2</th>"));
    }
}
