package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * The static helpers of the screens: strings and {{KEY}} placeholders, addresses, the tokens of a
 * response or of a cached stream, images and the numbered icons, the phone's browser and calls, and
 * the error paths.
 */
public final class Util {
	public static final String EMPTY = AppSession.getString(214);
	public static final String ERROR_MESSAGE = AppSession.getString(95);
	public static final String ERROR_TAG = "APP";
	public static final String errorTitle = AppSession.getString(271);
	/**
	 * Holds each icon's Surface or, when loading failed, its Integer key, so a missing icon is
	 * tried only once.
	 */
	private static final Hashtable icons = new Hashtable();

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	public static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** The template with {{KEY}} replaced by the value. */
	public static String format(String template, String value, String key) {
		String placeholder = "{{" + key + "}}";
		StringBuffer buffer = new StringBuffer();
		int start = 0;
		int at;
		// Every occurrence is replaced: format("{{N}} of {{N}}", "3", "N") gives "3 of 3".
		while ((at = template.indexOf(placeholder, start)) >= 0) {
			buffer.append(template.substring(start, at)).append(value);
			start = at + placeholder.length();
		}
		return buffer.append(template.substring(start)).toString();
	}

	/** The address of "Name <address>", or the text itself. */
	public static String formatValue(String s) {
		int open = s.lastIndexOf('<');
		int close = s.lastIndexOf('>');
		return (open >= 0 && close > open ? s.substring(open + 1, close) : s).trim();
	}

	/** A name to show for an address: its part before the @. */
	public static String formatName(String address) {
		int at = address.indexOf('@');
		// With no '@', or one at the start, the whole address is the name.
		return (at > 0 ? address.substring(0, at) : address).trim();
	}

