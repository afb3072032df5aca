/*
 * Lists a message's attachments as hyperlink rows on a scrolling screen. loadCatalog clears the
 * screen, builds one row per attachment and sets the title from the count. handleEvent later maps
 * the focused row back to its attachment index and moves the catalog cursor there, relying on the
 * rows and catalog that loadCatalog stored.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ItemListScreen extends BaseScreen implements CommandListener {

	private Component[] rows;
	private MessageRow catalog;

	public final void commandAction (Command c, Displayable d) {
        super.commandAction(c,d);
        if (UiStrings.okLabel.equals(c.getLabel())) {
	    screen.navigate(10);
        }
	}

	/**
	 * A tap is sent through handleEvent as a select-key FIRE press, so taps and keys share one
	 * path.
	 */
	public final void onItemTapped(Component menu, int x, int y) {
		handleEvent(AppSession.selectKey, Canvas.FIRE);
	}

	public final boolean handleEvent(int keyCode, int action) {
		if (AppSession.getInstance().isAction(screen,keyCode)) {
			boolean ok = false;
			Component row = getCurrentItem();
			// The focused row is found by identity in rows, and its index is the attachment index.
			// If nothing is focused or nothing matches, the event falls through to the base
			// screen.
			if (row!=null) {
				for(int i=0;i<rows.length;i++) {
					if (rows[i]==row) {
						ok = true;
						catalog.jumpCursor(i);
						break;
					}
				}
			}
			if (ok) return true;
		}

		return super.handleEvent(keyCode, action);
	}

	public final void loadCatalog(MessageRow catalog) {
		clear();
		this.catalog = catalog;

		int count =this.catalog.message.getAttachmentCount();
		// rows is sized to the attachment count. A count of 0 leaves the list empty, and the title
		// then shows 0.
		this.rows = new Component[count];

		for (int i = 0; i < count; i++) {
			HyperLink cr = new HyperLink( this.catalog.message.attachmentNames[i],
                            FontCache.getBoldFont(), 3,
                            MessageThread.getSharedStore(), this.catalog.message.getIconType(i) );

			// Each link is fitted to the screen width minus the scroll bar and 8 more pixels.
			cr.fitToWidth(screen.getWidth() - fullBounds.getScrollBarWidth() - 8);
			addItem(cr);
			rows[i]=cr;
		}
		   
		title = Util.format(AppSession.getString(20), ""+count, "COUNT");
	}

	public ItemListScreen() {
		super("");

		fillColor=0xffffff;
		setPadding(4);
		// spacing between groups
		groupSpacing = 4;

		keyScrolling = true;

		leftCommand=App.getCommand(1);

		commandListener=this;
	}
        
}
