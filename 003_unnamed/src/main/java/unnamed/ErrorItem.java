package unnamed;

/** What an attachment viewer shows in place of what it can't show; a tap on it goes back. */
public final class ErrorItem extends Component {
	private final MessageScreen owner;
	private final String[] lines;

	public ErrorItem(MessageScreen owner, String message, int width) {
		super(message);
		this.owner = owner;
		this.width = width;
		lines = FormView.wrapText(font, message, width - 8, -1, null, true);
		height = lines.length * font.getHeight() + 8;
	}

	/** A tap at (x, y) on the item. */
	public final boolean handleTap(int x, int y) {
		owner.screen.navigate(9);
		return true;
	}

	public final void paint(Surface g, int x, int y, int width, int height, Component focused) {
		g.setTextRenderer(font);
		g.setColor(0x666666);
		for (int i = 0; i < lines.length; i++) {
			FormView.drawString(g, lines[i], x + 4, y + 4 + i * font.getHeight());
		}
	}
}
