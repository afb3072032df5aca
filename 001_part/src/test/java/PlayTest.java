import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Phone;

/** Playing a puzzle from the main menu to its result. */
public class PlayTest {

    /**
     * Gives the key character for a digit from 0 to 9; 0 clears a cell.
     */
    private static char digit(int d) {
        return (char) ('0' + d);
    }

    private static int stars(Game game) {
        // The record's mode field holds the stars left.
        return ((Integer) Game.field(game.record(), "mode")).intValue();
    }

    @Test
    public void aNewGameOfAGradeStartsWithTheIntroThenAsksBeforeReplacingTheGameInProgress() throws Exception {
        Game game = Game.start("").home();
        game.choose(0);
        game.waitForScreen(23);
        Object grades = Game.field(game.top(), "owner");
        // Item 4 is the top grade.
        assertFalse("the top grade waits for the top rank", (Boolean) Game.field(((Object[]) Game.field(grades, "items"))[4], "visible"));
        game.choose(1);
        game.waitForScreen(20);
        // Mode 1 is the intro, which plays only before the first game.
        assertEquals("the first game's intro", 1, game.mode());
        Object[] labels = (Object[]) Game.field(Game.field(game.board(), "gameState"), "moves");
        assertEquals("an empty cell stays empty", "", Game.text(labels[game.first(true)]));
        game.waitForPlay();
        // variant holds the grade chosen.
        assertEquals(1, Game.field(game.record(), "variant"));
        int[] first = game.values().clone();
        game.press(Game.SOFT_RIGHT);
        game.waitForScreen(17);
        game.choose(0);
        game.waitForScreen(23);
        // With a game in progress, choosing a grade opens screen 21, which asks first. Its item 1
        // goes on to the new board.
        game.choose(1);
        game.waitForScreen(21);
        game.choose(1);
        game.waitForScreen(20);
        assertEquals("no intro the second time", 0, game.mode());
        assertFalse(java.util.Arrays.equals(first, game.values()));
    }

    /** The cells holding the digit are marked on the board, and no other. */
    private static void assertMarked(Game game, int d) {
        boolean[] marked = (boolean[]) Game.field(Game.field(game.board(), "gameState"), "marked");
        for (int i = 0; i < 81; i++) {
            // Only the low four bits count, so a given (0x10) is marked and pencil marks (bit 5
            // up) never are.
            assertEquals("cell " + i, (game.values()[i] & 0xF) == d, marked[i]);
        }
    }

    @Test
    public void theCursorWrapsAndDigitsAreEnteredClearedAndRefusedOnGivens() throws Exception {
        Game game = Game.start("").home();
        game.newGame(0);
        game.waitForPlay();
        game.moveTo(0);
        game.press(Game.LEFT);
        // LEFT from column 0 wraps to column 8 of the same row, and UP from row 0 wraps to row 8:
        // cell 8 becomes 80.
        assertEquals(8, game.cursor());
        game.press(Game.UP);
        assertEquals(80, game.cursor());
        int cell = game.first(true);
        game.moveTo(cell);
        int d = game.solution()[cell];
        game.keys("" + digit(d));
        assertEquals(d, game.values()[cell]);
        assertMarked(game, d);
        game.keys("0");
        assertEquals(0, game.values()[cell]);
        int given = game.first(false);
        int value = game.values()[given];
        game.moveTo(given);
        Object board = Game.field(game.board(), "gameState");
        assertSame("a given with the cursor's digit is marked", Game.field(board, "focusHead"),
                Game.field(((Object[]) Game.field(board, "moves"))[given], "model"));
        // solution % 9 + 1 is always a different digit from 1 to 9: 9 gives 1, 4 gives 5.
        game.keys("" + digit(game.solution()[given] % 9 + 1));
        assertEquals(value, game.values()[given]);
    }

    @Test
    public void pencilMarksAreSwitchedBySoftKeyAndStarAndRefusedOnAFilledCell() throws Exception {
        Game game = Game.start("").home();
        game.newGame(0);
        game.waitForPlay();
        int cell = game.first(true);
        game.moveTo(cell);
        game.press(Game.SOFT_LEFT);
        assertEquals((byte) 1, Game.field(game.record(), "rotation"));
        // Pencil mark d sets bit d + 4: 2 sets 1<<6 and 7 sets 1<<11.
        game.keys("27");
        assertEquals((1 << 6) | (1 << 11), game.values()[cell]);
        game.keys("*");
        assertEquals((byte) 0, Game.field(game.record(), "rotation"));
        int d = game.solution()[cell];
        game.keys("" + digit(d));
        assertEquals("the pen clears the marks", d, game.values()[cell]);
        // In pencil mode a filled cell takes no mark.
        game.keys("*4");
        assertEquals(d, game.values()[cell]);
    }

