/*
 * Holds up to ten recent paths in memory, newest first and without repeats, and rewrites the whole
 * record on every add as a count byte followed by the paths in UTF form. load reads that form back
 * at start. show lists the paths in the same order, so a chosen item's index is its index in
 * paths; choosing one hands that path to a new FileLoader, and Back returns to the main menu.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import main.WMLEditor;

// The files opened and saved last, the newest first, kept in the record store "history".
public final class History implements CommandListener {

    /**
     * Shared by load, add and show; item i of the shown list is element i here.
     */
    private static Vector paths = new Vector();

    public static final void load() {
        try {
            // Any exception while reading, a missing record included, ends the load and keeps the
            // paths read so far.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Storage.fetch("history")));
            for( int i = in.readByte(); i > 0; i-- )
                History.paths.addElement(in.readUTF());
        }
        catch( Exception e ) { }
    }

    public static final void add( String path ) {
        // Removing first moves a path already listed to the front instead of listing it twice: [a,
        // b, c] plus b gives [b, a, c]; an eleventh path drops the oldest, at index 10.
        History.paths.removeElement(path);
        History.paths.insertElementAt(path, 0);
        if( History.paths.size() > 10 ) History.paths.removeElementAt(10);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The count fits in one byte because the list never holds more than ten.
            out.writeByte(History.paths.size());
            for( int i = 0; i < History.paths.size(); i++ )
                out.writeUTF((String)History.paths.elementAt(i));
            Storage.store("history", bytes.toByteArray());
        }
        catch( Exception e ) {
            System.out.println(e.toString());
        }
    }

    // The list of recent files; choosing one opens it.
    public static final void show() {
        List list = new List(Strings.get(7), List.IMPLICIT);
        for( int i = 0; i < History.paths.size(); i++ )
            list.append((String)History.paths.elementAt(i), null);
        list.addCommand(new Command(Strings.get(14), Command.BACK, 1));
        list.setCommandListener(new History());
        WMLEditor.DISPLAY.setCurrent(list);
    }

    public final void commandAction( Command c, Displayable d ) {
        // Back, or a select in an empty list, goes to the main menu instead.
        if( c == List.SELECT_COMMAND && ((List)d).size() > 0 )
            new FileLoader((String)History.paths.elementAt(((List)d).getSelectedIndex()));
        else
            WMLEditor.DISPLAY.setCurrent(ScreenFactory.create());
    }
}
