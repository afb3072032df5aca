import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// The engine: the statics that run the screens (events, widgets, painting, text, pages,
// timelines, sound, saving), and the instance that is the root screen and holds the game's
// state, its options and its statistics.
public class SudokuGame2 extends GameScreen {

    // ---- the runtime
    public static Session cache;
    public static SudokuGame2 screen;
    public static GameCanvas canvas;
    public static MovingSprite drawContext;
    public static Sudoku midlet;
    public static Sudoku gameInstance;
    public static Image logo;
    public static Object lock = new Object();
    public static Thread[] workers = new Thread[4];
    public static int threadCount;
    public static boolean repaintNeeded;
    public static int[] scores = new int[8];
    public static short fieldStep;

    // Events and actions posted for the next frame.
    private static Vector posted = new Vector();
    private static Vector actions = new Vector();
    // The pages built, by id, and the texts of the language in use.
    private static ParseContext[] pages = new ParseContext[40];
    private static Hashtable texts = null;
    /**
     * The language of the texts loaded, compared with the one in use before each lookup.
     */
    private static short textsLanguage = 0;
    private static Random random = new Random();
    // The board to leave once its close has been seen (scheduleIdle), and when.
    private static SudokuGame idleBoard = null;
    private static long idleAt = 0;
    // Same digits are highlighted on the board unless an animation runs.
    private static boolean highlighting = true;

    // ---- the game: the puzzle in progress, options, statistics and progression
    public GameBoard currentRecord;
    public int depth;
    public int skinIndex;
    public int points;
    public int highScore;
    public int playDays;
    public int playMillis;
    public int menuIndex;
    public int active;
    public short mode2;
    // Options: mistake checking, sound, highlighting of same digits, key clicks, animations, vibration.
    public boolean checkMode = true;
    public boolean compactMode = true;
    public boolean fillMode = true;
    public boolean solved = true;
    public boolean animate = true;
    public boolean confirmed = true;
    public boolean skipEnding;
    public boolean resumePending;
    public boolean reloadImages;
    public boolean restoring;
    public boolean completed;
    public boolean gameOverPending;
    public boolean noticePending;
    public boolean newLevelReached;
    public boolean soundReady;
    public boolean[] startFlags = { true, true };
    public boolean[] unlocked = new boolean[2];
    // The next bank puzzle of each grade.
    public int[] cellValues = new int[6];
    public Store rejectCue, acceptCue, mistakeCue, hintCue, unlockCue, resultPage, solvedPage, primaryStore, secondaryStore;

    public SudokuGame2() {
        super();
        new Settings().active = true;
        // The options are read before the cues are made and before the first screen is pushed.
        loadSettings(this);
        // 880 Hz for 60 ms makes 480 samples at 8 kHz.
        acceptCue = makeCue(880, 60);
        rejectCue = makeCue(220, 120);
        mistakeCue = makeCue(160, 300);
        hintCue = makeCue(660, 200);
        unlockCue = makeCue(1320, 250);
        resultPage = makeCue(330, 250);
        solvedPage = makeCue(990, 400);
        primaryStore = makeCue(1760, 25);
        secondaryStore = makeCue(1480, 25);
        // The start screen, page 36.
        changeState((byte) 2, new StartupCanvas((byte) 36), -2);
    }

    // Saves everything: the settings and statistics, and the puzzle in progress.
    public void onEnter() {
        // Settings first, then the puzzle. saveGame deletes the record of a solved puzzle.
        saveSettings(this);
        saveGame(this);
    }

    // ================================================================ loop and input

    // Queues a key press (0) or release (1), a pause (2), a resume (4) or a resize (8) for the game thread.
    public static void handleCommand(int data, int type, Sudoku m) {
        synchronized (m) {
            // When the queue is full, the event is dropped.
            if (m.queueSize < m.pendingEvents.length) {
                // The type goes in the high 32 bits and the data in the low 32. The mask keeps a
                // negative key code from filling the high half: type 1 with data -6 gives
                // 0x1FFFFFFFA.
                m.pendingEvents[m.queueSize++] = ((long) type << 32) | (data & 0xffffffffL);
            }
        }
        // A resume also wakes the thread waiting on lock, even when its event was dropped.
        if (type == 4) {
            synchronized (lock) {
                m.suspendRequested = false;
                lock.notify();
            }
        }
    }

