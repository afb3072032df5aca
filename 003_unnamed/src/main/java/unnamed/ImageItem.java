/*
 * Wraps a Surface as a form item that can never take focus or be selected. It takes its size from
 * the image when constructed, and paint draws the image left-aligned, centered or right-aligned
 * within the width it is given.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ImageItem extends unnamed.Component {

	public unnamed.Surface image;
	public int align = Graphics.LEFT;
	public int preferredWidth=-1;

	public boolean isFocusable(int h,int v) {
		return false;
	}
	public boolean isSelectable() {
		return false;
	}
	public int getWidth() {
		// Any preferredWidth of -1 or lower means the image width is used.
		return (preferredWidth<=-1)?width:preferredWidth;
	}
	public void paint(unnamed.Surface g, int x, int y, int lwidth, int lheight, Component highlight) {

		// Any align other than HCENTER or RIGHT leaves x as it is. For example, with lwidth 100
		// and an image 40 wide, HCENTER draws at x+30.
		switch (align) {
			case Graphics.HCENTER:
				x = x + lwidth / 2 - image.getWidth() / 2;
				break;
			case Graphics.RIGHT:
				x = x + lwidth - image.getWidth() ;
				break;
		}
		unnamed.FormView.drawImage(g,image , x, y);
	}
	public ImageItem(unnamed.Surface image) {

		this.image = image;

		width = this.image.getWidth();
		height = this.image.getHeight();

	}

}
