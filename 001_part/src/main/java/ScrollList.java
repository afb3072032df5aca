/**
 * A list that moves its scroller container to bring items into view, with optional next and
 * previous arrow toggles. readFrom loads the layout from a ParseContext. dispatch turns direction
 * events into a step of -1 or 1, presses the matching arrow and, for code -119, scrolls.
 * moveSelection uses compareItem to pick the item to bring in, moves the scroller by that item,
 * then refreshes the arrows and posts -111.
 */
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
        // Fields are read in stream order, so this order must match the order in which the data
        // was written.
        this.forward = SudokuGame2.readByte(context.reader) != 0;
        this.reversed = SudokuGame2.readByte(context.reader) != 0;
        this.visibleRows = SudokuGame2.readInt(context.reader);
        this.itemCount = SudokuGame2.readInt(context.reader);
        // The array is sized by itemCount, but only the first visibleRows entries are read.
        // visibleRows must not exceed itemCount, and any later slots stay null.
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
                boolean enabled = arg != 0;
                // -128 sets both arrows from arg and returns false, reporting the event as not
                // handled.
                SudokuGame2.setFlags(enabled, false, true, this.nextArrow);
                SudokuGame2.setFlags(enabled, false, true, this.prevArrow);
            }
            return false;
        }
        if (code == -125) {
            boolean onNext = this.nextArrow != null && SudokuGame2.hasChild(source, this.nextArrow);
            boolean onPrev = this.prevArrow != null && SudokuGame2.hasChild(source, this.prevArrow);
            if ((arg == 0 || 2 == arg) && (onNext || onPrev)) {
                SudokuGame2.postEvent(this, -111, 1, this);
            }
        } else if (code == -121 || code == -120 || code == -119) {
            // A forward list steps on args 1 and 2, any other list on 3 and 4. For example, arg 2
            // on a forward list gives step 1 and presses the next arrow.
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
                    // The arrow is set with false for -121 and with true for -120 and -119.
                    // Without arrows, only -121 posts the event.
                    boolean z = -121 != code;
                    SudokuGame2.setToggle(z, arrow);
                } else if (-121 == code) {
                    SudokuGame2.postEvent(this, -111, 1, this);
                }
                // Only -119 moves the list; -121 and -120 only update the arrows.
                if (code == -119) {
                    this.scroll(step);
                }
                return true;
            }
            // Keys that give no step go to the acceptsKey hook, which returns false here, before
            // Container handling.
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
        // The previous arrow shows when compareItem puts a negative value in p[1], and the next
        // arrow when it puts a positive one.
        SudokuGame2.compareItem(p, SudokuGame2.getItemCount(this), false, this.scroller);
        SudokuGame2.setVisible(p[1] < 0, this.prevArrow);
        SudokuGame2.compareItem(p, SudokuGame2.getScrollIndex(this), true, this.scroller);
        SudokuGame2.setVisible(p[1] > 0, this.nextArrow);
    }

    public void moveSelection(int dir, boolean fromUser) {
        int target = -1;
        short[] p = new short[2];
        Widget[] items = this.items;
        // Any dir other than 1 scans backward from the last visible row.
        if (dir == 1) {
            int i = 0;
            while (i < this.visibleRows) {
                SudokuGame2.compareItem(p, items[i], true, this.scroller);
                if (p[1] > 0) {
                    target = i;
                    break;
                }
                ++i;
            }
        } else {
            int i = this.visibleRows - 1;
            while (i >= 0) {
                SudokuGame2.compareItem(p, items[i], false, this.scroller);
                if (p[1] < 0) {
                    target = i;
                    break;
                }
                --i;
            }
        }
        // If no item is found, the scroller, the arrows and the listeners are left untouched.
        if (target < 0) {
            return;
        }
        if (items[target] instanceof ClippedSprite) {
            Pair model = ((ClippedSprite)items[target]).model;
            byte height = ((ScoreData)model.second).metrics[0];
            // Text rows move by one line; height 10 and spacing 2 with dir -1 move the scroller by
            // -12.
            int delta = dir * (SudokuGame2.getLineSpacing(model) + height);
            SudokuGame2.moveBy((short)0, (short)delta, this.scroller);
        } else {
            SudokuGame2.setPositionFromArray(items[target], dir == 1, this.scroller);
        }
        this.updateArrows();
        SudokuGame2.postEvent(this, -111, 0, this);
    }

    public boolean acceptsKey(int key, int arg) {
        return false;
    }
}
