/*
 * Builds in sink a path made of '/', the given name and '.', then opens it. If an input stream
 * results, it reads two header ints, a chunk size and a total size, and counts their 8 bytes in
 * headerLength. Both sizes are 4096 while those ints are read; afterwards remaining starts at the
 * chunk size and the rest of the header is skipped.
 */
import java.io.InputStream;

public final class StreamReader extends StreamBase {
    public InputStream input;
    public int chunkSize;
    public int totalSize;
    public CharBuffer sink;
    public int remaining;
    public int offset;
    public byte[] header = new byte[4];
    public int headerLength;

    public StreamReader(CharBuffer name) {
        this.sink = new CharBuffer();
        CharBuffer sb = this.sink;
        CharBuffer base = Engine.fromChar((short) 47);
        CharBuffer path = Engine.appendShorts(name.digits, base);
        Engine.copyAx(Engine.appendShorts(Engine.fromChar((short) 46).digits, path), sb);
        Engine.open(0, this);
        if (this.input != null) {
            this.totalSize = 4096;
            this.chunkSize = this.totalSize;
            int size = Engine.readInt(this);
            int total = Engine.readInt(this);
            this.headerLength += 8;
            // A chunk size of 0, or one larger than the total, falls back to the total; for
            // example, size 0 with total 5000 gives chunkSize 5000.
            if (size == 0 || total < size) {
                size = total;
            }
            this.chunkSize = size;
            this.totalSize = total;
            this.remaining = size;
            Engine.skipHeader(0, this);
        }
    }
}
