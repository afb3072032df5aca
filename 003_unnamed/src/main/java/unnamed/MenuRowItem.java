/*
 * Draws a two-line row for a MessageThread. The first line holds the subject on the left and the
 * bold label on the right. The second line holds a state icon chosen from active and alwaysHttps,
 * then the summary, and icon 1 at the right edge when compact is set. paint reassigns both fonts
 * from the active flag, so getHeight before the first paint measures with the regular font.
 */
package unnamed;

public final class MenuRowItem extends Component {

	private Font2 valueFont = FontCache.getFont();
	private Font2 titleFont = FontCache.getFont();

	public MessageThread style;

	public MenuRowItem(MessageThread style, int panelWidth) {
		super("");
		this.style = style;
		width = panelWidth;
	}

	public int getHeight() {

		Surface i = Util.getIcon(1);
		// Here 8 is the 4-pixel padding at the top and bottom, 2 is the gap between the lines, and
		// 1 is the separator line. For example, a 12-pixel font and a 16-pixel icon give
		// 12+16+11=39.
		return titleFont.getHeight() + Math.max(valueFont.getHeight(), (i!=null?i.getHeight():0)) + 8 + 2 + 1;

	}

	public void paint(Surface g, int x, int y, int w, int h, Component highlighted) {

		// Both lines use the bold font when the thread is active and the regular font otherwise.
		valueFont = (style.active?FontCache.getBoldFont():FontCache.getFont());
		int cx = x + 4;
		titleFont = valueFont;
		int cy = y + 4;

		g.setColor( this == highlighted ? 0x5691f0 : 0xffffff );
		g.fillRect(x, y, w, h);

		// draw label
		g.setTextRenderer(FontCache.getBoldFont());

		String str = (style.label).toString();
		int labelsize = FormView.stringWidth(FontCache.getBoldFont(), str);

		g.setColor( this == highlighted ? 0xffffff : 0x666666 );
		FormView.drawString(g, str, w - labelsize - 4, cy);

		// draw value
		g.setTextRenderer(valueFont);
		
		g.setColor( this == highlighted ? 0xffffff : 0x000000 );		

		str = style.subject;
		// The subject gets the width left after the label, the 4-pixel right margin and an 8-pixel
		// gap.
		int width = w - labelsize - 4 - 8;
		str = FormView.truncate(str, valueFont, width);
		FormView.drawString(g, str, cx, cy);

		// second line: state icon, summary and the optional icon on the right
		cy = cy + valueFont.getHeight() + 2;

		Surface i = Util.getIcon( 1 );
		int iconHeight = i!=null?i.getHeight():0;

		// Icons and text are centered vertically in rowHeight. For example, with rowHeight 16 and
		// a 12-pixel font, the text is drawn 2 pixels down.
		int rowHeight = Math.max(iconHeight, titleFont.getHeight());

		int stateIconId;
		if (!style.active) {
			// Inactive threads use icon 3 or 5 and active ones use 2 or 4; alwaysHttps picks the
			// second of each pair.
			stateIconId = style.alwaysHttps ? 5 : 3;
		}
		else {
			stateIconId = style.alwaysHttps ? 4 : 2;
		}
		Surface stateIcon = Util.getIcon( stateIconId );

		if (stateIcon!=null) {
			FormView.drawImage(g, stateIcon, cx, cy + (rowHeight-stateIcon.getHeight())/2);
			cx = cx + stateIcon.getWidth() + 4;
		}

		String summary = style.getSummary();
		int iconSpace = (style.compact && i != null) ? i.getWidth() + 4 : 0;
		int stateIconWidth = stateIcon != null ? stateIcon.getWidth() : 0;
		// The summary's width leaves out the right icon space, the state icon, and 4 plus 8 pixels
		// of margin.
		String displayedStr = FormView.truncate(summary, titleFont, w - (iconSpace + stateIconWidth + 4 + 8));

		g.setTextRenderer(titleFont);
		FormView.drawString(g, displayedStr, cx, cy + (rowHeight-titleFont.getHeight())/2);

		if (style.compact && i != null) {
			FormView.drawImage(g, i, w - 4 - i.getWidth(), cy + (rowHeight-i.getHeight())/2);
		}

		// The separator is drawn along the row's last pixel line.
		g.setColor(0xcccccc);
		g.drawLine(x, y+h-1,x+w, y+h-1);

	}

}
