/**
 * Base for tiles, holding cell coordinates and a data array that starts as null.
 */
public abstract class Tile {
    public short cellX;
    public short cellY;
    public byte[] data;

    public Tile() {
        this.data = null;
    }
}