    // The key's ordinal: 1-4 the directions, 7-16 the digits, 17 '*', 18 '#', 20 fire,
    // 22 clear, 24 and 25 the left and right soft keys.
    public static int mapKeyCode(int keyCode, GameCanvas c) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // KEY_NUM0 gives 7 and KEY_NUM9 gives 16.
            return 7 + keyCode - Canvas.KEY_NUM0;
        }
        switch (keyCode) {
            case Canvas.KEY_STAR: return 17;
            case Canvas.KEY_POUND: return 18;
            // The soft keys and clear are matched by code first. getGameAction may throw for a
            // code that has no game action, which leaves the result 0.
            case -6: return 24;
            case -7: return 25;
            case -8: return 22;
        }
        int action = 0;
        try {
            action = c.getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
            case Canvas.UP: return 1;
            case Canvas.DOWN: return 2;
            case Canvas.LEFT: return 3;
            case Canvas.RIGHT: return 4;
            case Canvas.FIRE: return 20;
        }
        return 0;
    }

    // A key pressed or released goes, as the key the root maps it to, to the widget in focus (the
    // root's focus: the screen on top): a press (-120) is followed by a step (-119), as each of its
    // repeats is; a release is -121.
    public static void setScreenMode(int key, boolean released, GameScreen s) {
        if (released) {
            s.currentMode = 0;
        } else {
            s.currentMode = key;
            s.repeatTimer = Integer.MAX_VALUE;
        }
        // A busy screen or an unmapped key still updates the held key, but the key reaches no
        // widget.
        if (s.busy || key == 0) {
            return;
        }
        int mapped = s.keyRemap[key] != 0 ? s.keyRemap[key] : key;
        // While the root itself holds the focus, the controller on top gets the keys.
        Widget focus = s.focus == s && s.topSprite != null ? s.topSprite : s.focus;
        dispatchEvent(focus, released ? -121 : -120, mapped, focus);
        if (!released) {
            dispatchEvent(focus, -119, mapped, focus);
        }
    }

    // The root takes a key for another: the soft keys and fire act as the keys 5 and 6.
    public static void setRect(int key, int mapped, GameScreen s) {
        s.keyRemap[key] = (short) mapped;
    }

    // While a screen is being made, the keys wait.
    public static void setBusy(boolean busy, GameScreen s) {
        s.busy = busy;
    }

    // An event goes to the target (a key to what the target resolves to), then up through its
    // parents, until one takes it.
    public static boolean dispatchEvent(Widget src, int code, int arg, Widget target) {
        Widget w = target;
        // Only key events (-121 to -119) are redirected to what the target resolves to.
        if (w != null && code >= -121 && code <= -119) {
            w = w.resolve();
        }
        for (; w != null; w = w.parent) {
            // tryDispatch is asked before dispatch. The first widget that takes the event ends the
            // walk.
            if (w.tryDispatch(src, code, arg) || w.dispatch(src, code, arg)) {
                return true;
            }
        }
        return false;
    }

    public static void postEvent(Widget src, int code, int arg, Widget target) {
        posted.addElement(new Object[] { src, new int[] { code, arg }, target });
    }

    public static void postAction(int a) {
        actions.addElement(new Integer(a));
    }

    // Delivers the events posted.
    public static void updateFrame() {
        // Events posted while these are being delivered are delivered in the same pass.
        while (!posted.isEmpty()) {
            Object[] e = (Object[]) posted.elementAt(0);
            posted.removeElementAt(0);
            int[] codes = (int[]) e[1];
            dispatchEvent((Widget) e[0], codes[0], codes[1], (Widget) e[2]);
        }
    }

    // Does the work put off: a new screen on top is painted whole, a board closed is left.
    public static void popWorker() {
        while (!actions.isEmpty()) {
            int a = ((Integer) actions.elementAt(0)).intValue();
            actions.removeElementAt(0);
            // -3 repaints the whole root; other codes are dropped.
            if (a == -3) {
                paintSprite(cache.screen);
            }
        }
        if (idleBoard != null && System.currentTimeMillis() >= idleAt) {
            SudokuGame board = idleBoard;
            // Cleared before leaving, so a board scheduled during the leave is not lost.
            idleBoard = null;
            leaveBoard(board);
        }
    }

    public static short[] getShape(GameScreen s) {
        return new short[] { s.width, s.height };
    }

    public static Settings getOptions() {
        return cache.settings;
    }

    // ================================================================ display and painting

    public static int[] makeTriple(int a, int b, int c) {
        return new int[] { a, b, c };
    }

    public static int[] makeTripleFrom(int[] a) {
        return new int[] { a[0], a[1], a[2] };
    }

    public static int[] copyVector3(int[] a) {
        return makeTripleFrom(a);
    }

    public static short[] makeQuad(short a, short b, short c, short d) {
        return new short[] { a, b, c, d };
    }

    public static short[] layoutRect(short x, short y, short w, short h) {
        return makeQuad(x, y, w, h);
    }

    // The surface of the given width, height and colour depth that the screens paint into.
    public static void display(int[] dims) {
        drawContext = new PaintSurface(dims);
        setClip((short) 0, (short) 0, (short) dims[0], (short) dims[1], drawContext);
    }

    // Adds a dirty rectangle; with three already, it joins the one it grows least.
    public static void addDirtyRect(short x, short y, short w, short h, MovingSprite c) {
        // Right and bottom come from the unclamped x and y, so a rectangle at x -5 and 20 wide
        // keeps 0 to 15.
        int right = Math.min(x + w, c.dimensions[0]);
        int bottom = Math.min(y + h, c.dimensions[1]);
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        // Nothing outside the surface is kept.
        if (right <= x || bottom <= y) {
            return;
        }
        w = (short) (right - x);
        h = (short) (bottom - y);
        if (c.rectCount < c.rectX.length) {
            int i = c.rectCount++;
            c.rectX[i] = x;
            c.rectY[i] = y;
            c.rectWidth[i] = w;
            c.rectHeight[i] = h;
            c.rectArea[i] = w * h;
            return;
        }
        // The growth counts the new rectangle's own area too. Joining 10,0,10,10 to 0,0,10,10
        // (area 100) makes 200, a growth of 100.
        int best = 0;
        int bestGrowth = Integer.MAX_VALUE;
        for (int i = 0; i < c.rectCount; i++) {
            int ux = Math.min(x, c.rectX[i]);
            int uy = Math.min(y, c.rectY[i]);
            int ur = Math.max(right, c.rectX[i] + c.rectWidth[i]);
            int ub = Math.max(bottom, c.rectY[i] + c.rectHeight[i]);
            int growth = (ur - ux) * (ub - uy) - c.rectArea[i];
            if (growth < bestGrowth) {
                bestGrowth = growth;
                best = i;
            }
        }
        int ux = Math.min(x, c.rectX[best]);
        int uy = Math.min(y, c.rectY[best]);
        int ur = Math.max(right, c.rectX[best] + c.rectWidth[best]);
        int ub = Math.max(bottom, c.rectY[best] + c.rectHeight[best]);
        c.rectX[best] = (short) ux;
        c.rectY[best] = (short) uy;
        c.rectWidth[best] = (short) (ur - ux);
        c.rectHeight[best] = (short) (ub - uy);
        c.rectArea[best] = (ur - ux) * (ub - uy);
    }

    // Sets the clip, given relative to the origin (the painting container's place).
    public static void setClip(short x, short y, short w, short h, MovingSprite c) {
        // The clip is kept in absolute coordinates.
        c.clipX = (short) (c.originX + x);
        c.clipY = (short) (c.originY + y);
        c.clipWidth = w;
        c.clipHeight = h;
        restoreClip(c);
    }

    private static void restoreClip(MovingSprite c) {
        Graphics g = ((PaintSurface) c).graphics;
        if (g != null) {
            g.setClip(c.clipX, c.clipY, c.clipWidth, c.clipHeight);
        }
    }

    public static void setViewport(short x, short y, short w, short h, MovingSprite c) {
        c.viewport = makeQuad(x, y, w, h);
        // The origin is zeroed first so the viewport's clip is set in screen coordinates. Only
        // then is the origin moved to the viewport's corner.
        c.originX = 0;
        c.originY = 0;
        setClip(x, y, w, h, c);
        c.originX = x;
        c.originY = y;
    }

    // Marks the widget's place on the screen to be painted again.
    public static void paintSprite(Widget w) {
        // This is the widget's place now, which is why setBounds calls it both before and after a
        // change.
        addDirtyRect(getAbsoluteX(w), getAbsoluteY(w), w.width, w.height, drawContext);
        repaintNeeded = true;
    }

    // Paints the visible children that meet the clip, in order.
    public static void paintChildren(MovingSprite c, Container w) {
        for (Widget child = w.firstChild; child != null; child = child.next) {
            if (!child.visible) {
                continue;
            }
            int x = c.originX + child.left;
            int y = c.originY + child.top;
            // Only children that meet the clip are painted. A child may narrow the graphics clip,
            // so it is restored after each one.
            if (x < c.clipX + c.clipWidth && y < c.clipY + c.clipHeight
                    && x + child.width > c.clipX && y + child.height > c.clipY) {
                child.paint(c);
                restoreClip(c);
            }
        }
    }

    // Sets the graphics clip to the paint clip met with the rectangle given; false when they don't meet.
    private static boolean clipTo(int x, int y, int w, int h, MovingSprite c) {
        int left = Math.max(x, c.clipX);
        int top = Math.max(y, c.clipY);
        int right = Math.min(x + w, c.clipX + c.clipWidth);
        int bottom = Math.min(y + h, c.clipY + c.clipHeight);
        if (right <= left || bottom <= top) {
            return false;
        }
        ((PaintSurface) c).graphics.setClip(left, top, right - left, bottom - top);
        return true;
    }

    // Draws the tile's image at x, y, its part from sx, sy within w by h.
    public static void drawClippedImage(Tile t, short x, short y, short sx, short sy, short w, short h, MovingSprite c) {
        Image image = ((ImageResource) t).image;
        int ax = c.originX + x;
        int ay = c.originY + y;
        if (image != null && clipTo(ax, ay, w, h, c)) {
            ((PaintSurface) c).graphics.drawImage(image, ax - sx, ay - sy, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draws a frame of a frame sheet, mirrored as asked, at the slot's offset.
    public static void drawClippedImage(int frame, MovingSprite c, boolean hf, boolean vf, short w, short h,
            short ox, short oy, Snapshot s) {
        Image image = ((ImageResource) s.source).image;
        short[] r = s.values;
        int ax = c.originX + ox;
        int ay = c.originY + oy;
        // A frame without four values in the sheet draws nothing.
        if (image == null || frame < 0 || frame * 4 + 3 >= r.length || !clipTo(ax, ay, w, h, c)) {
            return;
        }
        // These are the MIDP Sprite transforms: 2 mirrors, 1 (mirror and rotate 180) flips upside
        // down, and 3 (rotate 180) does both.
        int transform = hf ? (vf ? 3 : 2) : (vf ? 1 : 0);
        ((PaintSurface) c).graphics.drawRegion(image, r[frame * 4], r[frame * 4 + 1], r[frame * 4 + 2],
                r[frame * 4 + 3], transform, ax, ay, Graphics.TOP | Graphics.LEFT);
    }

    // Draws the tile's image (sw by sh from sx, sy) into the rectangle x, y, w, h, mirrored (hf) and/or flipped upside down (vf).
    public static void drawFlippedImage(Tile t, short sw, short sh, short sx, short sy, short hf, short vf,
            short iw, short ih, short x, short y, short w, short h, MovingSprite c) {
        Image image = ((ImageResource) t).image;
        int ax = c.originX + x;
        int ay = c.originY + y;
        if (image != null && clipTo(ax, ay, w, h, c)) {
            int transform = hf != 0 ? (vf != 0 ? 3 : 2) : 1;
            ((PaintSurface) c).graphics.drawRegion(image, sx, sy, sw, sh, transform, ax, ay, Graphics.TOP | Graphics.LEFT);
        }
    }

    // The MIDP font a Pair stands for: its metrics hold the face, style, size and colour.
    private static Font font(Pair p) {
        short[] v = ((ScoreData) p.second).values;
        return Font.getFont(v[0], v[1], v[2]);
    }

    // Draws len chars of the text from off at x, y in the font.
    public static void drawText(MovingSprite c, CharBuffer b, short x, short y, int off, int len, Pair font) {
        Graphics g = ((PaintSurface) c).graphics;
        short[] v = ((ScoreData) font.second).values;
        // The clip is set again because earlier drawing may have narrowed it.
        g.setClip(c.clipX, c.clipY, c.clipWidth, c.clipHeight);
        g.setFont(font(font));
        g.setColor(v[3], v[4], v[5]);
        g.drawChars(chars(b.digits, off, len), 0, len, c.originX + x, c.originY + y, Graphics.TOP | Graphics.LEFT);
    }

    private static char[] chars(short[] s, int off, int len) {
        char[] c = new char[len];
        for (int i = 0; i < len; i++) {
            c[i] = (char) s[off + i];
        }
        return c;
    }

    // Where a line of the given width starts in a box: left (0), centred (1) or right (2).
    public static int computeOffset(byte align, short w, short lineW) {
        switch (align) {
            case 1: return (w - lineW) / 2;
            case 2: return w - lineW;
            default: return 0;
        }
    }

    public static int getLineSpacing(Pair font) {
        return ((ScoreData) font.second).metrics[1];
    }

    // The width of len chars of the text in the font.
    public static int layoutLine(CharBuffer b, int off, int len, boolean whole, Pair font) {
        return font(font).charsWidth(chars(b.digits, off, len), 0, len);
    }

    // ================================================================ widget tree and geometry

    // Appends the widget to the parent's children (taking it from where it was); with no parent, it
    // is taken away and loses its focus.
    public static void attach(Container parent, Widget w) {
        Container old = w.parent;
        // Unlinking first repaints the old place and lets a widget move between parents.
        unlink(w);
        if (parent == null) {
            if (old != null) {
                // Only a widget that was attached loses its focus.
                w.setFocus(false);
            }
            return;
        }
        w.parent = parent;
        if (parent.firstChild == null) {
            parent.firstChild = w;
        } else {
            Widget last = parent.firstChild;
            while (last.next != null) {
                last = last.next;
            }
            // Appended last, so it is painted over its siblings.
            last.next = w;
        }
        paintSprite(w);
    }

    private static void unlink(Widget w) {
        Container p = w.parent;
        if (p == null) {
            return;
        }
        // Painted before it leaves, while its place can still be worked out from its parents.
        paintSprite(w);
        if (p.firstChild == w) {
            p.firstChild = w.next;
        } else {
            for (Widget c = p.firstChild; c != null; c = c.next) {
                if (c.next == w) {
                    c.next = w.next;
                    break;
                }
            }
        }
        w.parent = null;
        w.next = null;
    }

    // The widget in focus gets the keys.
    public static void detachWidget(Widget w, GameScreen s) {
        s.focus = w;
    }

    public static Widget getChild(int i, Widget c) {
        Widget w = ((Container) c).firstChild;
        // Gives null when the container has fewer than i + 1 children.
        while (w != null && i-- > 0) {
            w = w.next;
        }
        return w;
    }

    public static Widget getEntry(int i, ScrollList l) {
        return l.items[i];
    }

    public static boolean hasChild(Widget w, Widget root) {
        for (; w != null; w = w.parent) {
            if (w == root) {
                return true;
            }
        }
        return false;
    }

    public static void setBounds(short x, short y, short w, short h, Widget t) {
        paintSprite(t);
        t.left = x;
        t.top = y;
        t.width = w;
        t.height = h;
        paintSprite(t);
    }

    public static void moveTo(short x, short y, Widget w) {
        setBounds(x, y, w.width, w.height, w);
    }

    public static void setSize(short w, short h, Widget t) {
        setBounds(t.left, t.top, w, h, t);
    }

    // Scrolls a container's content by dx, dy.
    public static void moveBy(short dx, short dy, Widget w) {
        Container c = (Container) w;
        // Raising the origin moves the content up or left, since getAbsoluteX subtracts it.
        c.originX += dx;
        c.originY += dy;
        paintSprite(c);
    }

    public static short getAbsoluteX(Widget w) {
        int x = w.left;
        for (Container p = w.parent; p != null; p = p.parent) {
            // Each parent adds its place less its scroll.
            x += p.left - p.originX;
        }
        return (short) x;
    }

    public static short getAbsoluteY(Widget w) {
        int y = w.top;
        for (Container p = w.parent; p != null; p = p.parent) {
            y += p.top - p.originY;
        }
        return (short) y;
    }

    // Shows or hides a widget; a hidden button can't be chosen.
    public static void setVisible(boolean v, Widget w) {
        // A button's on follows its visibility even when the visibility doesn't change.
        if (w instanceof Toggle) {
            ((Toggle) w).on = v;
        }
        if (w.visible == v) {
            return;
        }
        w.visible = v;
        paintSprite(w);
        if (v) {
            w.onShow();
        } else {
            w.onHide();
        }
    }

    // A multi-line label shown starts from its first line.
    public static void showSprite(ClippedSprite s) {
        s.firstRow = 0;
        paintSprite(s);
    }

    // A label hidden leaves its place to be painted.
    public static void hideSprite(ClippedSprite s) {
        paintSprite(s);
    }

    public static void setSource(Tile t, FlippableSprite f) {
        f.image = t;
        paintSprite(f);
    }

    // A frame sheet shows the frame given, at the slot's place.
    public static void setSlot(int frame, ValueSlot v) {
        v.slotId = frame;
        v.offsetX = v.left;
        v.offsetY = v.top;
        paintSprite(v);
    }

    // ================================================================ buttons and lists

    // A button pressed (locked) or let go; let go while it is on, it is clicked.
    public static void setToggle(boolean pressed, Toggle t) {
        if (t.locked == pressed) {
            return;
        }
        t.locked = pressed;
        // -126 reports every change. -125, the click, is sent only on a release while the button
        // is on.
        dispatchEvent(t, -126, pressed ? 1 : 0, t);
        if (!pressed && t.on) {
            dispatchEvent(t, -125, 0, t);
        }
    }

    // A button on (it can be chosen) or off.
    public static void setFlag(boolean on, Toggle t) {
        if (t.on == on) {
            return;
        }
        t.on = on;
        paintSprite(t);
        // -127 is sent only on a change. The three-flag setFlags below repaints, and may notify,
        // even without one.
        dispatchEvent(t, -127, on ? 1 : 0, t);
    }

    public static void setFlags(boolean on, boolean focused, boolean notify, Toggle t) {
        t.on = on;
        t.enabled = focused;
        paintSprite(t);
        if (notify) {
            dispatchEvent(t, -127, on ? 1 : 0, t);
        }
    }

    // Styles a button for the state given (a button that is off itself stays styled off): its label
    // in the font of a button off, in focus or plain, its background (the focus bar) shown in focus.
    public static void setFlags(Toggle t, boolean on, boolean focused, int mode, ScreenController c) {
        on &= t.on;
        Widget bar = getChild(0, t);
        Widget label = getChild(1, t);
        // A first child that is a label means the button has no bar.
        if (bar != null && !(bar instanceof ClippedSprite)) {
            setVisible(focused && on, bar);
        }
        if (label instanceof ClippedSprite) {
            // Page 11 slot 1 is the font in focus, slot 0 the plain one.
            Pair font = (Pair) getData(focused ? 1 : 0, getPage((byte) 11, false, (SudokuGame2) cache.screen));
            if (!on) {
                // Off wins over focus: the disabled font, page 13 slot 3.
                font = (Pair) getData(3, getPage((byte) 13, false, (SudokuGame2) cache.screen));
            }
            setBoxFlash(font, (ClippedSprite) label);
        }
        paintSprite(t);
    }

    // Button state events go to the button's controller, which restyles it.
    private static void setFocused(boolean focused, Toggle t) {
        if (t.enabled != focused) {
            t.enabled = focused;
            // -128 is sent only on a change of focus.
            dispatchEvent(t, -128, focused ? 1 : 0, t);
        }
    }

    // Selects item i of a list: the old item loses the focus, the new one gets it and is scrolled
    // into view; notify tells the screen the selection changed.
    public static void selectItem(int i, boolean notify, boolean scroll, boolean force, ItemList l) {
        int old = l.selected;
        // force applies the current selection again.
        if (old == i && !force) {
            return;
        }
        // The old item is unfocused only when it is a row and not the new one.
        if (old >= 0 && old < l.visibleRows && old != i) {
            setFocused(false, (Toggle) l.items[old]);
        }
        l.selected = i;
        l.savedSelection = i;
        if (i >= 0 && i < l.visibleRows) {
            setFocused(true, (Toggle) l.items[i]);
            // Scrolls forward when the selection moves down the list.
            setPositionFromArray(l.items[i], i >= old, l.scroller);
        }
        l.updateArrows();
        if (notify) {
            // Posted, so the screen hears of it in the next frame.
            postEvent(l, -111, 0, l);
        }
    }

    // Scrolls the list to its selection and sets its arrows.
    public static void scrollList(ScrollList l) {
        if (l instanceof ItemList && ((ItemList) l).selected >= 0) {
            setPositionFromArray(l.items[((ItemList) l).selected], true, l.scroller);
        }
        l.updateArrows();
    }

    // Lays the items of a list one after the other (across when its scroller is aligned 1).
    public static void layoutLine(ScrollList l) {
        int at = 0;
        boolean across = l.scroller.align == 1;
        for (int i = 0; i < l.visibleRows; i++) {
            Widget item = l.items[i];
            if (across) {
                moveTo((short) at, item.top, item);
                at += item.width;
            } else {
                moveTo(item.left, (short) at, item);
                at += item.height;
            }
        }
        scrollList(l);
    }

    // out[1]: below 0 when the item lies before the scroller's visible part, above 0 after it, 0 within.
    public static void compareItem(short[] out, Widget item, boolean forward, Container scroller) {
        boolean across = scroller.align == 1;
        // Positions are measured from the scroller's origin, that is, from its scroll.
        int pos = across ? item.left - scroller.originX : item.top - scroller.originY;
        int size = across ? item.width : item.height;
        int room = across ? scroller.width : scroller.height;
        out[0] = (short) pos;
        if (pos < 0) {
            out[1] = (short) pos;
        } else if (pos + size > room) {
            // An item at 56, 28 high, in a scroller 56 high: 56 + 28 - 56 = 28 past the end.
            out[1] = (short) (pos + size - room);
        } else {
            out[1] = 0;
        }
    }

    // The first and the last item of a list.
    public static Widget getItemCount(ScrollList l) {
        return l.items[0];
    }

    public static Widget getScrollIndex(ScrollList l) {
        return l.items[l.visibleRows - 1];
    }

    // Scrolls the scroller just enough for the item to show.
    public static void setPositionFromArray(Widget item, boolean forward, Container scroller) {
        short[] p = new short[2];
        compareItem(p, item, forward, scroller);
        if (p[1] == 0) {
            return;
        }
        if (scroller.align == 1) {
            // In that example, moving by 28 puts the origin at 28 and shows the item at 28-56.
            moveBy(p[1], (short) 0, scroller);
        } else {
            moveBy((short) 0, p[1], scroller);
        }
    }

    // ================================================================ text: 0-terminated short[]

    public static int strLength(short[] s) {
        int i = 0;
        // The text ends at a 0 or at the array's end, so arrays without a terminator work too.
        while (i < s.length && s[i] != 0) {
            i++;
        }
        return i;
    }

    public static void setShortRange(short[] s, int off, int len, CharBuffer b) {
        // One more short for the terminator, which stays 0.
        short[] d = new short[len + 1];
        System.arraycopy(s, off, d, 0, len);
        b.digits = d;
    }

    public static CharBuffer appendShorts(short[] s, CharBuffer b) {
        int n = strLength(b.digits);
        int m = strLength(s);
        short[] d = new short[n + m + 1];
        System.arraycopy(b.digits, 0, d, 0, n);
        System.arraycopy(s, 0, d, n, m);
        b.digits = d;
        return b;
    }

    public static void copyAx(CharBuffer src, CharBuffer dst) {
        setShortRange(src.digits, 0, strLength(src.digits), dst);
    }

    public static void insertShort(int at, short c, CharBuffer b) {
        int n = strLength(b.digits);
        short[] d = new short[n + 2];
        // at must lie from 0 to the text's length.
        System.arraycopy(b.digits, 0, d, 0, at);
        d[at] = c;
        System.arraycopy(b.digits, at, d, at + 1, n - at);
        b.digits = d;
    }

    // Writes v in decimal at the end of out; gives the index of its first char.
    public static int formatInt(short[] out, int v) {
        // Writes right to left from the end, and 11 shorts hold any int. -42 written into 11
        // shorts fills 8-10 with '-', '4', '2' and returns 8.
        int i = out.length;
        // Goes through long so that Integer.MIN_VALUE has an absolute value.
        long n = Math.abs((long) v);
        do {
            out[--i] = (short) ('0' + n % 10);
            n /= 10;
        } while (n != 0);
        if (v < 0) {
            out[--i] = '-';
        }
        return i;
    }

    public static CharBuffer fromString(String s) {
        short[] d = new short[s.length()];
        for (int i = 0; i < d.length; i++) {
            // A char 0 in s ends the text there.
            d[i] = (short) s.charAt(i);
        }
        CharBuffer b = new CharBuffer();
        setShortRange(d, 0, d.length, b);
        return b;
    }

    public static CharBuffer fromChar(short c) {
        CharBuffer b = new CharBuffer();
        setShortRange(new short[] { c }, 0, 1, b);
        return b;
    }

    public static String toJavaString(CharBuffer b) {
        return new String(chars(b.digits, 0, strLength(b.digits)));
    }

    // The text from one index up to another (-1: the end).
    public static CharBuffer subString(int from, int to, CharBuffer b) {
        int n = strLength(b.digits);
        if (to < 0 || to > n) {
            to = n;
        }
        CharBuffer s = new CharBuffer();
        // A from past to gives an empty text at to.
        setShortRange(b.digits, Math.min(from, to), Math.max(to - from, 0), s);
        return s;
    }

    public static boolean equalsString(CharBuffer a, CharBuffer b) {
        int n = strLength(a.digits);
        if (n != strLength(b.digits)) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            if (a.digits[i] != b.digits[i]) {
                return false;
            }
        }
        return true;
    }

    // Gives a label its text, broken into lines at line breaks (13 or 10) and, for a label of
    // several lines, after the last space that fits its width. The lines are kept without their breaks.
    public static void initSequence(CharBuffer t, ClippedSprite s) {
        short[] src = t.digits;
        int n = strLength(src);
        // The text kept is never longer than the source, plus one short for the terminator.
        short[] text = new short[n + 1];
        // At most n + 1 lines and one end offset. offs[l] is where line l starts in text, and
        // offs[lines] is where the last one ends.
        short[] offs = new short[n + 2];
        int len = 0;
        int lines = 0;
        int i = 0;
        // i <= n so that the text after the last break, even if empty, makes a line. An empty text
        // gives one empty line.
        while (i <= n) {
            offs[lines] = (short) len;
            int start = i;
            int breakAt = -1;
            while (i < n && src[i] != 13 && src[i] != 10) {
                // The width counts the chars from start to i inclusive. i > start keeps at least
                // one char on each line, so the loop always moves on.
                if (s.enabled && s.model != null && i > start
                        && font(s.model).charsWidth(chars(src, start, i - start + 1), 0, i - start + 1) > s.width) {
                    break;
                }
                if (src[i] == ' ') {
                    breakAt = i;
                }
                i++;
            }
            int end = i;
            // The break char is skipped. CR followed by LF makes an empty line between them.
            int next = i + 1;
            // Broken at the last space after the line's start; the space itself is dropped.
            if (i < n && src[i] != 13 && src[i] != 10 && breakAt > start) {
                end = breakAt;
                next = breakAt + 1;
            } else if (i < n && src[i] != 13 && src[i] != 10) {
                // With no space to break at, the word is cut at i, and a space at i is skipped.
                next = src[i] == ' ' ? i + 1 : i;
            }
            System.arraycopy(src, start, text, len, end - start);
            len += end - start;
            lines++;
            i = next;
            // A single-line label keeps the first line and joins the rest to it with its breaks
            // left out.
            if (!s.enabled) {
                while (i < n) {
                    if (src[i] != 13 && src[i] != 10) {
                        text[len++] = src[i];
                    }
                    i++;
                }
                break;
            }
        }
        offs[lines] = (short) len;
        text[len] = 0;
        s.buffer = new CharBuffer();
        s.buffer.digits = text;
        s.offsets = offs;
        s.count = (short) lines;
        s.firstRow = 0;
        measure(s);
    }

    // The widths of a label's lines in its font.
    private static void measure(ClippedSprite s) {
        // Without a font, the widths stay 0.
        s.frames = new short[s.count];
        if (s.model != null) {
            for (int l = 0; l < s.count; l++) {
                s.frames[l] = (short) layoutLine(s.buffer, s.offsets[l], s.offsets[l + 1] - s.offsets[l], true, s.model);
            }
        }
        paintSprite(s);
    }

    // A label takes another font.
    public static void setBoxFlash(Pair font, ClippedSprite s) {
        // Measured again only when the font is a different object.
        if (s.model != font) {
            s.model = font;
            measure(s);
        }
    }

    public static void copyShorts(short[] src, short[] dst) {
        System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
    }

    // A random number from lo to hi, both included.
    public static short randomRange(short lo, short hi) {
        // >>> 1 makes the number non-negative. hi must be at least lo; 1 to 6 gives six values.
        return (short) (lo + (random.nextInt() >>> 1) % (hi - lo + 1));
    }

    // ================================================================ timelines

    // A component gets the ticks of a timeline (once), or no longer.
    public static void registerTimer(Component c, Accumulator a) {
        // A component is added only once.
        if (!a.listeners.contains(c)) {
            a.listeners.addElement(c);
        }
    }

    public static void unregisterTimer(Component c, Accumulator a) {
        int i = a.listeners.indexOf(c);
        if (i >= 0) {
            // Set to null rather than removed, so the other listeners keep their indexes; dirty
            // marks the gap.
            a.listeners.setElementAt(null, i);
            a.dirty = true;
        }
    }

    // A path: p[0] keys, p[1] channels, p[4] 1 to interpolate, p[5] the loop period, from p[7]
    // the keys' times and then their values, channel by channel.
    public static int findIndex(int t, short[] p) {
        int k = 0;
        // Finds the last key whose time is at most t, or 0 before the first key. In the flash path
        // (times 0 and 150), t 200 gives key 1.
        while (k + 1 < p[0] && p[7 + k + 1] <= t) {
            k++;
        }
        return k;
    }

    public static int clampIndex(int seg, short[] p) {
        if (seg >= p[0]) {
            // Past the last key, a looping path wraps (key 3 of 2 gives 1); a path that doesn't
            // loop holds its last key.
            return p[5] != 0 ? seg % p[0] : p[0] - 1;
        }
        return seg < 0 ? 0 : seg;
    }

    public static void readSamples(int seg, int[] out, int off, short[] p) {
        seg = clampIndex(seg, p);
        for (int c = 0; c < p[1]; c++) {
            // Values start after the times: the flash path's key 1 is at 7 + 2 + 1 = 10.
            out[off + c] = p[7 + p[0] + seg * p[1] + c];
        }
    }

    // Sets key i of a path: its time and its values.
    public static void placeDot(int i, short t, int[] v, short[] p) {
        p[7 + i] = t;
        for (int c = 0; c < p[1]; c++) {
            // In the flight path (8 keys, 2 channels), key i's values are at 15 + 2i.
            p[7 + p[0] + i * p[1] + c] = (short) v[c];
        }
    }

    // ================================================================ pages

    // A page: the objects a screen is made of (its widgets, texts, fonts, images, tables), built by
    // Pages when it is first asked for; asked for at once, or loaded in the game loop's next pass.
    // kind: 2 waiting, 1 loaded. pos: the next object getData(-1) gives.
    public static ParseContext getPage(byte id, boolean async, SudokuGame2 game) {
        ParseContext p = pages[id];
        // A page is built once and kept until it is released. A page already asked for is returned
        // as it is, still waiting if it was queued; isLoaded tells which.
        if (p == null) {
            p = new ParseContext();
            pages[id] = p;
            p.flags = id;
            if (async) {
                p.kind = 2;
                cache.pendingLoads.addElement(p);
            } else {
                continueLoading(p);
            }
        }
        // Every request makes getData(-1) start from object 0 again.
        p.pos = 0;
        return p;
    }

    public static void continueLoading(ParseContext p) {
        if (p.kind != 1) {
            p.pool = Pages.build(p.flags, (SudokuGame2) cache.screen);
            p.kind = 1;
        }
    }

    // The page is no longer needed: it is built again the next time.
    public static void releasePage(byte id, SudokuGame2 game) {
        ParseContext p = pages[id];
        if (p != null) {
            // Its objects are left as they are, and widgets built from it stay where they were
            // attached.
            pages[id] = null;
            cache.pendingLoads.removeElement(p);
        }
    }

    // Drops every page, so that they are built again in the language and colours now set.
    public static void releasePages() {
        for (byte id = 0; id < pages.length; id++) {
            releasePage(id, null);
        }
    }

    public static boolean isLoaded(ParseContext p) {
        return p.kind == 1;
    }

    // Object i of a page; -1: the next one in order.
    public static Object getData(int i, ParseContext p) {
        if (i == -1) {
            i = p.pos++;
        }
        return p.pool[i];
    }

    // The text of a key in the language in use (the resource /lang<mode2>.txt, lines key=text).
    public static CharBuffer text(String key) {
        short language = ((SudokuGame2) cache.screen).mode2;
        if (language == 0) {
            // Language 0, none chosen, reads as 4, English.
            language = 4;
        }
        if (texts == null || textsLanguage != language) {
            texts = new Hashtable();
            // The language is recorded before the read, so a failed read leaves an empty table
            // that is not read again while the language stays the same.
            textsLanguage = language;
            try {
                InputStream in = SudokuGame2.class.getResourceAsStream("/lang" + language + ".txt");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1) {
                    bytes.write(b);
                }
                in.close();
                String all = new String(bytes.toByteArray(), "UTF-8");
                int start = 0;
                while (start < all.length()) {
                    int end = all.indexOf('\n', start);
                    if (end < 0) {
                        end = all.length();
                    }
                    String line = all.substring(start, end);
                    int eq = line.indexOf('=');
                    // A key needs at least one char before '='.
                    if (eq > 0) {
                        // '|' becomes char 13, the break that a label's lines follow.
                        texts.put(line.substring(0, eq), line.substring(eq + 1).replace('|', '\r'));
                    }
                    start = end + 1;
                }
            } catch (Exception e) {
            }
        }
        String s = (String) texts.get(key);
        // A key without a text shows the key itself.
        return fromString(s == null ? key : s);
    }

    // ================================================================ page archives and images
    // The engine reads the same objects from page archives (/name.<part>: a chunk size and a total
    // size, then the index of the pages, then the pages) and stored PNG images; Pages builds them in code.

    public static byte readByte(StreamBase s) {
        if (s instanceof RecordStream) {
            RecordStream r = (RecordStream) s;
            return r.data[r.pos++];
        }
        StreamReader r = (StreamReader) s;
        try {
            r.remaining--;
            // At the end of the stream read gives -1, which comes out as byte -1. An I/O error
            // gives 0.
            return (byte) r.input.read();
        } catch (Exception e) {
            return 0;
        }
    }

    public static int readInt(StreamBase s) {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            // Big-endian: the bytes 00 00 01 2C give 300.
            v = (v << 8) | (readByte(s) & 0xFF);
        }
        return v;
    }

    public static short readShort(ParseContext c) {
        // Java evaluates the left operand first, so the high byte is read first.
        return (short) (((readByte(c.reader) & 0xFF) << 8) | (readByte(c.reader) & 0xFF));
    }

    // Opens part n of an archive, whose name the reader holds.
    public static void open(int part, StreamReader r) {
        r.input = SudokuGame2.class.getResourceAsStream(toJavaString(r.sink) + part);
        r.headerLength = 0;
    }

    // Skips what follows the sizes in the header of part n: its four header bytes.
    public static void skipHeader(int part, StreamReader r) {
        for (int i = 0; i < r.header.length; i++) {
            r.header[i] = readByte(r);
        }
        r.headerLength += r.header.length;
    }

    // Reads the index of an archive's pages: their count, then the offset of each.
    public static void ensureTable(Context c) {
        if (c.indexes == null) {
            c.listener = new StreamReader(c.name);
            if (c.listener.input != null) {
                // The first int is the count of pages, followed by one offset for each.
                c.indexes = new int[readInt(c.listener)];
                for (int i = 0; i < c.indexes.length; i++) {
                    c.indexes[i] = readInt(c.listener);
                }
            }
        }
    }

    // An object of a page: by reference, the index of one read before (-1: none); else a byte array inline.
    public static Object readObject(byte type, boolean byRef, boolean shared, ParseContext c) {
        if (byRef) {
            short i = readShort(c);
            // A negative index gives null.
            return i < 0 ? null : c.pool[i];
        }
        byte[] b = new byte[readInt(c.reader)];
        for (int i = 0; i < b.length; i++) {
            b[i] = readByte(c.reader);
        }
        return b;
    }

    // A widget's bounds and visibility.
    public static void readHeader(ParseContext c, Widget w) {
        w.left = readShort(c);
        w.top = readShort(c);
        w.width = readShort(c);
        w.height = readShort(c);
        w.visible = readByte(c.reader) != 0;
    }

    public static int writeString(String s, byte[] out, int off) {
        for (int i = 0; i < s.length(); i++) {
            out[off++] = (byte) s.charAt(i);
        }
        return off;
    }

    public static int writeBuffer(ParseContext c, int n, byte[] out, int off) {
        for (int i = 0; i < n; i++) {
            out[off++] = readByte(c.reader);
        }
        return off;
    }

    // The image of an indexed PNG, with the palette (RGB triples) put in its PLTE chunk if given.
    public static void loadImage(byte[] png, byte[] palette, ImageResource r) {
        if (palette != null) {
            int at = 8;
            // Chunks start after the 8-byte signature. Each is its length, type, data and CRC, 12
            // bytes more than its data.
            while (at + 8 < png.length) {
                int len = ((png[at] & 0xFF) << 24) | ((png[at + 1] & 0xFF) << 16) | ((png[at + 2] & 0xFF) << 8) | (png[at + 3] & 0xFF);
                if (png[at + 4] == 'P' && png[at + 5] == 'L' && png[at + 6] == 'T' && png[at + 7] == 'E') {
                    // A shorter palette patches only the start of the chunk.
                    System.arraycopy(palette, 0, png, at + 8, Math.min(len, palette.length));
                    // The CRC covers the type and the data (len + 4 bytes from at + 4) and is
                    // written right after the data.
                    putInt((int) crc32(png, at + 4, len + 4), png, at + 8 + len);
                    break;
                }
                at += len + 12;
            }
        }
        r.image = Image.createImage(png, 0, png.length);
        r.cellX = (short) r.image.getWidth();
        r.cellY = (short) r.image.getHeight();
    }

    // A skinnable image: its base tile's PNG in another palette.
    public static void loadTileImage(Tile base, byte[] palette, CachedImage r) {
        byte[] png = new byte[base.data.length];
        // Works on a copy, so the base keeps its palette for the next recolouring.
        System.arraycopy(base.data, 0, png, 0, png.length);
        loadImage(png, palette, r);
    }

    public static void writeAll(byte[] palette, CachedImage r) {
        loadTileImage(r.frame, palette, r);
    }

    private static void putInt(int v, byte[] b, int at) {
        b[at] = (byte) (v >> 24);
        b[at + 1] = (byte) (v >> 16);
        b[at + 2] = (byte) (v >> 8);
        b[at + 3] = (byte) v;
    }

    public static long crc32(byte[] b, int off, int len) {
        int c = 0xFFFFFFFF;
        for (int i = off; i < off + len; i++) {
            c ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                // The reflected CRC-32 of PNG and zip. -(c & 1) is all ones when the low bit is
                // set.
                c = (c >>> 1) ^ (0xEDB88320 & -(c & 1));
            }
        }
        return ~c & 0xFFFFFFFFL;
    }

    // An indexed PNG of w by h pixels (one palette index a byte) with the palette given, its image
    // data stored without compression.
    public static byte[] png(int w, int h, byte[] pixels, byte[] palette) {
        // Each row starts with a filter byte, 0 (none). A 232 by 232 image has 233 * 232 = 54056
        // raw bytes.
        int raw = (w + 1) * h;
        // Stored deflate blocks hold at most 65535 bytes each.
        int blocks = (raw + 65534) / 65535;
        // Two bytes of zlib header, five for each block (final flag, LEN, NLEN) and four for the
        // Adler-32, so 54056 raw bytes need 54067.
        int idat = 2 + raw + 5 * blocks + 4;
        // The signature is 8 bytes and IHDR 25 (12 + 13). PLTE, IDAT and IEND each add 12 bytes
        // around their data.
        byte[] b = new byte[8 + 25 + 12 + palette.length + 12 + idat + 12];
        writeString("\u0089PNG\r\n\u001a\n", b, 0);
        int at = chunk(b, 8, "IHDR", 13);
        putInt(w, b, at);
        putInt(h, b, at + 4);
        b[at + 8] = 8;
        // Bit depth 8 and colour type 3 (indexed); compression, filter and interlace stay 0. Every
        // pixel's index must lie within the palette.
        b[at + 9] = 3;
        at = endChunk(b, 8, 13);
        int plte = at;
        System.arraycopy(palette, 0, b, chunk(b, at, "PLTE", palette.length), palette.length);
        at = endChunk(b, plte, palette.length);
        int data = at;
        int p = chunk(b, at, "IDAT", idat);
        b[p++] = 0x78;
        // 0x78 0x01 is deflate with a 32K window. The pair, 0x7801 = 30721 = 31 * 991, passes the
        // header check.
        b[p++] = 1;
        int a1 = 1;
        int a2 = 0;
        for (int done = 0; done < raw; ) {
            int n = Math.min(65535, raw - done);
            // Only the last block carries the final flag.
            b[p++] = (byte) (done + n == raw ? 1 : 0);
            b[p++] = (byte) n;
            b[p++] = (byte) (n >> 8);
            // NLEN is the ones' complement of LEN, written low byte first.
            b[p++] = (byte) ~n;
            b[p++] = (byte) (~n >> 8);
            for (int i = done; i < done + n; i++) {
                int x = i % (w + 1);
                // x 0 is the row's filter byte; pixel x - 1 follows it.
                byte v = x == 0 ? 0 : pixels[(i / (w + 1)) * w + x - 1];
                b[p++] = v;
                a1 = (a1 + (v & 0xFF)) % 65521;
                // Adler-32 over the raw bytes, modulo 65521.
                a2 = (a2 + a1) % 65521;
            }
            done += n;
        }
        putInt((a2 << 16) | a1, b, p);
        at = endChunk(b, data, idat);
        chunk(b, at, "IEND", 0);
        endChunk(b, at, 0);
        return b;
    }

    private static int chunk(byte[] b, int at, String name, int len) {
        putInt(len, b, at);
        writeString(name, b, at + 4);
        return at + 8;
    }

    private static int endChunk(byte[] b, int at, int len) {
        // The CRC covers the type and the data. The next chunk starts 12 bytes past the data's
        // length.
        putInt((int) crc32(b, at + 4, len + 4), b, at + 8 + len);
        return at + 12 + len;
    }

    // ================================================================ screens
    // The screens are a stack of controllers (GameScreen.topSprite, Sprite.next). The one on top is
    // in the widget tree and has its page; those below gave theirs back and are made again when
    // they come back on top (event -117).

    // Pushes a controller: the one it covers gives back its page; the new one is activated.
    public static void changeState(byte transition, ScreenController c, int arg) {
        GameScreen root = cache.screen;
        Sprite top = root.topSprite;
        // The controller that gets covered gives back its page before the new one is activated.
        if (top instanceof ScreenController) {
            ((ScreenController) top).release();
        }
        c.next = top;
        root.topSprite = c;
        root.spriteTicks = 0;
        // -117 with arg lets the new controller build itself.
        dispatchEvent(root, -117, arg, c);
        // The whole screen is repainted in the next frame.
        postAction(-3);
    }

    // A controller goes into the widget tree, shown.
    public static void attachSprite(Sprite s) {
        if (s.parent != cache.screen) {
            attach(cache.screen, s);
        }
    }

    // A controller leaves the stack and the widget tree (the one below it stays linked to it).
    public static void detachSprite(Sprite s) {
        GameScreen root = cache.screen;
        if (root.topSprite == s) {
            root.topSprite = s.next;
        } else {
            for (Sprite p = root.topSprite; p != null; p = p.next) {
                if (p.next == s) {
                    p.next = s.next;
                    break;
                }
            }
        }
        // Unlinking repaints the place it leaves.
        unlink(s);
    }

    // Takes the top controller away; the one below comes back.
    public static void closeTop() {
        GameScreen root = cache.screen;
        Sprite top = root.topSprite;
        detachSprite(top);
        ((ScreenController) top).release();
        // Cut off from the stack so it can't bring back the controller below.
        top.next = null;
        if (root.topSprite != null) {
            // -2: the controller below comes back on top.
            dispatchEvent(root, -117, -2, root.topSprite);
        }
        postAction(-3);
    }

    // Takes controllers away, none coming back, until n are left.
    public static void popFrame(int n) {
        GameScreen root = cache.screen;
        int depth = 0;
        for (Sprite s = root.topSprite; s != null; s = s.next) {
            depth++;
        }
        // No -117 is sent, so none of the controllers left is brought back here.
        for (; depth > n; depth--) {
            Sprite top = root.topSprite;
            detachSprite(top);
            ((ScreenController) top).release();
            top.next = null;
        }
    }

    // Back to the main menu: the controllers above it leave (ScreenController, event -117 with 3).
    public static void goHome() {
        dispatchEvent(cache.screen, -117, 3, cache.screen.topSprite);
        postAction(-3);
    }

    // The controller is the main menu, where going home ends.
    public static void showDialog(SudokuGame2 game, ScreenController c) {
        c.state = 3;
    }

    // The start screen enters a state: 2 the intro images, 3 the wait, 4 on to the main menu.
    public static void changeState(byte state, StartupCanvas c) {
        c.startState = state;
        c.elapsed = 0;
    }

    // A language code's id: 4 English, 16 German, 1 unknown.
    public static short detectLanguage(CharBuffer code) {
        String s = toJavaString(code).toLowerCase();
        // Only the start counts, in any case: "en-US" and "EN" both give 4.
        if (s.startsWith("en")) {
            return 4;
        }
        if (s.startsWith("de")) {
            return 16;
        }
        return 1;
    }

    // The supported language nearest to an id; 1 when none is.
    public static short findMatchingId(short id) {
        return id == 4 || id == 16 ? id : 1;
    }

    // The command a button sends when clicked (Toggle.minValue).
    public static void sendCommand(int cmd, ScreenController from) {
        SudokuGame2 game = (SudokuGame2) cache.screen;
        switch (cmd) {
            case 1: // back
                closeTop();
                break;
            case 3: // leave the player's own puzzle
            case 32: // the results seen
                // Saved before going home.
                game.onEnter();
                goHome();
                break;
            case 4: // leave the board
                ((SudokuGame) from).onClose();
                break;
            case 10: // continue the puzzle saved
                play(game, 0, 0, true);
                break;
            case 11: // new game: the grades
                changeState((byte) 2, new ScreenController((byte) 23), -2);
                break;
            case 12: // the player's own puzzle: resume it or enter a new one
                if (hasSaved(1)) {
                    changeState((byte) 2, modeMenu(1, 5), -2);
                } else {
                    play(game, 1, 5, false);
                }
                break;
            case 13:
                changeState((byte) 2, new OptionsMenu((byte) 22), -2);
                break;
            case 14:
                changeState((byte) 2, new ScreenController((byte) 19), -2);
                break;
            case 15:
                changeState((byte) 2, new ScreenController((byte) 24), -2);
                break;
            case 16: // exit, once confirmed
                changeState((byte) 2, modeMenu(3, 0), -2);
                break;
            case 20: case 21: case 22: case 23: case 24: { // a grade: a new puzzle, or the one in progress
                int grade = cmd - 20;
                game.menuIndex = grade;
                GameBoard saved = savedBoard(game, 0);
                if (saved == null) {
                    play(game, 0, grade, false);
                } else {
                    // A saved puzzle of the same grade asks whether to resume it (variant 1). One
                    // of another grade asks whether to replace it (variant 0).
                    changeState((byte) 2, modeMenu(saved.variant == grade ? 1 : 0, grade), -2);
                }
                break;
            }
            case 30: // pen or pencil
                setMoveFlag(true, (SudokuGame) from);
                break;
            case 31: // the options set
                storeOptions(game, (OptionsMenu) from);
                closeTop();
                break;
            case 33: // another own puzzle
                play(game, 1, 5, false);
                break;
            case 50: // the own puzzle entered: rate it
                changeState((byte) 2, new DifficultyRater((byte) 25), -2);
                break;
            case 51:
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
                break;
            case 52: // new-or-resume, no: back to the grades, or a new puzzle instead of the one saved
            case 53: { // yes: a new puzzle, or the one saved
                ModeMenu m = (ModeMenu) from;
                // Variant 1: yes resumes, no starts a new puzzle of the grade. Variant 0: yes
                // starts a new one, no goes back.
                if (cmd == 53 && m.variant == 1) {
                    play(game, 0, 0, true);
                } else if (cmd == 53 || m.variant == 1) {
                    play(game, 0, m.mode, false);
                } else {
                    closeTop();
                }
                break;
            }
            case 54: // resume the own puzzle
                play(game, 1, 5, true);
                break;
            case 55: // a new own puzzle
                play(game, 1, 5, false);
                break;
            case 56: // reset the statistics, once confirmed
                changeState((byte) 2, modeMenu(2, 0), -2);
                break;
            case 57:
                // The puzzles saved are kept.
                game.highScore = 0;
                game.points = 0;
                game.playDays = 0;
                game.playMillis = 0;
                saveSettings(game);
                closeTop();
                break;
        }
    }

    private static ModeMenu modeMenu(int variant, int mode) {
        ModeMenu m = new ModeMenu((byte) 21);
        m.variant = (byte) variant;
        m.mode = mode;
        return m;
    }

    // Starts the board on a new puzzle of a kind (0 the bank, 1 the player's own) and grade, or
    // on the one saved; the screens above the main menu go.
    private static void play(SudokuGame2 game, int kind, int variant, boolean saved) {
        // restoring is true only while the GameBoard is made.
        game.restoring = saved;
        game.currentRecord = new GameBoard(kind, variant);
        game.restoring = false;
        game.resumePending = saved;
        // Home first, so the board goes on the stack over the main menu.
        goHome();
        changeState((byte) 2, new SudokuGame((byte) 20), -2);
    }

    // The options chosen in the options screen's rows are kept and saved.
    private static void storeOptions(SudokuGame2 game, OptionsMenu m) {
        int[] v = new int[9];
        for (int r = 0; r < 9; r++) {
            // The choice list of row r is the row's child 1.
            v[r] = ((ItemList) getChild(1, getEntry(r, (ItemList) m.owner))).selected;
        }
        // Choice 1 of row 8 is German (16); any other choice is English (4).
        short language = v[8] == 1 ? (short) 16 : 4;
        // |= keeps a reload that is still pending.
        game.reloadImages |= game.skinIndex != v[2];
        // Worked out before the fields change.
        boolean rebuild = game.skinIndex != v[2] || game.mode2 != language;
        // For the on/off rows, choice 0 is on.
        game.checkMode = v[0] == 0;
        game.depth = v[1];
        game.skinIndex = v[2];
        game.compactMode = v[3] == 0;
        game.fillMode = v[4] == 0;
        game.solved = v[5] == 0;
        game.animate = v[6] == 0;
        game.confirmed = v[7] == 0;
        game.mode2 = language;
        saveSettings(game);
        if (rebuild) {
            // Pages built in the old colours or language are dropped, to be built again.
            releasePages();
        }
    }

    // ================================================================ the rules and the solver
    // A cell: bits 0-3 its digit, bit 4 a given, bits 5-13 the pencil marks of 1-9.

    public static int getCellValue(int i, Grid g) {
        // Bits 0-3; the marks and the given flag are dropped.
        return g.cellValues[i] & 0xF;
    }

    public static void setCellValue(int i, int v, Grid g) {
        g.cellValues[i] = (g.cellValues[i] & ~0xF) | (v & 0xF);
    }

    public static void setFlag(int i, boolean given, Grid g) {
        g.cellValues[i] = given ? g.cellValues[i] | 0x10 : g.cellValues[i] & ~0x10;
    }

    // The cells that share a row, a column or a box with each cell.
    private static int[][] peers = null;

    private static int[][] peers() {
        if (peers == null) {
            peers = new int[81][20];
            for (int i = 0; i < 81; i++) {
                int n = 0;
                for (int j = 0; j < 81; j++) {
                    // A peer is in the same row, the same column, or the same band (i / 27) and
                    // stack (i % 9 / 3): 8 + 8 + 4 = 20. Cell 0's peers are 1-8, then 9, 18, ...,
                    // 72, then 10, 11, 19 and 20.
                    if (j != i && (j / 9 == i / 9 || j % 9 == i % 9 || (j / 27 == i / 27 && j % 9 / 3 == i % 9 / 3))) {
                        peers[i][n++] = j;
                    }
                }
            }
        }
        return peers;
    }

    // A digit may go in a cell when no cell of its row, column or box holds it.
    public static boolean checkFlag(int i, int d, Grid g) {
        if (d == 0) {
            return true;
        }
        int[] p = peers()[i];
        for (int k = 0; k < p.length; k++) {
            // Only digits count; pencil marks in the peers don't. The cell's own digit isn't
            // looked at.
            if ((g.cellValues[p[k]] & 0xF) == d) {
                return false;
            }
        }
        return true;
    }

    // The cell holds its solution digit.
    public static boolean isCellSet(int i, Grid g) {
        // cellFlags holds the solution digits.
        return (g.cellValues[i] & 0xF) == g.cellFlags[i];
    }

    public static boolean isFilled(Grid g) {
        for (int i = 0; i < 81; i++) {
            if ((g.cellValues[i] & 0xF) == 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValid(Grid g) {
        for (int i = 0; i < 81; i++) {
            if (!isCellSet(i, g)) {
                return false;
            }
        }
        return true;
    }

    // Enters a digit (0 clears) in the cell at the cursor. While the player's own puzzle is typed,
    // the digits are its givens; otherwise a given is refused, the pen sets the digit and clears the
    // marks, and the pencil turns a mark on or off (0 clears them), refused on a filled cell.
    public static boolean enterDigit(int d, GameBoard b) {
        // remaining is the cursor's cell.
        int i = b.remaining;
        int v = b.cells.cellValues[i];
        int next;
        if (b.phase == 3) {
            // A typed given keeps only the digit and the given flag.
            next = d == 0 ? 0 : d | 0x10;
        } else if ((v & 0x10) != 0) {
            return false;
        } else if (b.rotation == 0) {
            // The pen's digit also clears the marks.
            next = d;
        } else if ((v & 0xF) != 0) {
            return false;
        } else {
            // Mark d is bit 4 + d, so 1 is 0x20 and 9 is 0x2000; d 0 clears all marks.
            next = d == 0 ? 0 : v ^ (1 << (4 + d));
        }
        // When nothing changes, such as the same digit again, the entry is refused, so the caller
        // can tell.
        if (next == v) {
            return false;
        }
        b.cells.cellValues[i] = next;
        return true;
    }

    // Counts the solutions of the puzzle, up to two; true when there is exactly one, which is then
    // written to the solver's solution.
    public static boolean solve(SudokuSolver s) {
        // The search works on a copy, so the values stay as they were.
        s.solved = search(s, copy(s.values), 0) == 1;
        return s.solved;
    }

    private static int[] copy(int[] a) {
        int[] b = new int[a.length];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    private static int search(SudokuSolver s, int[] v, int found) {
        if (!propagate(s, v, null)) {
            return found;
        }
        s.pivotCell = -1;
        // fewest starts above 9, the most candidates a cell can have.
        for (int i = 0, fewest = 10; i < 81; i++) {
            if (v[i] == 0 && s.counts[i] < fewest) {
                fewest = s.counts[i];
                s.pivotCell = i;
            }
        }
        if (s.pivotCell < 0) {
            // Only the first solution found is kept.
            if (found == 0) {
                for (int i = 0; i < 81; i++) {
                    s.solution[i] = (byte) v[i];
                }
            }
            return found + 1;
        }
        int pivot = s.pivotCell;
        int mask = s.candidateMasks[pivot];
        // Stops as soon as a second solution is found, since two are enough to show the puzzle
        // isn't unique.
        for (int d = 1; d <= 9 && found < 2; d++) {
            if ((mask & (1 << (d - 1))) != 0) {
                // Each try works on its own copy.
                int[] w = copy(v);
                w[pivot] = d;
                found = search(s, w, found);
            }
        }
        return found;
    }

    // Fills the cells that have one candidate or are the one place of a digit in a row, column or
    // box, as long as there are such. With a trail, at most one cell is filled, and noted in it.
    // False on a contradiction: a digit twice in a unit, or a cell or a digit with no place.
    private static boolean propagate(SudokuSolver s, int[] v, int[] trail) {
        int[][] peer = peers();
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = 0; i < 81; i++) {
                // 511 sets bits 0-8 for the digits 1-9; digit d is bit d - 1.
                int m = 511;
                for (int k = 0; k < 20; k++) {
                    int d = v[peer[i][k]];
                    if (d != 0) {
                        // A peer holds the cell's own digit.
                        if (d == v[i]) {
                            s.contradiction = true;
                            return false;
                        }
                        m &= ~(1 << (d - 1));
                    }
                }
                // A filled cell's mask is its digit, so it counts as one candidate.
                s.candidateMasks[i] = v[i] != 0 ? 1 << (v[i] - 1) : m;
                s.counts[i] = bits(s.candidateMasks[i]);
                if (v[i] == 0 && m == 0) {
                    s.contradiction = true;
                    return false;
                }
            }
            int cell = -1;
            int digit = 0;
            // Cells with a single candidate come first, the lowest index winning.
            for (int i = 0; i < 81 && cell < 0; i++) {
                if (v[i] == 0 && s.counts[i] == 1) {
                    cell = i;
                    digit = 1;
                    // Shifts down to the single bit: mask 0x10 gives 5.
                    while ((s.candidateMasks[i] >> (digit - 1)) != 1) {
                        digit++;
                    }
                }
            }
            for (int u = 0; u < 27 && cell < 0; u++) {
                for (int d = 1; d <= 9 && cell < 0; d++) {
                    int places = 0;
                    int at = -1;
                    for (int k = 0; k < 9; k++) {
                        int i = u < 9 ? s.units[u][k][0] : u < 18 ? s.units[k][u - 9][0] : s.units[u - 18][k][1];
                        if (v[i] == d) {
                            // The digit is already in the unit.
                            places = -1;
                            break;
                        }
                        if (v[i] == 0 && (s.candidateMasks[i] & (1 << (d - 1))) != 0) {
                            places++;
                            at = i;
                        }
                    }
                    if (places == 0) {
                        s.contradiction = true;
                        return false;
                    }
                    if (places == 1) {
                        cell = at;
                        digit = d;
                    }
                }
            }
            if (cell >= 0) {
                v[cell] = digit;
                s.lastFilled = cell;
                if (trail != null) {
                    // With a trail, one cell is filled per call, so the caller can note the order.
                    return true;
                }
                changed = true;
            }
        }
        // lastFilled -1 tells the caller that nothing more could be filled.
        s.lastFilled = -1;
        return true;
    }

    private static int bits(int m) {
        int n = 0;
        // Clears the lowest set bit each time round.
        for (; m != 0; m &= m - 1) {
            n++;
        }
        return n;
    }

    // The hint: the first cell of the trail (the order in which the empty or wrong cells follow
    // from the correct ones) that is not yet correct. An empty trail is worked out first; -1 when
    // the trail has no such cell left (it is stale).
    public static int solveCandidates(int[] trail, Grid g) {
        // trail[0] -1 marks a trail not yet worked out.
        if (trail[0] == -1) {
            SudokuSolver s = new SudokuSolver(g.cellValues, g.cellFlags, true, trail);
            int[] v = s.values;
            for (int n = 0; n < trail.length; n++) {
                if (!propagate(s, v, trail) || s.lastFilled < 0) {
                    // Nothing follows by the singles: the cell with the fewest candidates takes its digit.
                    s.lastFilled = -1;
                    for (int i = 0, fewest = 10; i < 81; i++) {
                        if (v[i] == 0 && s.counts[i] < fewest) {
                            fewest = s.counts[i];
                            s.lastFilled = i;
                        }
                    }
                    // No empty cell is left, so the trail ends.
                    if (s.lastFilled < 0) {
                        break;
                    }
                }
                // The cell takes its solution digit, however it was found.
                v[s.lastFilled] = s.solution[s.lastFilled];
                trail[n] = s.lastFilled;
            }
        }
        // The trail ends at -1 or at the array's end.
        for (int n = 0; n < trail.length && trail[n] != -1; n++) {
            if (!isCellSet(trail[n], g)) {
                return trail[n];
            }
        }
        return -1;
    }

    // ================================================================ the board

    private static CharBuffer digitText(int d) {
        return d == 0 ? new CharBuffer() : fromChar((short) ('0' + d));
    }

    // Shows cell i: its background by state (given, same digit as the cursor's, plain) and its digit
    // or pencil marks in the font of its state. Style 1: the scrambled digit of the first game's
    // intro; style 3: the blink of the win.
    public static void drawCell(int i, int style, Board b) {
        ClippedSprite label = b.moves[i];
        if (label == null || b.grid == null) {
            return;
        }
        int v = b.grid.cellValues[i];
        int d = v & 0xF;
        boolean given = (v & 0x10) != 0;
        // Marked first, then given, then entered. The cell's image follows the same order.
        Pair font = b.marked[i] ? b.focusHead : given ? b.sideHead : b.rowHeads;
        CharBuffer text = digitText(d);
        // A single line unless pencil marks follow; initSequence reads this flag.
        label.enabled = false;
        if (style == 1) {
            font = b.cellValues;
            text = digitText(b.answers[i] & 0xF);
        } else if (style == 3 && b.completed) {
            font = b.boxHeads;
        } else if (d == 0 && (v & 0x3FE0) != 0) {
            short[] marks = new short[12];
            for (int m = 1; m <= 9; m++) {
                // Three rows of three in a 12-short buffer, with a 13 ending rows 0 and 1. Mark 5
                // goes to index 5, mark 9 to index 10, and a missing mark is a space.
                marks[(m - 1) / 3 * 4 + (m - 1) % 3] = (short) ((v & (1 << (4 + m))) != 0 ? '0' + m : ' ');
            }
            marks[3] = 13;
            marks[7] = 13;
            text = new CharBuffer();
            // 11 shorts; setShortRange adds the terminator.
            setShortRange(marks, 0, 11, text);
            font = b.tailHead;
            label.enabled = true;
        }
        setSource(b.marked[i] ? b.undoLink : given ? b.redoLink : b.cursorLink, b.cellSlots[i]);
        label.model = font;
        initSequence(text, label);
        int lines = label.enabled ? 3 : 1;
        // Centred by the font's height metric. 3 pencil lines of 8 in a 24-pixel cell start at 0;
        // one digit with a metric of 18 starts at 3.
        moveTo(label.left, (short) ((label.parent.height - lines * ((ScoreData) font.second).metrics[0]) / 2), label);
    }

    public static void updateCells(int style, Board b) {
        for (int i = 0; i < 81; i++) {
            drawCell(i, style, b);
        }
    }

    // Marks the cells holding a digit (0: none), the others unmarked.
    public static void updateCellMarks(int digit, int old, int cell, Board b) {
        for (int i = 0; i < 81 && b.grid != null; i++) {
            boolean m = digit != 0 && (b.grid.cellValues[i] & 0xF) == digit;
            // Only cells whose mark changes are redrawn.
            if (b.marked[i] != m) {
                b.marked[i] = m;
                drawCell(i, 0, b);
            }
        }
    }

    // The cursor goes to its cell; the cells with the same digit are marked, as the options and the
    // animations allow.
    public static void updateCursor(SudokuGame g) {
        SudokuGame2 game = (SudokuGame2) cache.screen;
        Board b = g.gameState;
        int cell = g.moveState.remaining;
        if (b.cellSlots[cell] == null || g.cursor == null) {
            return;
        }
        // The cursor's place relative to its parent, less the game's offsets.
        moveTo((short) (getAbsoluteX(b.cellSlots[cell]) - getAbsoluteX(g.cursor.parent) - g.offsetX),
                (short) (getAbsoluteY(b.cellSlots[cell]) - getAbsoluteY(g.cursor.parent) - g.offsetY), g.cursor);
        // Marking needs both the highlighting (no animation running) and its option. An empty cell
        // gives 0, which unmarks all cells.
        int d = highlighting && game.fillMode ? getCellValue(cell, g.moveState.cells) : 0;
        if (d != g.markedDigit) {
            updateCellMarks(d, g.markedDigit, cell, b);
            g.markedDigit = d;
        }
        g.needsRedraw = true;
    }

    public static void setCellHighlights(boolean on, Container c) {
        highlighting = on;
    }

    // The results' note of a new rank is shown once.
    public static void setCellHighlights(boolean on, SudokuGame2 game) {
        game.newLevelReached = on;
    }

    // '*' and the left soft key switch between the pen and the pencil.
    public static void setMoveFlag(boolean on, SudokuGame g) {
        // Only while playing (phase 2).
        if (on && g.moveState.phase == 2) {
            g.moveState.rotation ^= 1;
            g.updateText();
        }
    }

    // The left soft key of a screen is on or off.
    public static void setAllFlags(boolean on, Container c) {
        ScreenController s = (ScreenController) c;
        if (s.upButton != null) {
            setFlag(on, s.upButton);
            if (s.upImage != null) {
                // On takes page 11's plain font; off takes the disabled font of page 13.
                setBoxFlash((Pair) (on ? getData(0, getPage((byte) 11, false, (SudokuGame2) cache.screen))
                        : getData(3, getPage((byte) 13, false, (SudokuGame2) cache.screen))), s.upImage);
            }
        }
    }

    // A full grid: correct, the win; wrong, the count of wrong cells over the board.
    public static void startRound(SudokuGame g) {
        SudokuGame2 game = (SudokuGame2) cache.screen;
        g.delayTimer = 0;
        if (isValid(g.moveState.cells)) {
            g.mode = 3;
            setAllFlags(false, g);
            setCellHighlights(false, g);
            updateCellMarks(0, g.markedDigit, -1, g.gameState);
            g.markedDigit = 0;
            updateScreen(game.solvedPage, (byte) 1, game);
            // Without animations, the win ends at once.
            if (!game.animate) {
                endGame(g);
            }
        } else {
            g.mode = 0;
            setAllFlags(true, g);
            // The right soft key now leaves the board (command 4).
            g.downButton.minValue = 4;
            setVisible(true, g.downImage);
            updateScreen(game.mistakeCue, (byte) 1, game);
            changeState((byte) 2, new ScreenController((byte) 30), -2);
        }
    }

    // The board ends: a solved puzzle is scored and its results shown; a full grid resumed with wrong
    // cells is set up and counts them after the usual delay; any other is kept and left.
    public static void endGame(SudokuGame g) {
        SudokuGame2 game = (SudokuGame2) cache.screen;
        // Read before mode is reset: mode 0 here means a resumed board.
        boolean resumed = g.mode == 0;
        g.mode = 0;
        if (isValid(g.moveState.cells)) {
            updateScoring(g);
            updateScreen(game.resultPage, (byte) 1, game);
            // Taken off the stack without the controller below coming back; then the results go on
            // top.
            detachSprite(g);
            g.release();
            g.next = null;
            changeState((byte) 2, new ScreenController((byte) 27), -2);
        } else if (resumed) {
            g.delayTimer = 250;
            g.load();
        } else {
            leaveBoard(g);
        }
    }

    // The first game's intro is over: the digits settle and play begins.
    public static void finishIntro(SudokuGame g) {
        g.mode = 0;
        g.moveState.phase = 2;
        setAllFlags(true, g);
        setCellHighlights(true, g);
        updateCells(0, g.gameState);
        g.updateText();
    }

    // The flash of a mistake is over.
    public static void resetState(SudokuGame g) {
        g.progressBar.paused = true;
        g.progressBar.position = 0;
        g.mode = 0;
        setAllFlags(true, g);
        setVisible(true, g.cursor);
        drawCell(g.moveState.remaining, 0, g.gameState);
        updateCursor(g);
    }

    // The hint's cursor has landed: the cell shows its digit.
    public static void initState(SudokuGame g) {
        g.timerBar.paused = true;
        g.timerBar.position = 0;
        GameBoard r = g.moveState;
        // The cell takes its solution digit.
        r.cells.cellValues[r.remaining] = r.cells.cellFlags[r.remaining];
        drawCell(r.remaining, 0, g.gameState);
        g.mode = 0;
        setAllFlags(true, g);
        setCellHighlights(true, g);
        updateCursor(g);
        if (isFilled(r.cells)) {
            // Full after the hint: the grid waits out its delay with the right key off and hidden
            // and the left key off.
            g.delayTimer = 250;
            g.downButton.minValue = 0;
            setVisible(false, g.downImage);
            g.mode = 2;
            setAllFlags(false, g);
        }
    }

    // Points for a solved puzzle by its grade and stars, the count of puzzles solved, the rank; saved.
    public static void updateScoring(SudokuGame g) {
        SudokuGame2 game = (SudokuGame2) cache.screen;
        GameBoard r = g.moveState;
        // Phase 4 marks a puzzle as scored, so it is never scored twice.
        if (r.phase == 4) {
            return;
        }
        r.phase = 4;
        int rank = levelOf(game);
        game.points += r.grid[r.variant][r.mode - 1];
        game.highScore++;
        // A new rank is noted when the points cross a rank's boundary.
        game.newLevelReached = levelOf(game) > rank;
        // Saving in phase 4 deletes the puzzle's record.
        game.onEnter();
    }

    // The board is left a moment after its close, as the soft key comes up.
    public static void scheduleIdle(int ms, SudokuGame g) {
        // Only one board waits at a time; a second call replaces the first.
        idleBoard = g;
        idleAt = System.currentTimeMillis() + ms;
    }

    // The game is saved and the main menu comes back; a hint in flight lands first.
    private static void leaveBoard(SudokuGame g) {
        if (g.mode == 5) {
            // A hint in flight (mode 5) lands first, so its digit is saved.
            initState(g);
        }
        ((SudokuGame2) cache.screen).onEnter();
        goHome();
    }

    // The rater shows its verdict (difficulty 5: still checking) and the buttons that follow it.
    public static void applyModeState(DifficultyRater r) {
        int d = r.difficulty;
        // For verdict d, title 6 + d goes into label 4 and text 12 + d into label 5.
        initSequence((CharBuffer) getData(6 + d, r.target), (ClippedSprite) getData(4, r.target));
        initSequence((CharBuffer) getData(12 + d, r.target), (ClippedSprite) getData(5, r.target));
        // While checking (5), neither soft key shows.
        setVisible(d != 5, r.upButton);
        setVisible(d != 5, r.downButton);
        if (r.upImage != null) {
            // Verdict 1 gives the left key text 18; every other verdict gives 19.
            initSequence((CharBuffer) getData(d == 1 ? 18 : 19, r.target), r.upImage);
        }
    }

    // ================================================================ progression and statistics

    private static final int[] RANKS = { 0, 50, 150, 350, 700, 1300, 2500 };

    public static int levelOf(SudokuGame2 g) {
        int level = 0;
        // 400 points is rank 3 (350 to 699). 2500 points and more is rank 6, the last.
        while (level < 6 && g.points >= RANKS[level + 1]) {
            level++;
        }
        return level;
    }

    // The points at which the next rank begins.
    public static int pointsForLevel(SudokuGame2 g) {
        // At rank 6 this gives 2500, the start of that rank itself.
        return RANKS[Math.min(levelOf(g) + 1, 6)];
    }

    // The colour skins open up with the rank.
    public static int maxDifficulty(SudokuGame2 g) {
        return levelOf(g);
    }

    // Play time, rolling over into days.
    public static void addTime(int ms, SudokuGame2 g) {
        g.playMillis += ms;
        // 86400000 ms is one day.
        while (g.playMillis >= 86400000) {
            g.playMillis -= 86400000;
            g.playDays++;
        }
    }

    public static boolean isIdle(SudokuGame2 g) {
        return g.highScore == 0 && g.points == 0 && g.playDays == 0 && g.playMillis == 0;
    }

    // The number of the bank puzzle in its grade, from 1.
    public static int getPuzzleNumber(GameBoard b) {
        int next = ((SudokuGame2) cache.screen).cellValues[b.variant];
        int count = Pages.GRADES[b.variant];
        // The stored index modulo the count, with 0 shown as the last. In a grade of 40, index 0
        // gives 40, 1 gives 1 and 41 gives 1.
        return (next + count - 1) % count + 1;
    }

    // ================================================================ saving
    // Records: "sdk.cfg" the options and statistics, "sdk.g0" and "sdk.g1" the bank and the own
    // puzzle in progress. Each is a RecordStream: the CRC-32 of the rest in bytes 0-3.

    public static CharBuffer loadDataFile(byte kind) {
        return fromString("sdk.g" + kind);
    }

    // Reads the last record of a store (null if none); or writes data as its record, or, with no
    // data, deletes the store.
    public static byte[] accessRecordStore(CharBuffer name, byte[] data, int len, boolean write) {
        String store = toJavaString(name);
        RecordStore rs = null;
        try {
            // With no data, a write deletes the whole store.
            if (write && data == null) {
                RecordStore.deleteRecordStore(store);
                return null;
            }
            // A read doesn't create the store; a missing store throws and the result is null.
            rs = RecordStore.openRecordStore(store, write);
            // The last record is taken to be the one before the next ID.
            int last = rs.getNextRecordID() - 1;
            if (!write) {
                return rs.getNumRecords() > 0 ? rs.getRecord(last) : null;
            }
            if (rs.getNumRecords() > 0) {
                // In a store that has records, the last one is overwritten.
                rs.setRecord(last, data, 0, len);
            } else {
                rs.addRecord(data, 0, len);
            }
            return data;
        } catch (Exception e) {
            // Any failure gives null; a write that succeeds gives data back.
            return null;
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public static void finishChunk(RecordStream s) {
        s.data = null;
    }

    // The game is over: the puzzles saved go.
    public static void closeStream(SudokuGame2 game) {
        accessRecordStore(loadDataFile((byte) 0), null, 0, true);
        accessRecordStore(loadDataFile((byte) 1), null, 0, true);
    }

    public static void writeByte(int v, RecordStream s) {
        if (s.pos == s.data.length) {
            // Doubles the buffer when it is full. length follows the last byte written.
            byte[] grown = new byte[s.data.length * 2];
            System.arraycopy(s.data, 0, grown, 0, s.pos);
            s.data = grown;
        }
        s.data[s.pos++] = (byte) v;
        s.length = s.pos;
    }

    public static void writeShort(int v, RecordStream s) {
        // Big-endian, the order readShort and readInt read in.
        writeByte(v >> 8, s);
        writeByte(v, s);
    }

    public static void writeInt(int v, RecordStream s) {
        writeShort(v >> 16, s);
        writeShort(v, s);
    }

    // Puts the CRC of the rest in bytes 0-3 and writes the record.
    public static void commit(RecordStream s) {
        // The CRC covers bytes 4 to length, so the writes must start at 4.
        putInt((int) crc32(s.data, 4, s.length - 4), s.data, 0);
        accessRecordStore(s.name, s.data, s.length, true);
    }

    static boolean hasSaved(int kind) {
        RecordStream in = new RecordStream(loadDataFile((byte) kind), (byte) 0);
        return in.valid;
    }

    // The puzzle of a kind saved, or null.
    private static GameBoard savedBoard(SudokuGame2 game, int kind) {
        if (!hasSaved(kind)) {
            return null;
        }
        game.restoring = true;
        GameBoard b = new GameBoard(kind, 0);
        game.restoring = false;
        return b;
    }

    // The puzzle in progress is kept in the layout GameBoard reads; a solved one is no longer kept.
    public static void saveGame(SudokuGame2 game) {
        GameBoard b = game.currentRecord;
        if (b == null) {
            return;
        }
        if (b.phase == 4) {
            accessRecordStore(loadDataFile((byte) b.kind), null, 0, true);
            return;
        }
        RecordStream out = new RecordStream(loadDataFile((byte) b.kind), (byte) 1);
        // Phase 1 is stored as 2.
        writeByte(b.phase == 1 ? 2 : b.phase, out);
        writeByte(b.kind, out);
        writeByte(b.variant, out);
        writeByte(b.mode, out);
        // Then come 59 bytes of slots and 81 cells, each a short value and a byte of solution: 4 +
        // 59 + 243 = 306 bytes after the CRC.
        for (int i = 0; i < 59; i++) {
            writeByte(b.slots[i], out);
        }
        for (int i = 0; i < 81; i++) {
            // The short holds the digit, the given flag and the marks, whose bits go up to 13.
            writeShort(b.cells.cellValues[i], out);
            writeByte(b.cells.cellFlags[i], out);
        }
        commit(out);
    }

    public static void saveSettings(SudokuGame2 g) {
        RecordStream out = new RecordStream(fromString("sdk.cfg"), (byte) 1);
        // Layout: the language as a short, depth, skin, ten flags, the menu index, five
        // next-puzzle indexes and four ints, 36 bytes after the CRC. loadSettings must read them
        // in the same order.
        writeShort(g.mode2, out);
        writeByte(g.depth, out);
        writeByte(g.skinIndex, out);
        boolean[] flags = { g.checkMode, g.compactMode, g.fillMode, g.solved, g.animate, g.confirmed,
                g.startFlags[0], g.startFlags[1], g.unlocked[0], g.unlocked[1] };
        for (int i = 0; i < flags.length; i++) {
            writeByte(flags[i] ? 1 : 0, out);
        }
        writeByte(g.menuIndex, out);
        for (int i = 0; i < 5; i++) {
            // One byte each, so the indexes stay up to 127.
            writeByte(g.cellValues[i], out);
        }
        writeInt(g.points, out);
        writeInt(g.highScore, out);
        writeInt(g.playDays, out);
        writeInt(g.playMillis, out);
        commit(out);
    }

    // The options and statistics saved; none (or a damaged record) leaves the defaults.
    private static void loadSettings(SudokuGame2 g) {
        RecordStream in = new RecordStream(fromString("sdk.cfg"), (byte) 0);
        if (!in.valid) {
            return;
        }
        // High byte first, since Java evaluates left to right.
        g.mode2 = (short) ((readByte(in) << 8) | (readByte(in) & 0xFF));
        g.depth = readByte(in);
        g.skinIndex = readByte(in);
        boolean[] flags = new boolean[10];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = readByte(in) != 0;
        }
        g.checkMode = flags[0];
        g.compactMode = flags[1];
        g.fillMode = flags[2];
        g.solved = flags[3];
        g.animate = flags[4];
        g.confirmed = flags[5];
        g.startFlags[0] = flags[6];
        g.startFlags[1] = flags[7];
        g.unlocked[0] = flags[8];
        g.unlocked[1] = flags[9];
        g.menuIndex = readByte(in);
        for (int i = 0; i < 5; i++) {
            g.cellValues[i] = readByte(in);
        }
        g.points = readInt(in);
        g.highScore = readInt(in);
        g.playDays = readInt(in);
        g.playMillis = readInt(in);
        // Any skin but 0 asks for the images to be made again.
        g.reloadImages = g.skinIndex != 0;
    }

    // ================================================================ sound and vibration
    // A cue is a Store: its clip holds a short WAV tone and, once made, its player. The settings'
    // channel plays one cue at a time at the settings' volume, while the sound is active.

    private static Store makeCue(int hz, int ms) {
        // 8 kHz at one byte a sample: 250 ms gives 2000 samples.
        int n = 8000 * ms / 1000;
        byte[] wav = new byte[44 + n];
        writeString("RIFF", wav, 0);
        // The RIFF size is the file less its first 8 bytes.
        putLittle(36 + n, wav, 4);
        writeString("WAVEfmt ", wav, 8);
        putLittle(16, wav, 16);
        // Format 1 (PCM) and 1 channel, as two little-endian shorts.
        putLittle(1 | (1 << 16), wav, 20);
        putLittle(8000, wav, 24);
        putLittle(8000, wav, 28);
        // Block align 1 and 8 bits a sample.
        putLittle(1 | (8 << 16), wav, 32);
        writeString("data", wav, 36);
        putLittle(n, wav, 40);
        for (int i = 0; i < n; i++) {
            // A square wave of 8-bit unsigned PCM, 0x40 above and below the middle 0x80. It
            // switches every 8000 / (2 * hz) samples, about 4.5 at 880 Hz.
            wav[44 + i] = (byte) ((i * hz * 2 / 8000) % 2 == 0 ? 0xC0 : 0x40);
        }
        Store s = new Store();
        s.state.data = wav;
        s.state.label = "audio/x-wav";
        return s;
    }

    private static void putLittle(int v, byte[] b, int at) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }

    // Plays a cue when the sound is on (the key clicks as their own option says).
    public static void updateScreen(Store s, byte priority, SudokuGame2 game) {
        Settings settings = cache.settings;
        if (s == null || !settings.active || !game.compactMode
                || (!game.solved && (s == game.primaryStore || s == game.secondaryStore))) {
            return;
        }
        SessionData channel = settings.entries[0];
        try {
            if (channel.profile != null && channel.profile.state.player != null) {
                // One cue at a time: the one playing is stopped first.
                channel.profile.state.player.stop();
            }
            channel.profile = s;
            Player p = player(s, settings);
            // Played from the start each time.
            p.setMediaTime(0);
            p.start();
        } catch (Exception e) {
            // A phone without a sound device plays nothing.
        }
    }

    private static Player player(Store s, Settings settings) throws Exception {
        if (s.state.player == null) {
            // Made and realized once per cue, then reused.
            s.state.player = Manager.createPlayer(new ByteArrayInputStream(s.state.data), s.state.label);
            s.state.player.realize();
            volume(s.state.player, settings);
        }
        return s.state.player;
    }

    private static void volume(Player p, Settings settings) {
        javax.microedition.media.control.VolumeControl v =
                (javax.microedition.media.control.VolumeControl) p.getControl("VolumeControl");
        if (v != null) {
            // Scales 0-255 to 0-100: 128 gives 50.
            v.setLevel(settings.scaledValue * 100 / 255);
        }
    }

    // The players of the cues are made before the first one plays.
    public static void solve(SudokuGame2 g) {
        Store[] cues = { g.acceptCue, g.rejectCue, g.mistakeCue, g.hintCue, g.unlockCue, g.resultPage,
                g.solvedPage, g.primaryStore, g.secondaryStore };
        for (int i = 0; i < cues.length; i++) {
            try {
                // A cue that fails here is tried again when it is played.
                player(cues[i], cache.settings);
            } catch (Exception e) {
            }
        }
        // Set even when some of the players failed.
        g.soundReady = true;
    }

    // On pause the cue playing stops and the sound is off until the resume.
    public static void refreshState(GameScreen s) {
        Settings settings = cache.settings;
        // Whether the sound was on is kept for the resume.
        midlet.hintsEnabled = settings.active;
        settings.active = false;
        SessionData channel = settings.entries[0];
        try {
            if (channel.profile != null && channel.profile.state.player != null) {
                channel.profile.state.player.stop();
            }
        } catch (Exception e) {
        }
    }

    // After a resume the cues take the settings' volume again.
    public static void applyOptions(Settings settings) {
        SessionData channel = settings.entries[0];
        if (channel.profile != null && channel.profile.state.player != null) {
            volume(channel.profile.state.player, settings);
        }
    }

    public static Object getScorePool() {
        return Display.getDisplay(midlet);
    }

    // Vibrates for the time given.
    public static void addScore(int ms, Object display) {
        ((Display) display).vibrate(ms);
    }
}