    @Test
    public void aWrongDigitIsErasedAndFlashedAndCostsAStar() throws Exception {
        Game game = Game.start("").home();
        game.newGame(0);
        game.waitForPlay();
        int stars = stars(game);
        int cell = game.first(true);
        game.moveTo(cell);
        // A digit other than the solution is erased, switches to mode 4 and costs one star.
        game.keys("" + digit(game.solution()[cell] % 9 + 1));
        assertEquals(0, game.values()[cell]);
        assertEquals(4, game.mode());
        assertEquals(stars - 1, stars(game));
        game.waitForPlay();
        assertTrue((Boolean) Game.field(Game.field(game.board(), "cursor"), "visible"));
    }

    @Test
    public void aHintCostsAStarAndRevealsTheCellTheCursorFliesTo() throws Exception {
        Game game = Game.start("").home();
        game.newGame(0);
        game.waitForPlay();
        int stars = stars(game);
        game.keys("#");
        assertEquals(5, game.mode());
        assertEquals(stars - 1, stars(game));
        // During the hint (mode 5) the cursor is already on the target cell, which fills only when
        // the hint ends.
        int cell = game.cursor();
        assertEquals(0, game.values()[cell]);
        game.waitForPlay();
        assertEquals(game.solution()[cell], game.values()[cell]);
        // The second hint is left at once. Continuing the game lands it, and its star is gone.
        game.keys("#");
        int flying = game.cursor();
        game.press(Game.SOFT_RIGHT);
        game.waitForScreen(17);
        game.choose(1);
        game.waitForScreen(20);
        assertEquals("a hint left in flight lands", game.solution()[flying], game.values()[flying]);
        assertEquals(stars - 2, stars(game));
    }

    @Test
    public void aSolvedPuzzlePlaysTheWinAndShowsItsPointsAndAWrongGridItsWrongCellsAlsoWhenContinued() throws Exception {
        Game game = Game.start("").home();
        game.choose(3);
        game.waitForScreen(22);
        game.press(Game.RIGHT);
        game.press(Game.SOFT_RIGHT);
        game.waitForScreen(17);
        game.newGame(0);
        game.waitForPlay();
        byte[] s = game.solution();
        int last = game.fillAllButLast();
        // A wrong last cell makes a full wrong grid, which opens screen 30 with the wrong cells
        // rather than mistake mode.
        game.keys("" + digit(s[last] % 9 + 1));
        game.waitForScreen(30);
        game.press(Game.SOFT_LEFT);
        game.waitForPlay();
        game.press(Game.SOFT_RIGHT);
        game.waitForScreen(17);
        // Continuing the same game shows screen 30 again.
        game.choose(1);
        game.waitForScreen(30);
        game.press(Game.SOFT_LEFT);
        game.waitForPlay();
        game.moveTo(last);
        game.keys("" + digit(s[last]));
        // Mode 3 plays the win before screen 27 comes.
        Phone.waitFor("the win", () -> game.mode() == 3);
        game.waitForScreen(27);
        assertEquals(1, Game.field(game.root(), "highScore"));
        // Points are 2 × (stars left + 1), so 3 stars left give 8.
        assertEquals(2 * (stars(game) + 1), Game.field(game.root(), "points"));
        game.press(Game.SOFT_LEFT);
        game.waitForScreen(17);
    }

    @Test
    public void sameDigitsAreMarkedAgainOnTheNextBoardAfterASolvedPuzzle() throws Exception {
        Game game = Game.start("").home();
        game.newGame(0);
        game.waitForPlay();
        int last = game.fillAllButLast();
        game.keys("" + digit(game.solution()[last]));
        game.waitForScreen(27);
        game.press(Game.SOFT_LEFT);
        game.waitForScreen(17);
        game.newGame(1);
        game.waitForPlay();
        game.moveTo(game.first(false));
        // The marks follow the new board's digits.
        assertMarked(game, game.values()[game.first(false)] & 0xF);
    }

