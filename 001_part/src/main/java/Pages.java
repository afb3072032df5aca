import java.io.InputStream;

import javax.microedition.lcdui.Font;

// The pages of the game, built in code: for each page id, the objects its screens read from it
// (widgets, texts, fonts, images and tables), the same objects the page readers would have made.
// Screens: 17 main menu, 19 statistics, 20 board, 21 yes/no dialog, 22 options, 23 grades,
// 24 about, 25 rater of the player's own puzzle, 27 results, 30 wrong cells, 36 start.
// Data: 1-7 the skins' palettes, 10 the skinnable images, 11 and 13 fonts (13 also the puzzle bank
// and the points table), 14-16 the board styles, 31 the board's cells, 32 the win patterns.
final class Pages {

    // The bank's puzzles in each grade.
    static final int[] GRADES = { 40, 50, 50, 40, 20 };

    // The colours of each skin: background, panel, text, accent, cell, given cell, marked cell, frame.
    private static final int[][] SKINS = {
        { 0x1E3A5F, 0x2E5A8F, 0xFFFFFF, 0xFFC107, 0xF5F8FC, 0xD6E4F0, 0xFFE58A, 0x0D1F33 },
        { 0x1E4D2B, 0x2E7D46, 0xFFFFFF, 0xFFD54F, 0xF4FAF4, 0xD4EBD8, 0xFFE58A, 0x0E2614 },
        { 0x5F1E24, 0x8F2E37, 0xFFFFFF, 0xFFCA28, 0xFCF5F5, 0xF0D6D8, 0xFFE58A, 0x330D11 },
        { 0x303030, 0x505050, 0xFFFFFF, 0x4FC3F7, 0xF7F7F7, 0xE0E0E0, 0xB3E5FC, 0x101010 },
        { 0x6D3A0C, 0xA0561A, 0xFFFFFF, 0xFFF176, 0xFFF8F0, 0xF5E0C8, 0xFFF59D, 0x3A1E06 },
        { 0x3F1E5F, 0x5E2E8F, 0xFFFFFF, 0xF48FB1, 0xF9F5FC, 0xE4D6F0, 0xF8BBD0, 0x200D33 },
        { 0x5F4A0C, 0x8F7016, 0xFFFFFF, 0xFFFFFF, 0xFFFDF0, 0xF3E9C2, 0xFFF3A0, 0x33280A },
    };

    // The skinnable images of page 10: width, height, and the skin colours of their fill and border.
    private static final int[][] IMAGES = {
        { 24, 24, 4, 4 }, { 24, 24, 5, 5 }, { 24, 24, 6, 6 },       // 0-2 cells of style 0: plain, given, marked
        { 24, 24, 4, 7 }, { 24, 24, 5, 7 }, { 24, 24, 6, 7 },       // 3-5 style 1, lined
        { 24, 24, 4, 1 }, { 24, 24, 5, 1 }, { 24, 24, 6, 3 },       // 6-8 style 2, shifted
        { 28, 28, 3, 7 },                                           // 9 the cursor
        { 40, 20, 3, 1 },                                           // 10 pen and pencil, two frames
        { 232, 28, 3, 3 },                                          // 11 the focus bar of a list
        { 232, 232, 7, 7 },                                         // 12 the board
        { 240, 30, 1, 1 },                                          // 13 the title bar
        { 240, 26, 1, 7 },                                          // 14 the soft key bar
        { 160, 100, 3, 2 }, { 160, 100, 1, 2 }, { 160, 100, 4, 3 }, { 160, 100, 6, 7 }, // 15-18 the intro
        { 112, 24, 1, 3 },                                          // 19 the band of an option
        { 220, 120, 1, 3 },                                         // 20 the panel of a dialog
        { 14, 24, 1, 3 }, { 14, 24, 1, 3 },                         // 21-22 the arrows of an option
    };

    /**
     * The game whose skin and pages the builders read. build sets it on every call, so the helpers
     * below are only valid during a build.
     */
    private static SudokuGame2 game;

