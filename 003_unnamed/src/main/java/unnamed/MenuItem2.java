/*
 * Draws one menu row and reports its height. A normal row shows a label, at most one right-side
 * mark (an icon glyph, a submenu arrow or a check mark) and an optional suffix image. A row whose
 * text is the separator marker is drawn as a horizontal line instead. All constructors end in the
 * five-argument constructor.
 */
package unnamed;

public class MenuItem2 extends Component {
    private final char iconKey;
    private final AppSession icon;

    public final int level;

    public AppSession accessory;

    private int baseColor = 16777215;

    public Surface suffix;

    public PopupMenu submenu;

    public boolean highlighted = false;

    public boolean showIcon = false;

    public int color = 0;

    public final void setIndent(int indent) {
        this.width = indent;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public MenuItem2(String label) {
        this(label, -1);
    }

    public MenuItem2(String label, PopupMenu submenu, AppSession icons, boolean active) {
        this(label, '\0', icons, active);
        this.submenu = submenu;
    }

    public MenuItem2(String label, char iconKey, AppSession icon, boolean active) {
        this(label, -1, iconKey, icon, active);
    }

    public MenuItem2(String label, int level) {
        this(label, level, '\0', null, false);
    }

    public MenuItem2(String label, int level, PopupMenu submenu, AppSession icons, boolean active) {
        this(label, level, '\0', icons, active);
        this.submenu = submenu;
    }

    public MenuItem2(String label, int level, AppSession accessory) {
        this(label, level);
        this.accessory = accessory;
    }

    /**
     * Check mark side length; a 16-pixel font gives 12.
     */
    private int getMarkWidth() {
        return font.getHeight() - 4;
    }

    /**
     * Space reserved for the right-side mark: the width of glyph '0' from the icon set, or 13 when
     * there is no icon set.
     */
    private int getIconWidth() {
        if (icon != null)
            return icon.getCharWidth('0');
        return 13;
    }

    public MenuItem2(String label, int level, char iconKey, AppSession icon, boolean active) {
        super(label);
        this.level = level;
        this.iconKey = iconKey;
        this.icon = icon;
        // The stored flag is the negation of the argument, so passing true leaves the item
        // inactive, and paint draws it in grey.
        this.active = !active;
    }

    // Items labelled "\001-" are drawn as separator lines
    public static MenuItem2 createSeparator(int color) {
        MenuItem2 sep = new MenuItem2("\001-", '\0', null, true);
        sep.color = color;
        return sep;
    }

    public final int getHeight() {
        if (!"\001-".equals(this.text)) {
            // With a 12-pixel font and no icon set this gives max(14, 13) = 14; a 20-pixel suffix
            // raises it to 22.
            int height = Math.max(this.font.getHeight() + 2, getIconWidth());
            return (this.suffix != null) ? Math.max(height, this.suffix.getHeight() + 2) : height;
        }
        // Separators are at least 5 pixels high; a 18-pixel font gives 6.
        return Math.max(5, this.font.getHeight() / 3);
    }

    public final void paint(Surface g, int x, int y, int width, int height, Component focusedItem) {
        int bgColor;
        int fontColor;
        if (focusedItem == this) {
            bgColor = this.highlighted ? 9286898 : 5673456;
        } else {
            bgColor = this.baseColor;
        }
        g.setColor(bgColor);
        // Rows whose colour reads back as white, which is the default base colour, are not filled,
        // so unfocused plain rows keep whatever lies behind them.
        if (g.getColor() != 16777215)
            g.fillRect(x, y, width, height);
        int h = getHeight();
        if (!"\001-".equals(this.text)) {
            g.setTextRenderer(this.font);
            if (focusedItem == this) {
                fontColor = 16777215;
            } else if (this.highlighted || !this.active) {
                fontColor = 9079434;
            } else {
                fontColor = this.color;
            }
            g.setColor(fontColor);
            boolean paintIcon = (this.iconKey != '\0');
            boolean theme = (this.icon != null);
            // The icon glyph takes precedence over the submenu arrow, which takes precedence over
            // the check mark, so only one is drawn.
            if (paintIcon && theme) {
                this.icon.drawChar(this.iconKey, g, x + width - 5 - this.icon
                        .getCharWidth(this.iconKey), y + (h - this.icon.getCharIndex(this.iconKey)) / 2);
            } else if (this.submenu != null) {
                FormView.drawTriangle(g, x + width - 5 - getIconWidth() / 2 - 1, y + h / 2, PageNavigator.getArrowWidth(), g.getColor(), 5);
            } else if (this.showIcon) {
                int length = getMarkWidth();
                // A focused row draws the check mark in the white text colour; otherwise it uses a
                // fixed colour.
                int color = (focusedItem == this) ? g.getColor() : 3892131;
                FormView.drawCheckMark(g, x + width - 5 - length, y + (h - length) / 2, length, color);
            }
            int textX = x + 5;
            String str = this.text;
            if (str != null) {
                // Ten pixels cover the 5-pixel margins on both sides.
                int widthLimit = width - 10;
                // The space held back depends on iconKey being set, not on the glyph being drawn;
                // with width 100, icon width 13 and a 20-pixel suffix, 57 pixels remain for text.
                widthLimit -= paintIcon ? getIconWidth() : ((this.submenu != null) ? getIconWidth() : (
                        this.showIcon ? getMarkWidth() : 0));
                if (this.suffix != null)
                    widthLimit -= this.suffix.getWidth();
                if (widthLimit < FormView.stringWidth(this.font, str))
                    str = FormView.truncate(str, this.font, widthLimit);
                FormView.drawString(g, str, textX, y + (h - this.font.getHeight()) / 2);
                // The suffix then starts 5 pixels after the drawn text, or at x + 5 when there is
                // no text.
                textX += FormView.stringWidth(this.font, str) + 5;
            }
            if (this.suffix != null) {
                FormView.drawImage(g, this.suffix, textX, y + (h - this.suffix.getHeight()) / 2);
                this.suffix.getWidth();
            }
        } else {
            g.setColor(this.color);
            // The line runs through the row's vertical middle and is inset by half the height at
            // each end; height 6 draws from x + 3 to x + width - 4.
            g.drawLine(x + h / 2, y + h / 2, x + width - h / 2 - 1, y + h / 2);
        }
    }
}
