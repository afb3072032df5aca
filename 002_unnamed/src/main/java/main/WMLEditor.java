package main;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.AppSettings;
import unnamed.CodePages;
import unnamed.HotkeyMenu;
import unnamed.History;
import unnamed.Initializer;
import unnamed.LicenseScreen;
import unnamed.OptionsMenu;
import unnamed.ScreenFactory;
import unnamed.SplashScreen;
import unnamed.Storage;
import unnamed.Strings;
import unnamed.TagEditor;

public final class WMLEditor
extends MIDlet
implements Runnable {

    public static Display         DISPLAY    = null;
    public static Storage         FILESYSTEM = null;

    public static WMLEditor       INSTANCE   = null;

    public static int         COLOR          = 0x000000;
    public static boolean     ISMIDP2        = false;
    public static boolean     PREVIEW        = false;

    public static Image       LOGO           = null;
    public static String      LOGONAME       = "/logo.png";


    /*
     * Public constructor.
     */
    public WMLEditor() {
	super();
    }

    /*
     * Activates the MIDlet.
     */
    public final void startApp() {

	// startApp runs again after every resume, so this check keeps the loading and license steps to
	// the first activation only.
	if( WMLEditor.INSTANCE == null ) {

	    // Load the strings.
	    Strings.load();
	    // exit() calls through INSTANCE, so it is set here, before any screen that could call exit
	    // is shown.
	    WMLEditor.INSTANCE = this;
            AppSettings.load();


            // Get the display only for the original application.
            String name     = getAppProperty("MIDlet-Name");
            String vendor   = getAppProperty("MIDlet-Vendor");
            // The display is taken when either property is missing, or when both match the
            // expected pair; any other name or vendor leaves DISPLAY null.
            if( name == null || vendor == null )
                WMLEditor.DISPLAY = Display.getDisplay(this);
            else if( name.equals("TextEditor") && vendor.equals("ExampleVendor") )
                WMLEditor.DISPLAY = Display.getDisplay(this);


	    // Show the license screen if needed.
            if( LicenseScreen.isLicenseAccepted() )
		this.init();
	    else
		LicenseScreen.showLicense();
	}
    }

    /*
     * Run this code once the license has been accepted.
     */
    public final void init() {
	// A missing or unreadable logo is ignored and LOGO stays null.
	try { WMLEditor.LOGO = Image.createImage(WMLEditor.LOGONAME); }
        catch( Exception e ) { }

	// The splash goes up first; the loading is then moved to run() on its own thread so startApp
	// can return.
	new SplashScreen(WMLEditor.DISPLAY);
	SplashScreen.showSplash(false);

	// Continue launching.
        (new Thread(this)).start();
    }

    /*
     * Core thread of the MIDlet. Do not call it directly.
     */
    public final void run() {

        // Detect the MIDP version.
	String profiles = System.getProperty("microedition.profiles");
	// A substring test matches versioned names, for example "MIDP-2.0" or "MIDP-2.1"; a null
	// property counts as MIDP 1.
	WMLEditor.ISMIDP2 = profiles != null && profiles.indexOf("MIDP-2") >= 0;
	WMLEditor.PREVIEW = WMLEditor.ISMIDP2;

	// Load the background color from the desciptor.
	String temp      = null;
	if( (temp = this.getAppProperty("Background-Color")) == null )
	    WMLEditor.COLOR = 0x000000;
	else {
	    try        {
                // The first character is dropped and the rest read as hex, e.g. "#FF8000" gives
                // 0xFF8000; an empty or bad value falls back to black.
                WMLEditor.COLOR =
                    Integer.parseInt(temp.substring(1),16);
            }
	    catch( Exception e ) {
                WMLEditor.COLOR = 0x000000;
            }
	}

	// Load the fastboot flag from the descriptor.
	if( (temp = this.getAppProperty("Fastboot-Mode")) != null &&
	    temp.equals("1") )
		OptionsMenu.optionsLoaded = true;

	// Load the hotkeys and the options.
        TagEditor.loadDelimiters();
	HotkeyMenu.loadHotkeys();
	History.load();
	CodePages.load();
	OptionsMenu.loadOptions();

	Initializer.start();

	// Create a new filesystem interface.
	WMLEditor.FILESYSTEM = new Storage(Display.getDisplay(this));

	// Create the main menu screen.
        new ScreenFactory();
	// The main screen is built only after every setting above is loaded, and is handed to the
	// splash as the screen to show next.
	SplashScreen.setNextDisplayable(ScreenFactory.create());
    }

    /*
     * Pauses the MIDlet.
     */
    public final void pauseApp() {
    }

    /*
     * Destroys the MIDlet.
     */
    public final void destroyApp( boolean unconditional ) {
    }

    /*
     * Closes the MIDlet.
     */
    public static final void exit() {
	// Precondition: startApp has run, or INSTANCE is still null here.
	WMLEditor.INSTANCE.destroyApp(false);
	WMLEditor.INSTANCE.notifyDestroyed();
    }
}
