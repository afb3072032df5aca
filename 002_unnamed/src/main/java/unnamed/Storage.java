package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

// The phone's file system (JSR-75), with files held by integer handles,
// and the browser that lets the user choose a file or name a new one.
public final class Storage implements CommandListener {

    public static Storage  instance    = null;
    public static String   defaultPath = null;

    private Display        display     = null;
    private FileListener   listener    = null;
    private String         title       = null;
    // The folder browsed, as a file URL, or null for the list of roots.
    private static String  folder      = null;
    private Vector         entries     = new Vector();
    private Object[]       connections = new Object[8];
    private Object[]       streams     = new Object[8];

    public Storage( Display display ) {
        this.display = display;
        // The latest instance made is the one kept here.
        Storage.instance = this;
        try {
            Enumeration roots = FileSystemRegistry.listRoots();
            // Only the first root is used for the default path.
            if( roots.hasMoreElements() )
                Storage.defaultPath = "file:///" + roots.nextElement() + "autosave.txt";
        }
        catch( Exception e ) {
            System.out.println(e.toString());
        }
    }

    // Record 1 of a record store, or null when there is none.
    public static final byte[] fetch( String name ) {
        RecordStore rs = null;
        try {
            // With false, a missing store throws and the method gives null instead of creating
            // one.
            rs = RecordStore.openRecordStore(name, false);
            return rs.getRecord(1);
        }
        catch( Exception e ) { return null; }
        finally {
            // rs is still null when opening failed, and the exception that raises is swallowed
            // here.
            try { rs.closeRecordStore(); } catch( Exception e ) { }
        }
    }

    // Makes the data record 1 of a record store.
    public static final void store( String name, byte[] data ) {
        RecordStore rs = null;
        try {
            // Deleting first makes the new store's first record ID 1, which is the record fetch
            // reads.
            try { RecordStore.deleteRecordStore(name); } catch( Exception e ) { }
            rs = RecordStore.openRecordStore(name, true);
            rs.addRecord(data, 0, data.length);
        }
        catch( Exception e ) {
            System.out.println(e.toString());
        }
        finally {
            try { rs.closeRecordStore(); } catch( Exception e ) { }
        }
    }

    public final void setListener( FileListener listener ) {
        this.listener = listener;
    }

    // Shows the folder last browsed. Choosing a file, or typing the name of a
    // new one, hands its path to the listener; Back hands it null.
    public final void browse( String title ) {
        this.title = title;
        List list = new List(title, List.IMPLICIT);
        // entries runs parallel to the list, so the name of item i is entries[i].
        this.entries.removeAllElements();
        try {
            Enumeration names = null;
            // At the roots, neither the new-file item nor ".." is offered.
            if( Storage.folder == null )
                names = FileSystemRegistry.listRoots();
            else {
                FileConnection fc = (FileConnection)Connector.open(Storage.folder, Connector.READ);
                // The names are taken before the connection is closed.
                try { names = fc.list(); }
                finally { fc.close(); }
                // An empty name stands for the new-file item.
                this.entries.addElement("");
                list.append(Strings.get(12), null);
                this.entries.addElement("..");
                list.append("..", null);
            }
            while( names.hasMoreElements() ) {
                String name = (String)names.nextElement();
                this.entries.addElement(name);
                list.append(name, null);
            }
        }
        catch( Exception e ) {
            System.out.println(e.toString());
        }
        list.addCommand(new Command(Strings.get(14), Command.BACK, 1));
        list.setCommandListener(this);
        this.display.setCurrent(list);
    }

