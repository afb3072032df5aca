/**
 * Holds the state of one 9 by 9 board: per-cell arrays of 81 flags, answers and sprites, a grid,
 * list heads and links, and counters for errors and moves. A new board has no selected cell,
 * zeroed answers and counters, and a score of 24 for both its maximum and initial values.
 */
public final class Board extends Container {
    public Pair boxHeads;
    public int filled;
    public Pair rowHeads;
    public boolean[] locked;
    public Pair sideHead;
    public byte[][] noteBuffer;
    public boolean[] conflicts;
    public int[] answers = new int[81];
    public Grid grid;
    public Pair tailHead;
    public FlippableSprite[] cellSlots;
    public boolean[] revealed;
    public short initialScore;
    public boolean completed;
    public boolean[] marked;
    public short errorCount;
    public short moveCount;
    public Tile cursorLink;
    public Pair cellValues;
    public int selectedCell;
    public Tile redoLink;
    public ClippedSprite[] moves;
    public Pair focusHead;
    public short maxScore;
    public Tile undoLink;

    public Board() {
        // Notes are kept in 11 rows of 50 bytes each.
        this.noteBuffer = new byte[11][50];
        this.revealed = new boolean[81];
        this.conflicts = new boolean[81];
        this.marked = new boolean[81];
        this.locked = new boolean[81];
        this.cellSlots = new FlippableSprite[81];
        this.moves = new ClippedSprite[81];
        // -1 means no cell is selected, because cell indices run from 0 to 80.
        this.selectedCell = -1;
        for (int i = 0; i < this.answers.length; i++) {
            this.answers[i] = 0;
        }
        this.errorCount = 0;
        this.moveCount = 0;
        this.maxScore = 24;
        this.initialScore = 24;
    }
}
