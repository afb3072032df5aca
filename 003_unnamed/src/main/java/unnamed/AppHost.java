package unnamed;

import com.google.gm.MiniGMail;

import java.io.DataInput;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

public final class AppHost implements Font2 {
	private Font2 renderer;
	private boolean noPlatformWeb;
	private boolean noPlatformCall;
	public int baseHeight;
	public int textHeight;
	public int baseline;
	public int baseWidth;
	public String platformId;
	public CacheStore session;
	public Command command;
	private boolean updatePending;
	public boolean exitBeforeUpdate;
	private MiniGMail midlet;
	private String version;
	private String midletName;
	private String shortName;
	private String distributionChannel;
	public App screenManager;
	private Timer timer;

	public Display getDisplay() {
		return (null != this.midlet) ? Display.getDisplay(this.midlet) : null;
	}

	public int getWidth(String text) {
		return this.renderer.getWidth(text);
	}

	public boolean isPlatformCallAllowed() {
		return !this.noPlatformCall;
	}

	public boolean openPlatformLink(String link) throws ConnectionNotFoundException {
		return (null != this.midlet) ? this.midlet.platformRequest(link) : false;
	}

	public int charWidth(char ch) {
		return this.renderer.charWidth(ch);
	}

	public int getBaseline() {
		return this.adjustOffset(this.renderer.getBaseline());
	}

	public boolean isPlatformWebAllowed() {
		return !this.noPlatformWeb;
	}

	public int getHeight() {
		return this.textHeight + this.baseWidth + this.baseHeight;
	}

	public int getColor() {
		return this.renderer.getColor();
	}

	public void destroy() {
		if (null != this.midlet) this.midlet.destroyApp(true);
	}

	public void drawTextOn(final Surface helperBox, final String string, final int n, final int n2) {
		this.renderer.drawTextOn(helperBox, string, n, this.adjustOffset(n2));
	}

	private static AppHost instance;
	public AppHost(final MiniGMail midlet) {
		this(false);
		this.midlet = midlet;
	}

	private static boolean tablesReady = false;

	public AppHost(final boolean updatePending) {
		this.exitBeforeUpdate = true;
		this.updatePending = true;
	}

	public boolean hasBaseline() {
		return this.baseline != -1;
	}

	public AppHost(final int baseWidth, final int baseHeight, final int textHeight, final String platformId) {
		this.baseWidth = baseWidth;
		this.baseHeight = baseHeight;
		this.textHeight = textHeight;
		this.platformId = platformId;
		this.baseline = -1;
	}

	private static String prefix;

	public AppHost(final int baseWidth, final int baseHeight, final int textHeight, final String platformId, final int baseline) {
		this.baseWidth = baseWidth;
		this.baseHeight = baseHeight;
		this.textHeight = textHeight;
		this.platformId = platformId;
		this.baseline = baseline;
	}

	public static char[] rangeStarts;

	public static byte[] rangeClasses;

	public AppHost(final Font2 renderer, final String s, final int baseHeight, final int baseWidth) {
		this.renderer = renderer;
		this.baseHeight = baseHeight;
		this.baseWidth = baseWidth;
		final DataInput openInput = UrlUtil.openInput(s);
		if (openInput == null) {
			this.showError(s);
			return;
		}
		try {
			this.baseline = openInput.readByte();
			this.textHeight = openInput.readByte();
		} catch (IOException ex) {
			this.showError(s);
		}
	}

	private static final byte[] packedTable;

