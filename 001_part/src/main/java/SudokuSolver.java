/**
 * Sets up the state for solving a 9 by 9 Sudoku. It builds index tables for the cells of each row
 * and each 3 by 3 block, loads starting digits from the puzzle, and gives every cell all nine
 * candidates. In check mode it keeps only the givens that match the solution and empties the rest,
 * so later work starts from correct digits only.
 */
public final class SudokuSolver {
    public int pivotCell;
    public int boxSize;
    // bitmap of the candidates still possible for each cell
    public int[] candidateMasks;
    public boolean checkMode;
    public byte[] solution;
    public int[] puzzle;
    // cell indices per unit: [unit][position][0] = row, [unit][position][1] = block
    public int[][][] units = new int[9][9][2];
    public boolean solved;
    public int lastFilled;
    public int[] trail;
    // current digit of each cell, 0 if empty
    public int[] values;
    public boolean contradiction;
    public int[] counts;

    /**
     * Runs without check mode and without a trail, going through the private constructor.
     */
    public SudokuSolver(int[] puzzle, byte[] solution) {
        this(puzzle, solution, false);
    }

    private SudokuSolver(int[] puzzle, byte[] solution, boolean checkMode) {
        this(puzzle, solution, checkMode, null);
    }

    public SudokuSolver(int[] puzzle, byte[] solution, boolean checkMode, int[] trail) {
        this.candidateMasks = new int[81];
        this.values = new int[81];
        this.counts = new int[81];
        this.checkMode = checkMode;
        this.lastFilled = -1;
        this.trail = trail;
        this.pivotCell = -1;
        this.boxSize = 3;
        this.puzzle = puzzle;
        this.solution = solution;
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                // Row unit entries map row and column to a cell index, so row 2, column 4 gives 2
                // * 9 + 4 = 22.
                this.units[row][col][0] = row * 9 + col;
            }
        }
        int block = -1;
        for (int blockRow = 0; blockRow < 3; blockRow++) {
            for (int blockCol = 0; blockCol < 3; blockCol++) {
                // This is the top-left cell of the block. For example, blockRow 1 and blockCol 2
                // give 27 + 6 = 33, and blocks are numbered 0 to 8 across each band.
                int start = blockRow * 9 * 3 + blockCol * 3;
                block++;
                int position = -1;
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        position++;
                        // Each block lists its cells row by row. The middle block, which starts at
                        // 30, gets 30, 31, 32, 39, 40, 41, 48, 49 and 50.
                        this.units[block][position][1] = start + col + row * 9;
                    }
                }
            }
        }
        for (int i = 0; i < 81; i++) {
            // Only the low 4 bits of a puzzle entry hold the digit, and any higher bits are
            // ignored.
            int value = puzzle[i] & 0xF;
            if (this.checkMode) {
                // A given that differs from the solution is cleared to 0, so a 5 where the
                // solution has a 3 starts empty.
                if (value == this.solution[i]) {
                    this.values[i] = value;
                } else {
                    this.values[i] = 0;
                }
            } else {
                this.values[i] = value;
            }
            // 511 has its nine low bits set, one bit for each digit as a candidate.
            this.candidateMasks[i] = 511;
            this.counts[i] = 0;
        }
    }
}
