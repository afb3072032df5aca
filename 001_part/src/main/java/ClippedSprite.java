/**
 * Draws a text buffer inside the widget's box, trimmed to the clip rectangle of the MovingSprite
 * it paints into. When enabled with more than one row, it draws row by row: offsets slice each row
 * out of buffer, frames sets each row's alignment, and sprite.unclipped is set only for rows lying
 * fully inside the clip. Otherwise it draws the whole text as one line. onShow and onHide add it
 * through SudokuGame2.showSprite or remove it through SudokuGame2.hideSprite when it is enabled.
 */
public final class ClippedSprite
extends Widget {
    public CharBuffer buffer;
    /**
     * Start index of each row in buffer; row r spans offsets[r] to offsets[r+1], so the array
     * needs count + 1 entries.
     */
    public short[] offsets;
    public short count;
    public short[] frames;
    public short firstRow;
    public Pair model;
    public boolean enabled;
    public short height2;
    public byte mode = 0;

    public ClippedSprite() {
        this.buffer = new CharBuffer();
        // With count 1, paint takes the single-line path.
        this.count = 1;
    }

    public final void paint(MovingSprite sprite) {
        CharBuffer buf = this.buffer;
        Pair m = this.model;
        if (buf.digits[0] == 0) return;
        if (m == null) {
            return;
        }
        if (this.enabled && this.count > 1) {
            short[] offs = this.offsets;
            short cnt = this.count;
            short x0 = this.left;
            short y0 = this.top;
            short w = this.width;
            short h = this.height;
            short firstRow = this.firstRow;
            byte align = this.mode;
            short[] fr = this.frames;
            byte textHeight = ((ScoreData)m.second).metrics[0];
            int firstHeight = textHeight;
            int rowHeight = textHeight + SudokuGame2.getLineSpacing(m);
            short ax = (short)(x0 + sprite.originX);
            short originY = sprite.originY;
            short ay = (short)(y0 + originY);
            boolean vis = ax >= sprite.clipX && (short)(ax + w - 1) <= (short)(sprite.clipX + sprite.clipWidth - 1);
            short clipTop = sprite.clipY;
            short clipBottom = (short)(sprite.clipY + sprite.clipHeight - 1);
            short bottom = (short)(ay + h - 1);
            // rows lying above the clip area are skipped
            int skip = clipTop - ay;
            int start = firstRow;
            int startY = ay;
            if (skip > 0) {
                startY = ay + skip;
                // Rows are dropped only when the gap is larger than a whole text line. For
                // example, textHeight 10 and spacing 2 give rowHeight 12, and skip 30 starts
                // drawing at firstRow + 1 + 20 / 12 = firstRow + 2.
                if (skip > textHeight) {
                    start = firstRow + 1 + (skip - textHeight) / rowHeight;
                    firstHeight = rowHeight;
                }
            }
            if (start > cnt - 1) return;
            short end = bottom;
            if (bottom > clipBottom) {
                end = clipBottom;
            }
            int i = start - firstRow;
            int rowsY = rowHeight * i;
            short drawY = (short)(ay - sprite.originY + rowsY);
            // The clip bounds are turned back into local coordinates so they can be compared with
            // rowTop and rowBottom, which count from y0.
            int visibleTop = startY - originY;
            int visibleBottom = end - originY;
            int row = start;
            int rowTop = y0 + rowsY;
            int rowBottom = rowTop + firstHeight;
            do {
                // The do-while always draws at least one row. unclipped is true only for rows
                // wholly inside the clip, and it is reset after the loop.
                boolean inside = vis && rowTop >= visibleTop && rowBottom - 1 <= visibleBottom;
                sprite.unclipped = inside;
                short x = (short)(x0 + SudokuGame2.computeOffset(align, w, fr[row]));
                int offset = offs[row];
                int slen = offs[row + 1] - offs[row];
                SudokuGame2.drawText(sprite, buf, x, drawY, offset, slen, m);
                drawY = (short)(drawY + rowHeight);
                rowTop = rowBottom;
                ++row;
                rowBottom += rowHeight;
            } while (row < cnt && rowTop <= visibleBottom);
            sprite.unclipped = false;
            return;
        }
        short x0 = this.left;
        short y0 = this.top;
        short w = this.width;
        short h = this.height;
        byte align = this.mode;
        int tlen = SudokuGame2.strLength(this.buffer.digits);
        short frame = this.frames[0];
        if (buf.digits[0] == 0) return;
        short ax = (short)(x0 + sprite.originX);
        short ay = (short)(y0 + sprite.originY);
        short clipX = sprite.clipX;
        short clipY = sprite.clipY;
        short clipWidth = sprite.clipWidth;
        short clipHeight = sprite.clipHeight;
        // A box fully inside the clip draws unclipped. A box that only partly overlaps still
        // draws, with clipping, and one that misses the clip draws nothing.
        if (ax >= clipX && ay >= clipY && (short)(ax + w - 1) <= (short)(clipX + clipWidth - 1) && (short)(ay + h - 1) <= (short)(clipY + clipHeight - 1)) {
            sprite.unclipped = true;
        } else {
            boolean overlaps = ax + w >= clipX && ay + h >= clipY && clipX + clipWidth >= ax && clipY + clipHeight >= ay;
            if (!overlaps) return;
        }
        short dx = (short)(x0 + SudokuGame2.computeOffset(align, w, frame));
        SudokuGame2.drawText(sprite, buf, dx, y0, 0, tlen, m);
        sprite.unclipped = false;
    }

    public final void onShow() {
        if (this.visible && this.enabled) {
            SudokuGame2.showSprite(this);
        }
        super.onShow();
    }

    public final void onHide() {
        if (this.enabled && this.height2 != this.width) {
            SudokuGame2.hideSprite(this);
        }
    }
}
