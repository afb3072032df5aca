package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import main.WMLEditor;

// The modes a file is read and written in: 0 to 5 are the encodings that FileLoader
// and FileSaver do themselves, from 6 on the 8-bit tables of /codepages.bin
// (a count byte, then for each table its UTF name and the chars of bytes 128 to 255).
// Which of them are offered is stored in the record store "codepages".
public final class CodePages implements CommandListener {

    private static String[]  names    = { "UTF-8", "ASCII &#N;", "UTF records",
                                          "Unicode", "UTF-16BE", "UTF-16LE" };
    private static char[][]  tables   = new char[0][];
    private static boolean[] enabled  = null;

    public static final void load() {
        try {
            DataInputStream in = new DataInputStream(
                CodePages.class.getResourceAsStream("/codepages.bin"));
            int      count = in.readByte();
            String[] all   = new String[6 + count];
            System.arraycopy(CodePages.names, 0, all, 0, 6);
            CodePages.tables = new char[count][256];
            for( int i = 0; i < count; i++ ) {
                all[6 + i] = in.readUTF();
                for( int c = 0; c < 256; c++ )
                    CodePages.tables[i][c] = c < 128 ? (char)c : in.readChar();
            }
            in.close();
            CodePages.names = all;
        }
        catch( Exception e ) {
            System.out.println(e.toString());
        }
        CodePages.enabled = new boolean[CodePages.names.length];
        byte[] flags = Storage.fetch("codepages");
        for( int i = 0; i < CodePages.enabled.length; i++ )
            CodePages.enabled[i] = flags == null || i >= flags.length || flags[i] != 0;
    }

    // The Options screen that chooses the modes offered.
    public static final void show() {
        List list = new List(Strings.get(34), Choice.MULTIPLE, CodePages.names, null);
        list.setSelectedFlags(CodePages.enabled);
        list.addCommand(new Command(Strings.get(11), Command.OK, 0));
        list.addCommand(new Command(Strings.get(14), Command.BACK, 1));
        list.setCommandListener(new CodePages());
        WMLEditor.DISPLAY.setCurrent(list);
    }

    public final void commandAction( Command c, Displayable d ) {
        if( c.getCommandType() == Command.OK ) {
            ((List)d).getSelectedFlags(CodePages.enabled);
            byte[] flags = new byte[CodePages.enabled.length];
            boolean any = false;
            for( int i = 0; i < flags.length; i++ ) {
                flags[i] = (byte)(CodePages.enabled[i] ? 1 : 0);
                any |= CodePages.enabled[i];
            }
            // One mode at least stays offered.
            if( ! any ) {
                CodePages.enabled[0] = true;
                flags[0] = 1;
            }
            Storage.store("codepages", flags);
        }
        OptionsMenu.showMainMenu();
    }

    // A new list of the modes offered, each item coded with its mode.
    public static final Displayable getCurrentList() {
        CodedList list = new CodedList(Strings.get(34));
        for( int i = 0; i < CodePages.names.length; i++ )
            if( CodePages.enabled[i] ) list.addItem(CodePages.names[i], (char)i);
        return list;
    }

    public static final int getSelected( Displayable list ) {
        return ((CodedList)list).getSelectedCode();
    }

    public static final char[] getTable( int mode ) {
        return CodePages.tables[mode - 6];
    }

    public static final String escape( char c ) {
        if( c < 128 ) return String.valueOf(c);
        return "&#" + (int)c + ";";
    }

    // The char of a numeric entity's digits; what is not a number stays as it was written.
    public static final String decodeEntity( String digits ) {
        try        { return String.valueOf((char)Integer.parseInt(digits)); }
        catch( Exception e ) { return "&#" + digits + ";"; }
    }
}
