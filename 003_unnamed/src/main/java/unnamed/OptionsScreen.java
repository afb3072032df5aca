/*
 * Keeps the application's settings in one static MessageThread that every caller shares, and shows
 * them as a list of toggles. setSettings must run before the static readers, loadSettings,
 * saveSettings or the constructor, because each of them dereferences settings. The constructor
 * copies each setting into a ToggleItem. When the save command fires, commandAction copies the
 * toggles back and saves them; for any command it then leaves the screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Application Settings Screen
 */
public final class OptionsScreen extends BaseScreen implements CommandListener {

	public static MessageThread settings = null;

	private ToggleItem strapLineItem;
	private ToggleItem secureItem, keepItem,
	    refreshItem, fontsItem,
	    headersItem;

	public static void loadSettings(boolean fromNetwork) {
		settings.loadSettings(fromNetwork);
	}

	public static void saveSettings(boolean fromNetwork) {
		settings.saveSettings(fromNetwork);
	}

	private static String getMenuLabel() {
		return AppSession.getString(233);
	}

	/**
	 * Helper static methods for reading the settings.
	 */
	public static boolean showsHeaders() {
		return OptionsScreen.settings.showHeaders;
	}

	public static boolean isAlwaysHttps() {
		return OptionsScreen.settings.alwaysHttps;
	}

	public static boolean addsStrapline() {
		return OptionsScreen.settings.active;
	}

	public static boolean isNotifyFeatures() {
		return OptionsScreen.settings.notifyFeatures;
	}

	public static boolean isCompact() {
		return OptionsScreen.settings.compact;
	}

	public static void setSettings(MessageThread settings) {
		OptionsScreen.settings = settings;
	}

	public final void commandAction(Command command, Displayable displ) {
		String cmd = command.getLabel();
		if (UiStrings.saveLabel.equals(cmd)) {
			// Two toggles are stored inverted: keepItem checked means notifyFeatures is false, and
			// fontsItem checked means largeFonts is false, matching the negations in the
			// constructor. fontsItem is written back even when it was never added to the screen.
			OptionsScreen.settings.notifyFeatures = !this.keepItem.checked;
			OptionsScreen.settings.compact = this.refreshItem.checked;
			OptionsScreen.settings.largeFonts = !this.fontsItem.checked;
			OptionsScreen.settings.showHeaders = this.headersItem.checked;
			OptionsScreen.settings.active = this.strapLineItem.checked;
			// secureItem exists only when Features.isFeatureOn() was true at construction, and
			// without it saving forces alwaysHttps to true.
			OptionsScreen.settings.alwaysHttps = secureItem != null ? this.secureItem.checked : true;
			OptionsScreen.settings.saveSettings(true);
		}
		// This runs for every command, so any command other than save leaves the screen without
		// writing the toggles back.
		super.screen.flushDisplay();
		super.screen.navigate(4); }

    public OptionsScreen() {
		super(UiStrings.optionsLabel);
		super.fillColor = 0xFFF7D7;
		super.setColors(0xFAD673,0xFAE8B8,0xFAF7ED,0xFACB4B);
		super.leftCommand = App.getCommand(2);
		super.rightCommand = App.getCommand(3);
		super.setPadding(5);
		super.groupSpacing = 2;

		App g = super.screen;
		super.commandListener = this;
		// Labels wrap to the screen width less the scroll bar and a further 10 pixels; for
		// example, a 176-pixel screen with a 5-pixel bar gives 161.
		int width = g.getWidth() - super.fullBounds.getScrollBarWidth() - 10;
		this.keepItem = new ToggleItem(AppSession.getString(229));
		this.keepItem.wrapText(width);
		this.keepItem.checked = !OptionsScreen.settings.notifyFeatures;
		super.addItem(this.keepItem);

		this.refreshItem = new ToggleItem(getMenuLabel());
		this.refreshItem.wrapText(width);
		this.refreshItem.checked = OptionsScreen.settings.compact;
		super.addItem(this.refreshItem);
		if (Features.isFeatureOn()) {
			this.secureItem = new ToggleItem(AppSession.getString(230));
			this.secureItem.wrapText(width);
			this.secureItem.checked = OptionsScreen.settings.alwaysHttps;
			addItem(this.secureItem);
		}
		this.headersItem = new ToggleItem(AppSession.getString(232));
		this.headersItem.wrapText(width);
		this.headersItem.checked = OptionsScreen.settings.showHeaders;
		addItem(this.headersItem);

		this.fontsItem = new ToggleItem(AppSession.getString(236));
		this.fontsItem.wrapText(width);
		this.fontsItem.checked = !OptionsScreen.settings.largeFonts;
		// fontsItem is always built and preset, but it is shown only when FontCache.fontsDiffer()
		// returns true.
		if (FontCache.fontsDiffer()) {
			addItem(this.fontsItem);
		}
		// create strapline and append
		String strapline = AppSession.getString(54);
		// The strapline label is built in two Util.format passes: the app's short name goes into
		// string 54 under the APP_NAME key, and that result goes into string 231 under the
		// STRAPLINE key.
		String appLink = AppHost.getInstance().getShortName();
		strapline = Util.format(strapline, appLink, "APP_NAME");
		String line = AppSession.getString(231);
		line = Util.format(line, strapline, "STRAPLINE");
		this.strapLineItem = new ToggleItem(line);
		this.strapLineItem.wrapText(width);
		this.strapLineItem.checked = OptionsScreen.settings.active;
		super.addItem(this.strapLineItem);
    }
}
