/*
 * Builds an image byte buffer from the stream, loads it into image through loadImage, and keeps
 * the buffer in data only when the stream's keep flag is set.
 */
import javax.microedition.lcdui.Image;

public class ImageResource extends Tile {

    public Image image;

    public ImageResource() {
    }

    public void readFrom(ParseContext ctx) {
        int dataLen = SudokuGame2.readInt(ctx.reader);
        int imgLen = dataLen;
        short count = SudokuGame2.readShort(ctx);
        short numLen = SudokuGame2.readShort(ctx);
        boolean keepData = SudokuGame2.readByte(ctx.reader) != 0;
        int size = 33;
        // Example: count 2 gives a paletteLen of 6 plus 12, which is 18, so size becomes 51; with
        // count 0, paletteLen stays 0 and size stays 33.
        int paletteLen = count * 3;

        if (count > 0) {
            paletteLen += 12;
            size = 33 + paletteLen;
        }

        if (numLen > 0) {
            size += numLen + 12;
            imgLen = dataLen - (numLen + 4);
        }

        // The buffer holds size plus imgLen minus 3 bytes; for example, dataLen 100 with count and
        // numLen both 0 gives 130.
        byte[] result = new byte[size + (4 + imgLen - 21 + 10 + 4)];
        int offset = SudokuGame2.writeBuffer(ctx, 17, result, SudokuGame2.writeString("", result, 0)) + paletteLen;

        // numLen is written big-endian after two zero bytes.
        if (numLen > 0) {
            result[offset++] = 0;
            result[offset++] = 0;
            result[offset++] = (byte) (numLen >>> 8);
            result[offset++] = (byte) (numLen & 255);
            offset = SudokuGame2.writeBuffer(ctx, numLen + 4, result, SudokuGame2.writeString("", result, offset));
        }

        SudokuGame2.writeString("", result, SudokuGame2.writeBuffer(ctx, imgLen - 21, result,
                SudokuGame2.writeString("", result, SudokuGame2.writeBuffer(ctx, 4, result, offset))));
        byte[] pngData = (byte[]) SudokuGame2.readObject((byte) 3, false, false, ctx);
        SudokuGame2.loadImage(result, pngData, this);
        data = keepData ? result : null;
    }
}