	/** The text with its line ends made \n and the blanks around it taken off. */
	public static String normalize(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer buffer = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// CRLF becomes one \n and a lone CR becomes \n: "a\r\nb\rc" gives "a\nb\nc".
			if (c == '\r') {
				if (i + 1 < s.length() && s.charAt(i + 1) == '\n') {
					continue;
				}
				c = '\n';
			}
			buffer.append(c);
		}
		return buffer.toString().trim();
	}

	public static String removePrefix(String s, String prefix) {
		// Case-insensitive: removePrefix("RE: Hi", "re:") gives "Hi". A null s throws.
		if (!isEmpty(prefix) && s.toLowerCase().startsWith(prefix.toLowerCase())) {
			return s.substring(prefix.length()).trim();
		}
		return s;
	}

	/** The strings trimmed, the empty ones left out. */
	public static String[] trimAll(String[] strings) {
		int count = 0;
		// Sized for all of them, since the count of kept ones is known only after the pass.
		String[] trimmed = new String[strings.length];
		for (int i = 0; i < strings.length; i++) {
			if (!isBlank(strings[i])) {
				trimmed[count++] = strings[i].trim();
			}
		}
		String[] result = new String[count];
		System.arraycopy(trimmed, 0, result, 0, count);
		return result;
	}

	public static String joinNames(String[] names) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < names.length; i++) {
			buffer.append(i > 0 ? ", " : "").append(names[i]);
		}
		return buffer.toString();
	}

	/** The value of a "<type char><value>" line. */
	public static String getValue(String line) {
		return line.substring(1);
	}

	public static int parseInt(String s) {
		try {
			// Trimmed first; null or bad input gives 0, the same as "0".
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public static boolean isPrintable(int keyCode) {
		// 32 up to 0xFFFE, without DEL (127).
		return keyCode >= 32 && keyCode < 0xFFFF && keyCode != 127;
	}

	/** Body lines of a response start with ':'. */
	public static boolean isQuoteLine(String line) {
		return line.startsWith(":");
	}

	public static String decodeLine(String line) {
		return line.substring(1);
	}

	/** The token as the cache keeps it: no longer than a record string can be. */
	public static String encode(String token) {
		// writeUTF takes at most 65535 bytes and a char needs up to 3, so 20000 chars (60000
		// bytes) always fit.
		return token.length() > 20000 ? token.substring(0, 20000) : token;
	}

	/** Text with its HTML character entities made characters. */
	public static String decodeText(String s) {
		// "&amp;" comes last, so "&amp;lt;" becomes "&lt;", not "<".
		String[] entities = { "&lt;", "<", "&gt;", ">", "&quot;", "\"", "&#39;", "'", "&amp;", "&" };
		for (int i = 0; i < entities.length; i += 2) {
			int at = 0;
			while ((at = s.indexOf(entities[i], at)) >= 0) {
				s = s.substring(0, at) + entities[i + 1] + s.substring(at + entities[i].length());
				// Steps past the inserted text so it isn't scanned again.
				at += entities[i + 1].length();
			}
		}
		return s;
	}

	/** The next token of a response (a Context) or of a cached copy (a DataInputStream of UTF strings). */
	public static String toText(Object source) throws EOFException {
		if (source instanceof Context) {
			return ((Context) source).readLine();
		}
		try {
			return ((DataInputStream) source).readUTF();
		} catch (EOFException e) {
			throw e;
		} catch (IOException e) {
			throw new EOFException(e.getMessage());
		}
	}

	public static String readString(Context context) {
		return context.next();
	}

	/** The next token, or "" at the end of the response. */
	public static String readResponse(Context context) {
		return context.hasMore() ? context.next() : "";
	}

	public static void appendFolderParam(String folder, StringBuffer request) {
		if (!isEmpty(folder)) {
			request.append("&fl=").append(UrlUtil.urlEncode(MailboxScreen.toDisplayName(folder)));
		}
	}

	public static Surface decodeImage(byte[] bytes) throws IOException {
		try {
			return AppSession.getInstance().getRootStore().createFromBytes(bytes, 0, bytes.length);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}

	/** As decodeImage; an image that can't be read is a RuntimeException with ERROR_MESSAGE. */
	public static Surface loadImage(byte[] bytes) {
		try {
			return decodeImage(bytes);
		} catch (IOException e) {
			throw new RuntimeException(ERROR_MESSAGE);
		}
	}

	/** The numbered icon of the jar (/iconN.png), or null. */
	public static synchronized Surface getIcon(int id) {
		Integer key = new Integer(id);
		Object icon = icons.get(key);
		if (icon == null) {
			try {
				// Throwable, so a missing or broken icon never escapes; the key marks the failure.
				icon = AppSession.getInstance().getRootStore().loadImage("/icon" + id + ".png");
			} catch (Throwable e) {
				icon = key;
			}
			icons.put(key, icon);
		}
		return icon instanceof Surface ? (Surface) icon : null;
	}

	public static void drawBox(Surface g, int borderColor, int fillColor, int x, int y, int width, int height) {
		g.setColor(fillColor);
		g.fillRect(x, y, width, height);
		g.setColor(borderColor);
		// Width and height less one keep the border inside the filled box.
		g.drawRect(x, y, width - 1, height - 1);
	}

	public static int cornerRadius(Font2 font) {
		return font.getHeight() / 2;
	}

	/** Opens a web page, or a tel: link, with the phone; says so when the phone can't. */
	public static void openLink(AppHost host, String url, boolean adaptive) {
		// A tel: link needs the call permission, anything else the web one.
		boolean allowed = url.startsWith("tel:") ? host.isPlatformCallAllowed() : host.isPlatformWebAllowed();
		try {
			if (!allowed) {
				throw new IOException(url);
			}
			host.openPlatformLink(url);
		} catch (Exception e) {
			showAlert(host, errorTitle, url);
		}
	}

	/** Asks on the current screen whether to call the number of a tel: link. */
	public static void dial(AppHost host, String url) {
		// The prefix is taken off for the dialog text and put back, so the action is always a tel:
		// link.
		String number = url.startsWith("tel:") ? url.substring(4) : url;
		App.setDialog(new MessageDialog(host.screenManager.getCurrent(), format(AppSession.getString(273), number, "NUMBER"),
				App.getCommand(2), App.getCommand(4), "tel:" + number, 'c', false, false));
		host.screenManager.repaint();
	}

	public static void showAlert(AppHost host, String title, String text) {
		Alert alert = new Alert(title, text, null, AlertType.INFO);
		// Stays until dismissed, then returns to the screen manager.
		alert.setTimeout(Alert.FOREVER);
		host.getDisplay().setCurrent(alert, host.screenManager);
	}

	public static void showError(AppHost host, String title, Throwable error) {
		// An Error is wrapped, since the log takes an Exception.
		ErrorLog.log(title, error instanceof Exception ? (Exception) error : new RuntimeException(error.toString()));
		showAlert(host, title, error.getMessage() != null ? error.getMessage() : error.toString());
	}

	public static void reportError(AppHost host, String tag, Throwable error) {
		ErrorLog.log(tag, error instanceof Exception ? (Exception) error : new RuntimeException(error.toString()));
		showAlert(host, errorTitle, error.toString());
	}

	/** Gives the caches' memory back and says that memory ran out. */
	public static void handleOutOfMemory(AppHost host) {
		ResourceCache.flushManager();
		System.gc();
		showAlert(host, errorTitle, AppSession.getString(272));
	}
}
