package unnamed;

/**
 * A link: text (after an optional icon of an icon strip) that fire opens through its listener.
 * Style 2 underlines it.
 */
public final class HyperLink extends Component {
	public String url;
	/** The address of a mailto: link. */
	public String target;
	private final int style;
	private final AppSession icons;
	private final char iconKey;
	private ClickListener listener;
	private String shownText;

	public HyperLink(String text, Font2 font, int style) {
		this(text, null, font, style);
	}

	public HyperLink(String text, String url, Font2 font, int style) {
		this(text, font, style, null, '\0');
		this.url = url;
		if (url != null && url.startsWith("mailto:")) {
			target = url.substring("mailto:".length());
		}
	}

	public HyperLink(String text, Font2 font, int style, AppSession icons, char iconKey) {
		super(text);
		this.font = font;
		this.style = style;
		this.icons = icons;
		this.iconKey = iconKey;
		setText(text);
	}

	private boolean hasIcon() {
		return icons != null && iconKey != '\0' && icons.containsChar(iconKey);
	}

	private int getIconWidth() {
		return hasIcon() ? icons.getCharWidth(iconKey) + 2 : 0;
	}

	public final void setText(String text) {
		super.setText(text);
		shownText = text;
		width = getLineWidth();
		height = Math.max(font.getHeight() + getExtraHeight(), hasIcon() ? icons.getCharIndex(iconKey) : 0);
	}

	/** The width of the whole text with its icon. */
	public final int getLineWidth() {
		return getIconWidth() + FormView.stringWidth(font, text) + 2;
	}

	/** Keeps the link within the width, cutting its text short where needed. */
	public final void fitToWidth(int width) {
		this.width = width;
		shownText = FormView.truncate(text, font, width - getIconWidth() - 1);
	}

	public final int getPreferredWidth() {
		return getIconWidth() + FormView.stringWidth(font, shownText) + 2;
	}

	public final int getExtraHeight() {
		return 2;
	}

	public final void setListener(ClickListener listener) {
		this.listener = listener;
	}

	public final boolean handleKey(int keyCode, int gameAction) {
		if (gameAction == 8 && listener != null) {
			listener.onClick(this);
			return true;
		}
		return false;
	}

	public final void paint(Surface g, int x, int y, int width, int height, Component focused) {
		draw(g, x, y, width, getPreferredWidth(), focused == this ? this : null);
	}

	/** Draws the link at (x, y), highlighted when it is the focused one. */
	public final void draw(Surface g, int x, int y, int width, int textWidth, HyperLink focused) {
		int lineHeight = font.getHeight() + getExtraHeight();
		if (focused == this) {
			g.setColor(0x5691f0);
			g.fillRect(x, y, Math.min(width, textWidth), lineHeight);
		}
		if (hasIcon()) {
			icons.drawChar(iconKey, g, x + 1, y + (lineHeight - icons.getCharIndex(iconKey)) / 2);
			x += getIconWidth();
		}
		g.setTextRenderer(font);
		g.setColor(focused == this ? 0xffffff : 0x0000cc);
		FormView.drawString(g, shownText, x + 1, y + 1);
		if ((style & 2) != 0) {
			int lineWidth = FormView.stringWidth(font, shownText);
			g.drawLine(x + 1, y + font.getHeight(), x + lineWidth, y + font.getHeight());
		}
	}
}
