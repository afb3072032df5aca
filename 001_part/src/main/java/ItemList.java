/**
 * Selectable list whose rows are Toggle items; selected holds the current row, or -1 when there is
 * none. Moving the selection skips disabled rows when skipDisabled is set, and either wraps or
 * stops at the ends depending on wrapping. updateArrows enables the next and previous arrows only
 * when an enabled row lies beyond the selection. Key and child events select rows through
 * selectItem.
 */
public final class ItemList extends ScrollList {

    public boolean wrapping;
    public int selected;
    public boolean skipDisabled;
    public int savedSelection;

    public ItemList() {
        selected = -1;
        savedSelection = -1;
        skipDisabled = true;
        forward = false;
    }

    public final void scroll(int paramCount) {
        moveSelection(paramCount, true);
        return;
    }

    public final void readFrom(ParseContext ctx) {
        super.readFrom(ctx);
        int sel = SudokuGame2.readInt(ctx.reader);
        skipDisabled = SudokuGame2.readByte(ctx.reader) != 0;
        wrapping = SudokuGame2.readByte(ctx.reader) != 0;
        // A negative stored index leaves the list with no selection.
        if(sel >= 0) {
            SudokuGame2.selectItem(sel, false, false, true, this);
        }
    }

    public final Widget resolve() {
        if (selected == -1) return this;
        return SudokuGame2.getEntry(this.selected, this).resolve();
    }

    public final boolean dispatch(Widget w, int v, int id) {
        if (-124 == v) {
            int i = 0;
            // Event -124 selects the visible row that contains w and reports it as event -111 with
            // the same id; the event then goes on to ScrollList in every case.
            for (; i < visibleRows; i++) {
                 if (SudokuGame2.hasChild(w, SudokuGame2.getEntry(i, this))) {
                     SudokuGame2.selectItem(i, false, false, true, this);
                     SudokuGame2.dispatchEvent(this, -111, id, this);
                     break;
                 }
            }
        }
        return super.dispatch(w, v, id);
    }

    public final void updateArrows() {
        if(nextArrow == null) {
            return;
        }
        if(wrapping) {
             SudokuGame2.setFlag(true, nextArrow);
             SudokuGame2.setFlag(true, prevArrow);
            return;
        }
        int sel = this.selected;
        int i = 0;
        int lastEnabledIdx = -1;
        int firstEnabledIdx = -1;
        int iv = this.visibleRows - 1;
        for (; i < visibleRows; i++) {
            if (firstEnabledIdx == -1 && ((Toggle) items[i]).on) {
                firstEnabledIdx = i;
            }
            if (lastEnabledIdx == -1 && ((Toggle) items[iv - i]).on) {
                lastEnabledIdx = iv - i;
            }
            // -1 is all ones in binary, so the OR differs from -1 only once both ends have been
            // found.
            if ((firstEnabledIdx | lastEnabledIdx) != -1) {
               break;
            }
        }
        Toggle ls = nextArrow;
        SudokuGame2.setFlag(sel < lastEnabledIdx, ls);
        ls = prevArrow;
        if (sel > firstEnabledIdx) {
            SudokuGame2.setFlag(true, ls);
            return;
        }
        SudokuGame2.setFlag(false, ls);
        return;
    }

    public final void moveSelection(int delta, boolean select) {
        int cur = this.selected;
        int idx = cur;
        int size = visibleRows;
        boolean isCircular = wrapping;
        boolean checkEnabled = skipDisabled;

        do {
            idx += delta;
            int checkIdx = idx;
            // Example with 5 rows, selection at 4 and delta 1 without wrapping: idx wraps to 0,
            // which differs from the unwrapped 5, so it falls back to 4, or to the old selection
            // when row 4 is disabled. With wrapping, the search stops when it returns to the start
            // row.
            if(idx < 0) idx = size - 1;
            if(idx >= size) idx = 0;

            if (isCircular) {
                if (idx == cur) {
                    break;
                }
            } else if(idx != checkIdx) {
                idx = checkIdx - delta;
                if (checkEnabled && !((Toggle) items[idx]).on) {
                    idx = this.selected;
                }
                break;
            }
        } while (checkEnabled && !((Toggle) items[idx]).on);

        if(select) {
            // savedSelection is put back into selected before selectItem moves to the new row.
            int sel = this.savedSelection;
            if (sel != this.selected) {
                this.selected = sel;
            }
            SudokuGame2.selectItem(idx, true, true, false, this);
            return;
        }
        this.selected = idx;
    }

    public final boolean acceptsKey(int k, int key) {
        for (int i = 0; i < visibleRows; i++) {
            Toggle it = ((Toggle) items[i]);
            // A row matches when its selected value equals key and it is either enabled or
            // disabled rows are not being skipped; the first match is selected.
            if (!it.on && skipDisabled || key != it.selected) {
                continue;
            }
            SudokuGame2.selectItem(i, true, true, true, this);
            SudokuGame2.setToggle(k != -121, it);
            return true;
        }
        return false;
    }
}
