package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

import harness.Phone;

/** The jobs of the text editor that open, save and set it up, each from the start of the MIDlet. */
public class TextEditorTest {

    /**
     * Key codes pressed for the arrows. They are negative, as MIDP codes of keys without a
     * character are.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    @Test
    public void licenceIsAcceptedOnceThenTheSplashLeadsToTheMainMenu() throws Exception {
        Phone phone = Phone.start("main.WMLEditor", Editor.JAD);
        // EXIT on the licence quits without accepting it, so the next start asks again.
        phone.command("EXIT");
        Phone.waitFor("the editor to quit", () -> !phone.running());
        phone.restart();
        phone.command("OK");
        phone.waitForScreen("unnamed.SplashScreen");
        phone.waitForScreen("Main menu");
        // Once the licence is accepted, a start goes from the splash screen straight to the main
        // menu.
        phone.restart();
        phone.waitForScreen("unnamed.SplashScreen");
        phone.waitForScreen("Main menu");
    }

    @Test
    public void newDocumentIsShownInTheColoursAndMovedThroughWithTheKeys() throws Exception {
        Editor editor = Editor.start("");
        editor.newDocument("one\ntwo");
        editor.waitForText("one\ntwo");
        // 7 is the length of "one\ntwo": a new document leaves the cursor at its end.
        assertEquals(7, Editor.field(editor.phone.current(), "cursor"));
        // The top-left 60 by 40 pixels hold the title bar, where the black text and the white page
        // of the default colours both show.
        int[] pixels = editor.phone.screen().getRGB(0, 0, 60, 40, null, 0, 60);
        assertTrue("the title bar in the text colour", Arrays.stream(pixels).anyMatch(p -> (p & 0xFFFFFF) == 0));
        assertTrue("the page in the background colour",
                Arrays.stream(pixels).anyMatch(p -> (p & 0xFFFFFF) == 0xFFFFFF));
        // Up from column 3 of "two" gives column 3 of "one", offset 3, and left gives 2. Down and
        // right then lead back to 7.
        editor.phone.press(UP);
        editor.phone.press(LEFT);
        assertEquals(2, Editor.field(editor.phone.current(), "cursor"));
        editor.phone.press(DOWN);
        editor.phone.press(RIGHT);
        assertEquals(7, Editor.field(editor.phone.current(), "cursor"));
    }

    @Test
    public void fileIsOpenedByBrowsingAndAMissingOneGivesANewDocument() throws Exception {
        Editor editor = Editor.start("");
        editor.write("notes.txt", "Grüße\n".getBytes("UTF-8"));
        editor.open("notes.txt", "UTF-8");
        editor.waitForText("Grüße\n");
        assertEquals("notes.txt", Editor.call(editor.phone.current(), "getName"));
        editor.phone.command("Main menu");
        editor.phone.select("Open");
        // A name not in the folder skips the code page choice and opens an empty document of that
        // name.
        editor.browse("fresh.txt");
        editor.phone.waitForScreen("unnamed.AppSettings");
        assertEquals("fresh.txt", Editor.call(editor.phone.current(), "getName"));
        assertEquals("", editor.text());
    }

    /** Each mode reads a file made by Java SE's encoders, and writes the same bytes back. */
    @Test
    public void everyEncodingReadsAndWritesTheSameText() throws Exception {
        Editor editor = Editor.start("");
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        new DataOutputStream(records).writeUTF("Grüße\nhier");
        new DataOutputStream(records).writeUTF("Жук");
        // Each row holds the mode, the file bytes and the text shown; saving in the same mode must
        // give the same bytes back. In "UTF records" a line break inside a record shows as
        // backslash-n and records are parted by a blank line. "ASCII &#N;" shows &#252; as ü and
        // writes chars past 127 back as entities. "Unicode" starts with a byte order mark.
        Object[][] modes = {
            { "UTF-8", "Grüße, Жук €\nzwei\n".getBytes("UTF-8"), "Grüße, Жук €\nzwei\n" },
            { "ASCII &#N;", "Gr&#252;&#223;e &#1046;\n".getBytes("US-ASCII"), "Grüße Ж\n" },
            { "UTF records", records.toByteArray(), "Grüße\\nhier\n\nЖук" },
            { "Unicode", bom("UTF-16LE", "Жук €\n"), "Жук €\n" },
            { "UTF-16BE", "Жук €\n".getBytes("UTF-16BE"), "Жук €\n" },
            { "UTF-16LE", "Жук €\n".getBytes("UTF-16LE"), "Жук €\n" },
            { "Windows-1251", "Жук\n".getBytes("windows-1251"), "Жук\n" },
            { "KOI8-R", "Жук\n".getBytes("KOI8-R"), "Жук\n" },
            { "CP866", "Жук\n".getBytes("IBM866"), "Жук\n" },
            { "Windows-1252", "Grüße €\n".getBytes("windows-1252"), "Grüße €\n" },
        };
        for (int i = 0; i < modes.length; i++) {
            String mode = (String) modes[i][0];
            editor.write("in" + i, (byte[]) modes[i][1]);
            editor.open("in" + i, mode);
            editor.waitForText((String) modes[i][2]);
            // The bytes are compared as Arrays.toString, so a failure prints both byte lists under
            // the mode's name.
            assertEquals(mode, Arrays.toString((byte[]) modes[i][1]), Arrays.toString(editor.saveAs("out" + i, mode)));
            // This goes back to the main menu, where open starts.
            editor.phone.command("Main menu");
        }
        // A big-endian file with its byte order mark reads the same.
        editor.write("be", bom("UTF-16BE", "Жук\n"));
        editor.open("be", "Unicode");
        editor.waitForText("Жук\n");
    }

