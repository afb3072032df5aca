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

	public void drawTextOn(final Surface target, final String text, final int x, final int y) {
		this.renderer.drawTextOn(target, text, x, this.adjustOffset(y));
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

	public AppHost(final Font2 renderer, final String key, final int baseHeight, final int baseWidth) {
		this.renderer = renderer;
		this.baseHeight = baseHeight;
		this.baseWidth = baseWidth;
		final DataInput input = UrlUtil.openInput(key);
		if (input == null) {
			this.measureText(key);
			return;
		}
		try {
			this.baseline = input.readByte();
			this.textHeight = input.readByte();
		} catch (IOException ex) {
			this.measureText(key);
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
		int low = 0;
		int high = rangeStarts.length;
		while (high - low > 1) {
			final int mid = low + (high - low) / 2;
			if (c < rangeStarts[mid]) high = mid;
			else low = mid;
		}
		if (rangeStarts.length == 0) low = -1;
		else if (c < rangeStarts[low]) low = -1;
		int charClass;
		switch (rangeClasses[low]) {
		default: {
			charClass = rangeClasses[low];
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
	public static boolean canBreakBetween(final char c, final char next) {
		if (!AppHost.tablesReady) initTables();
		final int charClass = getCharClass(c);
		final int nextClass = getCharClass(next);
		if (charClass == 3) return true;
		if (charClass == 4 && nextClass == 2) return false;
		if (charClass == 4 || charClass == 2 || charClass == 17) return true;
		if (nextClass == 3 || nextClass == 4 || nextClass == 2 || nextClass == 17 || nextClass == 5 || nextClass == 26) return false;
		if (charClass == 26) return true;
		int leftClass = charClass;
		if (charClass == 0) leftClass = 8;
		int rightClass = nextClass;
		if (nextClass == 0) rightClass = 8;
		if (rightClass == 29 || leftClass == 29 || (leftClass != 5 && rightClass == 18) || leftClass == 18 || rightClass == 12 || rightClass == 6 || rightClass == 13 || rightClass == 15 || leftClass == 11 || (leftClass == 7 && rightClass == 11) || (leftClass == 12 && rightClass == 25) || (leftClass == 27 && rightClass == 27)) return false;
		if (leftClass == 5) return true;
		if (rightClass == 7 || leftClass == 7) return false;
		if (rightClass == 35 || leftClass == 35) return true;
		if (rightClass == 1 || rightClass == 14 || rightClass == 25 || leftClass == 20 || ((leftClass == 8 || leftClass == 30 || leftClass == 28 || leftClass == 16) && rightClass == 28) || (leftClass == 30 && rightClass == 10) || (leftClass == 8 && rightClass == 16) || (leftClass == 16 && rightClass == 8) || (leftClass == 9 && (rightClass == 30 || rightClass == 8)) || (leftClass == 10 && rightClass == 8) || ((leftClass == 12 || leftClass == 16) && (rightClass == 10 || rightClass == 9)) || ((leftClass == 10 || leftClass == 9) && (rightClass == 11 || rightClass == 16)) || ((leftClass == 14 || leftClass == 13 || leftClass == 16 || leftClass == 15) && rightClass == 16) || (leftClass == 22 && (rightClass == 22 || rightClass == 23 || rightClass == 31 || rightClass == 32)) || ((leftClass == 23 || leftClass == 31) && (rightClass == 23 || rightClass == 24)) || ((leftClass == 24 || leftClass == 32) && rightClass == 24) || ((leftClass == 22 || leftClass == 23 || leftClass == 24 || leftClass == 31 || leftClass == 32) && (rightClass == 28 || rightClass == 10)) || (leftClass == 9 && (rightClass == 22 || rightClass == 23 || rightClass == 24 || rightClass == 31 || rightClass == 32)) || (leftClass == 8 && rightClass == 8) || (leftClass == 13 && rightClass == 8)) return false;
		if (leftClass == 12 && rightClass == 8 && (c == '\u3001' || c == '\u3002')) return true;
		if (((leftClass == 8 || leftClass == 16) && rightClass == 11) || (leftClass == 12 && (rightClass == 8 || rightClass == 16))) return false;
		return true;
	}
	// Unpacks the run-length encoded character class table into range starts and classes.
	private static synchronized void initTables() {
		if (AppHost.tablesReady) return;
		AppHost.rangeStarts = new char[1664];
		AppHost.rangeClasses = new byte[1664];
		int pos = 0;
		int count = 0;
		while (pos < AppHost.packedTable.length) {
			switch (AppHost.packedTable[pos] & 0xC0) {
			case 0: {
				int run = AppHost.packedTable[pos] & 0x3F;
				int copied = 0;
				while (copied < run) {
					++copied;
					AppHost.rangeStarts[count] = AppHost.rangeStarts[count - run];
					AppHost.rangeClasses[count] = AppHost.rangeClasses[count - run];
					++count;
				}
				pos++;
				continue;
			}
			case 64: {
				AppHost.rangeStarts[count] = '\u0001';
				AppHost.rangeClasses[count] = (byte) (AppHost.packedTable[pos] & 0x3F);
				pos++;
				count++;
				continue;
			}
			case 128: {
				AppHost.rangeStarts[count] = '\u0002';
				AppHost.rangeClasses[count] = (byte) (AppHost.packedTable[pos] & 0x3F);
				count++;
				pos++;
				continue;
			}
			default: {
				AppHost.rangeClasses[count] = (byte) (AppHost.packedTable[pos] & 0x3F);
				char c = '\0';
				int shift = 0;
				boolean more;
				do {
					c += (char) ((AppHost.packedTable[++pos] & 0x7F) << shift);
					shift += 7;
					more = ((AppHost.packedTable[pos] & 0x80) != 0x0);
				} while (more);
				pos++;
				AppHost.rangeStarts[count] = c;
				count++;
				continue;
			}
			}
		}
		for (int i = 1; i < AppHost.rangeStarts.length; ++i) {
			AppHost.rangeStarts[i] = (char) (AppHost.rangeStarts[i] + AppHost.rangeStarts[i - 1]);
		}
		AppHost.tablesReady = true;
	}

	public void startUp() {
		if (OptionsScreen.isNotifyFeatures()) {
			if (this.updatePending && ResourceCache.isBackendReady()) this.initSession();
		} else Features.saveAccount(true);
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
	private void measureText(final String key) {
		final String loadedLocale = AppSession.getLoadedLocale();
		String sample;
		if (loadedLocale != null && (loadedLocale.startsWith("zh") || loadedLocale.equals("ja"))) sample = "\u6f22\u5b57" + AppHost.prefix;
		else {
			if (loadedLocale != null && loadedLocale.equals("ko")) sample = "\ud55c\uae00" + AppHost.prefix;
			else sample = "Agjy" + AppHost.prefix;
		}
		final int width = this.renderer.getWidth(sample) + 20;
		final int height = this.renderer.getHeight() + 20;
		final Surface img = AppSession.getInstance().getRootStore().createBlank(width, height);
		final Surface g = img.getSurface();
		g.setTextRenderer(this.renderer);
		g.setColor(this.renderer.getColor() ^ 0xFFFFFF);
		g.fillRect(0, 0, width, height);
		final int[] rgbData = new int[width + 1];
		img.getRgb(rgbData, 0, width, 0, 0, width, 1);
		final int background = rgbData[0];
		g.setColor(this.renderer.getColor());
		g.drawString(sample, 3, 10);
		int bottom = 0;
		int top = 127;
		for (int i = 0; i < height; ++i) {
			img.getRgb(rgbData, 0, width, 0, i, width, 1);
			for (int j = 0; j < width; ++j) {
				if (rgbData[j] != background) if (i < top) {
					bottom = (top = i);
				} else {
					bottom = i;
				}
			}
		}
		this.baseline = top - 10;
		this.textHeight = bottom - top + 1;
		AppSession.getInstance().getStorage().saveRecord(key, new byte[] {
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
			final DataInput input = UrlUtil.openInput("StoredInPref");
			boolean storedInPrefs;
			if (input == null) storedInPrefs = false;
			else storedInPrefs = (input.readByte() == 1);
			try {
				OptionsScreen.loadSettings(storedInPrefs);
				Features.loadAccount(storedInPrefs);
			} finally {
				if (!storedInPrefs) {
					Features.saveAccount(false);
					UrlUtil.exists("LoginStore");
					OptionsScreen.saveSettings(false);
					UrlUtil.exists("SettingsStore");
					final Storage storage = AppSession.getInstance().getStorage();
					storage.saveRecord("StoredInPref", new byte[] {
							1
					});
					storage.flush();
				}
			}
			this.screenManager = new App();
			final boolean updatePending = !OptionsScreen.isNotifyFeatures();
			this.updatePending = updatePending;
			final boolean b = !updatePending;
			new CacheStore("tmp");
			this.session = new CacheStore("drf");
			MessageThread.createCache(b);
			MessageThread.createMessageCache(b);
			ResourceCache.startAll();
			final boolean networkReady = Context.isNetworkReady();
			final boolean b2 = this.updatePending && !networkReady;
			if (b2) this.initSession();
			final boolean empty = Util.isEmpty(Features.getRememberedUser());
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
