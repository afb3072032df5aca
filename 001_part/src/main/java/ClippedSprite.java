public final class ClippedSprite
extends Widget {
    public CharBuffer buffer;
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
        this.count = 1;
    }

    public final void paint(MovingSprite sprite) {
        CharBuffer buf = this.buffer;
        Pair m = this.model;
        int bl = buf.digits[0] == 0 ? 1 : 0;
        if (bl != 0) return;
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
            short row0 = this.firstRow;
            byte md = this.mode;
            short[] fr = this.frames;
            Pair pp = m;
            if (pp == null) return;
            byte h0 = ((ScoreData)pp.second).flags[0];
            int bh0 = h0;
            int bh = h0 + SudokuGame2.getLineSpacing(pp);
            short ax = (short)(x0 + sprite.originX);
            short fo = sprite.originY;
            short ay = (short)(y0 + fo);
            boolean vis = ax >= sprite.clipX && (short)(ax + w - 1) <= (short)(sprite.clipX + sprite.clipWidth - 1);
            short via = sprite.clipY;
            short vib = (short)(sprite.clipY + sprite.clipHeight - 1);
            short atx = (short)(ay + h - 1);
            // rows lying above the clip area are skipped
            int skip = via - ay;
            int start = row0;
            int startY = ay;
            if (skip > 0) {
                startY = ay + skip;
                if (skip > h0) {
                    start = row0 + 1 + (skip - h0) / bh;
                    bh0 = bh;
                }
            }
            if (start > cnt - 1) return;
            short end = atx;
            if (atx > vib) {
                end = vib;
            }
            int i = start - row0;
            int i2 = bh * i;
            short draw_y = (short)(ay - sprite.originY + i2);
            int vd = startY - fo;
            int vf = end - fo;
            int i3 = start;
            int bvc = y0 + i2;
            int ve = bvc + bh0;
            do {
                boolean bv2 = vis && bvc >= vd && ve - 1 <= vf;
                sprite.unclipped = bv2;
                short x = (short)(x0 + SudokuGame2.computeOffset(md, w, fr[i3]));
                int o0 = offs[i3];
                int slen = offs[i3 + 1] - offs[i3];
                SudokuGame2.drawText(sprite, buf, x, draw_y, o0, slen, m);
                draw_y = (short)(draw_y + bh);
                bvc = ve;
                ++i3;
                ve += bh;
            } while (i3 < cnt && bvc <= vf);
            sprite.unclipped = false;
            return;
        }
        short x0 = this.left;
        short y0 = this.top;
        short w = this.width;
        short h = this.height;
        byte md = this.mode;
        int tlen = SudokuGame2.strLength(this.buffer.digits);
        short f0 = this.frames[0];
        if (buf.digits[0] == 0) return;
        short ax = (short)(x0 + sprite.originX);
        short ay = (short)(y0 + sprite.originY);
        short vb1 = sprite.clipX;
        short vc1 = sprite.clipY;
        short vd1 = sprite.clipWidth;
        short ve1 = sprite.clipHeight;
        if (ax >= vb1 && ay >= vc1 && (short)(ax + w - 1) <= (short)(vb1 + vd1 - 1) && (short)(ay + h - 1) <= (short)(vc1 + ve1 - 1)) {
            sprite.unclipped = true;
        } else {
            boolean vf1 = ax + w >= vb1 && ay + h >= vc1 && vb1 + vd1 >= ax && vc1 + ve1 >= ay;
            if (!vf1) return;
        }
        short dx = (short)(x0 + SudokuGame2.computeOffset(md, w, f0));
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
