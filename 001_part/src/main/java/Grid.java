/**
 * Holds one int value and one byte of flags for each of 81 cells.
 */
public final class Grid {
    public int[] cellValues = new int[81];
    public byte[] cellFlags = new byte[81];
}
