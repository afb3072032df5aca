/*
 * Draws one list row for an AppSession: its tag on a title line and, while selected, its value on
 * a second line, with the row height growing to fit. When hasIcon is set, a slider showing toggled
 * sits left of the text, and key event 8 flips toggled. A right-edge icon appears when the owner's
 * children include a primary or menu entry.
 */
package unnamed;

public final class MenuItem extends Component {
	private static final Font2 valueFont = FontCache.getBoldFont();
	private static final Font2 titleFont = FontCache.getBoldFont();
	
	private boolean selected;
	public boolean hasIcon;
	public boolean toggled = false;
	public boolean inserted;
	public final AppSession owner;
	
	public MenuItem( AppSession source, int width ) {
		super( "" );
		this.owner = source;
		this.width = width;
		this.selected = false;
		// The result of measureWidth is used as the height: title font height plus 5, plus the
		// value font height when selected.
		this.height = measureWidth( selected );
	}

    public final void setSelected(boolean selected) {
        if (this.selected != selected) {
        	this.selected = selected;
        	// The height is recomputed only when the selection really changes.
        	this.height = measureWidth(selected);
        }
    }

    public final boolean handleKey(int repeat, int event) {
        boolean result = false;
 
        if (event == 8) {
            result = true;
            toggled = !toggled;
        }
        return result;
    }

    public final void paint(Surface g, int x, int y, int width, int height, Component focusTarget) {
    	Surface icon;
 
        g.setColor(focusTarget != this ? 0xFFFFFF : 0x5691F0);
        g.fillRect(x, y, width, height);
 
        // The icon size is a third of the two-line height. For example, font heights of 12 and 12
        // give 29/3 = 9 and a margin of 9*2/3 = 6.
        int iconSize = measureWidth( true ) / 3;
        int iconMargin = iconSize * 2 / 3;
        int textMargin = y + 2;
        int textX = x + iconMargin;

        if (hasIcon) {
        	FormView.drawSlider( g, textX, y + ( height - iconSize ) / 2, iconSize, toggled );

        	if( focusTarget == this ) {
		        g.setColor( 0xD5E4FD );
        		g.drawRect( textX, y + (height - iconSize) / 2, iconSize, iconSize );
        	}
		
            textX += iconSize + iconMargin;
        }

        g.setColor( focusTarget != this ? 0 : 0xFFFFFF );
        g.setTextRenderer( titleFont );

        icon = Util.getIcon(8);
        // The text gets the width right of textX, less the right icon and a 4-pixel gap, and is
        // clamped at 0 before truncation.
        int textWidth = width - (textX - x);
        
        if (icon != null) {
            textWidth -= (icon.getWidth() + 4);
        }

        if( textWidth < 0 ) {
        	textWidth = 0;
        }
        
        FormView.drawString(g, FormView.truncate( owner.tag, titleFont, textWidth ), textX, textMargin );
        textMargin += titleFont.getHeight();
 
        if (selected) {
        	g.setTextRenderer(valueFont);
            FormView.drawString(g, FormView.truncate( owner.value, valueFont, textWidth ), textX, textMargin );
            valueFont.getHeight();
        }

        if (icon != null && owner.children != null && FormView.hasPrimaryOrMenu(owner.children)) {
        	FormView.drawImage(g, icon, (x + width) - icon.getWidth() - 2, y + (height - icon.getHeight()) / 2 );
        }

        // A light separator is drawn along the row's bottom pixel line.
        g.setColor( 0xCCCCCC );
        g.drawLine(x, y + height - 1, x + width, y + height - 1);
    }

    private static int measureWidth( boolean selected ) {
    	int width = titleFont.getHeight() + 4 + 1;
    	if( selected ) {
    		width += valueFont.getHeight();
    	}
    	return width;
    }
}
