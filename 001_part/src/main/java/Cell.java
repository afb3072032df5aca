/**
 * Holds one grid cell's flags and mark; candidates start with the low eight bits set.
 */
public final class Cell {
    public short candidates;
    public boolean fixed;
    public SoundClip mark;
    public boolean highlighted;
    public boolean conflicting;

    public Cell() {
        candidates = 255;
    }

}