    /**
     * Builds the pool of one page, with each object at the index its screen reads. An id not
     * listed gives an empty pool.
     */
    static Object[] build(short id, SudokuGame2 g) {
        game = g;
        if (id >= 1 && id <= 7) {
            // Ids 1-7 are the palettes of skins 0-6.
            return palettes(id - 1);
        }
        switch (id) {
            case 10: return images();
            // Page 11 holds 0, the plain font; 1, the font of a button in focus; and 2, the title
            // font. Their colours come from the skin in use, so the page has to be built again
            // after a change of skin.
            case 11: return new Object[] { font(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, skin(2), 24),
                    font(Font.STYLE_BOLD, Font.SIZE_MEDIUM, skin(7), 24), font(Font.STYLE_BOLD, Font.SIZE_LARGE, skin(3), 24) };
            case 13: return bank();
            case 14: case 15: case 16: return style(id - 14);
            case 17: return home();
            case 19: return statistics();
            case 20: return board();
            case 21: return dialog();
            case 22: return options();
            case 23: return grades();
            case 24: return about();
            case 25: return rater();
            case 27: return results();
            case 30: return wrongCells();
            case 31: return cells();
            case 32: return winPatterns();
            case 36: return start();
        }
        return new Object[0];
    }

    private static int skin(int role) {
        // A role is a column of SKINS, 0-7.
        return SKINS[game.skinIndex][role];
    }

    // ---------------------------------------------------------------- data

    private static Object[] palettes(int s) {
        // Slots 0-5 stay null. Slot 6 + k holds the palette of image k, so page 1 slot 6 is image
        // 0 in skin 0.
        Object[] pool = new Object[6 + IMAGES.length];
        for (int k = 0; k < IMAGES.length; k++) {
            pool[6 + k] = palette(s, k);
        }
        return pool;
    }

    /**
     * Six bytes make two RGB triples: palette index 0 is the fill and index 1 the border. 0x1E3A5F
     * gives 0x1E, 0x3A and 0x5F, because the byte casts keep the low eight bits of each shift.
     */
    private static byte[] palette(int s, int k) {
        int[] c = { SKINS[s][IMAGES[k][2]], SKINS[s][IMAGES[k][3]] };
        byte[] p = new byte[6];
        for (int i = 0; i < 2; i++) {
            p[i * 3] = (byte) (c[i] >> 16);
            p[i * 3 + 1] = (byte) (c[i] >> 8);
            p[i * 3 + 2] = (byte) c[i];
        }
        return p;
    }

