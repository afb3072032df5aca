/**
 * Groups child widgets in a linked list that starts at firstChild, and focuses, paints, commands
 * and loads them as a unit. Children are drawn through a shifted origin, so their coordinates are
 * relative to the container minus a scroll origin. When centered is set, drawing is also clipped
 * to the content area.
 */
public class Container extends Widget {

    public Widget firstChild;
    public Widget child;
    public byte align;
    public short originX;
    public short originY;
    public boolean centered;

    public Container() {
        align = -1;
    }

    public final void setFocus(boolean focused) {
        super.setFocus(focused);
        for (Widget w = firstChild; w != null; w = w.next) {
            w.setFocus(focused);
        }

        // The focus event goes out only after every child has been updated.
        SudokuGame2.dispatchEvent(this, -122, focused ? 1 : 0, this);
    }

    public final void paint(MovingSprite c) {
        // Example: left 10 and originX 4 shift children right by 6 pixels; the same amount is
        // subtracted at the end so the caller's origin is restored.
        short left = (short)(this.left - this.originX);
        short top = (short)(this.top - this.originY);
        c.originX += left;
        c.originY += top;

        if(centered) {
            // The current clip is converted into this container's local coordinates and
            // intersected with the rectangle at originX, originY of this width and height;
            // children are skipped when nothing is visible, and the old clip is put back
            // afterwards.
            short clipX = (short)(c.clipX - c.originX);
            short clipY = (short)(c.clipY - c.originY);
            short cw = c.clipWidth;
            short ch = c.clipHeight;
            short x = this.originX;
            short y = this.originY;
            short w = this.width;

            int right = clipX + cw;
            int innerRight = x + w;
            int bottom = clipY + ch;
            int innerBottom = y + height;

            if(clipX > x) x = clipX;
            if(clipY > y) y = clipY;
            if(right < innerRight) innerRight = right;
            if(bottom < innerBottom) innerBottom = bottom;

            short visibleW = (short)(innerRight - x);
            short visibleH = (short)(innerBottom - y);

            if(visibleW > 0 && visibleH > 0) {
                SudokuGame2.setClip(x, y, visibleW, visibleH, c);
                SudokuGame2.paintChildren(c, this);
                SudokuGame2.setClip(clipX, clipY, cw, ch, c);
            }
        } else {
            SudokuGame2.paintChildren(c, this);
        }

        c.originX = (short)((short)(-left) + c.originX);
        c.originY = (short)((short)(-top) + c.originY);
    }

    public void readFrom(ParseContext ctx) {
        SudokuGame2.readHeader(ctx, this);
        // Fields are read in this fixed order to match the stream layout, and children are
        // attached in stream order.
        originX = SudokuGame2.readShort(ctx);
        originY = SudokuGame2.readShort(ctx);
        centered = SudokuGame2.readByte(ctx.reader) != 0;
        align = SudokuGame2.readByte(ctx.reader);
        short childCount = SudokuGame2.readShort(ctx);
        for (int i = 0; i < childCount; i++) {
            SudokuGame2.attach(this, (Widget) SudokuGame2.readObject((byte)-59, true, false, ctx));
        }
    }

    public final void onCommand(int type, boolean set, Oscillator data) {
        // Only command 6 is passed to every child; every command then goes on to Widget's
        // handling.
        if (type == 6) {
            for (Widget w = firstChild; w != null; w = w.next) {
                w.onCommand(type, set, data);
            }
        }
        super.onCommand(type, set, data);
    }
}
