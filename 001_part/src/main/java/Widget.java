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
        if (!focused && (screen = SudokuGame2.cache.screen).focused == this) {
            SudokuGame2.setFocusIndex(screen, SudokuGame2.cache.screen);
        }
    }

    public abstract void paint(MovingSprite sprite);

    public void onCommand(int type, boolean set, Oscillator d) {

        if (set) {
            short x = 0;
            short y = 0;
            if (type == 1 || type == 2 || type == 3) {
				int b = d.data[0];
                if(d.mode != 0) {
                    b += d.data[4];
                }
                x = (short) b;
                b = d.data[1];
                if(d.mode != 0) b += d.data[5];
                y = (short) b;
            }

            switch (type) {
                case 3:
                    SudokuGame2.setBounds((short) (left + (width >> 1) - (x >> 1)),
                            (short) (top + (height >> 1) - (y >> 1)), x, y, this);
                    return;
                case 1:
                    SudokuGame2.setPosition(x, y, this);
                    return;
                case 2:
                    SudokuGame2.setSize(x, y, this);
                    return;
                case 4:
                    short[] rect;
                    if(d.mode != 0) {
                        rect = SudokuGame2.makeQuad((short) (d.data[0] + d.data[4]),
                            (short) (d.data[1] + d.data[5]),
                            (short) (d.data[2] + d.data[6]),
                            (short) (d.data[3] + d.data[7]));
                    } else {
                        rect = SudokuGame2.makeQuad((short) d.data[0],
                        (short) d.data[1], (short) d.data[2], (short) d.data[3]);
                    }
                    SudokuGame2.setBounds(rect[0], rect[1], rect[2], rect[3], this);
                    return;
                case 5:
                    boolean vis = false;
					int b = d.data[0];
					if(d.mode != 0) b += d.data[4];
                    if ((b & 1) != 0) vis = true;
                    SudokuGame2.setVisible(vis, this);
                    return;
                default:
                    break;
            }
        } else {

            switch(type) {
                case 5:
                    d.data[4] = (visible ? 1 : 0);
                    return;
                case 3:
                case 2:
                    d.data[4] = width;
                    d.data[5] = height;
                    return;
                case 4:
                    d.data[4] = left;
                    d.data[5] = top;
                    d.data[6] = width;
                    d.data[7] = height;
                    return;
                case 1:
                    d.data[4] = left;
                    d.data[5] = top;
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
