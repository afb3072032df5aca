/**
 * A widget that reads an image tile and a flip-flag byte from a parse context, then paints that
 * tile into its own bounds. loadFrom must run before paint: bit 0 of the flag byte sets horizontal
 * flipping and bit 1 sets vertical flipping. paint draws nothing without a tile, and uses the
 * flipped draw call only when a flag is set.
 */
public class FlippableSprite extends Widget
{
    public Tile image;
    public boolean horizontalFlip;
    public boolean verticalFlip;

    public void loadFrom(ParseContext ctx)
    {
        SudokuGame2.readHeader(ctx, this);
        image = (Tile)SudokuGame2.readObject((byte) -22, true, false, ctx);

        byte flag = SudokuGame2.readByte(ctx.reader);
        horizontalFlip = ((flag & 0x01) != 0);
        verticalFlip = ((flag & 0x02) != 0);
    }

    public void paint(MovingSprite sprite)
    {
        Tile image = this.image;
        if (image == null)
            return;

        if (horizontalFlip || verticalFlip) {
            SudokuGame2.drawFlippedImage(image, image.cellX, image.cellY, (short)0, (short)0, (short)(horizontalFlip ? 1 : 0), (short)(verticalFlip ? 1 : 0),
                    image.cellX, image.cellY, left, top, width, height, sprite);

        } else {
            SudokuGame2.drawClippedImage(image, left, top, (short)0, (short)0, width, height, sprite);
        }
    }
}
