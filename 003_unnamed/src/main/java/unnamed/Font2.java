package unnamed;

/** A font the screens draw their text with. */
public interface Font2 {
	int getHeight();

	int getWidth(String text);

	int charWidth(char ch);

	int getBaseline();

	int getColor();

	/** Draws the text with its top-left corner at (x, y). */
	void drawTextOn(Surface target, String text, int x, int y);
}
