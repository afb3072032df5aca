/*
 * Paints a solid rectangle in an RGB color, and lets an Oscillator read or set that color through
 * command 8. paint intersects the widget's screen rectangle with the current clip and fills only
 * that area. onCommand repaints only when the new color differs from the stored one.
 */
import javax.microedition.lcdui.Graphics;

public final class FillRect extends Widget {

	public short[] color;

    public FillRect() {
        color = new short[3];
    }

    public final void paint(MovingSprite c) {
		
		short left = this.left;
		short top = this.top;
		short width = this.width;
        short height = this.height;
		PaintSurface graphics = (PaintSurface) c;

        graphics.graphics.setColor(color[0], color[1], color[2]);
		// Widget coordinates become screen coordinates by adding the sprite's origin, then the
		// rectangle is cut down to the clip region; both setClip and fillRect use the cut
		// rectangle.
		short x = (short) (left + c.originX);
		short y = (short) (top + c.originY);
		short clipLeft = x;
		short clipTop = y;

		int clipRight = c.clipX + c.clipWidth;
		int right = x + width;
		int clipBottom = c.clipY + c.clipHeight;
		int bottom = y + height;
		
		if (c.clipX > x) {
			clipLeft = c.clipX;
		}

		if (c.clipY > y) {
			clipTop = c.clipY;
		}

		if (clipRight < right) {
            right = clipRight;
		}

		if (clipBottom < bottom) {
			bottom = clipBottom;
		}
        Graphics g = graphics.graphics;
        short clipWidth = (short) (right - clipLeft);
        short clipHeight = (short) (bottom - clipTop);
        g.setClip(clipLeft, clipTop, clipWidth, clipHeight);
        graphics.graphics.fillRect(clipLeft, clipTop, clipWidth, clipHeight);

	}

	public final void onCommand(int type, boolean set, Oscillator osc) {
		if (type == 8) {
			if (set) {
				

				// Each channel is cut to its low byte, so values wrap into 0 to 255: in relative
				// mode a sample of 250 plus a base of 10 gives 260, stored as 4, and -1 becomes
				// 255.
				short[] rgb = new short[3];

				int b = osc.samples[0];
				if(osc.mode != 0) {
                    b += osc.samples[4];
                    rgb[0] = (short) ((byte) b & 255);
                    b = osc.samples[1];
                    b += osc.samples[5];
                    rgb[1] = (short) ((byte) b & 255);
                    b = osc.samples[2];
                    b += osc.samples[6];
                    rgb[2] = (short) ((byte) b & 255);
                } else {
                    b = osc.samples[0];
                    rgb[0] = (short) ((byte) b & 255);
                    b = osc.samples[1];
                    rgb[1] = (short) ((byte) b & 255);
                    b = osc.samples[2];
                    rgb[2] = (short) ((byte) b & 255);
                }

                if (!(color[0] == rgb[0] && color[1] == rgb[1] && color[2] == rgb[2])) {
                    SudokuGame2.copyShorts(rgb, color);
                    SudokuGame2.paintSprite(this);
				}
			} else {
				// Reading stores the current color in samples 4 to 6, which relative mode later
				// adds as the base.
				osc.samples[4] = color[0];
                osc.samples[5] = color[1];
                osc.samples[6] = color[2];
            }
		} else {
		    super.onCommand(type, set, osc);
		}
	}
}
