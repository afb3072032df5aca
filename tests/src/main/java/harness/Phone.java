package harness;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * A phone without a display: MicroEmulator started as its Headless class does, driven like a user.
 * Each start loads the MIDlet's classes afresh through MicroEmulator's own class loader, as a phone
 * starts an application; record stores live in memory and are kept between a start and a restart.
 */
public final class Phone {

    private static final EmulatorContext CONTEXT = new EmulatorContext() {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) {
            platformRequests.add(url);
            return false;
        }
    };

    /** The URLs the MIDlet asked the phone to open (browser, call), in order. */
    public static final List<String> platformRequests = new ArrayList<>();

    /** The vibrations the MIDlet asked for, their lengths in ms, in order. */
    public static final List<Integer> vibrations = new ArrayList<>();

    /** The emulator's device, with a vibrator that notes what it is asked. */
    public static class Device extends J2SEDevice {
        public boolean vibrate(int duration) {
            vibrations.add(duration);
            return true;
        }
    }

    private static Common common;

    private final List<String> args;
    /** The folder under which the phone keeps its files (file:///c/ is its c folder). */
    public final File home;

    private Phone(List<String> args, File home) {
        this.args = args;
        this.home = home;
    }

    /**
     * Starts a MIDlet on a fresh phone: empty record stores, an empty file system, the JAD lines given.
     * Options are MicroEmulator's, such as "--resizableDevice", "240", "320".
     */
    public static Phone start(String midletClass, String jad, String... options) throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        new File(home, "c").mkdirs();
        new File(home, "e").mkdirs();
        File jadFile = new File(home, "app.jad");
        Files.write(jadFile.toPath(), jad.getBytes("UTF-8"));
        List<String> args = new ArrayList<>(Arrays.asList(options));
        args.addAll(Arrays.asList("--rms", "memory", midletClass, "--propertiesjad", jadFile.getAbsolutePath()));
        System.setProperty("microedition.profiles", "MIDP-2.0");
        if (common == null) {
            common = new Common(CONTEXT);
        }
        Map<String, String> fs = new HashMap<>();
        fs.put("fsRoot", home.getAbsolutePath());
        common.registerImplementation("org.microemu.cldc.file.FileSystem", fs, false);
        // The MIDlet running ends (saving what it saves) before the stores are cleared.
        if (MIDletBridge.getMIDletAccess() != null) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
        if (MIDletBridge.getRecordStoreManager() instanceof MemoryRecordStoreManager) {
            ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
        }
        platformRequests.clear();
        vibrations.clear();
        Phone phone = new Phone(args, home);
        phone.restart();
        return phone;
    }

    /** Starts the MIDlet again on the same phone: the record stores and files stay. */
    public void restart() throws Exception {
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        common.initParams(new ArrayList<>(args),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), Device.class);
        common.initMIDlet(true);
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals(args.get(args.size() - 3)));
    }

    /** The phone pauses the MIDlet (a call comes in), or lets it go on. */
    public void pause() {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    /** The phone ends the MIDlet, as it does when the MIDlet is closed. */
    public void stop() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
    }

    public void resume() throws Exception {
        MIDletBridge.getMIDletAccess().startApp();
    }

    /** The running MIDlet, or the emulator's launcher once it has quit. */
    public MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public boolean running() {
        return midlet().getClass().getName().equals(args.get(args.size() - 3));
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public Displayable current() {
        return display().getCurrent();
    }

    /** Waits until the condition holds, failing after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the current screen has the given title (or, for a canvas, is of the given class). */
    public Displayable waitForScreen(final String titleOrClass) {
        waitFor("the screen " + titleOrClass, () -> {
            Displayable d = current();
            return d != null && (titleOrClass.equals(d.getTitle()) || titleOrClass.equals(d.getClass().getName()));
        });
        return current();
    }

    /** Waits until the events queued so far (keys, commands, screens shown) have been handled. */
    public void settle() {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        try {
            if (!done.await(10, java.util.concurrent.TimeUnit.SECONDS)) {
                throw new AssertionError("the MIDlet's events are not handled");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A key pressed and released, as the MIDlet's current screen gets it. */
    public void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        settle();
    }

    /** Presses the keys of the characters given ('0'..'9', '*', '#'). */
    public void keys(String chars) {
        for (int i = 0; i < chars.length(); i++) {
            press(chars.charAt(i));
        }
    }

    /** The commands of the current screen. */
    @SuppressWarnings("unchecked")
    public static Vector<Command> commands(Displayable d) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector<Command>) m.invoke(d);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Chooses the command with the given label on the current screen, as a soft key would. */
    public void command(final String label) {
        try {
            waitFor("the command " + label, () -> find(current(), label) != null);
        } catch (AssertionError e) {
            throw new AssertionError("no command " + label + " on " + current() + ", only " + labels(current()));
        }
        Displayable d = current();
        display().commandAction(find(d, label), d);
        settle();
    }

    private static Command find(Displayable d, String label) {
        if (d == null) {
            return null;
        }
        for (Command c : commands(d)) {
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        return null;
    }

    private static List<String> labels(Displayable d) {
        List<String> l = new ArrayList<>();
        for (Command c : d == null ? new Vector<Command>() : commands(d)) {
            l.add(c.getLabel());
        }
        return l;
    }

    /** Chooses the item with the given text in the current list. */
    public void select(final String item) {
        try {
            waitFor("the item " + item, () -> current() instanceof javax.microedition.lcdui.List
                    && items((javax.microedition.lcdui.List) current()).contains(item));
        } catch (AssertionError e) {
            throw new AssertionError("no item " + item + " in " + current().getTitle() + ", only "
                    + (current() instanceof javax.microedition.lcdui.List
                            ? items((javax.microedition.lcdui.List) current()) : "no list"));
        }
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        list.setSelectedIndex(items(list).indexOf(item), true);
        display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
        settle();
    }

    /** The texts of a list's items. */
    public static List<String> items(javax.microedition.lcdui.List list) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            l.add(list.getString(i));
        }
        return l;
    }

    /** The screen as the phone shows it, after the pending repaints. */
    public BufferedImage screen() {
        display().repaint();
        display().serviceRepaints();
        return (BufferedImage) ((J2SEMutableImage) CONTEXT.getDisplayComponent().getDisplayImage()).getImage();
    }
}