    /** The last record, one ending in a line break and one cut short, and an entity and a byte past 127 at the end of the loader's 5120-byte reads. */
    @Test
    public void theLastRecordAndAnEntityCutByAReadSurviveTheRoundTripThroughAFile() throws Exception {
        Editor editor = Editor.start("");
        editor.newDocument("x\ny");
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        new DataOutputStream(record).writeUTF("x\ny");
        // A record written from a typed "x\ny" holds the real line break.
        assertEquals(Arrays.toString(record.toByteArray()), Arrays.toString(editor.saveAs("r", "UTF records")));
        editor.phone.command("Main menu");
        editor.open("r", "UTF records");
        // Read back, the break inside the record shows escaped, and saving turns it back into the
        // same record.
        editor.waitForText("x\\ny");
        assertEquals(Arrays.toString(record.toByteArray()), Arrays.toString(editor.saveAs("r2", "UTF records")));
        editor.phone.command("Main menu");
        editor.newDocument("z\n");
        record.reset();
        new DataOutputStream(record).writeUTF("z\n");
        // A line break at the end of the text stays inside the one record.
        assertEquals(Arrays.toString(record.toByteArray()), Arrays.toString(editor.saveAs("r3", "UTF records")));
        editor.phone.command("Main menu");
        // The length prefix says 5 bytes but only 2 follow, so reading ends in an alert.
        editor.write("cut", new byte[] { 0, 5, 'a', 'b' });
        editor.phone.select("Open");
        editor.browse("cut");
        editor.phone.waitForScreen("Code pages");
        editor.phone.select("UTF records");
        Phone.waitFor("the read error", () -> editor.phone.current() instanceof Alert);
        editor.phone.command("OK");
        editor.phone.command("Main menu");
        // 5118 'a's put "&#" at offsets 5118 and 5119. The first 5120-byte read ends inside the
        // entity, and "1055;" comes in the next one, followed by 0xD1 at offset 5125.
        char[] filler = new char[5118];
        Arrays.fill(filler, 'a');
        String a = new String(filler);
        byte[] entities = (a + "&#1055;\u00D1").getBytes("ISO-8859-1");
        editor.write("e.htm", entities);
        editor.open("e.htm", "ASCII &#N;");
        // &#1055; is U+041F, and the byte 0xD1 past 127 becomes U+00D1.
        editor.waitForText(a + "\u041F\u00D1");
        // On save, U+00D1 is written back as &#209;, since 0xD1 is 209.
        assertEquals(a + "&#1055;&#209;", new String(editor.saveAs("e2.htm", "ASCII &#N;"), "US-ASCII"));
    }

