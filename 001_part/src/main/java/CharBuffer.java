/**
 * Holds text as an array of short character codes in digits, filled by SudokuGame2.setShortRange
 * from an array slice, another buffer or a formatted number. equals compares contents through
 * SudokuGame2.equalsString rather than identity.
 */
public final class CharBuffer {
    public short[] digits;

    public CharBuffer() {
        short[] tmp = new short[]{0};
        // A one-element array copied with a length of zero gives an empty buffer.
        SudokuGame2.setShortRange(tmp, 0, 0, this);
    }

    public CharBuffer(short[] src) {
        SudokuGame2.setShortRange(src, 0, SudokuGame2.strLength(src), this);
    }

    public CharBuffer(CharBuffer src, int start, int count) {
        SudokuGame2.setShortRange(src.digits, start, count, this);
    }

    public CharBuffer(CharBuffer text) {
        SudokuGame2.setShortRange(text.digits, 0, SudokuGame2.strLength(text.digits), this);
    }

    public CharBuffer(byte value) {
        short[] tmp = new short[16];
        // The number lies at the end of the 16-slot array, from index first onward, so 16 - first
        // is its length; the int and short constructors work the same way.
        int first = SudokuGame2.formatInt(tmp, value);
        SudokuGame2.setShortRange(tmp, first, 16 - first, this);
    }

    public CharBuffer(int value) {
        short[] tmp = new short[16];
        int first = SudokuGame2.formatInt(tmp, value);
        SudokuGame2.setShortRange(tmp, first, 16 - first, this);
    }

    public CharBuffer(short value) {
        short[] tmp = new short[16];
        int first = SudokuGame2.formatInt(tmp, value);
        SudokuGame2.setShortRange(tmp, first, 16 - first, this);
    }

    public final boolean equals(Object o) {
        if (o instanceof CharBuffer) {
            boolean same = SudokuGame2.equalsString((CharBuffer)o, this);
            return same;
        }
        return false;
    }
}
