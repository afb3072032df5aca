/*
 * Writes the text of the current editor screen, taken from AppSettings.screens at
 * AppSettings.screenIndex, to a file through WMLEditor.FILESYSTEM in a chosen encoding. A
 * constructor either starts the file browser with this object as listener, starts an immediate
 * save to Storage.defaultPath, or calls open directly. open and commandAction walk the user
 * through an overwrite alert and a code page list, store the list's selection in action, show the
 * splash screen and start a thread. run then deletes any old file, writes with the writer that
 * action selects, closes the handle and returns to the editor screen.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import main.WMLEditor;

public final class FileSaver
    implements Runnable,
	       FileListener,
	       CommandListener {

    /**
     * Target path. It is set by the constructors or by open and is read later by run on the writer
     * thread.
     */
    private String    fileName         = null;
    /**
     * Encoding selector used by run: 0 is UTF-8, 1 chunked escaping, 2 escaped parts, 3 to 5
     * UTF-16 modes, and any other value is a code page table index.
     */
    private int       action           = 0;
    /**
     * True while an immediate save is running. run checks it after writing, and run and the alert
     * cancel branch clear it.
     */
    private boolean   busy             = false;
    /**
     * When true, open skips the overwrite alert, and cancelling the code page list returns to the
     * editor screen instead of reopening the browser.
     */
    private boolean   autoOpen         = false;

    /**
     * Starts the save-as browser with this object registered as listener, using string 2 as the
     * browser title.
     */
    public FileSaver() {
        WMLEditor.FILESYSTEM.setListener(this);
        WMLEditor.FILESYSTEM.browse(Strings.get(2));
        this.busy = false;
    }

    /**
     * Saves at once to Storage.defaultPath as UTF-8 (action 0), with no dialogs. The splash screen
     * covers the work until run sets the next displayable.
     */
    public FileSaver( boolean autosave ) {
        this.fileName = Storage.defaultPath;
	this.action   = 0;

	SplashScreen.showSplash(false);

	this.busy     = true;

	(new Thread(this)).start();
    }

    /**
     * Opens the given name without the overwrite prompt, because autoOpen is set before open is
     * called.
     */
    public FileSaver( String fileName ) {
        this.autoOpen = true;
	this.open(fileName);
    }

    /**
     * A null name means the choice was cancelled, so the current editor screen is shown again.
     * Otherwise the name is cached, and either an overwrite alert or the code page step follows.
     */
    public final void open( final String fileName ) {
        if( fileName == null ) {
            WMLEditor.DISPLAY.setCurrent(
                (AppSettings)AppSettings.screens.elementAt(AppSettings.screenIndex));
            return;
        }

	try        {

	    // Cache the filename.
	    this.fileName  = fileName;
	    // If the file already exists, then give the user the
	    // choice of overwriting it.
            if( Storage.instance.exists(fileName) && ! this.autoOpen ) {

		// Create a new alert screen.
		Alert alert = new Alert(Strings.get(2));
		// Alert.FOREVER keeps the alert up until the user picks OK or BACK, and commandAction
		// tells these apart by command type.
		alert.setTimeout( Alert.FOREVER );
		alert.setString( Strings.get(37) +
				 fileName +
				 Strings.get(38) );
		// Add the commands to them.
		alert.addCommand(new Command(Strings.get(8), Command.OK, 0 ));
		alert.addCommand(new Command(Strings.get(9), Command.BACK, 1 ));
		// Register the listener.
		alert.setCommandListener(this);

		// Show the save dialog.
		WMLEditor.DISPLAY.setCurrent(alert);
	    }
	    else {
		// Create/open the file.
		// Get a reference to the code page list.
		CodedList code = (CodedList)CodePages.getCurrentList();
                ((AppSettings)AppSettings.screens.elementAt(AppSettings.screenIndex)).setFileName(fileName);
		// If more options are available, then
		// use the supplied ones.
                if( code.size() > 1 ) {
		    // Register the listener.
		    code.addCommand(new Command(Strings.get(14),Command.BACK,2));
		    // The list reports its events to commandAction, where SELECT_COMMAND starts the save
		    // and any other command cancels it.
		    code.setCommandListener(this);
		    // Display the options.
		    WMLEditor.DISPLAY.setCurrent(code);
		}
		else
		    // Otherwise just mock the 'Ok' event.
		    this.commandAction(List.SELECT_COMMAND, code);
	    }
	}
	catch( final Exception e ) {
	    // A failure here is only printed, so the display stays on whatever screen was current.
	    System.out.println( e.toString() );
	}
    }


    /**
     * Handles both dialogs that open can show. For the code page list, a selection starts the
     * writer thread and anything else cancels. For the overwrite alert, OK repeats open's code
     * page step using the cached fileName, and any other command reopens the browser.
     */
    public final void commandAction( final Command cmd,
                                     final Displayable feed) {

	// Was it a command in the code page list?
	if( feed instanceof CodedList ) {
	    // When the list has only one entry, open and the alert branch call this method directly
	    // with SELECT_COMMAND, so that path also reaches here.
	    if( cmd == List.SELECT_COMMAND ) {
		// Check the selected file encoding.
                this.action = CodePages.getSelected(feed);
		// Show the background operations screen.
		SplashScreen.showSplash(false);
                // The name is recorded in the history before the thread starts, so it is added
                // even if the write then fails.
                History.add(this.fileName);

		// Create the thread.
		(new Thread(this)).start();
	    }
	    else
		// The user cancelled the operation.
                if( autoOpen )
                    WMLEditor.DISPLAY.setCurrent(
                        (AppSettings)AppSettings.screens.elementAt(AppSettings.screenIndex));
                else {
                    // Re-registering is needed because the browser may have other listeners set in
                    // the meantime.
                    WMLEditor.FILESYSTEM.setListener(this);
                    WMLEditor.FILESYSTEM.browse(Strings.get(2));
                }
	    return;
	}

	// Was it an alert message?
	if( feed instanceof Alert ) {
	    // If the user chose to overwrite the file, continue.
            if( cmd.getCommandType() == Command.OK ) {
		// Get a reference to the code page list.
		CodedList code = (CodedList)CodePages.getCurrentList();
                ((AppSettings)AppSettings.screens.elementAt(AppSettings.screenIndex)).setFileName(this.fileName);
		// If more options are available, then
		// use the supplied ones.
                if( code.size() > 1 ) {
		    // Register the listener.
		    code.addCommand(new Command(Strings.get(14),Command.BACK,2));
		    code.setCommandListener(this);
		    // Display the options.
		    WMLEditor.DISPLAY.setCurrent(code);
		}
		else
		    // Otherwise just mock the 'Ok' event.
		    this.commandAction(List.SELECT_COMMAND, code);
		// Returning here keeps the OK path from falling through to the cancel steps below.
		return;
	    }

	    // The user cancelled the operation.
	    WMLEditor.FILESYSTEM.setListener(this);
	    WMLEditor.FILESYSTEM.browse(Strings.get(2));

	    // Clear the nuisance busy flag.
	    this.busy         = false;
	}
    }

    /**
     * Runs on its own thread. The old file is removed first, and a failure there, for example when
     * there is no such file, is ignored so that the new file can still be created.
     */
    public final void run() {
        try {
            Storage.instance.delete(fileName);
        }
        catch( final Exception ie ) {
        }

        // Create the file.
        int handle = 0;
        try        {
	    // If openFile throws, handle stays 0 and the finally block still tries to close it, with
	    // any error swallowed.
	    handle = WMLEditor.FILESYSTEM.openFile( fileName );
            switch( this.action ) {
	    case 0: this.writeUtf8( handle ); break;
            case 1: this.writeChunked( handle ); break;
	    case 2: this.writeEscaped( handle ); break;
	    case 3: this.writeUtf16( handle, (byte)0 ); break;
	    case 4: this.writeUtf16( handle, (byte)1 ); break;
	    case 5: this.writeUtf16( handle, (byte)2 ); break;
            default: this.writeRaw( handle, this.action ); break;
	    }
	}
	catch( final Exception e ) {
	    System.out.println("-" + e.toString());
	    Alert alert = new Alert(Strings.get(35));
	    alert.setTimeout( Alert.FOREVER );
            alert.setString(e.toString());
            WMLEditor.DISPLAY.setCurrent(alert);
	}
        catch( final Error e ) {
            System.out.println("-" + e.toString());
        }
        finally { try { WMLEditor.FILESYSTEM.close(handle); }
                  catch( final Exception e ) { } }

	// After the alert, if any, this still sets the editor screen as the splash screen's next
	// displayable.
	SplashScreen.setNextDisplayable(
            (AppSettings)AppSettings.screens.elementAt(AppSettings.screenIndex));

        try {
	    // busy is true only for a save started by the immediate-save constructor.
	    if( this.busy ) Storage.instance.delete( Storage.defaultPath );
	}
	catch( final Exception e ) {
	}

	this.busy         = false;
    }



    /**
     * Maps each char to one byte through the code page table chosen by action. No separator is
     * added between lines, so the file holds exactly the encoded chars of each line.
     */
    public final void writeRaw( final int handle, final int codepage ) {

        AppSettings      scr     = (AppSettings)AppSettings.screens.elementAt(AppSettings.screenIndex);
        final char[]     table   = CodePages.getTable(this.action);
        final int        n       = scr.text.lineCount();
        int              i       = 0;
        byte[]           data    = null;
        char[]           buffer  = null;
        try {
            for( int ia = 0; ia < n; ia++ ) {
                buffer = scr.text.line(ia);
                data = new byte[ buffer.length ];
                for( int ib = 0, ic = buffer.length; ib < ic; ib++ )
                    data[ib] = this.encodeChar(buffer[ib],table);
                i = data.length;
                WMLEditor.FILESYSTEM.writeBytes(handle,data,0,i);
            }
        }
	catch( Exception e ) {
	    System.out.println(e.toString());
	    Alert alert = new Alert(Strings.get(35));
	    alert.setTimeout( Alert.FOREVER );
            alert.setString(e.toString());
            WMLEditor.DISPLAY.setCurrent(alert);
        }
    }

    /**
     * Writes each line as UTF-8 through DataOutputStream.writeUTF, which uses modified UTF-8: NUL
     * becomes C0 80, and chars outside the BMP become two 3-byte surrogates. For example, "héllo"
     * encodes as 00 06 68 C3 A9 6C 6C 6F, and only the last six bytes are written.
     */
    public final void writeUtf8( final int handle ) {
        final AppSettings   scr     = (AppSettings)AppSettings.screens.elementAt(AppSettings.screenIndex);
        byte[]          data    = null;
        char[]              buffer  = null;
        String              temp    = null;
        try {
            final int       n       = scr.text.lineCount();
            for( int ia = 0; ia < n; ia++ ) {
                buffer = scr.text.line(ia);
                temp   = new String(buffer);
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DataOutputStream      ds = new DataOutputStream(bs);
		// writeUTF throws if one line encodes to more than 65535 bytes. The alert below then
		// reports it, and later lines are not written.
		ds.writeUTF(temp);
		data = bs.toByteArray();
		// Skip the two byte length prefix of writeUTF.
                WMLEditor.FILESYSTEM.writeBytes(handle,data,2,data.length-2);
            }
        }
	catch( Exception e ) {
	    System.out.println(e.toString());
	    Alert alert = new Alert(Strings.get(35));
	    alert.setTimeout( Alert.FOREVER );
            alert.setString(e.toString());
            WMLEditor.DISPLAY.setCurrent(alert);
        }
    }

    /**
     * be selects the byte order. 0 is little endian with an FF FE byte order mark, 1 is big endian
     * with no mark, and 2 is little endian with no mark. For example, 'A' (0x0041) is written as
     * 00 41 when be is 1, and as 41 00 otherwise.
     */
    public final void writeUtf16( final int handle, final byte be ) {
        AppSettings     scr     = (AppSettings)AppSettings.screens.elementAt(AppSettings.screenIndex);
        final int   n       = scr.text.lineCount();
        byte[]      data    = null;
        char[]      buffer  = null;
        // Mode 0 starts with a little endian byte order mark.
        if( be == 0 ) {
            data = new byte[] { (byte)0xFF, (byte)0xFE };
            try { WMLEditor.FILESYSTEM.writeBytes(handle,data,0,data.length); }
            catch( Exception e ) { }
        }
        try {
            // A 2048-byte buffer holds 1024 chars. It is flushed whenever it fills, and any
            // remainder is flushed at the end of each line.
            data = new byte[256*8];
            for( int ia = 0; ia < n; ia++ ) {
                buffer = scr.text.line(ia);
                int id = 0;
                for( int ib  = 0, ic = buffer.length; ib < ic; ib++ ) {
                    if( be == 1 ) {
                        data[id]       = (byte)(( buffer[ib] >> 8 ) & 0xFF);
                        data[id + 1]   = (byte)( buffer[ib] & 0xFF ); }
                    else {
                        data[id + 1]   = (byte)(( buffer[ib] >> 8 ) & 0xFF);
                        data[id]       = (byte)( buffer[ib] & 0xFF ); }
                    if(( id += 2 ) >= data.length ) {
                        WMLEditor.FILESYSTEM.writeBytes(handle,data,0,data.length);
                        id = 0; } }
                if( id != 0 )
                    WMLEditor.FILESYSTEM.writeBytes(handle,data,0,id);
            }
        }
	catch( Exception e ) {
	    System.out.println(e.toString());
	    Alert alert = new Alert(Strings.get(35));
	    alert.setTimeout( Alert.FOREVER );
            alert.setString(e.toString());
            WMLEditor.DISPLAY.setCurrent(alert);
        }
    }

    /**
     * Writes the text after passing each char through CodePages.escape. getBytes uses the
     * platform's default encoding.
     */
    public final void writeChunked( final int handle ) {
        AppSettings     scr     = (AppSettings)AppSettings.screens.elementAt(AppSettings.screenIndex);
        final int   n       = scr.text.lineCount();
        int         k       = 0;
        byte[]      data    = null;
        char[]      buffer  = null;
        StringBuffer sb     = null;
        try {
            for( int ia = 0; ia < n; ia++ ) {
                buffer = scr.text.line(ia);
                k = buffer.length;

                sb = new StringBuffer();
                for( int ib = 0; ib < k; ib++ ) {
                    sb.append(CodePages.escape(buffer[ib]));
                    // A flush happens once the buffer reaches 1024 chars or at the last char of a
                    // line. An empty line writes nothing.
                    if( sb.length() >= 1024 || ib == k - 1 ) {
                        data = sb.toString().getBytes();
                        WMLEditor.FILESYSTEM.writeBytes(handle,data,0,data.length);
                        sb = new StringBuffer();
                    }
                }
            }
        }
	catch( Exception e ) {
	    System.out.println(e.toString());
	    Alert alert = new Alert(Strings.get(35));
	    alert.setTimeout( Alert.FOREVER );
            alert.setString(e.toString());
            WMLEditor.DISPLAY.setCurrent(alert);
        }
    }

    /**
     * Reads the whole text one char at a time and splits it into parts at each double line break.
     * Each part is written with writeUTF, so unlike writeUtf8 it keeps its 2-byte big-endian
     * length prefix.
     */
    public final void writeEscaped( final int handle ) {
        final AppSettings   scr     = (AppSettings)AppSettings.screens.elementAt(AppSettings.screenIndex);
        scr.text.lineCount();
        final int           total   = scr.text.length;
        byte[]              data    = null;

        try {
            StringBuffer tmp = new StringBuffer();
            scr.text.seek(0);

            int ib;
            // ib marks the last char consumed, including lookahead, and the next pass resumes at
            // ib + 1. For example, "a\n\nb" gives 'a', then a line break whose lookahead finds
            // another break and flushes 00 01 61, then 'b' as the final char, which flushes 00 01
            // 62.
            for( int ia = 0; ia < total; ia = ib, ia++ ) {
                boolean flush = false;
                ib = ia;

                char c = scr.text.read();

                if( ia < total ) {
                    // A single line break followed by any other char keeps both chars. That
                    // lookahead char is appended as is, so a backslash read here is not
                    // escape-processed.
                    if( c == '\n' ) {
                        ib++;
                        if( ib < total ) {
                            char next = scr.text.read();
                            // A double linebreak ends the current text part.
                            if( next == '\n' )
                                flush = true;
                            else {
                                tmp.append('\n');
                                tmp.append(next);
                            }
                        }
                        else
                            tmp.append('\n');
                    }
                    // Remap the escaped sequence "\n" into a linebreak.
                    else if( c == '\\' ) {
                        // There are more characters.
                        if( ++ib < total ) {
                            char next = scr.text.read();
                            // Only the pair backslash-n becomes a line break. A backslash at the
                            // very end of the text is kept.
                            if( next == 'n' ) tmp.append('\n');
                            // Any other backslash is written out as is.
                            else {
                                tmp.append('\\');
                                tmp.append(next);
                            }
                        }
                        else {
                            tmp.append(c);
                        }
                    }
                    else
                        tmp.append(c);
                }
                // The last text part is written at the end.
                if( ib + 1 >= total )
                    flush = true;
                // Should the text part be written?
                if( flush ) {
                    // The buffer is reset before writing, so each part begins empty. The pair of
                    // line breaks that ended it is not written.
                    String text = tmp.toString();
                    tmp         = new StringBuffer();
                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    DataOutputStream      ds = new DataOutputStream(bs);
                    ds.writeUTF(text);
                    data = bs.toByteArray();

                    WMLEditor.FILESYSTEM.writeBytes(handle,data,0,data.length);
                    ds.close();
                    bs.close();
                }
            }
        }
	catch( Exception e ) {
	    System.out.println(e.toString());
	    Alert alert = new Alert(Strings.get(35));
	    alert.setTimeout( Alert.FOREVER );
            alert.setString(e.toString());
            WMLEditor.DISPLAY.setCurrent(alert);
        }
    }


    /**
     * Chars below 128 pass through unchanged. Other chars are looked up in table slots 128 to 255,
     * so the table needs at least 256 entries. For example, if table[0xE9] is 'é', then 'é'
     * becomes (byte)0xE9. A char found in no slot becomes 0.
     */
    public final byte encodeChar(char ch, char[] table) {
        if( ch < 128 ) return (byte)ch;
        for( int i = 128; i < 256; i++ )
            if( table[i] == ch ) return (byte)i;
        return 0;
    }
}