    // Flat images with a border one pixel wide (the pen and pencil sheet: two frames side by side),
    // in the palette of the skin in use.
    private static Object[] images() {
        Object[] pool = new Object[IMAGES.length];
        for (int k = 0; k < IMAGES.length; k++) {
            int w = IMAGES[k][0];
            int h = IMAGES[k][1];
            // Each pixel is one palette index, so the largest image, 232 by 232, takes 53824
            // bytes.
            byte[] pixels = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    boolean border = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                    // Image 10 is 40 wide. x / 20 makes its left 20 columns index 0 and its right
                    // 20 columns index 1: the two frames the sheet cuts out, without a border.
                    pixels[y * w + x] = (byte) (k == 10 ? x / 20 : border ? 1 : 0);
                }
            }
            ImageResource base = new ImageResource();
            // The base PNG always carries skin 0's palette. writeAll copies it and patches in the
            // palette of the skin in use, so the base can be recoloured again later.
            base.data = SudokuGame2.png(w, h, pixels, palette(0, k));
            CachedImage image = new CachedImage();
            image.frame = base;
            SudokuGame2.writeAll(palette(game.skinIndex, k), image);
            pool[k] = image;
        }
        return pool;
    }

    private static Tile image(int k) {
        // Page 10 is built at once if it isn't yet, so any builder can ask for an image.
        return (Tile) SudokuGame2.getData(k, SudokuGame2.getPage((byte) 10, false, game));
    }

    // A system font: face, style, size and colour; its line height.
    static Pair font(int style, int size, int rgb, int line) {
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
        ScoreData d = new ScoreData();
        d.values = new short[] { (short) Font.FACE_PROPORTIONAL, (short) style, (short) size,
                (short) ((rgb >> 16) & 0xFF), (short) ((rgb >> 8) & 0xFF), (short) (rgb & 0xFF) };
        // metrics[0] is the height used to centre text, capped at the line; metrics[1] is the rest
        // of the line, the spacing. A font 18 high on a line of 24 gives 18 and 6; on a line of 8
        // it gives 8 and 0.
        d.metrics[0] = (byte) Math.min(f.getHeight(), line);
        d.metrics[1] = (byte) (line - d.metrics[0]);
        Pair p = new Pair();
        p.second = d;
        return p;
    }

    private static Pair font(int i) {
        return (Pair) SudokuGame2.getData(i, SudokuGame2.getPage((byte) 11, false, game));
    }

    // The disabled font, the puzzle bank (/puzzles.bin) and the points by grade and stars.
    private static Object[] bank() {
        // Only slots 3, 11 and 12 are used. Slot 3 is the font a button that is off is drawn in.
        Object[] pool = new Object[13];
        pool[3] = font(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0x8C8C8C, 24);
        // A missing resource gives a null stream, whose read throws here, and slot 11 then stays
        // null.
        try {
            InputStream in = Pages.class.getResourceAsStream("/puzzles.bin");
            // One leading byte, then 200 puzzles (the sum of GRADES) of 51 bytes each.
            byte[] b = new byte[1 + 51 * 200];
            // Reads until the buffer is full or the stream ends. A shorter file leaves the rest of
            // the buffer zero.
            for (int n = 0, r; n < b.length && (r = in.read(b, n, b.length - n)) > 0; n += r) {
            }
            in.close();
            pool[11] = b;
        } catch (Exception e) {
        }
        byte[] points = new byte[25];
        for (int grade = 0; grade < 5; grade++) {
            for (int stars = 1; stars <= 5; stars++) {
                // Grade 0 with 1 star gives 1 * 2 * 2 = 4 points. Grade 4 with 5 stars gives 5 * 6
                // * 2 = 60, well within a byte.
                points[grade * 5 + stars - 1] = (byte) ((grade + 1) * (stars + 1) * 2);
            }
        }
        pool[12] = points;
        return pool;
    }

    // A board style: the given digits' font, the cells' images (plain, given, marked), the pen and
    // pencil sheet, the board and the title bar.
    private static Object[] style(int s) {
        // Slots 4 and 5 stay null. Style s takes images 3s to 3s + 2, so style 1 has images 3-5.
        Object[] pool = new Object[9];
        pool[0] = font(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0x000000, 24);
        pool[1] = image(3 * s);
        pool[2] = image(3 * s + 1);
        pool[3] = image(3 * s + 2);
        pool[6] = sheet();
        pool[7] = image(12);
        pool[8] = image(13);
        return pool;
    }

    private static Snapshot sheet() {
        Snapshot s = new Snapshot();
        // Each frame takes four values: x, y, width and height. Frame 0 is the left 20 by 20 of
        // image 10 and frame 1 the right.
        s.values = new short[] { 0, 0, 20, 20, 20, 0, 20, 20 };
        s.source = image(10);
        return s;
    }

    // 11 frames of the win: the cells at each distance from the centre, going out and back in.
    private static Object[] winPatterns() {
        Object[] pool = new Object[12];
        // The rings grow from the centre out to the corners (distance 8), then jump back through 4
        // to the centre.
        int[] rings = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 4, 0 };
        // Each frame gets 50 bytes. The largest ring, 16 cells, needs 17 with its count.
        byte[] b = new byte[11 * 50];
        int at = 0;
        for (int f = 0; f < 11; f++) {
            // Reserves the count's byte, which is filled once the frame's cells are written.
            int count = at++;
            for (int i = 0; i < 81; i++) {
                // i / 9 is the row and i % 9 the column, so the centre is cell 40. Ring 1 is cells
                // 31, 39, 41 and 49.
                if (Math.abs(i / 9 - 4) + Math.abs(i % 9 - 4) == rings[f]) {
                    b[at++] = (byte) i;
                }
            }
            b[count] = (byte) (at - count - 1);
        }
        pool[11] = b;
        return pool;
    }

    // ---------------------------------------------------------------- widgets

    private static void bounds(Widget w, int x, int y, int width, int height) {
        w.left = (short) x;
        w.top = (short) y;
        w.width = (short) width;
        w.height = (short) height;
    }

    private static Container box(Container parent, int x, int y, int w, int h) {
        Container c = new Container();
        bounds(c, x, y, w, h);
        // A box without a parent stays out of the tree until something attaches it.
        if (parent != null) {
            SudokuGame2.attach(parent, c);
        }
        return c;
    }

    private static FillRect rect(Container parent, int x, int y, int w, int h, int rgb) {
        FillRect r = new FillRect();
        bounds(r, x, y, w, h);
        // The colour is kept as three channels of 0-255.
        r.color[0] = (short) ((rgb >> 16) & 0xFF);
        r.color[1] = (short) ((rgb >> 8) & 0xFF);
        r.color[2] = (short) (rgb & 0xFF);
        SudokuGame2.attach(parent, r);
        return r;
    }

    private static FlippableSprite picture(Container parent, int x, int y, Tile t) {
        FlippableSprite p = new FlippableSprite();
        // The picture takes the tile's size, which loadImage sets to the image's size.
        bounds(p, x, y, t.cellX, t.cellY);
        p.image = t;
        SudokuGame2.attach(parent, p);
        return p;
    }

    // A label: align 0 left, 1 centred, 2 right; lines: broken into lines to its width.
    private static ClippedSprite label(Container parent, int x, int y, int w, int h, CharBuffer text, Pair font,
            int align, boolean lines) {
        ClippedSprite s = new ClippedSprite();
        bounds(s, x, y, w, h);
        // These are set before initSequence, which breaks the text by this font and width and, for
        // several lines, by the flag kept in enabled.
        s.mode = (byte) align;
        s.model = font;
        s.enabled = lines;
        SudokuGame2.initSequence(text, s);
        SudokuGame2.attach(parent, s);
        return s;
    }

    private static CharBuffer text(String key) {
        return SudokuGame2.text(key);
    }

    // A button: its focus bar (hidden) and its label; its command and the way its screen styles it.
    private static Toggle button(Container parent, int x, int y, int w, int h, int command, int mode, CharBuffer text,
            int align) {
        Toggle t = new Toggle();
        bounds(t, x, y, w, h);
        t.on = true;
        // minValue is the command that sendCommand receives when the button is clicked.
        t.minValue = (byte) command;
        t.mode = (byte) mode;
        SudokuGame2.attach(parent, t);
        // Child 0 is the focus bar and child 1 the label, the order setFlags reads them in. A
        // full-width button uses image 11 (232 by 28); any other uses a rectangle in the accent
        // colour.
        SudokuGame2.setVisible(false, w == 232 ? (Widget) picture(t, 0, 0, image(11)) : rect(t, 0, 0, w, h, skin(3)));
        // Centred by the font's height metric: a button 28 high with a font of 18 puts the label
        // at y 5. The label is inset 4 pixels on each side.
        label(t, 4, (h - ((ScoreData) font(0).second).metrics[0]) / 2, w - 8, h, text, font(0), align, false);
        return t;
    }

    // A list of buttons, down (or across) its scroller, which shows those that fit.
    private static ItemList list(Container parent, int x, int y, int w, int h, Toggle[] items, boolean across) {
        ItemList l = new ItemList();
        bounds(l, x, y, w, h);
        l.forward = !across;
        SudokuGame2.attach(parent, l);
        // The items go into the scroller, whose origin moves to scroll them.
        l.scroller = box(l, 0, 0, w, h);
        fill(l, items, across);
        return l;
    }

    private static void fill(ItemList l, Toggle[] items, boolean across) {
        l.scroller.centered = true;
        l.scroller.align = (byte) (across ? 1 : 0);
        for (int i = 0; i < items.length; i++) {
            SudokuGame2.attach(l.scroller, items[i]);
        }
        l.items = items;
        // Every item counts as a row. layoutLine places them end to end and scrolls to the
        // selection.
        l.visibleRows = items.length;
        l.itemCount = items.length;
        SudokuGame2.layoutLine(l);
    }

    private static Toggle[] menuItems(String[] keys, int[] commands) {
        Toggle[] items = new Toggle[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // Left unattached here; fill attaches them to the list's scroller.
            items[i] = button(null, 0, 0, 232, 28, commands[i], 1, text(keys[i]), 0);
        }
        return items;
    }

    // A screen: its background, title bar and title, and its soft key bar.
    private static Container frame(CharBuffer title) {
        // Its children are, in order, 0 the background, 1 the title bar, 2 the title and 3 the
        // soft key bar. Screens read the title as child 2.
        Container menu = box(null, 0, 0, 240, 320);
        rect(menu, 0, 0, 240, 320, skin(0));
        picture(menu, 0, 0, image(13));
        // Centred in the 30-pixel title bar.
        label(menu, 0, (30 - ((ScoreData) font(2).second).metrics[0]) / 2, 240, 24, title, font(2), 1, false);
        picture(menu, 0, 294, image(14));
        return menu;
    }

    // The soft keys of a screen, with their labels and commands (no label: the key is off).
    private static void softKeys(Object[] pool, Container menu, String up, int upCommand, String down, int downCommand) {
        // Both keys lie over the soft key bar at y 294. The screen's pool keeps them at 2 and 3.
        Toggle left = button(menu, 0, 294, 120, 26, upCommand, 3, up == null ? new CharBuffer() : text(up), 0);
        Toggle right = button(menu, 120, 294, 120, 26, downCommand, 3, down == null ? new CharBuffer() : text(down), 2);
        if (up == null) {
            // Hiding a Toggle also turns it off, so an absent key can't be chosen.
            SudokuGame2.setVisible(false, left);
        }
        if (down == null) {
            SudokuGame2.setVisible(false, right);
        }
        pool[2] = left;
        pool[3] = right;
    }

    // ---------------------------------------------------------------- screens

    private static Object[] start() {
        Object[] pool = new Object[6];
        for (int i = 0; i < 4; i++) {
            // Slots 0-3 hold the intro images 15-18. The picture at slot 5 starts on the first of
            // them.
            pool[i] = image(15 + i);
        }
        Container menu = box(null, 0, 0, 240, 320);
        rect(menu, 0, 0, 240, 320, skin(0));
        label(menu, 0, 60, 240, 30, text("start.title"), font(2), 1, false);
        pool[5] = picture(menu, 40, 110, image(15));
        label(menu, 0, 250, 240, 24, text("start.hint"), font(0), 1, false);
        pool[4] = menu;
        return pool;
    }

    private static Object[] home() {
        Object[] pool = new Object[4];
        Container menu = frame(text("home.title"));
        Toggle[] items = menuItems(new String[] { "home.new", "home.continue", "home.own", "home.options",
                "home.statistics", "home.about", "home.exit" }, new int[] { 11, 10, 12, 13, 14, 15, 16 });
        // Continue is on only while a bank puzzle is saved. When off, it is styled in the disabled
        // font.
        items[1].on = SudokuGame2.hasSaved(0);
        if (!items[1].on) {
            SudokuGame2.setFlags(items[1], false, false, 1, null);
        }
        pool[0] = menu;
        pool[1] = list(menu, 4, 40, 232, 196, items, false);
        softKeys(pool, menu, "key.select", 0, "key.exit", 16);
        return pool;
    }

    private static Object[] grades() {
        Object[] pool = new Object[4];
        Container menu = frame(text("grades.title"));
        String[] keys = new String[5];
        for (int i = 0; i < 5; i++) {
            keys[i] = "grade." + i;
        }
        pool[0] = menu;
        // Commands 20-24 stand for grades 0-4.
        pool[1] = list(menu, 4, 40, 232, 140, menuItems(keys, new int[] { 20, 21, 22, 23, 24 }), false);
        softKeys(pool, menu, "key.select", 0, "key.back", 1);
        return pool;
    }

    // The yes/no dialog (ModeMenu): its texts at 9-22.
    private static Object[] dialog() {
        Object[] pool = new Object[23];
        Container menu = frame(new CharBuffer());
        pool[0] = menu;
        // The frame's title label, child 2, kept so its text can be set for each question.
        pool[5] = SudokuGame2.getChild(2, menu);
        picture(menu, 10, 50, image(20));
        // Built by hand because its text is set for each question; it breaks into several lines.
        ClippedSprite body = new ClippedSprite();
        bounds(body, 0, 0, 200, 24);
        body.model = font(0);
        body.enabled = true;
        ScrollList scroll = new ScrollList();
        bounds(scroll, 20, 60, 200, 100);
        SudokuGame2.attach(menu, scroll);
        scroll.scroller = box(scroll, 0, 0, 200, 100);
        scroll.scroller.centered = true;
        SudokuGame2.attach(scroll.scroller, body);
        // A single item, so the body scrolls as a whole.
        scroll.items = new Widget[] { body };
        scroll.visibleRows = 1;
        scroll.itemCount = 1;
        pool[4] = scroll;
        pool[6] = body;
        Toggle[] answers = menuItems(new String[] { "dialog.yes", "dialog.no" }, new int[] { 0, 0 });
        pool[7] = answers[0];
        pool[8] = answers[1];
        pool[1] = list(menu, 4, 190, 232, 56, answers, false);
        softKeys(pool, menu, "key.select", 0, "key.back", 1);
        for (int i = 9; i <= 22; i++) {
            pool[i] = text("dialog." + i);
        }
        return pool;
    }

    // Nine rows of options, each a list of choices across (OptionsMenu).
    private static Object[] options() {
        Object[] pool = new Object[4];
        Container menu = frame(text("options.title"));
        // The number of choices in each row. Row 2 has the seven skins and row 8 the languages, as
        // storeOptions reads them.
        int[] counts = { 2, 3, 7, 2, 2, 2, 2, 2, 2 };
        Toggle[] rows = new Toggle[9];
        for (int r = 0; r < 9; r++) {
            Toggle row = new Toggle();
            bounds(row, 0, 0, 232, 28);
            row.on = true;
            row.mode = 6;
            SudokuGame2.setVisible(false, picture(row, 0, 0, image(11)));
            ItemList choices = new ItemList();
            bounds(choices, 116, 2, 112, 24);
            choices.wrapping = true;
            // The choices list is the row's child 1, after the focus bar, which is where
            // storeOptions looks for it.
            SudokuGame2.attach(row, choices);
            picture(choices, 0, 0, image(19));
            rect(choices, 14, 0, 84, 1, skin(3));
            rect(choices, 14, 23, 84, 1, skin(3));
            choices.prevArrow = arrow(choices, 0, "<");
            choices.nextArrow = arrow(choices, 98, ">");
            // 14 + 84 = 98: the scroller fills the space between the arrows. Each choice is 84
            // wide, so one choice shows at a time.
            choices.scroller = box(choices, 14, 0, 84, 24);
            Toggle[] items = new Toggle[counts[r]];
            for (int i = 0; i < items.length; i++) {
                items[i] = button(null, 0, 0, 84, 24, 0, 2, text("options." + r + "." + i), 1);
            }
            fill(choices, items, true);
            row.linkedTarget = choices;
            label(row, 6, 4, 110, 24, text("options." + r), font(0), 0, false);
            rows[r] = row;
        }
        pool[0] = menu;
        pool[1] = list(menu, 4, 34, 232, 252, rows, false);
        // No left key. Back (command 31) stores the options before closing.
        softKeys(pool, menu, null, 0, "key.back", 31);
        return pool;
    }

    private static Toggle arrow(Container parent, int x, String text) {
        Toggle t = new Toggle();
        bounds(t, x, 0, 14, 24);
        t.on = true;
        SudokuGame2.attach(parent, t);
        SudokuGame2.setVisible(false, rect(t, 0, 0, 14, 24, skin(3)));
        // Image 21 is used only for the arrow at x 0, the left one.
        picture(t, 0, 0, image(x == 0 ? 21 : 22));
        label(t, 0, 2, 14, 20, SudokuGame2.fromString(text), font(0), 1, false);
        return t;
    }

    // Statistics: the values at 4-7, the rank names at 8-14, the time's units at 15-17, 18 for 100
    // days and more, 19 the hint that '#' resets them.
    private static Object[] statistics() {
        Object[] pool = new Object[20];
        Container menu = frame(text("stats.title"));
        pool[0] = menu;
        Container panel = box(menu, 10, 50, 220, 200);
        pool[1] = panel;
        String[] captions = { "stats.solved", "stats.points", "stats.rank", "stats.time" };
        for (int i = 0; i < 4; i++) {
            label(panel, 0, i * 40, 220, 24, text(captions[i]), font(0), 0, false);
            // Captions are placed every 40 pixels, with their values 18 below, right-aligned in
            // the title font.
            pool[4 + i] = label(panel, 0, i * 40 + 18, 220, 24, new CharBuffer(), font(2), 2, false);
        }
        for (int i = 0; i < 7; i++) {
            pool[8 + i] = text("rank." + i);
        }
        pool[15] = text("stats.days");
        pool[16] = text("stats.hours");
        pool[17] = text("stats.minutes");
        pool[18] = text("stats.long");
        Container hint = box(menu, 0, 260, 240, 24);
        label(hint, 0, 0, 240, 24, text("stats.reset"), font(0), 1, false);
        pool[19] = hint;
        softKeys(pool, menu, null, 0, "key.back", 1);
        return pool;
    }

    private static Object[] about() {
        Object[] pool = new Object[5];
        Container menu = frame(text("about.title"));
        pool[0] = menu;
        pool[1] = menu;
        label(menu, 10, 50, 220, 24, text("start.title"), font(2), 1, false);
        label(menu, 10, 80, 100, 24, text("about.version"), font(0), 0, false);
        pool[4] = label(menu, 110, 80, 120, 24, new CharBuffer(), font(0), 2, false);
        label(menu, 10, 120, 220, 160, text("about.text"), font(0), 0, true);
        softKeys(pool, menu, null, 0, "key.back", 1);
        return pool;
    }

    // The results of a solved puzzle: the text at 16, made of the rank names at 4-10 and the texts 11-15.
    private static Object[] results() {
        Object[] pool = new Object[17];
        Container menu = frame(text("results.title"));
        pool[0] = menu;
        pool[1] = menu;
        for (int i = 0; i < 7; i++) {
            pool[4 + i] = text("rank." + i);
        }
        for (int i = 11; i <= 15; i++) {
            pool[i] = text("results." + i);
        }
        pool[16] = label(menu, 10, 60, 220, 200, new CharBuffer(), font(0), 1, true);
        softKeys(pool, menu, "key.ok", 32, "results.again", 33);
        // The right soft key, "again", starts hidden and therefore off.
        SudokuGame2.setVisible(false, (Widget) pool[3]);
        return pool;
    }

    private static Object[] wrongCells() {
        Object[] pool = new Object[13];
        Container menu = frame(text("wrong.title"));
        pool[0] = menu;
        pool[1] = menu;
        for (int i = 4; i <= 10; i++) {
            pool[i] = text("wrong." + i);
        }
        pool[11] = label(menu, 10, 80, 220, 48, new CharBuffer(), font(0), 1, true);
        pool[12] = label(menu, 10, 140, 220, 96, new CharBuffer(), font(0), 1, true);
        // Ok closes this screen (command 1). There is no right key.
        softKeys(pool, menu, "key.ok", 1, null, 0);
        return pool;
    }

    // The rater: its title and text at 4 and 5, for each verdict (0-5) a title at 6-11 and a text at 12-17.
    private static Object[] rater() {
        Object[] pool = new Object[20];
        Container menu = frame(text("rater.title"));
        pool[0] = menu;
        pool[1] = menu;
        pool[4] = label(menu, 10, 60, 220, 24, new CharBuffer(), font(2), 1, false);
        pool[5] = label(menu, 10, 100, 220, 150, new CharBuffer(), font(0), 1, true);
        // 6-11 are the titles, 12-17 the texts, and 18 and 19 the left key's two labels, which
        // applyModeState picks from.
        for (int i = 6; i <= 19; i++) {
            pool[i] = text("rater." + i);
        }
        // The left key goes back (command 1). The right key leaves the player's own puzzle, saving
        // first (command 3).
        softKeys(pool, menu, "rater.18", 1, "key.menu", 3);
        return pool;
    }

    // The board's cells (page 31): 0 the pen/pencil sign, 1 the cursor, the fonts of the digits
    // (2 win, 4 entered, 5 pencil marks, 6 intro, 7 marked), 10-90 the cells, 91-171 their labels.
    private static Object[] cells() {
        Object[] pool = new Object[172];
        ValueSlot sign = new ValueSlot();
        bounds(sign, 8, 270, 20, 20);
        sign.image = sheet();
        // Shows frame 0 of the sheet.
        SudokuGame2.setSlot(0, sign);
        pool[0] = sign;
        FlippableSprite cursor = new FlippableSprite();
        cursor.image = image(9);
        // 28 wide: 2 pixels more than a cell on each side.
        bounds(cursor, 0, 0, 28, 28);
        pool[1] = cursor;
        pool[2] = font(Font.STYLE_BOLD, Font.SIZE_MEDIUM, skin(7), 24);
        pool[4] = font(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0x1F4FB0, 24);
        // A line of 8 lets three lines of pencil marks fill the 24-pixel cell.
        pool[5] = font(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0x505050, 8);
        pool[6] = font(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0x909090, 24);
        pool[7] = font(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0xC00000, 24);
        for (int i = 0; i < 81; i++) {
            // One pixel between cells and three between boxes. Column 3 is at 2 + 75 + 2 = 79;
            // column 8 is at 2 + 200 + 4 = 206 and ends at 230, within the 232 board.
            int x = 2 + i % 9 * 25 + i % 9 / 3 * 2;
            int y = 2 + i / 9 * 25 + i / 9 / 3 * 2;
            FlippableSprite cell = new FlippableSprite();
            bounds(cell, x, y, 24, 24);
            pool[10 + i] = cell;
            // Each digit label sits in its own container at the cell's place. The board attaches
            // the container, not the label.
            Container holder = box(null, x, y, 24, 24);
            ClippedSprite digit = new ClippedSprite();
            bounds(digit, 0, 0, 24, 24);
            digit.mode = 1;
            SudokuGame2.attach(holder, digit);
            pool[91 + i] = digit;
        }
        return pool;
    }

    // The board screen: the title (19), the mode note (20), the help of the own puzzle (21), its
    // texts (4-7, 12-18), the timelines of a mistake's flash and of a hint's flight (8, 9) and the
    // flight's path (10).
    private static Object[] board() {
        Object[] pool = new Object[22];
        // Page 31 is built at once because its widgets are attached here.
        ParseContext page = SudokuGame2.getPage((byte) 31, false, game);
        Container menu = frame(new CharBuffer());
        pool[0] = menu;
        pool[19] = SudokuGame2.getChild(2, menu);
        Container board = box(menu, 4, 34, 232, 232);
        picture(board, 0, 0, image(12));
        // The children's order is the paint order: board image, then cells, then cursor, then the
        // digits drawn over the cursor.
        for (int i = 0; i < 81; i++) {
            SudokuGame2.attach(board, (Widget) SudokuGame2.getData(10 + i, page));
        }
        FlippableSprite cursor = (FlippableSprite) SudokuGame2.getData(1, page);
        SudokuGame2.attach(board, cursor);
        for (int i = 0; i < 81; i++) {
            SudokuGame2.attach(board, ((Widget) SudokuGame2.getData(91 + i, page)).parent);
        }
        pool[1] = board;
        SudokuGame2.attach(menu, (Widget) SudokuGame2.getData(0, page));
        pool[20] = label(menu, 34, 270, 200, 24, new CharBuffer(), font(0), 0, false);
        // The help takes the same place as the sign and the mode note (y 266-294).
        Container help = box(menu, 0, 266, 240, 28);
        label(help, 4, 2, 232, 24, text("board.help"), font(0), 1, false);
        pool[21] = help;
        // The left key switches between pen and pencil (command 30). The right key leaves the
        // board (command 4).
        softKeys(pool, menu, "board.4", 30, "key.menu", 4);
        pool[4] = text("board.4");
        pool[5] = text("board.5");
        pool[6] = text("board.6");
        pool[7] = text("board.7");
        for (int i = 12; i <= 18; i++) {
            pool[i] = text("board." + i);
        }
        Accumulator flash = new Accumulator();
        // Two keys at 0 and 150 ms, one channel, not interpolated, looping every 300 ms. The
        // visibility is 1 for the first 150 ms and 0 for the next 150.
        flash.listeners.addElement(track(cursor, 5, new short[] { 2, 1, 0, 0, 0, 300, 0, 0, 150, 1, 0 }));
        pool[8] = flash;
        // 8 keys of 2 channels: 7 header shorts, 8 times and 16 values, 31 in all.
        short[] path = new short[7 + 8 + 16];
        path[0] = 8;
        path[1] = 2;
        path[2] = 3;
        // p[4] = 1 makes the flight interpolated. Its keys are set later through placeDot, on the
        // path kept at slot 10.
        path[4] = 1;
        Accumulator flight = new Accumulator();
        flight.listeners.addElement(track(cursor, 1, path));
        pool[9] = flight;
        pool[10] = path;
        return pool;
    }

    // A track: a widget's property (1 position, 5 visibility, ...) along a path.
    private static Interpolator track(Widget target, int property, short[] path) {
        Interpolator i = new Interpolator();
        i.target = target;
        i.position = property;
        i.params = path;
        return i;
    }
}
