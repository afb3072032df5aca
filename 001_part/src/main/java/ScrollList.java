public class ScrollList
extends Container {
    public Toggle nextArrow;
    public Toggle prevArrow;
    public Container scroller;
    public boolean forward = true;
    public boolean reversed;
    public int itemCount;
    public int visibleRows;
    public Widget[] items;

    public void readFrom(ParseContext context) {
        super.readFrom(context);
        this.nextArrow = (Toggle)SudokuGame2.readObject((byte)12, true, false, context);
        this.prevArrow = (Toggle)SudokuGame2.readObject((byte)12, true, false, context);
        this.scroller = (Container)SudokuGame2.readObject((byte)10, true, false, context);
        boolean bl = SudokuGame2.readByte(context.reader) != 0;
        this.forward = bl;
        bl = SudokuGame2.readByte(context.reader) != 0;
        this.reversed = bl;
        this.visibleRows = SudokuGame2.readInt(context.reader);
        this.itemCount = SudokuGame2.readInt(context.reader);
        this.items = new Widget[this.itemCount];
        int i2 = 0;
        while (i2 < this.visibleRows) {
            Widget root = (Widget)SudokuGame2.readObject((byte)-59, true, false, context);
            this.items[i2] = root;
            ++i2;
        }
        SudokuGame2.scrollList(this);
    }

    public boolean dispatch(Widget source, int code, int arg) {
        if (code == -114) {
            SudokuGame2.scrollList(this);
            return true;
        }
        if (code == -128) {
            if (this.nextArrow != null) {
                boolean imag = arg != 0;
                SudokuGame2.setFlags(imag, false, true, this.nextArrow);
                SudokuGame2.setFlags(imag, false, true, this.prevArrow);
            }
            return false;
        }
        if (code == -125) {
            boolean kna = this.nextArrow != null && SudokuGame2.hasChild(source, this.nextArrow);
            boolean knb = this.prevArrow != null && SudokuGame2.hasChild(source, this.prevArrow);
            if ((arg == 0 || 2 == arg) && (kna || knb)) {
                SudokuGame2.postEvent(this, -111, 1, this);
            }
        } else if (code == -121 || code == -120 || code == -119) {
            int step = 0;
            if (this.forward) {
                if (arg == 1) {
                    step = -1;
                } else if (arg == 2) {
                    step = 1;
                }
            } else if (arg == 3) {
                step = -1;
            } else if (arg == 4) {
                step = 1;
            }
            if (step != 0) {
                if (this.visibleRows <= 0) {
                    return true;
                }
                if (this.nextArrow != null) {
                    Toggle arrow = step == 1 ? this.nextArrow : this.prevArrow;
                    boolean z = -121 != code;
                    SudokuGame2.setToggle(z, arrow);
                } else if (-121 == code) {
                    SudokuGame2.postEvent(this, -111, 1, this);
                }
                if (code == -119) {
                    this.scroll(step);
                }
                return true;
            }
            if (this.acceptsKey(code, arg)) {
                return true;
            }
        }
        return super.dispatch(source, code, arg);
    }

    public void scroll(int delta) {
        this.moveSelection(delta, true);
    }

    public void updateArrows() {
        if (this.nextArrow == null) {
            return;
        }
        if (this.visibleRows <= 0) {
            return;
        }
        short[] p = new short[2];
        SudokuGame2.compareItem(p, SudokuGame2.getItemCount(this), false, this.scroller);
        Toggle prev = this.prevArrow;
        boolean bl = p[1] < 0;
        SudokuGame2.setVisible(bl, prev);
        SudokuGame2.compareItem(p, SudokuGame2.getScrollIndex(this), true, this.scroller);
        Toggle next = this.nextArrow;
        boolean bl2 = p[1] > 0;
        SudokuGame2.setVisible(bl2, next);
    }

    public void moveSelection(int dir, boolean fromUser) {
        int i2 = -1;
        short[] p = new short[2];
        Widget[] items = this.items;
        if (dir == 1) {
            int i3 = 0;
            while (i3 < this.visibleRows) {
                SudokuGame2.compareItem(p, items[i3], true, this.scroller);
                if (p[1] > 0) {
                    i2 = i3;
                    break;
                }
                ++i3;
            }
        } else {
            int i3 = this.visibleRows - 1;
            while (i3 >= 0) {
                SudokuGame2.compareItem(p, items[i3], false, this.scroller);
                if (p[1] < 0) {
                    i2 = i3;
                    break;
                }
                --i3;
            }
        }
        if (i2 < 0) {
            return;
        }
        if (items[i2] instanceof ClippedSprite) {
            Pair model = ((ClippedSprite)items[i2]).model;
            Container cont = this.scroller;
            byte n = ((ScoreData)model.second).flags[0];
            int delta = dir * (SudokuGame2.getLineSpacing(model) + n);
            SudokuGame2.moveBy((short)0, (short)delta, cont);
        } else {
            Container list = this.scroller;
            Widget form = items[i2];
            SudokuGame2.setPositionFromArray(form, dir == 1, list);
        }
        this.updateArrows();
        SudokuGame2.postEvent(this, -111, 0, this);
    }

    public boolean acceptsKey(int key, int arg) {
        return false;
    }
}
