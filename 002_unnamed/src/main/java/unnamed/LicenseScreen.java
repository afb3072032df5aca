/*
 * Gates the editor behind a license: a record store named "LICENSE" remembers acceptance,
 * showLicense displays the bundled license text, and commandAction reacts to OK or EXIT.
 * isLicenseAccepted answers from the stored byte, while acceptLicense writes it. When OK is
 * pressed, the editor's init runs only after acceptance has been saved.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import main.WMLEditor;

public final class LicenseScreen
    implements CommandListener {

    /**
     * Accepted only when record 1 exists and its first byte is 0. A missing store or record raises
     * an exception, which is read as "not accepted".
     */
    public static final boolean isLicenseAccepted() {
	RecordStore rs = null;
	try        {
	    rs            = RecordStore.openRecordStore("LICENSE",false);
	    byte[] bytes  = rs.getRecord(1);
	    if( bytes[0] != 0 ) return false;
	    else                return true;
	}
	catch( Exception e ) { return false; }
    }

    public static final void acceptLicense() {
	RecordStore rs = null;

	try        {
	    // The store is created if absent, so on first acceptance it has no records and the byte
	    // goes through addRecord, which becomes record 1. Any failure is silently ignored.
	    rs = RecordStore.openRecordStore("LICENSE",true);
	    byte[]    temp  = new byte[1];
	    temp[0] = 0;
	    if( rs.getNumRecords() > 0 ) rs.setRecord(1,temp,0,1);
	    else rs.addRecord(temp,0,1);
	}
	catch( Exception e ) {
	}
    }

    public static final void showLicense() {

	// Show a quick placebo screen with waiting
	// message until the stream is read.
	AppSettings     placebo = null;
	try {
	    AppSettings.prepare();
	    placebo = new AppSettings();
	    placebo.removeCommand(AppSettings.cmdOne);
	    placebo.removeCommand(AppSettings.cmdTwo);
	    placebo.removeCommand(AppSettings.cmdThree);
	    placebo.removeCommand(AppSettings.cmdFour);
	    placebo.removeCommand(AppSettings.cmdFive);
	    placebo.removeCommand(AppSettings.cmdSix);
	    placebo.removeCommand(AppSettings.cmdSeven);
	    placebo.setTitle(new char[] { 'W', 'a', 'i', 't', '.', '.', '.' });
	    WMLEditor.DISPLAY.setCurrent(placebo);
	}
	catch( Exception e1 ) {
	    System.out.println(e1.toString());
	}

	// Create the screen.
	AppSettings     footer = null;
	try {
	    footer = new AppSettings();
	    footer.removeCommand(AppSettings.cmdOne);
	    footer.removeCommand(AppSettings.cmdTwo);
	    footer.removeCommand(AppSettings.cmdThree);
	    footer.removeCommand(AppSettings.cmdFour);
	    footer.removeCommand(AppSettings.cmdFive);
	    footer.removeCommand(AppSettings.cmdSix);
	    footer.removeCommand(AppSettings.cmdSeven);
	    footer.addCommand(new Command("OK",Command.OK,1));
	    footer.addCommand(new Command("EXIT",Command.EXIT,2));
	    footer.setCommandListener(new LicenseScreen());
	}
	catch( Exception e1 ) {
	    System.out.println(e1.toString());
	}

	// Attempt to read the license.
	try {
	    // A missing resource yields null, so the loop throws and the catch below exits the
	    // application.
	    InputStream  s  = placebo
		.getClass()
		.getResourceAsStream("/license.txt");
	    byte[]   tmp  = new byte[2048];
	    char[]   ch   = new char[2048];
	    int          len = 0;
	    // Reading stops when available() reports 0 or read returns no bytes; each chunk of up to
	    // 2048 bytes is appended before the next read.
	    while( s.available() > 0 && (len = s.read(tmp)) > 0 ) {
		for( int i = 0; i < len; i++ )
		    ch[i] = (char)(tmp[i] & 0xFF);
		footer.appendChars(ch,0,len);
	    }

	    // Show the license screen.
	    WMLEditor.DISPLAY.setCurrent(footer);
	    placebo.activate();

	}
	catch( Exception e ) {
	    System.out.println("LIC " + e.toString());
	    WMLEditor.exit();
	}
    }

    public final void commandAction( final Command cmd,
                                     final Displayable feed) {
        // Any command other than OK, including EXIT, ends the application.
        if( cmd.getCommandType() == Command.OK ) {
	    LicenseScreen.acceptLicense();
            ((AppSettings)feed).activate();
	    WMLEditor.INSTANCE.init();
	}
	else
	    WMLEditor.exit();
    }

}
