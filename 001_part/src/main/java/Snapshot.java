/**
 * Graphic that carries an array of short values and a source tile.
 */
public final class Snapshot extends Graphic {
    public short[] values;
    public Tile source;
}