    private static byte[] bom(String charset, String text) {
        // Java SE's UTF-16LE and UTF-16BE encoders write no byte order mark, so U+FEFF is encoded
        // and put in front.
        byte[] mark = "\uFEFF".getBytes(Charset.forName(charset));
        byte[] body = text.getBytes(Charset.forName(charset));
        byte[] all = Arrays.copyOf(mark, mark.length + body.length);
        System.arraycopy(body, 0, all, mark.length, body.length);
        return all;
    }

    @Test
    public void numericEntitiesAreDecodedAndAnythingElseStaysAsWritten() throws Exception {
        Editor editor = Editor.start("");
        editor.write("e.htm", "&#65;&#1046;&amp;&#x41;&#;".getBytes("US-ASCII"));
        editor.open("e.htm", "ASCII &#N;");
        // Only decimal &#N; is decoded; the named, hex and empty entities stay as written.
        editor.waitForText("AЖ&amp;&#x41;&#;");
    }

    @Test
    public void saveAsAsksBeforeOverwritingAndSaveUsesTheKnownName() throws Exception {
        Editor editor = Editor.start("");
        editor.newDocument("hello");
        assertEquals("hello", new String(editor.saveAs("a.txt", "UTF-8"), "UTF-8"));
        editor.phone.command("Save as");
        editor.phone.waitForScreen("Save");
        editor.browse("a.txt");
        Phone.waitFor("the overwrite question", () -> editor.phone.current() instanceof Alert);
        // Choosing an existing name in Save as asks first, and No goes back to the browser.
        assertEquals("File file:///c/a.txt exists. Overwrite?", ((Alert) editor.phone.current()).getString());
        editor.phone.command("No");
        Phone.waitFor("the browser", () -> editor.phone.current() instanceof List);
        editor.phone.select("a.txt");
        Phone.waitFor("the overwrite question", () -> editor.phone.current() instanceof Alert);
        editor.phone.command("Yes");
        editor.phone.waitForScreen("Code pages");
        editor.phone.select("UTF-16LE");
        // After the save the splash screen shows before the document comes back.
        editor.phone.waitForScreen("unnamed.SplashScreen");
        editor.phone.waitForScreen("unnamed.AppSettings");
        // The file existed before, so its bytes are polled until they match rather than waiting
        // for the file to appear.
        Phone.waitFor("the file in UTF-16LE", () -> Arrays.equals(bytes(editor, "a.txt"), utf16le("hello")));
        editor.phone.keys("*");
        editor.type("!");
        // Save knows the name and goes straight to the code pages, with no browser.
        editor.phone.command("Save");
        editor.phone.waitForScreen("Code pages");
        editor.phone.select("UTF-16LE");
        Phone.waitFor("the file saved again", () -> Arrays.equals(bytes(editor, "a.txt"), utf16le("hello!")));
        editor.phone.command("Save as");
        editor.phone.waitForScreen("Save");
        // A name in a missing folder fails at the save with an alert, and OK returns to the
        // document.
        editor.browse("nodir/x.txt");
        editor.phone.waitForScreen("Code pages");
        editor.phone.select("UTF-8");
        Phone.waitFor("the error", () -> editor.phone.current() instanceof Alert);
        editor.phone.command("OK");
        editor.phone.waitForScreen("unnamed.AppSettings");
    }

