package unnamed;

/**
 * An item of a screen (FormView): it tells its size, paints itself and takes the keys
 * while it has the focus. A Component made with a width and a height is a blank spacer.
 */
public class Component {
	/** Whether the item is laid out and painted at all. */
	public boolean enabled = true;
	public boolean active = true;
	public int width;
	public int height;
	/** What the item stands for, and the text it shows (the same until setText changes the text). */
	public String label;
	public String text;
	public Font2 font = FontCache.getBoldFont();
	private boolean spacer;

	public Component() {
	}

	public Component(String label) {
		this.label = label;
		this.text = label;
	}

	public Component(int width, int height) {
		this.width = width;
		this.height = height;
		this.spacer = true;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Font2 getFont() {
		return font;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean canFocus() {
		return !spacer;
	}

	public void onFocus() {
	}

	/** A key while focused; true when the item used it. */
	public boolean handleKey(int keyCode, int gameAction) {
		return false;
	}

	public void onClick(Component component) {
	}

	public final void paint(Surface g, Rect bounds, Component focused) {
		paint(g, bounds.x, bounds.y, bounds.width, bounds.height, focused);
	}

	public void paint(Surface g, int x, int y, int width, int height, Component focused) {
	}
}
