/**
 * Base for drawable widgets: a rectangle with left, top, width and height, a visibility flag, a
 * parent, and a next link for sibling lists. onCommand lets an Oscillator set position, size,
 * bounds or visibility. It can also read their current values into samples 4 and up, which
 * relative mode then adds as a base.
 */
public abstract class Widget extends Component {
	
    public Container parent;
    public short left;
    public short width;
    public Widget next;
    public short height;
    public short top;
    public boolean visible;

    public Widget() {
        visible = true;
    }

    public Widget resolve() {
        return this;
    }

    public boolean tryDispatch(Widget w, int event, int arg) {
        return false;
    }

    public boolean dispatch(Widget w, int event, int arg) {
        return false;
    }

    public void setFocus(boolean focused) {
            GameScreen screen;
        // Only a widget that is the screen's current focus triggers detachWidget when it loses
        // focus.
        if (!focused && (screen = SudokuGame2.cache.screen).focus == this) {
            SudokuGame2.detachWidget(screen, SudokuGame2.cache.screen);
        }
    }

    public abstract void paint(MovingSprite sprite);

    public void onCommand(int type, boolean set, Oscillator d) {

        if (set) {
            short x = 0;
            short y = 0;
            if (type == 1 || type == 2 || type == 3) {
				// Commands 1 to 3 read x and y from samples 0 and 1, adding samples 4 and 5 when
				// mode is nonzero.
				int b = d.samples[0];
                if(d.mode != 0) {
                    b += d.samples[4];
                }
                x = (short) b;
                b = d.samples[1];
                if(d.mode != 0) b += d.samples[5];
                y = (short) b;
            }

            switch (type) {
                case 3:
                    // Command 3 resizes around the current center: left 10 and width 40 with a new
                    // width of 20 give a new left of 10 + 20 - 10 = 20.
                    SudokuGame2.setBounds((short) (left + (width >> 1) - (x >> 1)),
                            (short) (top + (height >> 1) - (y >> 1)), x, y, this);
                    return;
                case 1:
                    SudokuGame2.moveTo(x, y, this);
                    return;
                case 2:
                    SudokuGame2.setSize(x, y, this);
                    return;
                case 4:
                    short[] rect;
                    if(d.mode != 0) {
                        rect = SudokuGame2.makeQuad((short) (d.samples[0] + d.samples[4]),
                            (short) (d.samples[1] + d.samples[5]),
                            (short) (d.samples[2] + d.samples[6]),
                            (short) (d.samples[3] + d.samples[7]));
                    } else {
                        rect = SudokuGame2.makeQuad((short) d.samples[0],
                        (short) d.samples[1], (short) d.samples[2], (short) d.samples[3]);
                    }
                    SudokuGame2.setBounds(rect[0], rect[1], rect[2], rect[3], this);
                    return;
                case 5:
                    boolean vis = false;
					int b = d.samples[0];
					if(d.mode != 0) b += d.samples[4];
                    // Visibility comes from the low bit only, so 2 hides and 3 shows.
                    if ((b & 1) != 0) vis = true;
                    SudokuGame2.setVisible(vis, this);
                    return;
                // Known set commands return here; other types fall through to Component.
                default:
                    break;
            }
        } else {

            switch(type) {
                case 5:
                    d.samples[4] = (visible ? 1 : 0);
                    return;
                case 3:
                case 2:
                    // Commands 2 and 3 both report width and height, matching the values they set.
                    d.samples[4] = width;
                    d.samples[5] = height;
                    return;
                case 4:
                    d.samples[4] = left;
                    d.samples[5] = top;
                    d.samples[6] = width;
                    d.samples[7] = height;
                    return;
                case 1:
                    d.samples[4] = left;
                    d.samples[5] = top;
                    return;
                default:
                    break;
            }
        }
        super.onCommand(type, set, d);
    }

    public void onShow() {
    }

    public void onHide() {
    }
}
