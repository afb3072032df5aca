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
		return OptionsScreen.settings.msgBehaviour;
	}

	public static boolean isOptionA() {
		return OptionsScreen.settings.optionA;
	}

	public static boolean isOptionF() {
		return OptionsScreen.settings.openAppOnMailView;
	}

	public static boolean getDigits() {
		return OptionsScreen.settings.savePin;
	}

	public static boolean closeScreen() {
		return OptionsScreen.settings.outboxBehaviour;
	}

	public static void setSettings(MessageThread settings) {
		OptionsScreen.settings = settings;
	}

	public final void commandAction(Command command, Displayable displ) {
		String cmd = command.getLabel();
		if (UiStrings.thirtiethLabel.equals(cmd)) {
			OptionsScreen.settings.savePin = !this.optionB.checked;
			OptionsScreen.settings.outboxBehaviour = this.optionC.checked;
			OptionsScreen.settings.openMessageInView = !this.optionD.checked;
			OptionsScreen.settings.msgBehaviour = this.optionE.checked;
			OptionsScreen.settings.openAppOnMailView = this.strapLineItem.checked;
			OptionsScreen.settings.optionA = optionA != null ? this.optionA.checked : true;
			OptionsScreen.settings.saveSettings(true);
		}
		super.screen.flush();
		super.screen.showScreen(4); }

    public OptionsScreen() {
		super(UiStrings.twentyNinthLabel);
		super.backgroundColor = 0xFFF7D7;
		super.setColors(0xFAD673,0xFAE8B8,0xFAF7ED,0xFACB4B);
		super.okShortcut = App.getString(2);
		super.cancelShortcut = App.getString(3);
		super.setPadding(5);
		super.gap = 2;

		App g = super.screen;
		super.listener = this;
		int width = g.getWidth() - super.layout.getScrollBarWidth() - 10;
		this.optionB = new ToggleItem(AppSession.getString(229));
		this.optionB.wrapText(width);
		this.optionB.checked = !OptionsScreen.settings.savePin;
		super.append(this.optionB);

		this.optionC = new ToggleItem(getMenuLabel());
		this.optionC.wrapText(width);
		this.optionC.checked = OptionsScreen.settings.outboxBehaviour;
		super.append(this.optionC);
		if (Features.isFeatureOn()) {
			this.optionA = new ToggleItem(AppSession.getString(230));
			this.optionA.wrapText(width);
			this.optionA.checked = OptionsScreen.settings.optionA;
			append(this.optionA);
		}
		this.optionE = new ToggleItem(AppSession.getString(232));
		this.optionE.wrapText(width);
		this.optionE.checked = OptionsScreen.settings.msgBehaviour;
		append(this.optionE);

		this.optionD = new ToggleItem(AppSession.getString(236));
		this.optionD.wrapText(width);
		this.optionD.checked = !OptionsScreen.settings.openMessageInView;
		if (FontCache.fontsDiffer()) {
			append(this.optionD);
		}
		// create strapline and append
		String line1 = AppSession.getString(54);
		String appLink = MailMidlet.getInstance().getShortName();
		line1 = TextToolkit.format(line1, appLink, "APP_NAME");
		String line = AppSession.getString(231);
		line = TextToolkit.format(line, line1, "STRAPLINE");
		this.strapLineItem = new ToggleItem(line);
		this.strapLineItem.wrapText(width);
		this.strapLineItem.checked = OptionsScreen.settings.openAppOnMailView;
		super.append(this.strapLineItem);
    }
}
