/**
 * Loads a tile, copies its cell position, builds the tile's image from the byte data that follows
 * it, and keeps the tile as frame.
 */
public final class CachedImage extends ImageResource {
    public Tile frame;

    public final void readFrom(ParseContext ctx) {

        Tile tile = (Tile) SudokuGame2.readObject((byte)-22, true, false, ctx);
        cellX = tile.cellX;
        cellY = tile.cellY;
        
        byte[] pngData = (byte[]) SudokuGame2.readObject((byte)3, false, false, ctx);
        SudokuGame2.loadTileImage(tile, pngData, this);
        frame = tile;
    }
}
