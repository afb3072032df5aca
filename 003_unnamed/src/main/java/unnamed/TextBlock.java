package unnamed;

/** Lines of text one under another, each in its own font (the last font for the rest). */
public final class TextBlock extends Component {
	private final String[] lines;
	private final Font2[] fonts;

	public TextBlock(int width, String[] lines, Font2[] fonts) {
		this.width = width;
		this.lines = new String[lines.length];
		this.fonts = fonts;
		for (int i = 0; i < lines.length; i++) {
			this.lines[i] = FormView.truncate(lines[i], fontOf(i), width);
			height += fontOf(i).getHeight();
		}
	}

	private Font2 fontOf(int line) {
		return fonts[Math.min(line, fonts.length - 1)];
	}

	public final boolean canFocus() {
		return false;
	}

	public final void paint(Surface g, int x, int y, int width, int height, Component focused) {
		g.setColor(0);
		for (int i = 0; i < lines.length; i++) {
			g.setTextRenderer(fontOf(i));
			FormView.drawString(g, lines[i], x, y);
			y += fontOf(i).getHeight();
		}
	}
}