    @Test
    public void anUnfinishedGameIsLeftWithTheRightSoftKeyAndContinued() throws Exception {
        Game game = Game.start("").home();
        game.newGame(2);
        game.waitForPlay();
        int cell = game.first(true);
        game.moveTo(cell);
        game.keys("" + digit(game.solution()[cell]));
        int[] values = game.values().clone();
        game.press(Game.SOFT_RIGHT);
        game.waitForScreen(17);
        // Item 1 on the main menu continues the game in progress.
        game.choose(1);
        game.waitForScreen(20);
        assertEquals(java.util.Arrays.toString(values), java.util.Arrays.toString(game.values()));
        assertEquals(2, Game.field(game.record(), "variant"));
    }

    @Test
    public void theDeveloperCodesFinishThePuzzleAndSetThePoints() throws Exception {
        Game game = Game.start("").home();
        game.newGame(0);
        game.waitForPlay();
        game.hold('0', 3300);
        assertTrue((Boolean) Game.field(game.board(), "inEntryMode"));
        game.keys("647233");
        // This code sets the points to 50 - 10.
        assertEquals(50 - 10, Game.field(game.root(), "points"));
        game.hold('0', 3300);
        game.keys("12#");
        assertFalse((Boolean) Game.field(game.board(), "inEntryMode"));
        game.hold('0', 3300);
        game.keys("346474");
        int empty = 0;
        for (int v : game.values()) {
            empty += v == 0 ? 1 : 0;
        }
        assertEquals(1, empty);
    }

    @Test
    public void theOwnPuzzleIsRatedThenPlayed() throws Exception {
        Game game = Game.start("").home();
        game.choose(0);
        game.waitForScreen(23);
        game.choose(0);
        game.waitForScreen(20);
        // Grade 0's bank puzzle and its solution are kept to build the cases.
        byte[] bank = game.solution().clone();
        int[] puzzle = game.values().clone();
        game.press(Game.SOFT_RIGHT);
        game.waitForScreen(17);
        // Item 2 opens the own-puzzle board on screen 20.
        game.choose(2);
        game.waitForScreen(20);
        // v is the board's live array. Cases are copied into it, not assigned, so the game sees
        // them.
        int[] v = game.values();
        int[][] cases = new int[5][];
        cases[0] = new int[81];
        // Case 0 is a single given, 0x11, which is given 1 in cell 0. Case 1 is the whole solution
        // as givens.
        cases[0][0] = 0x11;
        cases[1] = new int[81];
        cases[2] = puzzle.clone();
        cases[3] = puzzle.clone();
        cases[4] = puzzle.clone();
        for (int i = 0; i < 81; i++) {
            cases[1][i] = 0x10 | bank[i];
        }
        int a = 0;
        while (puzzle[a] == 0) {
            a++;
        }
        int b = a + 1;
        // Finds the next given in a's row. The row must hold a second given, or b runs past the
        // array.
        while (puzzle[b] == 0 || b / 9 != a / 9) {
            b++;
        }
        // The copy keeps the 0x10 flag, so one row now holds the same given digit twice.
        cases[2][b] = cases[2][a];
        int removed = 0;
        // Case 3 is the bank puzzle without its first 14 givens.
        for (int i = 0; i < 81 && removed < 14; i++) {
            if (cases[3][i] != 0) {
                cases[3][i] = 0;
                removed++;
            }
        }
        // The verdicts are for cases 0 to 4 in order; case 4 is the bank puzzle itself.
        int[] verdicts = { 3, 4, 2, 0, 1 };
        for (int c = 0; c < 5; c++) {
            System.arraycopy(cases[c], 0, v, 0, 81);
            game.press(Game.SOFT_LEFT);
            // Soft left rates the board on screen 25. The verdict is read from its difficulty
            // field, then soft left returns to the board.
            game.waitForScreen(25);
            final int verdict = verdicts[c];
            Phone.waitFor("verdict " + verdict, () -> (Byte) Game.field(game.top(), "difficulty") == verdict);
            game.press(Game.SOFT_LEFT);
            game.waitForScreen(20);
        }
        // The last case left the bank puzzle on the board, so play starts on it with the bank's
        // solution.
        game.waitForPlay();
        assertEquals((byte) 2, Game.field(game.record(), "phase"));
        assertEquals(java.util.Arrays.toString(bank), java.util.Arrays.toString(game.solution()));
        game.moveTo(a);
        assertMarked(game, puzzle[a] & 0xF);
    }
}
