package unnamed;

// The text of a document. Its lines each end after their '\n', so that
// the lines put together give back the whole text.
public final class TextBuffer {

    public int       length   = 0;
    char[]           chars    = new char[256];
    private int[]    starts   = new int[16];
    private int      lines    = 0;
    private int      position = 0;

    public synchronized final void insert( int at, char[] c, int offset, int count ) {
        if( this.length + count > this.chars.length ) {
            char[] grown = new char[(this.length + count) * 2];
            System.arraycopy(this.chars, 0, grown, 0, this.length);
            this.chars = grown;
        }
        System.arraycopy(this.chars, at, this.chars, at + count, this.length - at);
        System.arraycopy(c, offset, this.chars, at, count);
        this.length += count;
    }

    public synchronized final void delete( int at, int count ) {
        System.arraycopy(this.chars, at + count, this.chars, at, this.length - at - count);
        this.length -= count;
    }

    public synchronized final String substring( int start, int end ) {
        return new String(this.chars, start, end - start);
    }

    // Indexes the lines and gives their number.
    public synchronized final int lineCount() {
        this.lines = 0;
        for( int i = 0, start = 0; i < this.length; i++ )
            if( this.chars[i] == '\n' || i == this.length - 1 ) {
                if( this.lines == this.starts.length ) {
                    int[] grown = new int[this.lines * 2];
                    System.arraycopy(this.starts, 0, grown, 0, this.lines);
                    this.starts = grown;
                }
                this.starts[this.lines++] = start;
                start = i + 1;
            }
        return this.lines;
    }

    public synchronized final char[] line( int index ) {
        int start = this.starts[index];
        int end = index + 1 < this.lines ? this.starts[index + 1] : this.length;
        char[] c = new char[end - start];
        System.arraycopy(this.chars, start, c, 0, c.length);
        return c;
    }

    public synchronized final void seek( int position ) {
        this.position = position;
    }

    // Reads on from the position; past the end of the text it reads the end of a line.
    public synchronized final char read() {
        if( this.position < this.length ) return this.chars[this.position++];
        return '\n';
    }
}