    public final void commandAction( Command c, Displayable d ) {
        if( d instanceof TextBox ) {
            // OK with an empty name acts like Back and shows the folder again.
            if( c.getCommandType() == Command.OK && ((TextBox)d).size() > 0 )
                this.listener.open(Storage.folder + ((TextBox)d).getString());
            else
                this.browse(this.title);
            return;
        }
        // Only SELECT opens an entry; the Back command hands null to the listener.
        if( c != List.SELECT_COMMAND ) {
            this.listener.open(null);
            return;
        }
        String name = (String)this.entries.elementAt(((List)d).getSelectedIndex());
        if( name.length() == 0 ) {
            TextBox box = new TextBox(Strings.get(13), "", 64, TextField.ANY);
            box.addCommand(new Command(Strings.get(11), Command.OK, 0));
            box.addCommand(new Command(Strings.get(14), Command.BACK, 1));
            box.setCommandListener(this);
            this.display.setCurrent(box);
        }
        else if( name.equals("..") ) {
            int up = Storage.folder.lastIndexOf('/', Storage.folder.length() - 2);
            Storage.folder = up < 8 ? null : Storage.folder.substring(0, up + 1);
            this.browse(this.title);
        }
        else if( name.endsWith("/") ) {
            // Folder names end in '/', so the joined URL still ends in a slash.
            Storage.folder = (Storage.folder == null ? "file:///" : Storage.folder) + name;
            this.browse(this.title);
        }
        else
            this.listener.open(Storage.folder + name);
    }

    // The size of a file, or -1 when there is none.
    public final long lookup( String path ) {
        try {
            FileConnection fc = (FileConnection)Connector.open(path, Connector.READ);
            // -1 for a missing file or for any failure to open it.
            long size = fc.exists() ? fc.fileSize() : -1L;
            fc.close();
            return size;
        }
        catch( Exception e ) {
            return -1L;
        }
    }

    public final boolean exists( String path ) {
        return this.lookup(path) >= 0L;
    }

    public final void delete( String path ) throws Exception {
        FileConnection fc = (FileConnection)Connector.open(path, Connector.READ_WRITE);
        // A missing file is not an error.
        try { if( fc.exists() ) fc.delete(); }
        finally { fc.close(); }
    }

    // A handle for reading the file.
    public final int open( String path ) throws Exception {
        FileConnection fc = (FileConnection)Connector.open(path, Connector.READ);
        // The connection is closed before rethrowing, so a failed stream does not leave it open.
        try { return this.hold(fc, fc.openInputStream()); }
        catch( Exception e ) { fc.close(); throw e; }
    }

    // A handle for writing the file, which is made if it does not exist and emptied if it does.
    public final int openFile( String path ) throws Exception {
        FileConnection fc = (FileConnection)Connector.open(path, Connector.READ_WRITE);
        try {
            if( ! fc.exists() ) fc.create();
            else fc.truncate(0);
            return this.hold(fc, fc.openOutputStream());
        }
        catch( Exception e ) { fc.close(); throw e; }
    }

    private synchronized final int hold( Object connection, Object stream ) {
        // Handles start at 1, so 0 is never a handle. The method is synchronized so two callers
        // cannot take the same slot.
        int handle = 1;
        while( this.connections[handle] != null ) handle++;
        this.connections[handle] = connection;
        this.streams[handle] = stream;
        return handle;
    }

    public final int size( int handle ) throws Exception {
        return (int)((FileConnection)this.connections[handle]).fileSize();
    }

    // Reads until len bytes are read or the file ends; gives the count read.
    public final int read( int handle, byte[] b, int off, int len ) throws Exception {
        InputStream in = (InputStream)this.streams[handle];
        int count = 0, n = 0;
        // read may return fewer bytes than asked for. The loop stops once len bytes are read or
        // the stream ends with -1.
        while( count < len && (n = in.read(b, off + count, len - count)) > 0 )
            count += n;
        return count;
    }

    public final void writeBytes( int handle, byte[] b, int off, int len ) throws Exception {
        ((OutputStream)this.streams[handle]).write(b, off, len);
    }

    public synchronized final void close( int handle ) throws Exception {
        Object stream = this.streams[handle];
        FileConnection fc = (FileConnection)this.connections[handle];
        // The slot is freed first, so the handle can be reused even if a close throws.
        this.streams[handle] = null;
        this.connections[handle] = null;
        try {
            if( stream instanceof InputStream ) ((InputStream)stream).close();
            if( stream instanceof OutputStream ) ((OutputStream)stream).close();
        }
        finally {
            // The connection is closed even when closing the stream throws.
            if( fc != null ) fc.close();
        }
    }
}