	// The line-break classes of the characters 0-FFFF as the packed table that initTables unpacks:
	// its byte count, then the bytes, each above 127 standing for the negative byte 127 - char.
	private static final String BREAK_CLASSES =
			"\u0250\267\000\276\011BC\373H\272\022FGHIJHGKLHIMNMOP\262\012\367\271\003H\264\033ILH\264\035ALH\256"
			+ "\007H\255\032KJI\267\003\270\005HAH\365IH\353H\270\006H\264\003H\276\265\011H\266\004H\276.H\266LH"
			+ "\257T\267\012\257\371\001\267\012\257\271\001\267\012\2664\367\257\231\002\267\012\257v\267\012\366"
			+ "\367\266\007H\257j\267\012\257v\267\012IH\257t\267\012\257v\267\012\266\011H\257l\267\012\257v\002"
			+ "\002\267\012\252\020\267\377\002\257 \267\012\264\020LKLH\252\275\001\267\337\001\251`\250`\247H\267"
			+ "X\276\377\004H\276\200\004H\264\032LH\252\234\001\267\377\001\276\006H\257\011\267\012\257\323\002"
			+ "\267\012\257\377\001\267\012\257\331\001\267\012\257\006\267\012\257\311\001\267\012\257V\267\012"
			+ "\257\371\001\267\012\257\006\267\012\276\331\007\255\007A\245\003H\276\004RA\344AH\370\364G\264\003G"
			+ "H\243\004\267\003C\367\255\005JH\270\010\367\264\012LH\276\030]H\264\034LH\264\016LH\266\021\267!"
			+ "\264\270\004LKLH\264\035LH\264\302\010LK\002\004\004LH\264OLH\264\037LK\002\004LH\264\354\003LK\002"
			+ "\004\010\004LH\264?LKLH\264 LH\270\373\010\267\004\270\003\367G\367\276\011H\376HG\367\370\364LK\002"
			+ "\002LH\276\020\367\276\004HKH\264\022LK\002\002LAH\241\042\276\377\003L\341\264\005LK\002\004L^\364L"
			+ "K\002\002LYKL\341\267\012\276\006H\241\017\276`^\267\340:\241@\267\257\322\001\257\257\002\267\012"
			+ "\266\361\004H\257\350\001\267\012\257&\267\012\257\271\001\267\012\257\026\267\012\257V\267\012\257"
			+ "\351\003\267\012\240\006`\240\033\002\004\010\020 >>>>>>>>>>>2`\267\033\235\134\236\377\020\241\3772"
			+ "\267\377\004\263\301\004KH\266\303\001H\264\032LH\241\027A\341\364LK\002\004\006L^\364L^\267\007\276"
			+ "\010KL\002\002H\276\004H\266\005H\242\352\001^F^\366^\264\003L^\363AL^P\246\012\341\271\003^\264\033"
			+ "^L^\264\035^L^KLH\003\266|\367\266\003\367\234\025H\377";

	public String getDistributionChannel() {
		if (null == this.distributionChannel) {
			String distributionChannel = AppSession.getInstance().getAppProperty("DistributionChannel");
			if (null == distributionChannel) distributionChannel = "Unknown";
			this.distributionChannel = distributionChannel;
		}
		return this.distributionChannel;
	}

	public String getMidletName() {
		if (null == this.midletName) {
			String midletName = AppSession.getInstance().getAppProperty("MIDlet-Name");
			if (Util.isEmpty(midletName)) midletName = AppSession.getString(18);
			this.midletName = midletName;
		}
		return this.midletName;
	}

	public String getPlatformId() {
		if (null == this.platformId) {
			this.platformId = AppSession.getInstance().getAppProperty("PlatformID");
			if (Util.isEmpty(this.platformId)) this.platformId = "<unknown>";
		}
		return this.platformId;
	}

	public String getShortName() {
		if (null == this.shortName) this.shortName = Util.format(AppSession.getString(16), this.getMidletName(), "APP_NAME_SHORT");
		return this.shortName;
	}

	public boolean isGmail() {
		return "Gmail".equals(this.getMidletName());
	}

	private static int getCharClass(final char c) {
		final byte[] rangeClasses = AppHost.rangeClasses;
		final char[] rangeStarts = AppHost.rangeStarts;
		// binary search for the last range starting at or before c
		int n = 0;
		int n3 = rangeStarts.length;
		while (n3 - n > 1) {
			final int n2 = n + (n3 - n) / 2;
			if (c < rangeStarts[n2]) n3 = n2;
			else n = n2;
		}
		if (rangeStarts.length == 0) n = -1;
		else if (c < rangeStarts[n]) n = -1;
		int charClass;
		switch (rangeClasses[n]) {
		default: {
			charClass = rangeClasses[n];
			break;
		}
		case 19:
		case 21:
		case 33:
		case 34: {
			charClass = 8;
			break;
		}
		case 35: {
			charClass = 30;
			break;
		}
		}
		if ('\u3033' <= c && c <= '\u3035') charClass = 28;
		return charClass;
	}