    /**
     * Returning null on a failed read keeps the polling going instead of throwing.
     */
    private static byte[] bytes(Editor editor, String name) {
        try {
            return editor.read(name);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] utf16le(String s) {
        return s.getBytes(Charset.forName("UTF-16LE"));
    }

    @Test
    public void recentFilesReopenAndSeveralDocumentsAreSwitchedAndClosed() throws Exception {
        Editor editor = Editor.start("");
        editor.write("a.txt", "alpha".getBytes("UTF-8"));
        editor.write("b.txt", "beta".getBytes("UTF-8"));
        editor.open("a.txt", "UTF-8");
        editor.phone.command("Main menu");
        editor.open("b.txt", "UTF-8");
        editor.phone.command("Main menu");
        // Open documents are listed in the main menu after its fixed entries, and choosing one
        // shows it.
        editor.phone.select("a.txt");
        editor.waitForText("alpha");
        editor.phone.command("Close");
        editor.phone.waitForScreen("Main menu");
        // The closed a.txt is gone and b.txt is still open.
        assertEquals(Arrays.asList("New", "Open", "Recent files", "Options", "Exit", "b.txt"),
                Phone.items((List) editor.phone.current()));
        editor.phone.select("Recent files");
        editor.phone.waitForScreen("Recent files");
        // Recent files lists full URLs with the last opened first, and keeps files that were
        // closed.
        assertEquals(Arrays.asList("file:///c/b.txt", "file:///c/a.txt"), Phone.items((List) editor.phone.current()));
        // A recent file is read again, so its code page is asked for.
        editor.phone.select("file:///c/a.txt");
        editor.phone.waitForScreen("Code pages");
        editor.phone.select("UTF-8");
        editor.waitForText("alpha");
    }

    @Test
    public void optionsAreStoredAndAppliedAtOnceAndAtTheNextStart() throws Exception {
        Editor editor = Editor.start("");
        Phone phone = editor.phone;
        phone.select("Options");
        phone.waitForScreen("Options");
        phone.select("Text colour");
        phone.waitForScreen("unnamed.ColorPicker");
        phone.keys("8");
        phone.press(RIGHT);
        phone.keys("2");
        phone.press(RIGHT);
        phone.press(RIGHT);
        phone.command("OK");
        phone.waitForScreen("Options");
        phone.select("Background colour");
        phone.waitForScreen("unnamed.ColorPicker");
        phone.press(LEFT);
        phone.command("OK");
        phone.waitForScreen("Options");
        phone.select("Font");
        Form font = (Form) phone.waitForScreen("Font");
        assertEquals("Face", font.get(0).getLabel());
        ((ChoiceGroup) font.get(0)).setSelectedIndex(1, true);
        ((ChoiceGroup) font.get(1)).setSelectedIndex(2, true);
        phone.command("OK");
        phone.waitForScreen("Options");
        phone.select("Language");
        phone.waitForScreen("Language");
        phone.select("English");
        // Changing the language shows a notice to restart.
        Phone.waitFor("the restart notice", () -> phone.current() instanceof Alert);
        phone.command("OK");
        phone.waitForScreen("Options");
        phone.select("Hotkeys");
        phone.waitForScreen("Hotkeys");
        phone.select("Up");
        phone.waitForScreen("unnamed.HotkeyMenu$KeyAssignScreen");
        // Up on '1' is stored below as 16383 + '1'.
        phone.press('1');
        phone.waitForScreen("Hotkeys");
        phone.command("OK");
        phone.waitForScreen("Options");
        phone.select("HTML stripping");
        phone.waitForScreen("HTML stripping");
        phone.select("<h1>");
        editor.type("# ");
        phone.waitForScreen("HTML stripping");
        phone.command("Back");
        phone.waitForScreen("Options");
        phone.select("Code pages");
        List pages = (List) phone.waitForScreen("Code pages");
        boolean[] flags = new boolean[pages.size()];
        // Only the first and sixth code pages stay offered, so the list at open shows just UTF-8
        // and UTF-16LE.
        flags[0] = flags[5] = true;
        pages.setSelectedFlags(flags);
        phone.command("OK");
        phone.waitForScreen("Options");
        phone.select("Rotation");
        phone.waitForScreen("Rotation");
        phone.select("90");
        phone.waitForScreen("Options");
        phone.command("Back");
        phone.waitForScreen("Main menu");
        // The first pass checks the settings as applied, the second the ones read back after a
        // restart.
        for (int start = 0; start < 2; start++) {
            // Red 20, green 10, blue 0 is the text colour chosen in the picker.
            assertEquals(20 << 16 | 10 << 8, editor.setting("unnamed.AppSettings", "primaryColor"));
            // One LEFT in the picker on white left 0xF5FFFF, red 245.
            assertEquals(0xF5FFFF, editor.setting("unnamed.AppSettings", "secondaryColor"));
            Font f = (Font) editor.setting("unnamed.AppSettings", "font");
            assertEquals(Font.FACE_MONOSPACE, f.getFace());
            assertEquals(Font.SIZE_LARGE, f.getSize());
            // The 90-degree rotation is stored as 7.
            assertEquals((byte) 7, editor.setting("unnamed.AppSettings", "rotation"));
            assertEquals(16383 + '1', editor.setting("unnamed.HotkeyMenu", "keyBinding0"));
            // The binding of slot 10 stays 16777215, which is 0xFFFFFF.
            assertEquals(16777215, editor.setting("unnamed.HotkeyMenu", "keyBinding10"));
            assertEquals("# ", editor.setting("unnamed.TagEditor", "openH1Text"));
            editor.write("x.txt", "x".getBytes("UTF-8"));
            phone.select("Open");
            editor.browse("x.txt");
            assertEquals(Arrays.asList("UTF-8", "UTF-16LE"), Phone.items((List) phone.waitForScreen("Code pages")));
            phone.select("UTF-8");
            phone.waitForScreen("unnamed.AppSettings");
            // The middle of the page shows the new background colour.
            int middle = phone.screen().getRGB(60, 60) & 0xFFFFFF;
            assertEquals(0xF5FFFF, middle);
            phone.restart();
            phone.waitForScreen("Main menu");
        }
    }

    @Test
    public void descriptorSetsTheBackgroundAndFastBootAndExitQuits() throws Exception {
        Editor editor = Editor.start("Background-Color: #336699\nFastboot-Mode: 1\n");
        Phone phone = editor.phone;
        // "#336699" in the descriptor becomes the colour 0x336699.
        assertEquals(0x336699, editor.setting("main.WMLEditor", "COLOR"));
        phone.select("Options");
        phone.waitForScreen("Options");
        phone.select("Hotkeys");
        List keys = (List) phone.waitForScreen("Hotkeys");
        // With this descriptor the hotkey list marks its entries with (+) and (-).
        assertEquals("(+)Up", keys.getString(0));
        assertEquals("(-)Top of text", keys.getString(4));
        phone.select("(+)Up");
        phone.waitForScreen("unnamed.HotkeyMenu$KeyAssignScreen");
        // The key assign screen is painted in the descriptor's background colour.
        assertEquals(0x336699, phone.screen().getRGB(60, 60) & 0xFFFFFF);
        // A second phone started with the plain descriptor lists the hotkeys unmarked.
        editor = Editor.start("");
        editor.phone.select("Options");
        editor.phone.waitForScreen("Options");
        editor.phone.select("Hotkeys");
        assertEquals("Up", ((List) editor.phone.waitForScreen("Hotkeys")).getString(0));
        editor.phone.command("OK");
        editor.phone.waitForScreen("Options");
        editor.phone.command("Back");
        editor.phone.waitForScreen("Main menu");
        editor.phone.select("Exit");
        Phone.waitFor("the editor to quit", () -> !phone.running());
    }
}
