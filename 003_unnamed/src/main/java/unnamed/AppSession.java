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
    implements unnamed.EntryHandler, unnamed.LayoutFactory, unnamed.Storage
{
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
    public Surface rootStore;
    private Surface cachedStore;
    private String strings[];
    private Object data;
    public byte payload[];
    public int kind;
    public DataOutput output;
    private EOFException loadError;
    private HttpConnection connection;
    private boolean networkEnabled;
    private static AppSession instance;
    private static final Object prefsLock = new Object();
    private static final Object connectLock = new Object();
    private static Hashtable preferences;
    private static boolean prefsDirty;
    private static int defaultMode = 1;
    private Hashtable byteCache;
    private static long backoffUntil;
    private static boolean resourceChecked;
    private static boolean resourceAvailable;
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

    public AppSession(String s, String s1, boolean flag)
    {
        this(s, ((Surface) (null)), s1);
    }

    public AppSession(String s, boolean flag, int i, RmsStorage rmsstorage)
        throws IOException
    {
        this(s, flag, i);
    }

    private AppSession(String s, boolean flag, int i)
        throws IOException
    {
        synchronized (connectLock)
        {
            while (System.currentTimeMillis() < backoffUntil)
                try
                {
                    Thread.sleep(backoffUntil - System.currentTimeMillis());
                }
                catch (InterruptedException ie) {}
            long l = System.currentTimeMillis();

            if (i == 2)
            {
                // go through the gateway proxy and name the real host in a header
                int j = s.indexOf("//") + 2;
                int k = s.indexOf("/", j);
                if (k < 0)
                    k = s.length();
                String s1 = s.substring(j, k);
                String s2 = s.substring(0, j) + "10.0.0.172" + ":80" + s.substring(k);
                connection = (HttpConnection)Connector.open(s2, 3, true);

                if (s1.indexOf(":") == -1)
                    s1 = s1 + ":80";
                connection.setRequestProperty("X-Online-Host", s1);
            }
            else
            {
                connection = (HttpConnection)Connector.open(s, 3, true);
            }
            // a slow open delays the next connection attempt
            if (System.currentTimeMillis() - l > 250L)
                backoffUntil = System.currentTimeMillis() + 4000L;
        }

        String s3;
        if(!flag)
            s3 = "GET";
        else
            s3 = "POST";
        connection.setRequestMethod(s3);
    }

    public AppSession(byte abyte0[])
    {
        payload = abyte0;
    }

    public AppSession(Object obj)
    {
        data = obj;
    }

    public AppSession(Storage storage1)
    {
        storage = storage1;
    }

    public static boolean getGlobalBoolean(String s, boolean flag)
    {
        return instance.getBooleanProperty(s, flag);
    }

    public AppSession(String s, String s1, String s2, Vector vector)
    {
        url = s;
        tag = s1;
        value = s2;
        children = vector;
        String s3 = tag.toLowerCase();
        type = s3.length() <= 4 ? s3 : s3.substring(0, 4);
    }

    public static AppSession getInstance()
    {
        return instance;
    }

    public byte[] loadRecord(String s)
    {
        return (byte[]) byteCache.get(s);
    }

    public synchronized int writeRecord(byte abyte0[], String s)
    {
        byteCache.put(s, abyte0);
        return abyte0.length;
    }

    public int appendRecord(byte abyte0[], String s)
    {
        return writeRecord(abyte0, s);
    }

    public String getHeaderValue(int i)
        throws IOException
    {
        return connection.getHeaderField(i);
    }

    public String getHeaderKey(int i)
        throws IOException
    {
        return connection.getHeaderFieldKey(i);
    }

    public String getHeader(String s)
        throws IOException
    {
        return connection.getHeaderField(s);
    }

    public void setHeader(String s, String s1)
        throws IOException
    {
        connection.setRequestProperty(s, s1);
    }

    public String getAppProperty(String s)
    {
        return midlet.getAppProperty(s);
    }

    public DataOutput swapOutput(DataOutput dataoutput)
    {
        DataOutput dataoutput1 = output;
        output = dataoutput;
        return dataoutput1;
    }

    public AppSession open(String s, boolean flag)
        throws IOException
    {
        return new AppSession(s, flag, defaultMode, null);
    }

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

    public boolean containsChild(String s)
    {
        return FormView.containsType(children, s);
    }

    public int getCharIndex(char c)
    {
        Surface surface = loadStore();
        return containsChar(c) ? surface.getHeight() : -1;
    }

    public int sizeOf(String s)
    {
        byte abyte0[] = loadRecord(s);
        return abyte0 == null ? -1 : abyte0.length;
    }

    public boolean containsChar(char c)
    {
        return tag.indexOf(c) >= 0;
    }

    public synchronized boolean hasRecord(String s)
    {
        if(byteCache.containsKey(s))
        {
            byteCache.remove(s);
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

    public static boolean isAlphanumericKey(int i)
    {
        return isLetter(i) || isDigit(i);
    }

    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    public boolean isAction(Object obj, int i)
    {
        return i == selectKey || keyToAction(obj, i) == 8;
    }

    public int keyToAction(Object obj, int i)
    {
        if(altKeysEnabled)
        {
            if(i == altUpKey)
                return 1;
            if(i == altDownKey)
                return 6;
            if(i == altLeftKey)
                return 2;
            if(i == altRightKey)
                return 5;
        }
        if(i == leftSoftKey || i == rightSoftKey || isDigit(i))
            return 0;
        if(i == selectKey)
            return 8;
        try
        {
            return ((Canvas) (obj)).getGameAction(i);
        }
        catch(IllegalArgumentException illegalargumentexception)
        {
            return 0;
        }
    }

    public static String getString(int i)
    {
        getLoadedLocale();
        return instance.strings[i];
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

    public boolean isSecure()
    {
        String as[] = {
            "TLS", "SSL"
        };
        String s = getProtocolName();
        if(s != null)
        {
            for(int i = 0; i < as.length; i++)
                if(as[i].equals(s.toUpperCase()))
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

    public boolean isResourceAvailable()
    {
        if(!resourceChecked)
        {
            boolean flag;
            try
            {
                LimitedInputStream.loadImage("/test.jpg");
                flag = true;
            }
            catch(Exception exception)
            {
                flag = false;
            }
            resourceAvailable = flag;
            resourceChecked = true;
        }
        return resourceAvailable;
    }

    public synchronized String[] listRecords(String s)
    {
        Vector vector = new Vector();
        for(Enumeration enumeration = byteCache.keys(); enumeration.hasMoreElements();)
        {
            String s1 = (String) enumeration.nextElement();
            if(s1.startsWith(s))
                vector.addElement(s1);
        }

        String as[] = new String[vector.size()];
        vector.copyInto(as);
        return as;
    }

    public boolean isHttps()
    {
        return connection instanceof HttpsConnection;
    }

    public boolean isNetworkEnabled()
    {
        return networkEnabled;
    }

    public synchronized boolean enableNetworks(boolean flag)
    {
        if(networkEnabled && !flag)
            return false;
        networkEnabled = true;
        storage.saveRecord("NetWorks", new byte[] {0});
        return true;
    }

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

    public String requireLocale()
        throws EOFException
    {
        if(locale == null && loadLocale() == null)
            throw loadError;
        else
            return locale;
    }

    public String getLocaleLower()
    {
        if(locale == null)
            locale = tag.toLowerCase();
        return locale;
    }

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

    public void setLocale(String s)
    {
        hasLocale();
        locale = s;
        loadError = null;
    }

    public String flushLocale()
        throws IOException
    {
        String s = requireLocale();
        if(output != null)
        {
            String s1 = Util.encode(s);
            output.writeUTF(s1);
        }
        loadLocale();
        return s;
    }

    public void flush()
    {
        try
        {
            flushLocale();
        }
        catch (IOException ioexception) { }
    }

    public byte[] readRecord(String s)
    {
        return getPreference(s);
    }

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

    private AppSession(String s, Surface surface, String s1)
    {
        cachedStore = surface;
        locale = s;
        tag = s1;
        UrlUtil.register(this);
    }

    public static boolean isDigit(int i)
    {
        int j = -1;
        if (i >= 48 && i <= 57)
            j = i - 48;
        return j != -1;
    }

    public static boolean isLetter(int i)
    {
        if (i <= 0 || i > 65535)
            return false;
        char c = (char) i;
        return Character.isLowerCase(c) || Character.isUpperCase(c);
    }

    public static boolean isTrue(String s)
    {
        return "T".equals(s);
    }

    public static String normalizeLocale(String s)
    {
        if (s != null)
        {
            s = s.replace('-', '_');
            int i = 0;
            int j = 0;
            int k = 0;
            int l = s.length();
            k = s.indexOf('_', k);
            while (k != -1 && k < l)
            {
                i++;
                k = k < 0 ? k : k + 1;
                k = s.indexOf('_', k);
            }
            String as[] = new String[i + 1];
            for (int i1 = 0; i1 < i; i1++)
            {
                k = s.indexOf('_', j);
                as[i1] = s.substring(j, k);
                j = k + 1;
            }

            as[i] = s.substring(j);
            if (as[0].length() == 2)
            {
                s = as[0].toLowerCase();
                if (as.length >= 2 && as[1].length() == 2)
                    s = s + '_' + as[1].toUpperCase();
                return s;
            }
        }
        return "en";
    }

    public boolean drawChar(char c, Surface surface, int i, int j)
    {
        int k = getCharWidth(c);
        int l = getCharIndex(c);
        int i1 = tag.indexOf(c);
        int j1 = i1 * k;
        if (i1 >= 0)
        {
            Surface surface1 = loadStore();
            if (tag.length() != 1)
            {
                int i2 = surface.getClipX();
                int k1 = surface.getClipY();
                int k2 = surface.getClipWidth();
                int l2 = surface.getClipHeight();
                surface.clipRect(i, j, k, l);
                surface.drawSurface(surface1, i - j1, j);
                surface.setClip(i2, k1, k2, l2);
            }
            else
                surface.drawSurface(surface1, i, j);
            return true;
        }
        else
            return false;
    }


    public static synchronized void loadStrings(String s)
    {
        InputStream inputstream = LimitedInputStream.openResource(AppSession.class, "/strings.dat");
        if (inputstream == null)
            throw new RuntimeException("Missing /strings.dat");
        try
        {
            instance.strings = readStringResources(s, inputstream);
        }
        catch (IOException ioexception)
        {
            throw new RuntimeException("/strings.dat: " + ioexception.getMessage());
        }
        finally
        {
            MessageThread.closeQuietly(inputstream);
        }
    }

    public Font2 createStyle(int i, boolean flag, boolean flag1, int j,
        boolean flag2)
    {
        int k;

        if (i == 3)
            k = 3;
        else
            k = i != 2 ? 1 : 2;
        Font2 font2 = factory.createStyle(i, flag, flag1, j, flag2);

        String s = getLoadedLocale() + '_' + i + '_' + flag + '_' + flag1 +
                   font2.getClass();
        return new AppHost(font2, s, k, 1);
    }

    public static synchronized String detectLocale()
    {
        if (instance.locale == null)
        {
            String s = System.getProperty("microedition.locale");
            s = normalizeLocale(s);
            String s1 = instance.getAppProperty("DownloadLocale");
            s1 = normalizeLocale(s1);
            if (!"en".equals(s))
            {
                if (s.length() == 2 && s1.startsWith(s))
                    s = s1;
            }
            else
                s = s1;
            instance.locale = s;
        }
        return instance.locale;
    }

    private static int[] parseIntList(int i, String s)
    {
        if (s == null || s.length() == 0)
            return null;
        try
        {
            int ai[] = new int[i];
            int j = 0;
            int k;
            int l;
            for (k = 0; (l = s.indexOf(",", j)) != -1; k++)
            {
                ai[k] = Integer.parseInt(s.substring(j, l));
                j = l + 1;
            }

            ai[k] = Integer.parseInt(s.substring(j));
            if (k + 1 != i)
                return null;
            return ai;
        }
        catch (NumberFormatException numberformatexception)
        {
            ErrorLog.log("CONFIG", numberformatexception);
        }
        catch (ArrayIndexOutOfBoundsException arrayindexoutofboundsexception)
        {
            ErrorLog.log("CONFIG", arrayindexoutofboundsexception);
        }
        return null;
    }

    public static synchronized String getLoadedLocale()
    {
        if (instance.tag == null)
            loadStrings(detectLocale());
        return instance.tag;
    }

    public static synchronized String[] readStringResources(String s, InputStream inputstream)
        throws IOException
    {
        s = normalizeLocale(s).toLowerCase();
        String s1 = s.substring(0, 2);
        DataInput datainput = new DataInputStream(inputstream);
        if (datainput.readUnsignedShort() != 64178)
            throw new IOException("Bum string resources signature");
        int i = datainput.readUnsignedShort();
        int j = datainput.readUnsignedShort();
        if (j < 1 || i < 1)
            throw new IOException("Bum string resources");
        // pick the table whose locale matches best; ties keep the earlier one
        int k = -1;
        int offset = 0;
        String s2 = null;
        for (int l = 0; l < j; l++)
        {
            String s3 = datainput.readUTF();
            String s5 = s3.toLowerCase();
            int j1 = datainput.readInt();
            int l1;
            if (s.equals(s5))
                l1 = 4;
            else
            if (s.startsWith(s5))
                l1 = 3;
            else
            if (s5.startsWith(s1))
                l1 = 2;
            else
            if (l == 0)
                l1 = 1;
            else
                l1 = 0;
            if (l1 > k)
            {
                s2 = s3;
                offset = j1;
                k = l1;
            }
        }

        if (k == -1)
            throw new IOException("Empty string resources");
        instance.tag = s2;
        UrlUtil.skipBytes(datainput, offset);
        String as[] = new String[i];
        for (int i1 = 0; i1 < i; i1++)
            as[i1] = datainput.readUTF();

        return as;
    }

    public int getCharWidth(char c)
    {
        Surface surface = loadStore();
        return containsChar(c) ? surface.getWidth() / tag.length() : -1;
    }

    public AppSession(boolean flag, boolean flag1, boolean flag2, boolean flag3)
    {
    }

    public AppSession(boolean flag, boolean flag1, boolean flag2)
    {
        this("", "");
    }

    private AppSession(String s, String s1)
    {
        tag = s;
        locale = s1;
        children = new Vector();
    }

    public AppSession()
    {
        this(false);
    }

    public AppSession(boolean flag, boolean flag1)
    {
        new Hashtable();
        byteCache = new Hashtable();
    }

    public AppSession(boolean flag)
    {
        storage = instance.storage;
        networkEnabled = storage.readRecord("NetWorks") != null;
    }

    private AppSession(MIDlet midlet1)
    {
        this(false, false, false, false);
        midlet = midlet1;
        instance = this;
        storage = new RmsStorage();
        rootStore = new Surface();
        factory = new AppSession(new Surface(false, false));
        parent = new AppSession();
        new Surface(midlet);
        leftSoftKey = -6;
        rightSoftKey = -7;
        String s = System.getProperty("microedition.platform");
        boolean flag = "j2me".equals(s);
        String s1 = getAppProperty("DistributionChannel");
        backKey = getIntProperty("BackKey", backKey);
        leftSoftKey = getIntProperty("LeftSoftKey", leftSoftKey);
        middleSoftKey = getIntProperty("MiddleSoftKey", middleSoftKey);
        rightSoftKey = getIntProperty("RightSoftKey", rightSoftKey);
        reverseSoftkeys = getBooleanProperty("ReverseSoftkeys", false);
        boolean flag1 = getBooleanProperty("DistributionInChina", false);
        qwertyKeyboard = getBooleanProperty("QwertyKeyboard", false);

        if(reverseSoftkeys)
        {
            int i = leftSoftKey;
            leftSoftKey = rightSoftKey;
            rightSoftKey = i;
        }
        menuKey = getIntProperty("MenuKey", menuKey);
        selectKey = getIntProperty("SelectKey", selectKey);
        talkKey = getIntProperty("TalkKey", talkKey);
        clearKey = getIntProperty("ClearKey", clearKey);
        useNativeCommands = getBooleanProperty("UseNativeCommands", true);
        useNativeMenus = getBooleanProperty("UseNativeMenus", false);
        hideKeyShortcuts = getBooleanProperty("HideKeyShortcuts", false);

        int ai[] = parseIntList(12, getAppProperty("AltNumberKeys"));
        int ai1[] = parseIntList(4, getAppProperty("AltArrowKeys"));
        if(ai1 != null)
        {
            altKeysEnabled = true;
            altUpKey = ai1[0];
            altLeftKey = ai1[1];
            altDownKey = ai1[2];
            altRightKey = ai1[3];
        }
        if(useNativeMenus && !useNativeCommands)
            useNativeCommands = true;
        Display.getDisplay(midlet).numAlphaLevels();
    }

    public AppSession(String s, String s1, String s2)
    {
        type = s;
        value = s1;
        tag = s2;
        kind = "u".equals(s) || "r".equals(s) || "t".equals(s) || "d".equals(s) || "n".equals(s) ? 0 : 2;
    }

    public boolean getBooleanProperty(String s, boolean flag)
    {
        String s1 = getAppProperty(s);
        if(s1 != null)
        {
            if("true".equals(s1))
                return true;
            if("false".equals(s1))
                return false;
        }
        return flag;
    }

    public int getIntProperty(String s, int i)
    {
        String s1 = getAppProperty(s);
        if(s1 != null)
            try
            {
                return Integer.parseInt(s1);
            }
            catch(NumberFormatException numberformatexception) { }
        return i;
    }

    private String findValue(String s, String s1)
    {
        int i = children.size();
        for (int j = 0; j < i; j++)
        {
            AppSession entryhandler = (AppSession) children.elementAt(j);
            if (s1.equals(entryhandler.tag) && s.equals(entryhandler.type))
                return entryhandler.value;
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

    public String resolveLocale()
    {
        String s = locale;
        int i = 0;
        for (int j = children.size(); i < j; i++)
        {
            AppSession entryhandler = (AppSession) children.elementAt(i);
            if ("e".equals(entryhandler.type) && "".equals(entryhandler.tag))
                return FormView.orDefault(s, entryhandler.value);
        }

        return FormView.orDefault(s, "");
    }

    public void collectByType(String s, Vector vector)
    {
        int i = 0;
        for (int j = children.size(); i < j; i++)
        {
            AppSession entryhandler = (AppSession) children.elementAt(i);
            if (entryhandler.type.equals(s))
                vector.addElement(entryhandler);
        }

    }

    public static int parseInteger(String s)
        throws IOException
    {
        try
        {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException numberformatexception)
        {
            throw new IOException(numberformatexception.getMessage());
        }
    }

    public static long parseLong(String s)
        throws IOException
    {
        try
        {
            return Long.parseLong(s);
        }
        catch (NumberFormatException numberformatexception)
        {
            throw new IOException(numberformatexception.getMessage());
        }
    }

    public void savePreferences()
    {
        synchronized (prefsLock)
        {
            if (prefsDirty) try
            {
                Hashtable hashtable = preferences;
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutput dataoutput = new DataOutputStream(bytearrayoutputstream);
                dataoutput.writeShort(hashtable.size());
                Enumeration enumeration = hashtable.keys();
                while (enumeration.hasMoreElements())
                {
                    String s = (String) enumeration.nextElement();
                    byte[] abyte0 = (byte[]) hashtable.get(s);
                    if (abyte0 == null)
                        abyte0 = new byte[0];
                    dataoutput.writeUTF(s);
                    dataoutput.writeShort(abyte0.length);
                    dataoutput.write(abyte0);
                }
                byte[] abyte1 = bytearrayoutputstream.toByteArray();
                // small records are padded to a fixed 2000-byte size
                if (abyte1.length <= 2000)
                {
                    byte abyte2[] = new byte[2000];
                    System.arraycopy(abyte1, 0, abyte2, 0, abyte1.length);
                    abyte1 = abyte2;
                }
                storage.writeRecord(abyte1, "Preferences");
            }
            catch (IOException ioexception)
            {
                ErrorLog.log("FLASH", ioexception);
            }
            prefsDirty = false;
        }
    }

    public boolean saveRecord(String s, byte[] abyte0)
    {
        synchronized (prefsLock)
        {
            loadPreferences();
            prefsDirty = true;
            if (abyte0 != null)
                preferences.put(s, abyte0);
            else
                preferences.remove(s);
        }

        return false;
    }

    public byte[] getPreference(String s)
    {
        synchronized (prefsLock)
        {
            loadPreferences();
            return (byte[]) preferences.get(s);
        }
    }

    private void loadPreferences()
    {
        synchronized (prefsLock)
        {
            if (preferences == null)
            {
                byte[] abyte0 = storage.loadRecord("Preferences");
                if (abyte0 != null)
                {
                    DataInput datainput = new DataInputStream(new ByteArrayInputStream(abyte0));
                    Hashtable hashtable = new Hashtable();
                    try
                    {
                        int i = datainput.readUnsignedShort();
                        for (int j = 0; j < i; j++)
                        {
                            String s = datainput.readUTF();
                            int k = datainput.readUnsignedShort();
                            byte[] abyte1 = new byte[k];
                            datainput.readFully(abyte1);
                            hashtable.put(s, abyte1);
                        }

                    }
                    catch (IOException ioexception)
                    {
                        ErrorLog.log("FLASH", ioexception);
                    }
                    preferences = hashtable;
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