	public synchronized Timer getTimer() {
		if (this.timer == null) this.timer = new Timer();
		return this.timer;
	}
	public static boolean canBreakBetween(final char c, final char c2) {
		if (!AppHost.tablesReady) initTables();
		final int charClass = getCharClass(c);
		final int charClass2 = getCharClass(c2);
		if (charClass == 3) return true;
		if (charClass == 4 && charClass2 == 2) return false;
		if (charClass == 4 || charClass == 2 || charClass == 17) return true;
		if (charClass2 == 3 || charClass2 == 4 || charClass2 == 2 || charClass2 == 17 || charClass2 == 5 || charClass2 == 26) return false;
		if (charClass == 26) return true;
		int n = charClass;
		if (charClass == 0) n = 8;
		int n2 = charClass2;
		if (charClass2 == 0) n2 = 8;
		if (n2 == 29 || n == 29 || (n != 5 && n2 == 18) || n == 18 || n2 == 12 || n2 == 6 || n2 == 13 || n2 == 15 || n == 11 || (n == 7 && n2 == 11) || (n == 12 && n2 == 25) || (n == 27 && n2 == 27)) return false;
		if (n == 5) return true;
		if (n2 == 7 || n == 7) return false;
		if (n2 == 35 || n == 35) return true;
		if (n2 == 1 || n2 == 14 || n2 == 25 || n == 20 || ((n == 8 || n == 30 || n == 28 || n == 16) && n2 == 28) || (n == 30 && n2 == 10) || (n == 8 && n2 == 16) || (n == 16 && n2 == 8) || (n == 9 && (n2 == 30 || n2 == 8)) || (n == 10 && n2 == 8) || ((n == 12 || n == 16) && (n2 == 10 || n2 == 9)) || ((n == 10 || n == 9) && (n2 == 11 || n2 == 16)) || ((n == 14 || n == 13 || n == 16 || n == 15) && n2 == 16) || (n == 22 && (n2 == 22 || n2 == 23 || n2 == 31 || n2 == 32)) || ((n == 23 || n == 31) && (n2 == 23 || n2 == 24)) || ((n == 24 || n == 32) && n2 == 24) || ((n == 22 || n == 23 || n == 24 || n == 31 || n == 32) && (n2 == 28 || n2 == 10)) || (n == 9 && (n2 == 22 || n2 == 23 || n2 == 24 || n2 == 31 || n2 == 32)) || (n == 8 && n2 == 8) || (n == 13 && n2 == 8)) return false;
		if (n == 12 && n2 == 8 && (c == '\u3001' || c == '\u3002')) return true;
		if (((n == 8 || n == 16) && n2 == 11) || (n == 12 && (n2 == 8 || n2 == 16))) return false;
		return true;
	}
	// Unpacks the run-length encoded character class table into range starts and classes.
	private static synchronized void initTables() {
		if (AppHost.tablesReady) return;
		AppHost.rangeStarts = new char[1664];
		AppHost.rangeClasses = new byte[1664];
		int n = 0;
		int n2 = 0;
		while (n < AppHost.packedTable.length) {
			switch (AppHost.packedTable[n] & 0xC0) {
			case 0: {
				int n3 = AppHost.packedTable[n] & 0x3F;
				int n4 = 0;
				while (n4 < n3) {
					++n4;
					AppHost.rangeStarts[n2] = AppHost.rangeStarts[n2 - n3];
					AppHost.rangeClasses[n2] = AppHost.rangeClasses[n2 - n3];
					++n2;
				}
				n++;
				continue;
			}
			case 64: {
				AppHost.rangeStarts[n2] = '\u0001';
				AppHost.rangeClasses[n2] = (byte) (AppHost.packedTable[n] & 0x3F);
				n++;
				n2++;
				continue;
			}
			case 128: {
				AppHost.rangeStarts[n2] = '\u0002';
				AppHost.rangeClasses[n2] = (byte) (AppHost.packedTable[n] & 0x3F);
				n2++;
				n++;
				continue;
			}
			default: {
				AppHost.rangeClasses[n2] = (byte) (AppHost.packedTable[n] & 0x3F);
				char c = '\0';
				int n5 = 0;
				boolean b;
				do {
					c += (char) ((AppHost.packedTable[++n] & 0x7F) << n5);
					n5 += 7;
					b = ((AppHost.packedTable[n] & 0x80) != 0x0);
				} while (b);
				n++;
				AppHost.rangeStarts[n2] = c;
				n2++;
				continue;
			}
			}
		}
		for (int n6 = 1; n6 < AppHost.rangeStarts.length; ++n6) {
			final char[] rangeStarts = AppHost.rangeStarts;
			final int n7 = n6;
			rangeStarts[n7] = (char) (rangeStarts[n7] + AppHost.rangeStarts[n6 - 1]);
		}
		AppHost.tablesReady = true;
	}

	public void startUp() {
		if (OptionsScreen.getDigits()) {
			if (this.updatePending && ResourceCache.isBackendReady()) this.initSession();
		} else Features.setLocked(true);
		ResourceCache.closeManager();
	}

	private void initSession() {
		this.session.clear();
		MessageThread.flushCache();
		MessageThread.clearCache();
	}
	public AppHost() {
		super();
	}

	public static final void setInstance(final AppHost appHost) {
		setOrGetInstance(appHost);
	}

	public static final AppHost getInstance() {
		return setOrGetInstance(null);
	}

	public String getSafeName() {
		return Util.normalize(this.getMidletName().toLowerCase()) + "";
	}

	private static synchronized AppHost setOrGetInstance(final AppHost appHost) {
		if (null != appHost) AppHost.instance = appHost;
		return AppHost.instance;
	}

	static {
		AppHost.prefix = "\u00c5\u00c7";
		final int length = BREAK_CLASSES.charAt(0);
		final byte[] table = new byte[length];
		int pos = 1;
		for (int i = 0; i < length; i++) {
			int value = BREAK_CLASSES.charAt(pos++);
			if (value > 127) value = 127 - value;
			table[i] = (byte) value;
		}
		packedTable = table;
	}

