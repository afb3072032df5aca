/*
 * A MovingSprite built from an int array that also carries a Graphics.
 */
import javax.microedition.lcdui.Graphics;

public final class PaintSurface extends MovingSprite
{
    public Graphics graphics;

	public PaintSurface(int[] field) {
		super(field);
	}
}
