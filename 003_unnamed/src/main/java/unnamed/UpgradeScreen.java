/*
 * Shows an upgrade notice whose content comes from static fields that load and onMessage fill
 * before requesting screen 0x0b. Mode 1 comes from load, mode 0 from an "O" message and mode 2
 * from a "B" message. The constructor reads these fields to pick the title, the soft commands and
 * whether an intro and link appear. Choosing the link, or the matching command, goes through
 * closeScreen, which opens the url on the platform.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class UpgradeScreen extends BaseScreen implements CommandListener, ClickListener {
	
	private static String url;
	private static String message;
	private static String bodyText;
	private static int mode;
	private static String version;
	
	public static boolean getDigits() {
		return false;
	}
	
	/**
	 * The only listened component is the url link added in modes 0 and 1.
	 */
	public final void onClick(final Component component) {
		closeScreen();
	}
	
	/**
	 * Reads message and then url from the context, and clears version, before showing the screen
	 * in mode 1.
	 */
	public static void load(final Context ctx) {
		mode = 0x01;
		version = null;
		message = ctx.next();
		url = ctx.next();
		AppHost.getInstance().screenManager.showScreen(0x0b);
	}
	
	/**
	 * Dispatches on label text: dismiss navigates to 11, cancel destroys the host, ok shows screen
	 * 0, thirtyNinthLabel opens the link; other labels do nothing.
	 */
	public final void commandAction(final Command command, final Displayable displayable) {
		final String label = command.getLabel();
		if (UiStrings.dismissLabel.equals(label)) {
			super.screen.navigate(11);
		} else {
			if (!UiStrings.cancelLabel.equals(label)) {
				if (UiStrings.okLabel.equals(label)) {
					super.screen.showScreen(0x00);
				} else {
					if (!UiStrings.thirtyNinthLabel.equals(label)) return;
					closeScreen();
				}
				return;
			}
			AppHost.getInstance().destroy();
		}
	}
	
	private static void closeScreen() {
		UrlUtil.exists("OptionalUpgradeInfo");
		try {
			// A refused web access throws into the same alert as a failed open, which formats
			// string 258 with the url.
			if (AppHost.getInstance().isPlatformWebAllowed()) {
				final boolean allowed = AppHost.getInstance().openPlatformLink(url);
				// The host is destroyed if it must exit before updating or the platform accepted
				// the link.
				if (AppHost.getInstance().exitBeforeUpdate || allowed) {
					Thread.yield();
					AppHost.getInstance().destroy();
				}
			} else {
				throw new RuntimeException();
			}
		} catch (Exception e) {
			Util.showAlert(AppHost.getInstance(), AppSession.getString(259), Util.format(AppSession.getString(258), url, "URL"));
		}
	}
	
	/**
	 * The kind is read first; only "O" and "B" change state, other kinds are ignored.
	 */
	public static void onMessage(final AppSession msg) throws java.io.IOException {
		final String kind = msg.requireLocale();
		if ("O".equals(kind)) {
			boolean alreadyStored = false;
			// the first field is not used
			msg.flushLocale();
			String storedMessage = null;
			mode = 0;
			version = msg.flushLocale();
			message = msg.flushLocale();
			url = msg.flushLocale();
			String storedUrl = null;
			String storedVersion = null;
			try {
				// The record holds version, message and url as UTF strings in the same order
				// written below; a missing or unreadable record leaves them null.
				final byte[] record = AppSession.getInstance().getStorage().loadRecord("OptionalUpgradeInfo");
				if (record != null) {
					final DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
					storedVersion = input.readUTF();
					storedMessage = input.readUTF();
					storedUrl = input.readUTF();
				}
			} catch (final Exception e) {
			}
			// Only an exact match of all three values counts as stored, so an identical notice is
			// not shown twice, while any changed field rewrites the record and shows it.
			if (storedVersion != null && storedMessage != null && storedUrl != null && storedVersion.equals(version) && storedMessage.equals(message) && storedUrl.equals(url)) {
				alreadyStored = true;
			}
			if (!alreadyStored) {
				try {
					final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					final DataOutputStream output = new DataOutputStream(bytes);
					output.writeUTF(version);
					output.writeUTF(message);
					output.writeUTF(url);
					AppSession.getInstance().getStorage().writeRecord(bytes.toByteArray(), "OptionalUpgradeInfo");
					bytes.close();
					output.close();
				} catch (final Exception e) {}
				// Shown even when the write above failed, since its errors are swallowed.
				AppHost.getInstance().screenManager.showScreen(0x0b);
			}
		} else {
			if ("B".equals(kind)) {
				msg.flushLocale();
				mode = 0x0002;
				// A "B" message skips one field, keeps the next as body text and is always shown.
				bodyText = msg.flushLocale();
				AppHost.getInstance().screenManager.showScreen(0x0b);
			}
		}
	}
	
	public UpgradeScreen() {
		super("");
		super.fillColor = 0x00FFFFFF;
		setPadding(4);
		super.groupSpacing = 0x0004;
		super.commandListener = this;
		String title;
		// Mode 0 uses string 264, mode 1 uses 265, other modes 263; modes 0 and 1 get left and
		// right commands, mode 2 only a right one.
		if (mode != 0) {
			if (mode != 1) {
				title = AppSession.getString(263);
			} else {
				title = AppSession.getString(265);
			}
		} else {
			title = AppSession.getString(264);
		}
		super.title = title;
		if (mode != 0 && mode != 1) {
			if (mode == 2) {
				super.rightCommand = App.getCommand(4);
			}
		} else {
			if (mode == 0) {
				super.leftCommand = App.getCommand(13);
			} else {
				super.leftCommand = App.getCommand(5);
			}
			super.rightCommand = App.getCommand(12);
		}
		// For example, a 240-pixel screen with a 6-pixel scroll bar leaves 240 - 8 - 6 = 226.
		final int width = super.screen.getWidth() - 8 - super.fullBounds.getScrollBarWidth();
		if (mode == 0 || mode == 1) {
			String intro;
			if (mode == 0) {
				intro = Util.format(AppSession.getString(260), AppHost.getInstance().getShortName(), "APP_NAME_FULL");
			} else {
				intro = Util.format(AppSession.getString(262), AppHost.getInstance().getShortName(), "APP_NAME_FULL");
			}
			final TextLabel introLabel = new TextLabel(intro);
			final TextLabel introItem = introLabel;
			introLabel.layout(width);
			addItem(introItem);
			final HyperLink link = new HyperLink(url, FontCache.getBoldFont(), 3);
			link.fitToWidth(width);
			link.setListener(this);
			addItem(link);
			this.postEvent(0x000A, FontCache.getBoldFont().getHeight());
		}
		String text;
		if (mode != 0x0002) {
			text = message;
		} else {
			text = bodyText;
		}
		// replace every <br> tag with a line break
		int index;
		// The search ignores case, so "a<BR>b" becomes "a\nb"; it repeats until no tag remains.
		do {
			index = text.toLowerCase().indexOf("<br>");
			if (index == -1) {
				break;
			}
			text = new StringBuffer().append(text.substring(0, index)).append("\n")
					.append(text.substring(index + "<br>".length(), text.length())).toString();
		} while (true);
		final TextLabel textLabel = new TextLabel(text);
		textLabel.layout(width);
		this.addItem(textLabel);
	}
}
