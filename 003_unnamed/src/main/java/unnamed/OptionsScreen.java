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
	private ToggleItem optionA, optionB,
	    optionC, optionD,
	    optionE;

	public static void setOptionB(boolean aOptionB) {
		settings.loadSettings(aOptionB);
	}

	public static void setOptionC(boolean aOptionC) {
		settings.saveSettings(aOptionC);
	}

	private static String getMenuLabel() {
		return AppSession.getString(233);
	}

	/**
	 * Helper static methods for reading the settings.
	 */
	public static boolean sendMessage() {
		return OptionsScreen.settings.showHeaders;
	}

	public static boolean isOptionA() {
		return OptionsScreen.settings.alwaysHttps;
	}

	public static boolean isOptionF() {
		return OptionsScreen.settings.active;
	}

	public static boolean getDigits() {
		return OptionsScreen.settings.notifyFeatures;
	}

	public static boolean closeScreen() {
		return OptionsScreen.settings.compact;
	}

	public static void setSettings(MessageThread settings) {
		OptionsScreen.settings = settings;
	}

	public final void commandAction(Command command, Displayable displ) {
		String cmd = command.getLabel();
		if (UiStrings.thirtiethLabel.equals(cmd)) {
			OptionsScreen.settings.notifyFeatures = !this.optionB.checked;
			OptionsScreen.settings.compact = this.optionC.checked;
			OptionsScreen.settings.largeFonts = !this.optionD.checked;
			OptionsScreen.settings.showHeaders = this.optionE.checked;
			OptionsScreen.settings.active = this.strapLineItem.checked;
			OptionsScreen.settings.alwaysHttps = optionA != null ? this.optionA.checked : true;
			OptionsScreen.settings.saveSettings(true);
		}
		super.screen.flushDisplay();
		super.screen.navigate(4); }

    public OptionsScreen() {
		super(UiStrings.twentyNinthLabel);
		super.fillColor = 0xFFF7D7;
		super.setColors(0xFAD673,0xFAE8B8,0xFAF7ED,0xFACB4B);
		super.leftCommand = App.getCommand(2);
		super.rightCommand = App.getCommand(3);
		super.setPadding(5);
		super.groupSpacing = 2;

		App g = super.screen;
		super.commandListener = this;
		int width = g.getWidth() - super.fullBounds.getScrollBarWidth() - 10;
		this.optionB = new ToggleItem(AppSession.getString(229));
		this.optionB.wrapText(width);
		this.optionB.checked = !OptionsScreen.settings.notifyFeatures;
		super.addItem(this.optionB);

		this.optionC = new ToggleItem(getMenuLabel());
		this.optionC.wrapText(width);
		this.optionC.checked = OptionsScreen.settings.compact;
		super.addItem(this.optionC);
		if (Features.isFeatureOn()) {
			this.optionA = new ToggleItem(AppSession.getString(230));
			this.optionA.wrapText(width);
			this.optionA.checked = OptionsScreen.settings.alwaysHttps;
			addItem(this.optionA);
		}
		this.optionE = new ToggleItem(AppSession.getString(232));
		this.optionE.wrapText(width);
		this.optionE.checked = OptionsScreen.settings.showHeaders;
		addItem(this.optionE);

		this.optionD = new ToggleItem(AppSession.getString(236));
		this.optionD.wrapText(width);
		this.optionD.checked = !OptionsScreen.settings.largeFonts;
		if (FontCache.fontsDiffer()) {
			addItem(this.optionD);
		}
		// create strapline and append
		String strapline = AppSession.getString(54);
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
