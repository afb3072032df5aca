import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The engine's rules that every screen rests on. */
public class EngineTest {

    /**
     * Game classes are loaded by the MIDlet's class loader, so they are looked up through it and
     * not through the test's own. The class needs a public no-argument constructor.
     */
    private static Object make(Game game, String className) throws Exception {
        return game.phone.midlet().getClass().getClassLoader().loadClass(className).newInstance();
    }

    @Test
    public void aKeyGoesToWhatTheFocusResolvesToAndBubblesUpUntilTaken() throws Exception {
        Game game = Game.start("").home();
        Object list = Game.field(game.top(), "owner");
        Object item = ((Object[]) Game.field(list, "items"))[0];
        // The assertions show that -120 presses and -121 releases. The list passes the event on to
        // the item it resolves to.
        assertTrue((Boolean) game.call("SudokuGame2", "dispatchEvent", list, -120, 5, list));
        assertTrue("the list resolves to its item, which is pressed", (Boolean) Game.field(item, "locked"));
        assertTrue((Boolean) game.call("SudokuGame2", "dispatchEvent", list, -121, 5, list));
        assertFalse((Boolean) Game.field(item, "locked"));
        // The release opens screen 23. The tree below is built on that screen's page once the page
        // is made.
        game.waitForScreen(23);
        Object rect = make(game, "FillRect");
        // A rect with no parent has nowhere to bubble to, so nothing takes the event and the call
        // returns false.
        assertFalse("nothing takes an event outside the tree", (Boolean) game.call("SudokuGame2", "dispatchEvent", rect, -111, 0, rect));
        Object box = make(game, "Container");
        // This puts rect inside box, and box inside the top screen's page, so an event on rect can
        // now bubble up to the screen.
        game.call("SudokuGame2", "attach", box, rect);
        game.call("SudokuGame2", "attach", Game.field(game.top(), "menu"), box);
        assertTrue("a step bubbles up to the screen, which takes it",
                (Boolean) game.call("SudokuGame2", "dispatchEvent", rect, -119, 2, rect));
    }

    @Test
    public void screensStackAndTheCoveredOnesAreMadeAgainWhenTheyComeBack() throws Exception {
        Game game = Game.start("").home();
        Object home = game.top();
        Object loader = game.phone.midlet().getClass().getClassLoader();
        // The byte is the screen's kind, the page id that screen() reads.
        Object about = ((ClassLoader) loader).loadClass("ScreenController").getConstructor(byte.class).newInstance((byte) 24);
        Object stats = ((ClassLoader) loader).loadClass("ScreenController").getConstructor(byte.class).newInstance((byte) 19);
        // changeState with 2 pushes the controller over the current top. The screens are linked
        // through next.
        game.call("SudokuGame2", "changeState", (byte) 2, about, -2);
        game.waitForScreen(24);
        assertSame(home, Game.field(about, "next"));
        assertNull("the covered screen gave its page back", Game.field(home, "menu"));
        game.call("SudokuGame2", "changeState", (byte) 2, stats, -2);
        game.waitForScreen(19);
        // closeTop pops one screen, and the one below is made again.
        game.call("SudokuGame2", "closeTop");
        game.waitForScreen(24);
        assertSame(about, game.top());
        game.call("SudokuGame2", "changeState", (byte) 2, stats, -2);
        game.waitForScreen(19);
        // goHome pops every screen down to home, kind 17.
        game.call("SudokuGame2", "goHome");
        game.waitForScreen(17);
        assertSame(home, game.top());
        assertNull(Game.field(home, "next"));
        assertNotNull(Game.field(home, "menu"));
        assertNull("the screens above home left the tree", Game.field(about, "parent"));
    }

