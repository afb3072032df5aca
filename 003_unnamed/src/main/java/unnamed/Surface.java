/*
 * Wraps LCDUI drawing in one class that takes a different role for each constructor: an Image
 * holder, a Graphics wrapper, a Font-based text renderer (Font2), or a frame around a Component or
 * FormView that draws borders and a scroll bar. Each method reads only the fields its own role
 * sets, so calling it on a Surface of another role dereferences null. Text drawn through a
 * Graphics-role Surface goes to its textRenderer, itself a font-role Surface that draws onto the
 * target's Graphics. The flags field holds the text colour in the font role and border bits in the
 * frame role.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Surface implements Font2, LayoutFactory {

	public Component target;

	private Font font;		
	public Graphics g;
	public Image img;
	public FormView host;
	public int flags;
	public Rect bounds;
	private boolean hasColor;

	private Font2 textRenderer;
	/**
	 * This width is shared by all instances, so changing it resizes every scroll bar and the width
	 * reserved by callers of getScrollBarWidth.
	 */
	public static int scrollBarWidth = 5;

	public Surface() {}

	public Surface(boolean a, boolean b) {
		this(false);
	}

 	public Surface(MIDlet ma) {}
    public Surface(boolean isProd) {}
	public Surface(Image anImg) { img = anImg; }

	public Surface(Graphics graphics) {
		g = graphics;
		// The default renderer uses the context's current font. The one-argument Font constructor
		// sets hasColor but leaves flags at 0, so text draws in colour 0 until setTextRenderer
		// replaces the renderer.
		textRenderer = new Surface(g.getFont());
	}

	public Surface(FormView host) {
		bounds = new Rect();
		this.host = host;
	}

	public Surface(Font a, boolean hasColor) {
		this.font = a;
		this.hasColor = hasColor;
	}

	public Surface(Font a) {
		hasColor = true;
		this.font = a;
	}

	public Surface(Font aFont, int flags) {
		this.hasColor = true;
		this.font = aFont;
		this.flags = flags;
	}

	public Surface(Component toWrap, int flags) {
		bounds = new Rect();
		this.flags = flags;
		target = toWrap;
	}
	
	public Surface getSurface() {
		// Image.getGraphics works only on mutable images, so this suits Surfaces from createBlank
		// but not those from createFromBytes or loadImage.
		return new Surface(img.getGraphics());
	}

	public int getWidth(){
		return img.getWidth();
	}

	public int getHeight() {
		// In the font role this is the line height; in the image role it is the image height.
		return font != null ? font.getHeight() : img.getHeight();
	}
	
	public int getClipX() {
		return g.getClipX();
	}

	public int getClipY() {
		return g.getClipY();
	}

	public int getColor() {
		// In the font role flags carries the text colour, so it is returned instead of the
		// Graphics colour.
		return font != null ? flags : g.getColor();
	}

	public void setColor(int color) {
		g.setColor(color);
	}

	public int getClipWidth() {
		return g.getClipWidth();
	}

	public int getClipHeight() {
		return g.getClipHeight();
	}

	public void translate(int x, int y){
		g.translate(x, y);
	}

	public void fillRect(int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	public void drawRect(int x, int y, int width, int height) {
		g.drawRect(x, y, width, height);
	}
	
	public void drawLine(int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	/**
	 * 
	 * @param arcWidth - horizontal diameter of the corner arcs
	 * @param arcHeight - vertical diameter of the corner arcs
	 */
	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public void setClip(int x,int y,int width,int height) {
		g.setClip(x, y, width, height);
	}

    public void clipRect(int x, int y, int width, int height) {
		g.clipRect(x, y, width, height);
	}

    public void drawString(String s, int x, int y) {
		// Because drawing is delegated, setTextRenderer can swap in another Font2 without changing
		// any caller.
		textRenderer.drawTextOn(this, s, x, y);
	}

	public int getFontHeight() {
		return font.getHeight();
	}

	public int getBaseline() {
		return font.getBaselinePosition();
	}

	public int getWidth(String str) {
		return font.stringWidth(str);
	}

	public int charWidth(char ch) {
		return font.charWidth(ch);
	}
	
	public void getRgb(int[] rgbData, int offset, int scanlength,
			int x, int y, int width, int height) {
		img.getRGB(rgbData, offset, scanlength,  x,  y,  width,  height);
	}

	/**
	 * Draws the given surface's image with its top-left corner at (x, y)
	 * on this surface's graphics context.
	 */
	public void drawSurface(Surface surface, int x, int y) {
		g.drawImage(surface.img, x, y,Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Create Surface from Image data.
	 */
	public Surface createFromBytes(byte[] imgdata, int offset, int length) {
		return new Surface(Image.createImage(imgdata, offset, length));
	}

	/**
	 * Create an empty Image
	 */
	public Surface createBlank(int width, int height) {
		return new Surface(Image.createImage(width, height));
	}

	public Surface loadImage(String file) throws java.io.IOException {
		return new Surface(LimitedInputStream.loadImage(file));
	}

	public void setTextRenderer(Font2 newFontRenderer) {
		this.textRenderer = newFontRenderer;
	}

	public Font2 getTextRenderer() {
		return textRenderer;
	}

	public final void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * The result is a font-role Surface. When setFg is false, hasColor stays false, so drawTextOn
	 * keeps the target Graphics' current colour; otherwise fg becomes the text colour.
	 */
	public Font2 createStyle(int style, boolean isBold, boolean isUnderlined, int fg, boolean setFg) {
		int fontStyle = (isBold ? Font.STYLE_BOLD : Font.STYLE_PLAIN)
		                 | (isUnderlined ? Font.STYLE_UNDERLINED : 0);
		// 1 = small, 2 = medium, 3 = large; other values are passed through
		int size = style;
		if (size == 2) {
			size = Font.SIZE_MEDIUM;
		} else if (size == 3) {
			size = Font.SIZE_LARGE;
		} else if (size == 1) {
			size = Font.SIZE_SMALL;
		}
		Font font = Font.getFont(Font.FACE_SYSTEM, 
				          fontStyle, 
				          size);
		if (!setFg) {
			return new Surface(font, false);
		}
		return new Surface(font, fg);
	}

	/**
	 *
	 * @param target surface to draw on
	 * @param str
	 * @param x absolute position
	 * @param y absolute position
	 */
	public void drawTextOn(Surface target, String str, int x, int y) {
		Graphics g = target.g;
		if (hasColor) {
			g.setColor(flags);
		}
		g.setFont(font);
		g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final int getContentWidth() {
		return host.getContentWidth();
	}

	public int getFlags() {
		return flags; 
	}

	public int getScrollBarWidth() {
		return scrollBarWidth;
	}

	/**
	 * Bounds of the scroll bar thumb, set by drawScrollBar.
	 */
	public final Rect getBounds() {
		return bounds ;
	}

	/**
	 * The border adds one pixel only on the right and bottom, where drawBorder draws its lines,
	 * while the frame adds three on every edge; flags 9 gives 4 for RIGHT and 3 for TOP.
	 */
	public int getInsetFor(int align) {
		int inset = 0;
		// flag 1: border, flag 8: shaded frame
		if ((flags & 1) != 0
					&& (align == Graphics.RIGHT || align == Graphics.BOTTOM)) {
			inset++; //add padding for border
		}
		if ((flags & 8) != 0) {
			inset += 3;
		}
		return inset;
	}
	
	public void drawBorder(Surface g, Rect clip) {
		// The caller's colour is saved here and restored at the end.
		int prev = g.getColor();
		if ((flags & 1) != 0) {
			g.setColor(0xCCCCCC);
			// Only the right and bottom edges are drawn, and each line stops one pixel short of
			// the corners.
			int right = clip.x + clip.width -1;
			int bottom  = clip.y + clip.height -1;
			g.drawLine(right, clip.y + 1, right, bottom - 1);
			g.drawLine(clip.x + 1, bottom, right - 1, bottom);
		}
		if ((flags & 8) != 0) {
			int width = clip.width;
			int height = clip.height;
			if ((flags & 1) != 0) {
				// Shrinking by one keeps the frame inside the border lines on the last column and
				// row.
				width--; height--; //for border
			}
			int[] colors = {0x5E7891, 0xD9E6F3, 0xF2F6FB};
			int[] shadows = {0xA2B1BF, 0xC1D7EB, 0xE7F0F7};
			// Each pass draws a rectangle inset by i on every side and marks its four corners with
			// the matching shadow colour; with width 20 the three rectangles span 20, 18 and 16
			// pixels.
			for (int i=0; i<colors.length; i++) {
				g.setColor(colors[i]);
				g.drawRect(clip.x + i, clip.y + i, width - (2 * i) - 1, height - (2 * i) - 1);
				g.setColor(shadows[i]);
				g.fillRect(clip.x + i,             clip.y + height - i - 1, 1, 1);
				g.fillRect(clip.x + width - i - 1, clip.y + height - i - 1, 1, 1);
				g.fillRect(clip.x + i,             clip.y + i,              1, 1);
				g.fillRect(clip.x + width - i - 1, clip.y + i,              1, 1);
			}
		}
		g.setColor(prev);
	}

	public void drawScrollBar(Surface g, int start, int end) {
		// start and end are percentages of this height, which is the content height less the top
		// and bottom insets, less one more.
		int stepHeight = host.getContentHeight() - getInsetFor(Graphics.TOP) - getInsetFor(Graphics.BOTTOM) - 1;
		int width = scrollBarWidth;
		int left = getContentWidth() - width - getInsetFor(Graphics.RIGHT) - getInsetFor(Graphics.LEFT);

		// Despite its name, bottom is the thumb's top edge: with stepHeight 100, start 20 and end
		// 50 place the thumb from y 20 to 50.
		int bottom = (start * stepHeight) / 100;
		int scrollerEnd = (end * stepHeight) / 100;
		// Track columns fade leftward from 255 at the right edge in steps of 131/width; for width
		// 5, ds is 26, giving 255, 229, 203, 177 and 151.
		int ds = 131 / width;
		for (int i=0; i<width; i++) {
			int shade = (255 - i * ds);
			FormView.setRgb(g, shade, shade, shade);
			g.drawLine(left + (width - 1) - i, 0, left + (width - 1) - i, stepHeight);
		}
	    // Thumb columns darken left to right from 153 in steps of 136/width, which is 27 for width
	    // 5.
	    ds = 136 / width;
		for (int i=0; i<width; i++) {
			int shade = (153 - i * ds);
			FormView.setRgb(g, shade, shade, shade);
			g.drawLine(left + i, bottom, left + i, scrollerEnd);
		}
		// The thumb rectangle is kept for getBounds. bounds and host are both set only by the
		// FormView constructor, the role this method needs.
		bounds.x = left; bounds.y = bottom; bounds.width = width; bounds.height = (scrollerEnd - bottom);
	}

}
