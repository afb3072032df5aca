package unnamed;

import javax.microedition.lcdui.Graphics;

/** Text on a screen, on one line or wrapped to a width; it takes no focus. */
public final class TextLabel extends Component {
	/** Graphics.LEFT, RIGHT or HCENTER: where the lines sit in the label's width. */
	public int alignment = Graphics.LEFT;
	/** A width the label keeps whatever its text, when above 0. */
	public int fixedWidth;
	private int color;
	private String[] lines;

	public TextLabel(String text) {
		this(text, FontCache.getBoldFont());
	}

	public TextLabel(String text, Font2 font) {
		this(text, font, 0);
	}

	public TextLabel(String text, Font2 font, int color) {
		super(text);
		this.font = font;
		this.color = color;
		setText(text);
	}

	public final void setColor(int color) {
		this.color = color;
	}

	public final void setText(String text) {
		super.setText(text);
		lines = new String[] { text };
		width = FormView.stringWidth(font, text);
		height = font.getHeight();
	}

	/** Wraps the text to the width. */
	public final void layout(int width) {
		lines = FormView.wrapText(font, text, width, -1, null, true);
		this.width = width;
		height = Math.max(1, lines.length) * font.getHeight();
	}

	public final int getWidth() {
		return fixedWidth > 0 ? fixedWidth : width;
	}

	public final boolean canFocus() {
		return false;
	}

	public final void paint(Surface g, int x, int y, int width, int height, Component focused) {
		g.setTextRenderer(font);
		g.setColor(color);
		for (int i = 0; i < lines.length; i++) {
			int lineX = x;
			if (alignment == Graphics.RIGHT) {
				lineX = x + width - FormView.stringWidth(font, lines[i]);
			} else if (alignment == Graphics.HCENTER) {
				lineX = x + (width - FormView.stringWidth(font, lines[i])) / 2;
			}
			FormView.drawString(g, lines[i], lineX, y + i * font.getHeight());
		}
	}
}
