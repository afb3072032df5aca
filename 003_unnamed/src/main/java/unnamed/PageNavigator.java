/*
 * Paints a white background, a border and highlighted strips with triangle arrows above and below
 * scrolled content. When the host needs scrolling, getInsetFor widens the type 16 and 32 insets by
 * the scroll bar width plus one, reserving the space drawScrollBar fills with those strips.
 */
package unnamed;

/**
 * Surface that paints scroll arrows above and below its content.
 */
public final class PageNavigator extends Surface {

    public PageNavigator(final FormView parent) {
        super(parent);
    }

    public static int getArrowWidth() {
        return Surface.scrollBarWidth;
    }

    public final int getArrowY() {
        return host.getViewportHeight();
    }

    public final void drawScrollBar(final Surface g, final int scrollY, final int percent) {
        final int barW = scrollBarWidth;
        final int barH = barW + 1;
        final int x = getContentWidth() - super.getInsetFor(4) - super.getInsetFor(8);

        // Highlighted strip with an arrow when more content lies above or below
        if (scrollY > 0) {
            // This offset is minus the extra inset added by this class, so the top strip lies
            // inside that reserved space.
            final int arrowY = 0 - (getInsetFor(16) - super.getInsetFor(16));
            g.setColor(0xe6ecf5);
            g.fillRect(0, arrowY, x, barH);
            FormView.drawTriangle(g, x / 2, arrowY + barW / 2, barW, 0, 1);
        }
        // The bottom strip sits at the viewport height and shows while percent is below 100; each
        // strip is one pixel taller than the arrow.
        if (percent < 100) {
            final int arrowY = getArrowY();
            g.setColor(0xe6ecf5);
            g.fillRect(0, arrowY, x, barH);
            FormView.drawTriangle(g, x / 2, arrowY + barW / 2 + 1, barW, 0, 6);
        }
    }

    public final void drawBorder(final Surface g, final Rect area) {
        g.setColor(0xffffff);
        final int border = (this.flags & 1) == 0 ? 0 : 1;
        g.fillRect(area.x, area.y, area.width - border, area.height - border);
        super.drawBorder(g, area);
    }

    public final int getInsetFor(final int type) {
        final int base = super.getInsetFor(type);
        if (host.needsScroll() && (type == 16 || type == 32)) {
            return base + (scrollBarWidth + 1);
        }
        return base;
    }

    public final int getScrollBarWidth() {
        return 0;
    }
}
