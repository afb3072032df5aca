public final class Board extends Container {
    public Layer backLayer;
    public int filledCount;
    public Layer cursorLayer;
    public boolean[] fixedCells;
    public Layer digitLayer;
    public byte[][] lineBuffers;
    public boolean[] errorCells;
    public int[] cellValues = new int[81];
    public Grid grid;
    public Layer hintLayer;
    public FlippableSprite[] cellSprites;
    public boolean[] highlightCells;
    public short cellWidth;
    public boolean editing;
    public boolean[] markedCells;
    public short offsetX;
    public short offsetY;
    public Tile cursorTile;
    public Layer frameLayer;
    public int selectedIndex;
    public Tile selectionTile;
    public Label[] cellLabels;
    public Layer markLayer;
    public short cellHeight;
    public Tile highlightTile;

    public Board() {
        this.lineBuffers = new byte[11][50];
        this.highlightCells = new boolean[81];
        this.errorCells = new boolean[81];
        this.markedCells = new boolean[81];
        this.fixedCells = new boolean[81];
        this.cellSprites = new FlippableSprite[81];
        this.cellLabels = new Label[81];
        this.selectedIndex = -1;
        for (int i = 0; i < this.cellValues.length; i++) {
            this.cellValues[i] = 0;
        }
        this.offsetX = 0;
        this.offsetY = 0;
        this.cellHeight = 24;
        this.cellWidth = 24;
    }
}