    @Test
    public void dirtyRectanglesAreClippedToTheScreenAndAFourthJoinsTheOneItGrowsLeast() throws Exception {
        Game game = Game.start("").home();
        // The 240 and 320 are the screen's size, and rectangles are clipped to it.
        Object surface = game.phone.midlet().getClass().getClassLoader().loadClass("PaintSurface")
                .getConstructor(int[].class).newInstance((Object) new int[] { 240, 320, 16 });
        // Clipped on the left: x from -10 to 10 becomes 0 to 10, so width 10.
        game.call("SudokuGame2", "addDirtyRect", (short) -10, (short) 0, (short) 20, (short) 10, surface);
        game.call("SudokuGame2", "addDirtyRect", (short) 100, (short) 100, (short) 10, (short) 10, surface);
        // The edges 200 + 100 and 300 + 100 are cut back to 240 and 320, giving width 40 and
        // height 20.
        game.call("SudokuGame2", "addDirtyRect", (short) 200, (short) 300, (short) 100, (short) 100, surface);
        // A zero width adds nothing, so three rects remain.
        game.call("SudokuGame2", "addDirtyRect", (short) 0, (short) 0, (short) 0, (short) 5, surface);
        assertEquals(3, Game.field(surface, "rectCount"));
        short[] x = (short[]) Game.field(surface, "rectX");
        short[] w = (short[]) Game.field(surface, "rectWidth");
        short[] h = (short[]) Game.field(surface, "rectHeight");
        assertEquals("clipped on the left", 0, x[0]);
        assertEquals(10, w[0]);
        assertEquals("clipped at the bottom right", 40, w[2]);
        assertEquals(20, h[2]);
        // Only three rects are kept, so a fourth is merged into the rect whose bounds grow least.
        // Here that is rect 1, which becomes 100..115 by 100..122: width 15, height 22.
        game.call("SudokuGame2", "addDirtyRect", (short) 105, (short) 112, (short) 10, (short) 10, surface);
        assertEquals(3, Game.field(surface, "rectCount"));
        assertEquals(100, x[1]);
        assertEquals(15, w[1]);
        assertEquals(22, h[1]);
    }

    @Test
    public void labelsBreakTheirTextAtLineBreaksAndAfterTheLastSpaceThatFits() throws Exception {
        Game game = Game.start("").home();
        Object label = make(game, "ClippedSprite");
        Object font = game.call("Pages", "font", 0, 8, 0, 24);
        // The label wraps to its width of 100 only while enabled.
        Game.set(label, "model", font);
        Game.set(label, "width", (short) 100);
        Game.set(label, "enabled", true);
        // "\r" forces a line break.
        Object text = game.call("SudokuGame2", "fromString", "one two three four five\rsix");
        game.call("SudokuGame2", "initSequence", text, label);
        short count = (Short) Game.field(label, "count");
        short[] offsets = (short[]) Game.field(label, "offsets");
        short[] frames = (short[]) Game.field(label, "frames");
        String all = join((short[]) Game.field(Game.field(label, "buffer"), "digits"));
        assertTrue(count >= 3);
        assertEquals("six", all.substring(offsets[count - 1], offsets[count]));
        for (int l = 0; l < count; l++) {
            String line = all.substring(offsets[l], offsets[l + 1]);
            assertFalse("no line starts or ends with a space", line.startsWith(" ") || line.endsWith(" "));
            assertTrue("line " + line + " fits", frames[l] <= 100);
        }
        // Disabled, the label keeps one line: the text is not wrapped and the line break is
        // dropped.
        Game.set(label, "enabled", false);
        game.call("SudokuGame2", "initSequence", text, label);
        assertEquals((short) 1, Game.field(label, "count"));
        assertEquals("one two three four fivesix", join((short[]) Game.field(Game.field(label, "buffer"), "digits")));
    }

    /**
     * digits is zero-terminated, so reading stops at the first 0 or at the array's end.
     */
    private static String join(short[] d) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < d.length && d[i] != 0; i++) {
            b.append((char) d[i]);
        }
        return b.toString();
    }
}
