package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import harness.Phone;

/** The text editor on a phone of the harness, driven as a user drives it, past the accepted licence. */
final class Editor {

    /**
     * These descriptor lines go into every start; start appends the test's own lines after them.
     */
    static final String JAD = "MIDlet-Name: TextEditor\nMIDlet-Vendor: ExampleVendor\n";

    final Phone phone;

    private Editor(Phone phone) {
        this.phone = phone;
    }

    /** Starts the editor, accepts the licence and waits for the main menu. */
    static Editor start(String jad) throws Exception {
        // Each start is a new phone, so the licence is shown and accepted with OK.
        Editor editor = new Editor(Phone.start("main.WMLEditor", JAD + jad));
        editor.phone.command("OK");
        editor.phone.waitForScreen("Main menu");
        return editor;
    }

    File file(String name) {
        return new File(phone.home, "c/" + name);
    }

    void write(String name, byte[] bytes) throws Exception {
        Files.write(file(name).toPath(), bytes);
    }

    byte[] read(String name) throws Exception {
        return Files.readAllBytes(file(name).toPath());
    }

    /** A new document from the main menu, with the text typed into the insert box of '*'. */
    void newDocument(String text) {
        phone.select("New");
        phone.waitForScreen("unnamed.AppSettings");
        // With empty text the insert box is skipped and the document stays empty.
        if (text.length() > 0) {
            phone.keys("*");
            type(text);
        }
    }

    /** Types the text into the text box shown and chooses OK. */
    void type(String text) {
        Phone.waitFor("a text box", () -> phone.current() instanceof TextBox);
        ((TextBox) phone.current()).setString(text);
        phone.command("OK");
    }

    /** Chooses the file in the browser shown, from the list of roots. */
    void browse(String name) {
        Phone.waitFor("the browser", () -> phone.current() instanceof javax.microedition.lcdui.List);
        // The root list is passed only when it is shown; ".." marks the listing of the folder
        // itself.
        if (Phone.items((javax.microedition.lcdui.List) phone.current()).contains("c/")) {
            phone.select("c/");
        }
        Phone.waitFor("the folder c/", () -> Phone.items((javax.microedition.lcdui.List) phone.current()).contains(".."));
        if (Phone.items((javax.microedition.lcdui.List) phone.current()).contains(name)) {
            phone.select(name);
        } else {
            // A name that is not listed, even one with a folder in it, goes through "New file..."
            // and is typed.
            phone.select("New file...");
            type(name);
        }
    }

    /** Opens a file from the main menu in the code page given. */
    Canvas open(String name, String codePage) {
        phone.select("Open");
        phone.waitForScreen("Open");
        browse(name);
        phone.waitForScreen("Code pages");
        phone.select(codePage);
        return (Canvas) phone.waitForScreen("unnamed.AppSettings");
    }

    /** Saves the document shown under a new name in the code page given, and waits for its bytes. */
    byte[] saveAs(String name, String codePage) throws Exception {
        phone.command("Save as");
        phone.waitForScreen("Save");
        browse(name);
        phone.waitForScreen("Code pages");
        return saveIn(name, codePage);
    }

    byte[] saveIn(String name, String codePage) throws Exception {
        phone.select(codePage);
        phone.waitForScreen("unnamed.AppSettings");
        // This waits only for the file to exist, so a file that was there before returns its old
        // bytes at once. Overwrites have to be checked by polling the bytes.
        Phone.waitFor("the file " + name, () -> file(name).exists());
        return read(name);
    }

    /** The text of the document shown. */
    String text() {
        Object buffer = field(phone.current(), "text");
        // The text field is a buffer, read as its first length chars through its own substring.
        return (String) call(buffer, "substring", 0, field(buffer, "length"));
    }

    /** Waits until the document shown holds the text. */
    void waitForText(String text) {
        // The screen and the buffer are checked first, since text() throws on any other screen.
        Phone.waitFor("the text " + text, () -> phone.current() instanceof Canvas
                && field(phone.current(), "text") != null && text.equals(text()));
    }

    static Object field(Object o, String name) {
        try {
            // Given a Class, this reads a static field. A name declared nowhere up the
            // superclasses gives null.
            Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o instanceof Class ? null : o);
                } catch (NoSuchFieldException e) {
                    if ((c = c.getSuperclass()) == null) {
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of one of the editor's classes, as the running MIDlet has it. */
    Object setting(String className, String name) throws Exception {
        // The class is loaded through the MIDlet's class loader, so the value read is that of the
        // classes the running MIDlet uses.
        return field(phone.midlet().getClass().getClassLoader().loadClass(className), name);
    }

    static Object call(Object o, String name, Object... args) {
        try {
            Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
            // This takes the first method declared on the class itself with the name and argument
            // count. Inherited methods are not found, and among overloads with the same count the
            // order is unspecified.
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o instanceof Class ? null : o, args);
                }
            }
            throw new AssertionError("no method " + name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
