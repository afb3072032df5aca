/*
 * Acts as the application's shared context and also as a general-purpose node, depending on which
 * constructor built it. create(MIDlet) builds the singleton in instance, which holds the MIDlet,
 * RMS-backed storage, the string table and the key codes read from application properties. Static
 * helpers such as getString, getGlobalBoolean and detectLocale, and the no-argument constructor,
 * all read instance, so create must run first. Other instances act as an HTTP connection with a
 * global open backoff, a glyph-strip font that draws characters from one image, an in-memory
 * record cache, or a typed tree entry with type, tag, value and children. Preferences are one
 * static table, loaded lazily from and saved back to a single storage record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.io.SecurityInfo;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AppSession
    implements EntryHandler, LayoutFactory, Storage
{
    /**
     * Set only on the singleton; getAppProperty reads it.
     */
    private MIDlet midlet;
    public String url;
    public String type;
    public String value;
    public String tag;
    public String locale;
    public Vector children;
    public AppSession parent;
    public LayoutFactory factory;
    public Storage storage;
    /**
     * Image loader the singleton uses in loadStore to decode a glyph strip named by a font
     * instance's locale.
     */
    public Surface rootStore;
    /**
     * Glyph-strip image, decoded on first use by loadStore and then reused.
     */
    private Surface cachedStore;
    /**
     * String table of the singleton, filled by loadStrings and indexed by getString.
     */
    private String strings[];
    /**
     * Source that loadLocale turns into text through Util.toText.
     */
    private Object data;
    public byte payload[];
    public int kind;
    public DataOutput output;
    /**
     * First EOFException from loadLocale, kept so later loads rethrow it without retrying until
     * setLocale clears it.
     */
    private EOFException loadError;
    private HttpConnection connection;
    /**
     * Restored by the (boolean) constructor from whether the "NetWorks" record exists.
     */
    private boolean networkEnabled;
    private static AppSession instance;
    /**
     * Guards preferences and prefsDirty, which every instance shares.
     */
    private static final Object prefsLock = new Object();
    /**
     * Serializes connection opens so the backoff window applies across all threads.
     */
    private static final Object connectLock = new Object();
    private static Hashtable preferences;
    private static boolean prefsDirty;
    /**
     * Mode used by open(); the connection constructor takes the gateway path only for mode 2.
     */
    private static int defaultMode = 1;
    private Hashtable byteCache;
    /**
     * Time in milliseconds before which no new connection may be opened; set after a slow open.
     */
    private static long backoffUntil;
    private static boolean resourceChecked;
    private static boolean resourceAvailable;
    /**
     * -9999 stays as each key code unless the singleton constructor reads a value from application
     * properties.
     */
    public static int backKey = -9999;
    public static int leftSoftKey = -9999;
    public static int middleSoftKey = -9999;
    public static int rightSoftKey = -9999;
    public static int menuKey = -9999;
    public static int selectKey = -9999;
    public static int talkKey = -9999;
    public static int clearKey = -9999;
    public static int altUpKey = -9999;
    public static int altDownKey = -9999;
    public static int altLeftKey = -9999;
    public static int altRightKey = -9999;
    public static boolean altKeysEnabled;
    public static boolean reverseSoftkeys;
    public static boolean qwertyKeyboard;
    public static boolean useNativeMenus;
    public static boolean useNativeCommands;
    public static boolean hideKeyShortcuts;

    /**
     * The flag is ignored; source becomes the locale, which names the glyph image, and chars
     * becomes the tag, which lists the characters in the strip, in order.
     */
    public AppSession(String source, String chars, boolean flag)
    {
        this(source, (Surface) null, chars);
    }

    /**
     * The storage argument is ignored; the connection is opened by the private constructor.
     */
    public AppSession(String url, boolean post, int mode, RmsStorage rmsstorage)
        throws IOException
    {
        this(url, post, mode);
    }

    /**
     * Opens an HTTP connection, honouring the shared backoff. The connection fields and headers
     * are only usable on instances built this way.
     */
    private AppSession(String url, boolean post, int mode)
        throws IOException
    {
        synchronized (connectLock)
        {
            // Checks again after each sleep, because an interrupt can end the sleep early; the
            // interrupt is swallowed.
            while (System.currentTimeMillis() < backoffUntil)
                try
                {
                    Thread.sleep(backoffUntil - System.currentTimeMillis());
                }
                catch (InterruptedException ie) {}
            // Times the open: one taking more than 250 ms pushes backoffUntil 4000 ms into the
            // future, which stalls the next caller here.
            long start = System.currentTimeMillis();

            if (mode == 2)
            {
                // go through the gateway proxy and name the real host in a header
                int hostStart = url.indexOf("//") + 2;
                // The host runs from just after "//" up to the next slash, or to the end of the
                // string. For a URL with scheme "http:", hostStart is 7, and with host "abc"
                // followed by "/x", hostEnd is 10 and host is "abc".
                int hostEnd = url.indexOf("/", hostStart);
                if (hostEnd < 0)
                    hostEnd = url.length();
                String host = url.substring(hostStart, hostEnd);
                // Keeps the scheme and path but replaces the host with a fixed gateway on port 80;
                // the real host goes in the header below.
                String proxied = url.substring(0, hostStart) + "10.0.0.172" + ":80" + url.substring(hostEnd);
                connection = (HttpConnection)Connector.open(proxied, 3, true);

                // The header always carries a port, with 80 added when the URL gave none.
                if (host.indexOf(":") == -1)
                    host = host + ":80";
                connection.setRequestProperty("X-Online-Host", host);
            }
            else
            {
                // Mode 3 is Connector.READ_WRITE, and true asks for timeout exceptions.
                connection = (HttpConnection)Connector.open(url, 3, true);
            }
            // a slow open delays the next connection attempt
            if (System.currentTimeMillis() - start > 250L)
                backoffUntil = System.currentTimeMillis() + 4000L;
        }

        String method;
        if(!post)
            method = "GET";
        else
            method = "POST";
        // Set after the lock is released; only GET or POST is ever used.
        connection.setRequestMethod(method);
    }

    public AppSession(byte[] payload)
    {
        // Returned as is by serialize.
        this.payload = payload;
    }

    public AppSession(Object obj)
    {
        data = obj;
    }

    public AppSession(Storage storage)
    {
        this.storage = storage;
    }

    /**
     * Throws if create has not yet set the singleton.
     */
    public static boolean getGlobalBoolean(String name, boolean defaultValue)
    {
        return instance.getBooleanProperty(name, defaultValue);
    }

    /**
     * Tree entry whose type is the tag lowercased and cut to four characters: tag "Header" gives
     * "head", and tag "Ab" gives "ab". A null tag throws here.
     */
    public AppSession(String url, String tag, String value, Vector children)
    {
        this.url = url;
        this.tag = tag;
        this.value = value;
        this.children = children;
        String lower = this.tag.toLowerCase();
        type = lower.length() <= 4 ? lower : lower.substring(0, 4);
    }

    public static AppSession getInstance()
    {
        return instance;
    }

    /**
     * Returns null when the key is absent.
     */
    public byte[] loadRecord(String key)
    {
        return (byte[]) byteCache.get(key);
    }

    /**
     * Replaces any earlier value for key and returns the stored length.
     */
    public synchronized int writeRecord(byte[] bytes, String key)
    {
        byteCache.put(key, bytes);
        return bytes.length;
    }

    /**
     * Delegates to writeRecord, so the stored bytes replace any earlier value rather than being
     * added to it.
     */
    public int appendRecord(byte[] bytes, String key)
    {
        return writeRecord(bytes, key);
    }

    /**
     * This accessor and the header, stream and response accessors below all forward to the
     * connection opened by the private constructor.
     */
    public String getHeaderValue(int index)
        throws IOException
    {
        return connection.getHeaderField(index);
    }

    public String getHeaderKey(int index)
        throws IOException
    {
        return connection.getHeaderFieldKey(index);
    }

    public String getHeader(String name)
        throws IOException
    {
        return connection.getHeaderField(name);
    }

    public void setHeader(String name, String value)
        throws IOException
    {
        connection.setRequestProperty(name, value);
    }

    public String getAppProperty(String name)
    {
        return midlet.getAppProperty(name);
    }

    /**
     * Returns the previous sink so the caller can restore it; flushLocale writes to whatever
     * output is current.
     */
    public DataOutput swapOutput(DataOutput next)
    {
        DataOutput previous = output;
        output = next;
        return previous;
    }

    /**
     * Uses the static defaultMode, so the gateway path is taken only if that field is 2.
     */
    public AppSession open(String url, boolean post)
        throws IOException
    {
        return new AppSession(url, post, defaultMode, null);
    }

    /**
     * The constructor stores the new object in instance before doing anything else.
     */
    public static AppSession create(MIDlet midlet)
    {
        return new AppSession(midlet);
    }

    public AppSession(LayoutFactory layoutfactory)
    {
        factory = layoutfactory;
    }

    public void addChild(AppSession appsession)
    {
        children.addElement(appsession);
    }

    public boolean containsChild(String type)
    {
        return FormView.containsType(children, type);
    }

    /**
     * Returns the strip image's height when c is in the strip, otherwise -1; drawChar uses it as
     * the glyph height. The image is loaded even when c is absent.
     */
    public int getCharIndex(char c)
    {
        Surface surface = loadStore();
        return containsChar(c) ? surface.getHeight() : -1;
    }

    public int sizeOf(String key)
    {
        byte[] bytes = loadRecord(key);
        return bytes == null ? -1 : bytes.length;
    }

    public boolean containsChar(char c)
    {
        return tag.indexOf(c) >= 0;
    }

    /**
     * Returns true only when the key exists, and removes it in the same synchronized step, so a
     * second call with the same key returns false.
     */
    public synchronized boolean hasRecord(String key)
    {
        if(byteCache.containsKey(key))
        {
            byteCache.remove(key);
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean hasUrl()
    {
        return !Util.isBlank(url);
    }

    public static boolean isAlphanumericKey(int keyCode)
    {
        return isLetter(keyCode) || isDigit(keyCode);
    }

    public static boolean isEmpty(String text)
    {
        return text == null || text.length() == 0;
    }

    /**
     * 8 is Canvas.FIRE, so the configured select key and any key the device maps to FIRE both
     * count.
     */
    public boolean isAction(Object canvas, int keyCode)
    {
        return keyCode == selectKey || keyToAction(canvas, keyCode) == 8;
    }

    /**
     * Alt arrow keys are checked first, so they override device mapping, and they return Canvas UP
     * 1, DOWN 6, LEFT 2 and RIGHT 5. Soft keys and digits return 0 so they never fire game
     * actions. getGameAction throws IllegalArgumentException on codes it does not know, and that
     * case also yields 0.
     */
    public int keyToAction(Object canvas, int keyCode)
    {
        if(altKeysEnabled)
        {
            if(keyCode == altUpKey)
                return 1;
            if(keyCode == altDownKey)
                return 6;
            if(keyCode == altLeftKey)
                return 2;
            if(keyCode == altRightKey)
                return 5;
        }
        if(keyCode == leftSoftKey || keyCode == rightSoftKey || isDigit(keyCode))
            return 0;
        if(keyCode == selectKey)
            return 8;
        try
        {
            return ((Canvas) canvas).getGameAction(keyCode);
        }
        catch(IllegalArgumentException e)
        {
            return 0;
        }
    }

    /**
     * Loads the string table on first use; id must lie within the table, or the array access
     * throws.
     */
    public static String getString(int id)
    {
        getLoadedLocale();
        return instance.strings[id];
    }

    public long getContentLength()
    {
        return connection.getLength();
    }

    public int getResponseCode()
        throws IOException
    {
        return connection.getResponseCode();
    }

    public void closeConnection()
        throws IOException
    {
        connection.close();
    }

    public DataInputStream openInput()
        throws IOException
    {
        return connection.openDataInputStream();
    }

    public DataOutputStream openOutput()
        throws IOException
    {
        return connection.openDataOutputStream();
    }

    public String getResponseMessage()
        throws IOException
    {
        return connection.getResponseMessage();
    }

    /**
     * Returns null for plain HTTP, when security info is missing, or when reading it throws.
     */
    public String getProtocolName()
    {
        try
        {
            if(connection instanceof HttpsConnection)
            {
                SecurityInfo securityinfo = ((HttpsConnection)connection).getSecurityInfo();
                if(securityinfo != null)
                    return securityinfo.getProtocolName();
            }
        }
        catch(IOException ioexception) { }
        return null;
    }

    /**
     * Compares the whole name, ignoring case: "tls" gives true, but "TLSv1" gives false.
     */
    public boolean isSecure()
    {
        String protocols[] = {
            "TLS", "SSL"
        };
        String protocol = getProtocolName();
        if(protocol != null)
        {
            for(int i = 0; i < protocols.length; i++)
                if(protocols[i].equals(protocol.toUpperCase()))
                    return true;

        }
        return false;
    }

    public Storage getStorage()
    {
        return storage;
    }

    public Surface getRootStore()
    {
        return rootStore;
    }

    public final byte[] serialize()
    {
        return payload;
    }

    public LayoutFactory getFactory()
    {
        return factory;
    }

    public AppSession getParent()
    {
        return parent;
    }

    /**
     * Probes once by loading "/test.jpg", and caches the result in statics that every instance
     * shares; any exception counts as unavailable.
     */
    public boolean isResourceAvailable()
    {
        if(!resourceChecked)
        {
            boolean available;
            try
            {
                LimitedInputStream.loadImage("/test.jpg");
                available = true;
            }
            catch(Exception exception)
            {
                available = false;
            }
            resourceAvailable = available;
            resourceChecked = true;
        }
        return resourceAvailable;
    }

    /**
     * An empty prefix lists every key; the order follows Hashtable enumeration and is not defined.
     */
    public synchronized String[] listRecords(String prefix)
    {
        Vector matches = new Vector();
        for(Enumeration enumeration = byteCache.keys(); enumeration.hasMoreElements();)
        {
            String key = (String) enumeration.nextElement();
            if(key.startsWith(prefix))
                matches.addElement(key);
        }

        String keys[] = new String[matches.size()];
        matches.copyInto(keys);
        return keys;
    }

    public boolean isHttps()
    {
        return connection instanceof HttpsConnection;
    }

    public boolean isNetworkEnabled()
    {
        return networkEnabled;
    }

    /**
     * Once enabled, a false argument is refused and false is returned. Any other call marks
     * networking enabled and writes a one-byte "NetWorks" preference, whose presence the (boolean)
     * constructor reads back.
     */
    public synchronized boolean enableNetworks(boolean enable)
    {
        if(networkEnabled && !enable)
            return false;
        networkEnabled = true;
        storage.saveRecord("NetWorks", new byte[] {0});
        return true;
    }

    /**
     * Tries a load on first use and turns a load failure into false.
     */
    public boolean hasLocale()
    {
        if(locale == null)
        {
            try
            {
                loadLocale();
            }
            catch(EOFException eofexception) { }
            if(locale == null)
                return false;
        }
        return true;
    }

    /**
     * Throws the remembered load error when no locale can be produced.
     */
    public String requireLocale()
        throws EOFException
    {
        if(locale == null && loadLocale() == null)
            throw loadError;
        else
            return locale;
    }

    /**
     * Falls back to the lowercased tag and caches it in locale, so later calls keep that value
     * even if tag changes.
     */
    public String getLocaleLower()
    {
        if(locale == null)
            locale = tag.toLowerCase();
        return locale;
    }

    /**
     * After one failure every call rethrows the same exception. A successful call replaces locale
     * with fresh text from data.
     */
    private String loadLocale()
        throws EOFException
    {
        if(loadError != null)
            throw loadError;
        try
        {
            locale = Util.toText(data);
        }
        catch(EOFException eofexception)
        {
            loadError = eofexception;
            locale = null;
        }
        return locale;
    }

    /**
     * Runs a load first, then overwrites locale and clears any remembered error, so later loads
     * are tried again.
     */
    public void setLocale(String text)
    {
        hasLocale();
        locale = text;
        loadError = null;
    }

    /**
     * Writes the encoded text as UTF when an output is set, then reloads locale from data, so an
     * earlier setLocale value does not survive. Returns the text from before the reload.
     */
    public String flushLocale()
        throws IOException
    {
        String text = requireLocale();
        if(output != null)
        {
            String encoded = Util.encode(text);
            output.writeUTF(encoded);
        }
        loadLocale();
        return text;
    }

    /**
     * Same as flushLocale, with IO errors ignored.
     */
    public void flush()
    {
        try
        {
            flushLocale();
        }
        catch (IOException ioexception) { }
    }

    public byte[] readRecord(String key)
    {
        return getPreference(key);
    }

    /**
     * Decodes the image named by locale through the singleton's rootStore on first call. It
     * returns null while locale is null, and turns an IOException into a RuntimeException.
     */
    private Surface loadStore()
    {
        if(cachedStore == null && locale != null)
        {
            try
            {
                cachedStore = instance.rootStore.loadImage(locale);
            }
            catch(IOException ioexception)
            {
                throw new RuntimeException(ioexception.toString());
            }
        }
        return cachedStore;
    }

    /**
     * Glyph-strip font constructor; registration with UrlUtil happens for every font built this
     * way.
     */
    private AppSession(String locale, Surface surface, String tag)
    {
        cachedStore = surface;
        this.locale = locale;
        this.tag = tag;
        UrlUtil.register(this);
    }

    /**
     * Accepts ASCII codes 48 to 57, the characters '0' to '9'.
     */
    public static boolean isDigit(int keyCode)
    {
        int digit = -1;
        if (keyCode >= 48 && keyCode <= 57)
            digit = keyCode - 48;
        return digit != -1;
    }

    /**
     * Negative codes and codes beyond the char range are rejected before the cast, so a wide key
     * code cannot wrap into a letter.
     */
    public static boolean isLetter(int keyCode)
    {
        if (keyCode <= 0 || keyCode > 65535)
            return false;
        char c = (char) keyCode;
        return Character.isLowerCase(c) || Character.isUpperCase(c);
    }

    public static boolean isTrue(String value)
    {
        return "T".equals(value);
    }

    /**
     * Splits on '-' or '_' and keeps a two-letter language, plus a two-letter region in upper
     * case. "en-us" gives "en_US", "pt_BR_x" gives "pt_BR", "en_" gives "en", and "eng" or null
     * gives "en". The result therefore always starts with a two-letter language.
     */
    public static String normalizeLocale(String locale)
    {
        if (locale != null)
        {
            locale = locale.replace('-', '_');
            int count = 0;
            int start = 0;
            int at = 0;
            int length = locale.length();
            at = locale.indexOf('_', at);
            // Counts the separators so the parts array can be sized before splitting.
            while (at != -1 && at < length)
            {
                count++;
                at = at < 0 ? at : at + 1;
                at = locale.indexOf('_', at);
            }
            String parts[] = new String[count + 1];
            for (int n = 0; n < count; n++)
            {
                at = locale.indexOf('_', start);
                parts[n] = locale.substring(start, at);
                start = at + 1;
            }

            // The text after the last separator, which is the whole string when count is 0.
            parts[count] = locale.substring(start);
            if (parts[0].length() == 2)
            {
                locale = parts[0].toLowerCase();
                if (parts.length >= 2 && parts[1].length() == 2)
                    locale = locale + '_' + parts[1].toUpperCase();
                return locale;
            }
        }
        return "en";
    }

    /**
     * Glyphs sit side by side in one image, in tag order, each width = imageWidth / tag.length
     * wide. With tag "0123456789" and an 80-pixel image, width is 8, and '3' has offset 24: the
     * image is drawn at x-24, clipped to x..x+8. The previous clip is saved and restored
     * afterwards. A one-character tag draws the whole image with no clipping. Returns false,
     * drawing nothing, when c is not in tag.
     */
    public boolean drawChar(char c, Surface surface, int x, int y)
    {
        int width = getCharWidth(c);
        int height = getCharIndex(c);
        int index = tag.indexOf(c);
        int offset = index * width;
        if (index >= 0)
        {
            Surface image = loadStore();
            if (tag.length() != 1)
            {
                int clipX = surface.getClipX();
                int clipY = surface.getClipY();
                int clipWidth = surface.getClipWidth();
                int clipHeight = surface.getClipHeight();
                surface.clipRect(x, y, width, height);
                surface.drawSurface(image, x - offset, y);
                surface.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            else
                surface.drawSurface(image, x, y);
            return true;
        }
        else
            return false;
    }


    /**
     * Fails with a RuntimeException when the resource is missing or unreadable; the stream is
     * closed in every case.
     */
    public static synchronized void loadStrings(String locale)
    {
        InputStream in = LimitedInputStream.openResource(AppSession.class, "/strings.dat");
        if (in == null)
            throw new RuntimeException("Missing /strings.dat");
        try
        {
            instance.strings = readStringResources(locale, in);
        }
        catch (IOException e)
        {
            throw new RuntimeException("/strings.dat: " + e.getMessage());
        }
        finally
        {
            MessageThread.closeQuietly(in);
        }
    }

    /**
     * Style is 3 for face 3, 2 for face 2, and 1 otherwise. The key joins the loaded string table
     * name, face, bold, italic and the font's class text, such as "en_0_true_false" followed by
     * "class ..."; size and underline are not part of it.
     */
    public Font2 createStyle(int face, boolean bold, boolean italic, int size,
        boolean underlined)
    {
        int style;

        if (face == 3)
            style = 3;
        else
            style = face != 2 ? 1 : 2;
        Font2 font = factory.createStyle(face, bold, italic, size, underlined);

        String key = getLoadedLocale() + '_' + face + '_' + bold + '_' + italic +
                   font.getClass();
        return new AppHost(font, key, style, 1);
    }

    /**
     * Computed once and cached in the singleton's locale field. If the device reports "en" or
     * nothing usable, the DownloadLocale property wins. If the device gives only a language, such
     * as "de", and DownloadLocale extends it, such as "de_AT", the longer form is taken. Otherwise
     * the device locale stays.
     */
    public static synchronized String detectLocale()
    {
        if (instance.locale == null)
        {
            String locale = System.getProperty("microedition.locale");
            locale = normalizeLocale(locale);
            String downloadLocale = instance.getAppProperty("DownloadLocale");
            downloadLocale = normalizeLocale(downloadLocale);
            if (!"en".equals(locale))
            {
                if (locale.length() == 2 && downloadLocale.startsWith(locale))
                    locale = downloadLocale;
            }
            else
                locale = downloadLocale;
            instance.locale = locale;
        }
        return instance.locale;
    }

    /**
     * Needs exactly count comma-separated integers. With count 4, "1,2,3,4" gives the array, while
     * "1,2,3" gives null because n+1 is 3. Five values overflow the array and are logged, then
     * null is returned. A blank string returns null without logging, and spaces around numbers
     * fail parsing.
     */
    private static int[] parseIntList(int count, String list)
    {
        if (list == null || list.length() == 0)
            return null;
        try
        {
            int values[] = new int[count];
            int start = 0;
            int n;
            int comma;
            for (n = 0; (comma = list.indexOf(",", start)) != -1; n++)
            {
                values[n] = Integer.parseInt(list.substring(start, comma));
                start = comma + 1;
            }

            values[n] = Integer.parseInt(list.substring(start));
            if (n + 1 != count)
                return null;
            return values;
        }
        catch (NumberFormatException e)
        {
            ErrorLog.log("CONFIG", e);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            ErrorLog.log("CONFIG", e);
        }
        return null;
    }

    /**
     * instance.tag holds the name of the string table in use and is null until loaded, so the
     * first call loads the table for the detected locale.
     */
    public static synchronized String getLoadedLocale()
    {
        if (instance.tag == null)
            loadStrings(detectLocale());
        return instance.tag;
    }

    /**
     * Layout: signature, string count, table count, then for each table a UTF name and an int
     * offset, then the strings. Names are scored 4 for an exact match, 3 when the locale extends
     * the name ("pt_br" against "pt"), 2 when the name shares the language ("pt_pt"), 1 for the
     * first table, and 0 otherwise. The strict comparison keeps the earlier table on a tie. The
     * offset is skipped from the position just after the directory.
     */
    public static synchronized String[] readStringResources(String locale, InputStream in)
        throws IOException
    {
        locale = normalizeLocale(locale).toLowerCase();
        // Safe because normalizeLocale always returns at least two characters.
        String language = locale.substring(0, 2);
        DataInput input = new DataInputStream(in);
        if (input.readUnsignedShort() != 64178)
            throw new IOException("Bum string resources signature");
        int stringCount = input.readUnsignedShort();
        int tableCount = input.readUnsignedShort();
        if (tableCount < 1 || stringCount < 1)
            throw new IOException("Bum string resources");
        // pick the table whose locale matches best; ties keep the earlier one
        int bestScore = -1;
        int offset = 0;
        String bestName = null;
        for (int t = 0; t < tableCount; t++)
        {
            String name = input.readUTF();
            String lowerName = name.toLowerCase();
            int tableOffset = input.readInt();
            int score;
            if (locale.equals(lowerName))
                score = 4;
            else
            if (locale.startsWith(lowerName))
                score = 3;
            else
            if (lowerName.startsWith(language))
                score = 2;
            else
            if (t == 0)
                score = 1;
            else
                score = 0;
            if (score > bestScore)
            {
                bestName = name;
                offset = tableOffset;
                bestScore = score;
            }
        }

        if (bestScore == -1)
            throw new IOException("Empty string resources");
        // Records the chosen table name, which getLoadedLocale later treats as the loaded marker.
        instance.tag = bestName;
        UrlUtil.skipBytes(input, offset);
        String strings[] = new String[stringCount];
        for (int n = 0; n < stringCount; n++)
            strings[n] = input.readUTF();

        return strings;
    }

    /**
     * Every glyph is taken to be equally wide: the image width divided by the number of characters
     * in tag, with -1 for characters not in the strip.
     */
    public int getCharWidth(char c)
    {
        Surface surface = loadStore();
        return containsChar(c) ? surface.getWidth() / tag.length() : -1;
    }

    public AppSession(boolean flag, boolean flag1, boolean flag2, boolean flag3)
    {
    }

    /**
     * Empty tree node with its own children list.
     */
    public AppSession(boolean flag, boolean flag1, boolean flag2)
    {
        this("", "");
    }

    private AppSession(String tag, String locale)
    {
        this.tag = tag;
        this.locale = locale;
        children = new Vector();
    }

    /**
     * Copies the singleton's storage, so create must have run first.
     */
    public AppSession()
    {
        this(false);
    }

    /**
     * Record-cache instance; loadRecord, writeRecord and listRecords use this map.
     */
    public AppSession(boolean flag, boolean flag1)
    {
        new Hashtable();
        byteCache = new Hashtable();
    }

    /**
     * Network state comes from whether the "NetWorks" preference exists.
     */
    public AppSession(boolean flag)
    {
        storage = instance.storage;
        networkEnabled = storage.readRecord("NetWorks") != null;
    }

    /**
     * Order matters. midlet is set before any property read, instance and storage are set before
     * new AppSession() reads instance.storage, and the soft-key defaults -6 and -7 are set before
     * property overrides and the optional swap.
     */
    private AppSession(MIDlet midlet)
    {
        this(false, false, false, false);
        this.midlet = midlet;
        instance = this;
        storage = new RmsStorage();
        rootStore = new Surface();
        factory = new AppSession(new Surface(false, false));
        parent = new AppSession();
        new Surface(midlet);
        leftSoftKey = -6;
        rightSoftKey = -7;
        String platform = System.getProperty("microedition.platform");
        boolean onJ2me = "j2me".equals(platform);
        String channel = getAppProperty("DistributionChannel");
        backKey = getIntProperty("BackKey", backKey);
        leftSoftKey = getIntProperty("LeftSoftKey", leftSoftKey);
        middleSoftKey = getIntProperty("MiddleSoftKey", middleSoftKey);
        rightSoftKey = getIntProperty("RightSoftKey", rightSoftKey);
        reverseSoftkeys = getBooleanProperty("ReverseSoftkeys", false);
        boolean inChina = getBooleanProperty("DistributionInChina", false);
        qwertyKeyboard = getBooleanProperty("QwertyKeyboard", false);

        if(reverseSoftkeys)
        {
            int swap = leftSoftKey;
            leftSoftKey = rightSoftKey;
            rightSoftKey = swap;
        }
        menuKey = getIntProperty("MenuKey", menuKey);
        selectKey = getIntProperty("SelectKey", selectKey);
        talkKey = getIntProperty("TalkKey", talkKey);
        clearKey = getIntProperty("ClearKey", clearKey);
        useNativeCommands = getBooleanProperty("UseNativeCommands", true);
        useNativeMenus = getBooleanProperty("UseNativeMenus", false);
        hideKeyShortcuts = getBooleanProperty("HideKeyShortcuts", false);

        int altNumberKeys[] = parseIntList(12, getAppProperty("AltNumberKeys"));
        int altArrowKeys[] = parseIntList(4, getAppProperty("AltArrowKeys"));
        // Alt arrows take effect only when exactly four values parse, in the order up, left, down,
        // right.
        if(altArrowKeys != null)
        {
            altKeysEnabled = true;
            altUpKey = altArrowKeys[0];
            altLeftKey = altArrowKeys[1];
            altDownKey = altArrowKeys[2];
            altRightKey = altArrowKeys[3];
        }
        // Native menus need native commands, so enabling the former forces the latter.
        if(useNativeMenus && !useNativeCommands)
            useNativeCommands = true;
        Display.getDisplay(midlet).numAlphaLevels();
    }

    /**
     * kind is 0 for types "u", "r", "t", "d" and "n", and 2 for any other type, including null.
     */
    public AppSession(String type, String value, String tag)
    {
        this.type = type;
        this.value = value;
        this.tag = tag;
        kind = "u".equals(type) || "r".equals(type) || "t".equals(type) || "d".equals(type) || "n".equals(type) ? 0 : 2;
    }

    /**
     * Only the exact lowercase words count; "TRUE" or "yes" fall back to the default.
     */
    public boolean getBooleanProperty(String name, boolean defaultValue)
    {
        String property = getAppProperty(name);
        if(property != null)
        {
            if("true".equals(property))
                return true;
            if("false".equals(property))
                return false;
        }
        return defaultValue;
    }

    /**
     * Missing or non-numeric values fall back to the default.
     */
    public int getIntProperty(String name, int defaultValue)
    {
        String property = getAppProperty(name);
        if(property != null)
            try
            {
                return Integer.parseInt(property);
            }
            catch(NumberFormatException e) { }
        return defaultValue;
    }

    /**
     * Returns the value of the first child, in list order, matching both tag and type. It returns
     * "" when none match, which looks the same as a match with an empty value.
     */
    private String findValue(String type, String tag)
    {
        int count = children.size();
        for (int i = 0; i < count; i++)
        {
            AppSession entry = (AppSession) children.elementAt(i);
            if (tag.equals(entry.tag) && type.equals(entry.type))
                return entry.value;
        }

        return "";
    }

    public String getDeviceTag()
    {
        return findValue("d", "_w");
    }

    public String getTypeTag()
    {
        return findValue("t", "_w");
    }

    /**
     * Looks for the first child of type "e" with an empty tag, and passes this node's locale and
     * that child's value, or "" when there is none, to FormView.orDefault.
     */
    public String resolveLocale()
    {
        String fallback = locale;
        int i = 0;
        for (int j = children.size(); i < j; i++)
        {
            AppSession entry = (AppSession) children.elementAt(i);
            if ("e".equals(entry.type) && "".equals(entry.tag))
                return FormView.orDefault(fallback, entry.value);
        }

        return FormView.orDefault(fallback, "");
    }

    public void collectByType(String type, Vector matches)
    {
        int i = 0;
        for (int j = children.size(); i < j; i++)
        {
            AppSession entry = (AppSession) children.elementAt(i);
            if (entry.type.equals(type))
                matches.addElement(entry);
        }

    }

    /**
     * Turns a parse failure, including null text, into an IOException so callers that read streams
     * handle it with their other IO errors.
     */
    public static int parseInteger(String text)
        throws IOException
    {
        try
        {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            throw new IOException(e.getMessage());
        }
    }

    public static long parseLong(String text)
        throws IOException
    {
        try
        {
            return Long.parseLong(text);
        }
        catch (NumberFormatException e)
        {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Writes only when something changed; prefsDirty is only set after loadPreferences has filled
     * the table. Format: an entry count, then for each entry a UTF key, a length and the bytes.
     * One key "a" with 3 bytes gives 2+3+2+3 = 10 bytes, padded with zeros to 2000. Readers stop
     * after count entries, so the padding is ignored.
     */
    public void savePreferences()
    {
        synchronized (prefsLock)
        {
            if (prefsDirty) try
            {
                Hashtable prefs = preferences;
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutput out = new DataOutputStream(buffer);
                out.writeShort(prefs.size());
                Enumeration keys = prefs.keys();
                while (keys.hasMoreElements())
                {
                    String key = (String) keys.nextElement();
                    byte[] bytes = (byte[]) prefs.get(key);
                    if (bytes == null)
                        bytes = new byte[0];
                    out.writeUTF(key);
                    out.writeShort(bytes.length);
                    out.write(bytes);
                }
                byte[] record = buffer.toByteArray();
                // small records are padded to a fixed 2000-byte size
                if (record.length <= 2000)
                {
                    byte[] padded = new byte[2000];
                    System.arraycopy(record, 0, padded, 0, record.length);
                    record = padded;
                }
                storage.writeRecord(record, "Preferences");
            }
            catch (IOException e)
            {
                ErrorLog.log("FLASH", e);
            }
            prefsDirty = false;
        }
    }

    /**
     * A null value removes the key. Changes stay in memory until savePreferences runs.
     */
    public boolean saveRecord(String key, byte[] bytes)
    {
        synchronized (prefsLock)
        {
            loadPreferences();
            prefsDirty = true;
            if (bytes != null)
                preferences.put(key, bytes);
            else
                preferences.remove(key);
        }

        return false;
    }

    public byte[] getPreference(String key)
    {
        synchronized (prefsLock)
        {
            loadPreferences();
            return (byte[]) preferences.get(key);
        }
    }

    /**
     * Loads once for the whole process, because the table is static. A missing record is created
     * as 2000 zero bytes, which reads back as zero entries.
     */
    private void loadPreferences()
    {
        synchronized (prefsLock)
        {
            if (preferences == null)
            {
                byte[] record = storage.loadRecord("Preferences");
                if (record != null)
                {
                    DataInput input = new DataInputStream(new ByteArrayInputStream(record));
                    Hashtable prefs = new Hashtable();
                    try
                    {
                        // Entries read before an IOException are kept; the rest are lost and the
                        // error is logged.
                        int count = input.readUnsignedShort();
                        for (int j = 0; j < count; j++)
                        {
                            String key = input.readUTF();
                            int length = input.readUnsignedShort();
                            byte[] bytes = new byte[length];
                            input.readFully(bytes);
                            prefs.put(key, bytes);
                        }

                    }
                    catch (IOException e)
                    {
                        ErrorLog.log("FLASH", e);
                    }
                    preferences = prefs;
                }
                else
                {
                    storage.writeRecord(new byte[2000], "Preferences");
                    preferences = new Hashtable();
                }
                prefsDirty = false;
            }
        }
    }

}
