import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Phone;

/** The Sudoku's start, its intro, its language, its main menu and the screens it opens. */
public class StartTest {

    /** The texts of the main menu's items. */
    private static String items(Game game) {
        Object list = Game.field(game.top(), "owner");
        Object[] items = (Object[]) Game.field(list, "items");
        StringBuilder b = new StringBuilder();
        for (Object item : items) {
            // The label is the item's second child.
            Object label = Game.field(Game.field(item, "firstChild"), "next");
            b.append(Game.text(label)).append('|');
        }
        return b.toString();
    }

    @Test
    public void aKeySkipsTheIntroImagesAndTheStartEndsInTheMainMenu() throws Exception {
        Game game = Game.start("");
        // The key is pressed only once startState is 2, and FIRE must move it on to 3.
        Phone.waitFor("the intro", () -> game.screen() == 36
                && ((Byte) Game.field(game.top(), "startState")).intValue() == 2);
        long start = System.currentTimeMillis();
        game.press(Game.FIRE);
        Phone.waitFor("the intro skipped", () -> ((Byte) Game.field(game.top(), "startState")).intValue() == 3);
        // The skip must take effect within 1.5 seconds.
        assertTrue(System.currentTimeMillis() - start < 1500);
        game.waitForScreen(17);
        assertEquals("New game|Continue|Your own puzzle|Options|Statistics|About|Exit|", items(game));
    }

    @Test
    public void theLanguageIsChosenOnTheFirstRunFromForceLocaleAndKept() throws Exception {
        Game game = Game.start("Force-Locale: de\n").home();
        assertEquals((short) 16, Game.field(game.root(), "mode2"));
        assertTrue(items(game).startsWith("Neues Spiel|"));
        // The language saved on the first run must be kept after a restart.
        game.phone.restart();
        game.home();
        assertEquals((short) 16, Game.field(game.root(), "mode2"));
    }

    @Test
    public void everyItemOfTheMainMenuOpensItsScreenAndComesBack() throws Exception {
        Game game = Game.start("").home();
        game.press(Game.DOWN);
        // Down from item 0 lands on item 2, because Continue is off with no saved game.
        assertEquals("Continue is off and skipped", 2, Game.field(Game.field(game.top(), "owner"), "selected"));
        // Pairs of a menu item and the screen it opens.
        int[][] items = { { 0, 23 }, { 2, 20 }, { 3, 22 }, { 4, 19 }, { 5, 24 }, { 6, 21 } };
        for (int[] item : items) {
            game.choose(item[0]);
            game.waitForScreen(item[1]);
            game.press(Game.SOFT_RIGHT);
            game.waitForScreen(17);
        }
        // The left soft key opens the same screen as item 0.
        game.press(Game.SOFT_LEFT);
        game.waitForScreen(23);
    }

    @Test
    public void aboutShowsTheVersionAndExitQuitsOnceConfirmed() throws Exception {
        Game game = Game.start("").home();
        game.choose(5);
        game.waitForScreen(24);
        assertEquals("1.10.16", Game.text(game.call("SudokuGame2", "getData", 4, Game.field(game.top(), "target"))));
        game.press(Game.SOFT_RIGHT);
        game.waitForScreen(17);
        game.choose(6);
        game.waitForScreen(21);
        game.press(Game.FIRE);
        Phone.waitFor("the game to quit", () -> !game.phone.running());
    }
}
