package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class AboutScreen extends BaseScreen implements ClickListener, CommandListener {	
	public HyperLink tosButton;
	public HyperLink privacyButton;

	/**
	 * Any component other than the two links is ignored; the terms link passes true and the
	 * privacy link false as openUrl's adaptive flag.
	 */
	public final void onClick(Component comp) {
		String url;
		boolean embed;
		if (comp == tosButton) {
			url = "http://www.vendor.example/accounts/TOS?hl={{LOCALE}}";
			embed = true;
		} else {
			if (comp != privacyButton) {
				return;
			}
			url = "http://www.vendor.example/m/privacy?hl={{LOCALE}}";
			embed = false;
		}
		openUrl(url, embed);
	}
	
	public final void commandAction(Command cmd, Displayable d) {
		// The base handler runs for every command; this screen acts only on a matching label,
		// comparing text rather than Command identity.
		super.commandAction(cmd, d);
		if (UiStrings.okLabel.equals(cmd.getLabel())) {
			super.screen.navigate(12);
		}
	}
	
	private void addSpacer() {
		// Used to separate groups of items; it passes the full screen width and a fixed 5.
		postEvent(super.screen.getWidth(), 5);
	}

	/**
	 * The name label gets FontCache.getFont() while the value uses TextLabel's default font; both
	 * wrap to the same width and are appended name first.
	 */
	private void addLabelPair(String name, String value, int width) {
		TextLabel l = new TextLabel(name, FontCache.getFont());
		l.layout(width);
		addItem(l);
		TextLabel v = new TextLabel(value);
		v.layout(width);
		addItem(v);
	}

	private static void openUrl(String url, boolean adaptive) {
		String locale = AppSession.getLoadedLocale();
		// A blank locale falls back to "en", and underscores become hyphens (for example "pt_BR"
		// becomes "pt-BR") before Util.format puts it in place of the LOCALE placeholder.
		if (Util.isBlank(locale)) {
			locale = "en";
		}
		locale = locale.replace('_', '-');
		Util.openLink(AppHost.getInstance(), Util.format(url, locale, "LOCALE"), adaptive);
	}
	      
	public AboutScreen() {
		super(UiStrings.aboutLabel);
		fillColor = 0xffffff;
		setPadding(4);
		keyScrolling = true;
		pixelScrolling = true;
		groupSpacing = 4;
		scrollToFocus = false;
		leftCommand = App.getCommand(1);
		commandListener = this;
		// The content width excludes the scrollbar, and padW takes away 8 more; for example, a
		// 240-pixel screen with a 6-pixel bar gives 234 and 226.
		int workW = super.screen.getWidth() - fullBounds.getScrollBarWidth();
		int padW = workW - 8;

		addSpacer();
		
		Surface brandImg;
		boolean hasBrandImg = false;
		// The assignment inside the condition runs only when the host check passes, so an image
		// and its following spacer appear only when both tests succeed.
		if (AppHost.getInstance().isGmail() && (brandImg = Util.getIcon(9)) != null) {
			hasBrandImg = true;
			addItemAt(new ImageItem(brandImg), 32);
		}
		if (hasBrandImg) {
			addSpacer();
		}
		// The host's short name replaces the APP_NAME_FULL placeholder in the looked-up string.
		String title = Util.format(AppSession.getString(117), AppHost.getInstance().getShortName(), "APP_NAME_FULL");
		TextLabel name = new TextLabel(title, FontCache.getFont());
		name.layout(padW);
		name.alignment = Graphics.HCENTER;
		// Header items are added with addItemAt and centered; the credits further down use addItem
		// and keep their default alignment.
		addItemAt(name, 32);
		
		TextLabel copyright = new TextLabel("\u00a92007 Vendor Inc.");
		copyright.layout(padW);
		copyright.alignment = Graphics.HCENTER;
		addItemAt(copyright, 32);
		
		addSpacer();
		
		String version = AppSession.getString(138) + " " + AppHost.getInstance().getVersion() + " " + AppHost.getInstance().getDistributionChannel();
		TextLabel versionText = new TextLabel(version);
		versionText.layout(padW);
		versionText.alignment = Graphics.HCENTER;
		addItemAt(versionText, 32);
		
		TextLabel appId = new TextLabel(AppSession.getString(136) + " " + AppHost.getInstance().getPlatformId());
		appId.layout(padW);
		appId.alignment = Graphics.HCENTER;
		addItemAt(appId, 32);
		
		addSpacer();
		addSpacer();
		
		TextLabel creditsHeader = new TextLabel(AppSession.getString(118), FontCache.getFont());
		creditsHeader.layout(padW);
		addItem(creditsHeader);
		
		addLabelPair(AppSession.getString(129), AppSession.getString(119), padW);
		addSpacer();
		addLabelPair(AppSession.getString(130), AppSession.getString(120), padW);
		addSpacer();
		addLabelPair(AppSession.getString(131), AppSession.getString(121), padW);
		addSpacer();
		addLabelPair(AppSession.getString(132), AppSession.getString(122), padW);
		addSpacer();
		addLabelPair(AppSession.getString(133), AppSession.getString(123), padW);
		addSpacer();
		
		String inputVal = AppSession.getString(134);
		// The input-help pair is added only when AppSession reports a qwerty keyboard; otherwise
		// inputHelp stays null and the pair is skipped.
		String inputHelp = AppSession.qwertyKeyboard ? AppSession.getString(135) : null;
		if (inputHelp != null) {
			addLabelPair(inputVal, inputHelp, padW);
			addSpacer();
		}
		
		addLabelPair(AppSession.getString(140), AppSession.getString(139), padW);
		addSpacer();
		
		// Each link is fitted to padW and registers this screen as its listener; the fields are
		// set here so onClick can match them by identity.
		tosButton = new HyperLink(AppSession.getString(142), FontCache.getBoldFont(), 3);
		tosButton.fitToWidth(padW);
		tosButton.setListener(this);
		addItem(tosButton);
		
		privacyButton = new HyperLink(AppSession.getString(141), FontCache.getBoldFont(), 3);
		privacyButton.fitToWidth(padW);
		privacyButton.setListener(this);
		addItem(privacyButton);
		
		addSpacer();
		
		TextLabel trademark = new TextLabel(AppSession.getString(255));
		trademark.layout(padW);
		addItem(trademark);
	}
}