	// Renders sample text off-screen to measure its vertical extent and caches the result.
	private void showError(final String s) {
		final String loadedLocale = AppSession.getLoadedLocale();
		String s2;
		if (loadedLocale != null && (loadedLocale.startsWith("zh") || loadedLocale.equals("ja"))) s2 = "\u6f22\u5b57" + AppHost.prefix;
		else {
			if (loadedLocale != null && loadedLocale.equals("ko")) s2 = "\ud55c\uae00" + AppHost.prefix;
			else s2 = "Agjy" + AppHost.prefix;
		}
		final String s3 = s2;
		final int n = this.renderer.getWidth(s2) + 20;
		final int n2 = this.renderer.getHeight() + 20;
		final Surface img = AppSession.getInstance().getRootStore().createBlank(n, n2);
		final Surface g = img.getSurface();
		g.setTextRenderer(this.renderer);
		g.setColor(this.renderer.getColor() ^ 0xFFFFFF);
		g.fillRect(0, 0, n, n2);
		final Surface g2 = g;
		final int[] rgbData = new int[n + 1];
		img.getRgb(rgbData, 0, n, 0, 0, n, 1);
		final int n3 = rgbData[0];
		g2.setColor(this.renderer.getColor());
		g2.drawString(s3, 3, 10);
		int n4 = 0;
		int n5 = 127;
		for (int i = 0; i < n2; ++i) {
			img.getRgb(rgbData, 0, n, 0, i, n, 1);
			for (int j = 0; j < n; ++j) {
				if (rgbData[j] != n3) if (i < n5) {
					n4 = (n5 = i);
				} else {
					n4 = i;
				}
			}
		}
		this.baseline = n5 - 10;
		this.textHeight = n4 - n5 + 1;
		AppSession.getInstance().getStorage().saveRecord(s, new byte[] {
				(byte) this.baseline,
				(byte) this.textHeight
		});
	}

	private int adjustOffset(final int n) {
		return n - this.baseline + this.baseHeight;
	}

	public String getVersion() {
		if (this.version == null) {
			String s = AppSession.getInstance().getAppProperty("MIDlet-Version");
			final StringBuffer sb = new StringBuffer();
			if (null == s) s = "Unknown";
			this.version = sb.append(s).append(".").append("1132").toString();
		}
		return this.version;
	}

	public void start() {
		try {
			AppSession.create(this.midlet);
			final AppSession instance = AppSession.getInstance();
			this.noPlatformWeb = instance.getBooleanProperty("NoPlatformWeb", this.noPlatformWeb);
			this.noPlatformCall = instance.getBooleanProperty("NoPlatformCall", this.noPlatformCall);
			this.exitBeforeUpdate = instance.getBooleanProperty("ExitBeforeUpdate", this.exitBeforeUpdate);
			OptionsScreen.setSettings(new MessageThread());
			final DataInput openInput = UrlUtil.openInput("StoredInPref");
			boolean optionB;
			if (openInput == null) optionB = false;
			else optionB = (openInput.readByte() == 1);
			try {
				OptionsScreen.setOptionB(optionB);
				Features.setStored(optionB);
			} finally {
				if (!optionB) {
					Features.setLocked(false);
					UrlUtil.exists("LoginStore");
					OptionsScreen.setOptionC(false);
					UrlUtil.exists("SettingsStore");
					final Storage storage = AppSession.getInstance().getStorage();
					storage.saveRecord("StoredInPref", new byte[] {
							1
					});
					storage.flush();
				}
			}
			this.screenManager = new App();
			final boolean updatePending = !OptionsScreen.getDigits();
			this.updatePending = updatePending;
			final boolean b = updatePending ? false : true;
			new CacheStore("tmp");
			this.session = new CacheStore("drf");
			MessageThread.createCache(b);
			MessageThread.createMessageCache(b);
			ResourceCache.startAll();
			final boolean networkReady = Context.isNetworkReady();
			final boolean b2 = this.updatePending && !networkReady;
			if (b2) this.initSession();
			final boolean empty = Util.isEmpty(Features.getDomain());
			if (this.updatePending && !empty) this.screenManager.openLogin();
			else this.screenManager.showScreen(5);
		} catch (OutOfMemoryError outOfMemoryError) {
			Util.handleOutOfMemory(this);
		} catch (Throwable t) {
			Util.reportError(this, Util.ERROR_TAG, t);
		}
	}

	public static String getServerUrl() {
		final String host = Features.getHost();
		String url = AppSession.getInstance().getAppProperty("ServerUrl");
		if (Util.isEmpty(url)) url = "http://mail.google.com";
		if (Util.isEmpty(host) || Features.isCustomHost()) return url;
		return url + "/a/" + host;
	}
}
