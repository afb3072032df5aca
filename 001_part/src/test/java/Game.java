import java.lang.reflect.Field;
import java.lang.reflect.Method;

import harness.Phone;

/** The Sudoku on a 240x320 phone of the harness, driven by its keys; its state read by reflection. */
final class Game {

    /**
     * Direction, fire and soft keys have negative codes. Digit, '*' and '#' keys are sent as their
     * characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final Phone phone;

    private Game(Phone phone) {
        this.phone = phone;
    }

    static Game start(String jad) throws Exception {
        // The jad lines are appended after the name line. The device is resizable and set to
        // 240x320.
        return new Game(Phone.start("Sudoku", "MIDlet-Name: Sudoku\n" + jad, "--resizableDevice", "240", "320"));
    }

    /** A key pressed and released, and the game loop's frames after it. */
    void press(int key) {
        phone.press(key);
        taken();
        frames(3);
    }

    /** Waits until the game loop has taken the keys sent: its queue is empty and it has ended a frame since. */
    private void taken() {
        phone.settle();
        Object m = phone.midlet();
        // A stopped MIDlet takes no keys, so there is nothing to wait for.
        if (!phone.running()) {
            return;
        }
        Object canvas;
        try {
            canvas = field(m.getClass().getClassLoader().loadClass("SudokuGame2"), "canvas");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // An empty queue alone is not enough, because a frame still running may have just taken
        // the key. Only a frame that ends after this point has acted on it.
        Phone.waitFor("the keys taken", () -> (Integer) field(m, "queueSize") == 0);
        int frame = (Integer) field(canvas, "lastFrame");
        // destroyed ends the wait when the key closes the MIDlet, since no frame follows then.
        Phone.waitFor("a frame after the keys",
                () -> (Boolean) field(m, "destroyed") || (Integer) field(canvas, "lastFrame") != frame);
    }

    /** Holds a key down for the time given from when the game loop takes it, then lets it go. */
    void hold(int key, int ms) {
        javax.microedition.lcdui.Displayable canvas = phone.current();
        // The key is pressed through the display directly, so it stays down until keyReleased. The
        // hold lasts ms / 15 frames: 3300 ms is 220 frames.
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        taken();
        frames(ms / 15);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        taken();
        frames(3);
    }

    /** A new bank puzzle of a grade on the board, from the main menu. */
    void newGame(int grade) {
        // Expects no unfinished game. With one, choosing a grade opens screen 21 first, and the
        // wait for screen 20 fails.
        choose(0);
        waitForScreen(23);
        choose(grade);
        waitForScreen(20);
    }

    /** The board's controller, and its mode: 0 play, 1 intro, 2 end delay, 3 win, 4 mistake, 5 hint. */
    Object board() {
        return top();
    }

    int mode() {
        return ((Integer) field(board(), "mode")).intValue();
    }

    void waitForPlay() {
        Phone.waitFor("play", () -> screen() == 20 && mode() == 0);
        frames(2);
    }

    void keys(String chars) {
        for (int i = 0; i < chars.length(); i++) {
            press(chars.charAt(i));
        }
    }

    /** Lets the game loop run about n frames. */
    void frames(int n) {
        try {
            // About 15 ms per frame is assumed here and in hold.
            Thread.sleep(15L * n);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The engine's root: the game's state. */
    Object root() {
        return statics("SudokuGame2", "cache", "screen");
    }

    /** The controller on top of the screen stack. */
    Object top() {
        return field(root(), "topSprite");
    }

    /** The kind (page id) of the screen on top, once it is made. */
    int screen() {
        Object top = top();
        // Returns -1 while nothing is on top or the top's page is not made yet, so waiting on a
        // kind also waits for its page.
        return top == null || field(top, "menu") == null ? -1 : ((Byte) field(top, "kind")).intValue();
    }

    void waitForScreen(int kind) {
        Phone.waitFor("screen " + kind, () -> screen() == kind);
        frames(2);
    }

    /** The main menu, past the intro: a key skips the images, then the start waits its 3 seconds. */
    Game home() {
        // The start screen may be 36 or already 17. A single FIRE then lands on 17.
        Phone.waitFor("the start screen", () -> screen() == 36 || screen() == 17);
        frames(5);
        press(FIRE);
        waitForScreen(17);
        return this;
    }

    /** Chooses the item of the list in focus at index i, moving down to it from the top. */
    void choose(int i) {
        Object list = field(top(), "owner");
        // Moves from the current selection, up or down. Each press must move the selection by one,
        // or the loop never ends.
        while (((Integer) field(list, "selected")).intValue() > i) {
            press(UP);
        }
        while (((Integer) field(list, "selected")).intValue() < i) {
            press(DOWN);
        }
        press(FIRE);
    }

    Object statics(String className, String... path) {
        try {
            // The first step reads a static field of the class, and the rest read instance fields.
            Object o = phone.midlet().getClass().getClassLoader().loadClass(className);
            for (String p : path) {
                o = field(o, p);
            }
            return o;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Object field(Object o, String name) {
        try {
            // For a Class, a static field is read from it or a superclass. When names repeat, the
            // nearest declaration up the hierarchy wins.
            Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
            for (; c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o instanceof Class ? null : o);
                } catch (NoSuchFieldException e) {
                }
            }
            throw new AssertionError("no field " + name);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    // Field.set does not narrow, so a short field needs a Short and callers cast,
                    // as in (short) 100. An Integer throws IllegalArgumentException, not an
                    // AssertionError.
                    f.set(o, value);
                    return;
                } catch (NoSuchFieldException e) {
                }
            }
            throw new AssertionError("no field " + name);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a static method of one of the game's classes, as the running MIDlet has it. */
    Object call(String className, String method, Object... args) {
        try {
            Class<?> c = phone.midlet().getClass().getClassLoader().loadClass(className);
            // Methods are invoked with no receiver, so only static ones work. The first match by
            // name, arity and fits() wins. Primitive parameters are not checked, so for overloads
            // that differ only there, either one may be picked.
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length && fits(m, args)) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new AssertionError("no method " + method);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean fits(Method m, Object[] args) {
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            // null fits any parameter. A primitive parameter accepts any argument here, and
            // Method.invoke does the unboxing and widening, such as a Short for an int.
            if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /** The board in play: the puzzle's record, its grid values and solution. */
    Object record() {
        return field(root(), "currentRecord");
    }

    int[] values() {
        // In each cell the low four bits hold the digit and 0x10 marks a given; 0 means empty.
        // Pencil mark d is bit d + 4, so marks 2 and 7 give 1<<6 | 1<<11.
        return (int[]) field(field(record(), "cells"), "cellValues");
    }

    byte[] solution() {
        return (byte[]) field(field(record(), "cells"), "cellFlags");
    }

    int cursor() {
        // Cells run row by row, 0 to 80: index = 9 * row + column.
        return ((Integer) field(record(), "remaining")).intValue();
    }

    /** The text a label shows. */
    static String text(Object label) {
        short[] d = (short[]) field(field(label, "buffer"), "digits");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < d.length && d[i] != 0; i++) {
            b.append((char) d[i]);
        }
        return b.toString();
    }

    /** The developer code that fills every cell but the last free one, where the cursor goes; gives that cell. */
    int fillAllButLast() {
        // Holding '0' for 3.3 s enters entry mode, where the code is typed.
        hold('0', 3300);
        keys("346474");
        return cursor();
    }

    /** The first cell that is empty, or that holds a given. */
    int first(boolean empty) {
        int[] v = values();
        int i = 0;
        // There is no end check, so such a cell must exist or the index runs past the array.
        while (empty ? v[i] != 0 : (v[i] & 0x10) == 0) {
            i++;
        }
        return i;
    }

    /** Moves the cursor to a cell with the direction keys. */
    void moveTo(int cell) {
        // The cursor moves straight, rows first and then columns, never across the wrap.
        while (cursor() / 9 > cell / 9) {
            press(UP);
        }
        while (cursor() / 9 < cell / 9) {
            press(DOWN);
        }
        while (cursor() % 9 > cell % 9) {
            press(LEFT);
        }
        while (cursor() % 9 < cell % 9) {
            press(RIGHT);
        }
    }
}
