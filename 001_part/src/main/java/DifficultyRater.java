/**
 * Rates the current board once, on the first tick after a menu exists, by counting cells flagged
 * as givens and building a SudokuSolver from the grid. Fewer than 22 givens rates 3, a full grid
 * rates 4, a digit given twice in one unit rates 2, and otherwise Engine.solve decides between 1
 * and 0. A rating of 1 also switches to the solved page, sets the board's phase and unlocks an
 * entry. The rating is then applied to the mode state and the chosen page is shown. load binds two
 * labels to their text and registers the controller with the screen ticker, which drives onTick.
 */
public final class DifficultyRater extends ScreenController {
    /**
     * Stays 5 until the first rating replaces it with a value from 0 to 4.
     */
    public byte difficulty = 5;
    public boolean rated;

    public final void onTick(int time, int delta) {
        // Rating runs at most once, because rated is set at the end of this block and is never
        // cleared here.
        if (this.menu != null && !this.rated) {
            Engine screen = (Engine) Engine.cache.screen;
            GameBoard board = screen.currentRecord;
            Store page = screen.resultPage;
            Grid grid = board.cells;
            SudokuSolver sudokuSolver = new SudokuSolver(grid.cellValues, grid.cellFlags);
            int counter = 0;
            for (int i = 0; i < 81; i++) {
                // Bit 4 (value 16) marks a cell as a given, and the duplicate check below compares
                // the low four bits with the digits 1 to 9.
                if ((grid.cellValues[i] & 16) >> 4 != 0) {
                    counter++;
                }
            }
            final int solverDifficulty;
            // Neither of these two cases runs the duplicate check or the solver.
            if (counter < 22) {
                solverDifficulty = 3;
            } else if (counter == 81) {
                solverDifficulty = 4;
            } else {
                // no digit may appear twice in a block, row or column
                boolean uniqueSolution = true;
                int regionClueCount = 0;
                int columnClueCount = 0;
                int rowClueCount = 0;
                int j = 0;
                while (j < 9) {
                    int n = 1;
                    while (n <= 9) {
                        int k = 0;
                        while (k < 9) {
                            // The same units table serves all three counters: [j][k][1] feeds the
                            // region count, [j][k][0] feeds the row count, and [k][j][0], with the
                            // indices swapped, feeds the column count.
                            if ((sudokuSolver.puzzle[sudokuSolver.units[j][k][1]] & 16) >> 4 != 0 &&
                                    (sudokuSolver.puzzle[sudokuSolver.units[j][k][1]] & 15) == n) {
                                regionClueCount++;
                            }
                            if ((sudokuSolver.puzzle[sudokuSolver.units[j][k][0]] & 16) >> 4 != 0 &&
                                    (sudokuSolver.puzzle[sudokuSolver.units[j][k][0]] & 15) == n) {
                                rowClueCount++;
                            }
                            if ((sudokuSolver.puzzle[sudokuSolver.units[k][j][0]] & 16) >> 4 != 0 &&
                                    (sudokuSolver.puzzle[sudokuSolver.units[k][j][0]] & 15) == n) {
                                columnClueCount++;
                            }
                            k++;
                        }
                        // The counters are reset for each digit, so a count above 1 means digit n
                        // is given twice in unit j; for example, two givens of 5 in one row rate
                        // the puzzle 2 without calling the solver.
                        if (regionClueCount > 1 || columnClueCount > 1 || rowClueCount > 1) {
                            uniqueSolution = false;
                            break;
                        }
                        regionClueCount = 0;
                        columnClueCount = 0;
                        rowClueCount = 0;
                        n++;
                    }
                    if (!uniqueSolution) {
                        break;
                    }
                    j++;
                }
                if (!uniqueSolution) {
                    solverDifficulty = 2;
                } else if (Engine.solve(sudokuSolver)) {
                    solverDifficulty = 1;
                } else {
                    solverDifficulty = 0;
                }
            }
            this.difficulty = (byte) solverDifficulty;
            // A rating of 1 swaps the page shown below for solvedPage, moves the board to phase 2
            // and sets unlocked[1] before the screen update.
            if (this.difficulty == 1) {
                page = screen.solvedPage;
                board.phase = 2;
                screen.unlocked[1] = true;
                screen.onEnter();
            }
            Engine.applyModeState(this);
            Engine.updateScreen(page, (byte) 1, screen);
            this.rated = true;
        }
        // The parent tick runs on every call, whether the board has been rated or not.
        super.onTick(time, delta);
    }

    /**
     * Binds data 6 to label 4 and data 13 to label 5 before the parent load, then applies the mode
     * state and registers with the screen ticker.
     */
    public final void load() {
        ClippedSprite label = (ClippedSprite) Engine.getData(4, this.target);
        Engine.initSequence((CharBuffer) Engine.getData(6, this.target), label);
        ClippedSprite label2 = (ClippedSprite) Engine.getData(5, this.target);
        Engine.initSequence((CharBuffer) Engine.getData(13, this.target), label2);
        super.load();
        Engine.applyModeState(this);
        Engine.registerTimer(this, Engine.cache.screen.ticker);
    }

    public DifficultyRater(byte stage) {
        super(stage);
    }
}
