import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules, the solver, the hint and the puzzle bank, through the game's own classes. */
public class RulesTest {

    private static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.start("");
        game.waitForScreen(36);
    }

    private static Object make(String className) throws Exception {
        // Loaded through the midlet's class loader, so the class is the one the running game
        // resolves by that name.
        return game.phone.midlet().getClass().getClassLoader().loadClass(className).newInstance();
    }

    private static Object board(int kind, int grade) throws Exception {
        return game.phone.midlet().getClass().getClassLoader().loadClass("GameBoard")
                .getConstructor(int.class, int.class).newInstance(kind, grade);
    }

    private static int[] values(Object board) {
        return (int[]) Game.field(Game.field(board, "cells"), "cellValues");
    }

    private static byte[] solution(Object board) {
        return (byte[]) Game.field(Game.field(board, "cells"), "cellFlags");
    }

    /** Solves the puzzle made of the givens alone: true when it has one solution, left in out. */
    private static boolean unique(int[] values, byte[] out) throws Exception {
        // Bit 0x10 marks a given and the low four bits hold its digit, so 0x15 is a given 5. Every
        // other cell goes to the solver as 0.
        int[] givens = new int[81];
        for (int i = 0; i < 81; i++) {
            givens[i] = (values[i] & 0x10) != 0 ? values[i] & 0xF : 0;
        }
        Object solver = game.phone.midlet().getClass().getClassLoader().loadClass("SudokuSolver")
                .getConstructor(int[].class, byte[].class).newInstance(givens, out);
        return (Boolean) game.call("SudokuGame2", "solve", solver);
    }

    @Test
    public void theBankHoldsTwoHundredPuzzlesWithOneSolutionEachGradedByTheirGivens() throws Exception {
        // 40 + 50 + 50 + 40 + 20 = 200 puzzles, spread over grades 0 to 4.
        int[] counts = { 40, 50, 50, 40, 20 };
        int[] fewest = new int[5];
        for (int grade = 0; grade < 5; grade++) {
            fewest[grade] = 81;
            for (int n = 0; n < counts[grade]; n++) {
                Object board = board(0, grade);
                int[] values = values(board);
                byte[] solution = solution(board);
                byte[] solved = new byte[81];
                assertTrue("grade " + grade + ", puzzle " + n + " has one solution", unique(values, solved));
                // Compared as strings so that a failure prints both grids.
                assertEquals(java.util.Arrays.toString(solution), java.util.Arrays.toString(solved));
                assertTrue("the whole grid follows the rules", isRuleValid(solution));
                int givens = 0;
                for (int v : values) {
                    givens += v != 0 ? 1 : 0;
                }
                // Every puzzle keeps at least 22 nonzero cells.
                assertTrue(givens >= 22);
                fewest[grade] = Math.min(fewest[grade], givens);
            }
        }
        for (int grade = 1; grade < 5; grade++) {
            // Each grade's fewest count must be strictly below the count of the grade before it.
            assertTrue("grade " + grade + " has fewer givens", fewest[grade] < fewest[grade - 1]);
        }
    }

    /**
     * Places the digits in cell order into an emptied grid and checks each against the cells
     * placed before it. That way every pair of cells is checked once.
     */
    private static boolean isRuleValid(byte[] s) throws Exception {
        Object grid = make("Grid");
        int[] values = (int[]) Game.field(grid, "cellValues");
        for (int i = 0; i < 81; i++) {
            values[i] = 0;
        }
        for (int i = 0; i < 81; i++) {
            if (!(Boolean) game.call("SudokuGame2", "checkFlag", i, (int) s[i], grid)) {
                return false;
            }
            // Set only after its own check, so a cell is never compared with itself.
            values[i] = s[i];
        }
        return true;
    }

    @Test
    public void aDigitIsAllowedUnlessItsRowColumnOrBoxHoldsIt() throws Exception {
        Object grid = make("Grid");
        int[] values = (int[]) Game.field(grid, "cellValues");
        // Cell 40 is row 4, column 4, in the centre box. Cell 36 shares its row, 4 its column, and
        // 30 only its box. Cell 0 shares none of them.
        values[40] = 5;
        assertFalse("row", (Boolean) game.call("SudokuGame2", "checkFlag", 36, 5, grid));
        assertFalse("column", (Boolean) game.call("SudokuGame2", "checkFlag", 4, 5, grid));
        assertFalse("box", (Boolean) game.call("SudokuGame2", "checkFlag", 30, 5, grid));
        assertTrue((Boolean) game.call("SudokuGame2", "checkFlag", 0, 5, grid));
        assertTrue((Boolean) game.call("SudokuGame2", "checkFlag", 36, 6, grid));
    }

    @Test
    public void aFullGridIsValidOnlyWhenEveryCellHoldsItsSolution() throws Exception {
        Object board = board(0, 1);
        int[] values = values(board);
        byte[] solution = solution(board);
        Object grid = Game.field(board, "cells");
        for (int i = 0; i < 81; i++) {
            // Keeps the given bit and puts in the solution digit.
            values[i] = (values[i] & 0x10) | solution[i];
        }
        assertTrue((Boolean) game.call("SudokuGame2", "isFilled", grid));
        assertTrue((Boolean) game.call("SudokuGame2", "isValid", grid));
        int free = 0;
        while ((values[free] & 0x10) != 0) {
            free++;
        }
        // solution % 9 + 1 is always another digit from 1 to 9: 9 becomes 1 and 4 becomes 5.
        values[free] = solution[free] % 9 + 1;
        assertTrue((Boolean) game.call("SudokuGame2", "isFilled", grid));
        assertFalse((Boolean) game.call("SudokuGame2", "isValid", grid));
        values[free] = 0;
        assertFalse((Boolean) game.call("SudokuGame2", "isFilled", grid));
    }

    @Test
    public void aPuzzleWithTwoSolutionsIsNotSolvedAndOneWithAContradictionHasNone() throws Exception {
        Object board = board(0, 0);
        int[] values = values(board);
        int[] fewer = values.clone();
        int removed = 0;
        // Clears the first 12 nonzero cells. This leaves too few givens for a single solution.
        for (int i = 0; i < 81 && removed < 12; i++) {
            if (fewer[i] != 0) {
                fewer[i] = 0;
                removed++;
            }
        }
        assertFalse("more than one solution", unique(fewer, new byte[81]));
        int[] clash = new int[81];
        // Two given 5s side by side in row 0, so no solution can exist.
        clash[0] = 0x15;
        clash[1] = 0x15;
        assertFalse(unique(clash, new byte[81]));
    }

    @Test
    public void theHintNamesACellThatFollowsFromTheCorrectEntries() throws Exception {
        Object board = board(0, 0);
        int[] values = values(board);
        byte[] solution = solution(board);
        Object grid = Game.field(board, "cells");
        int[] trail = (int[]) Game.field(board, "slots");
        int free = 0;
        while (values[free] != 0) {
            free++;
        }
        int wrong = free + 1;
        while (values[wrong] != 0) {
            wrong++;
        }
        // One correct entry and one wrong one. The hint must ignore the wrong one.
        values[free] = solution[free];
        values[wrong] = solution[wrong] % 9 + 1;
        for (int n = 0; n < 5; n++) {
            int cell = (Integer) game.call("SudokuGame2", "solveCandidates", trail, grid);
            // The hint may only name a cell that does not yet hold its solution digit.
            assertTrue(cell >= 0 && (values[cell] & 0xF) != solution[cell]);
            assertTrue("cell " + cell + " follows", follows(values, solution, cell));
            // Filled correctly so that the next call names another cell.
            values[cell] = solution[cell];
        }
        for (int i = 0; i < 81; i++) {
            values[i] = (values[i] & 0x10) | solution[i];
        }
        // Every cell is correct except one, which is left empty.
        values[free] = 0;
        assertEquals("the trail is used up", -1, game.call("SudokuGame2", "solveCandidates", trail, grid));
        // With a trail of all -1, the one empty cell becomes the hint.
        java.util.Arrays.fill(trail, -1);
        assertEquals(free, game.call("SudokuGame2", "solveCandidates", trail, grid));
    }

    /** The cell's digit is the one left to it, or the digit's one place in a row, column or box,
     *  counting the correct entries only. */
    private static boolean follows(int[] values, byte[] solution, int cell) {
        int[] v = new int[81];
        for (int i = 0; i < 81; i++) {
            // Wrong entries count as empty here.
            v[i] = (values[i] & 0xF) == solution[i] ? solution[i] : 0;
        }
        int left = 0;
        for (int d = 1; d <= 9; d++) {
            left += allowed(v, cell, d) ? 1 : 0;
        }
        // Only one digit fits the cell.
        if (left == 1) {
            return true;
        }
        int d = solution[cell];
        // Unit 0 is the row, 1 the column and 2 the box.
        for (int unit = 0; unit < 3; unit++) {
            int places = 0;
            for (int i = 0; i < 81; i++) {
                // i / 27 gives the band of three rows and i % 9 / 3 the stack of three columns.
                // Cell 40 gives 1 and 1, which is the centre box.
                boolean same = unit == 0 ? i / 9 == cell / 9 : unit == 1 ? i % 9 == cell % 9
                        : i / 27 == cell / 27 && i % 9 / 3 == cell % 9 / 3;
                if (same && v[i] == 0 && allowed(v, i, d)) {
                    places++;
                }
            }
            if (places == 1) {
                return true;
            }
        }
        return false;
    }

    private static boolean allowed(int[] v, int cell, int d) {
        for (int i = 0; i < 81; i++) {
            if (i != cell && v[i] == d && (i / 9 == cell / 9 || i % 9 == cell % 9
                    || (i / 27 == cell / 27 && i % 9 / 3 == cell % 9 / 3))) {
                return false;
            }
        }
        return true;
    }
}
