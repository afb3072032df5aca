/*
 * Shows menu items as a popup hanging above a vertical anchor, and can open one nested popup when
 * the focused item carries its own submenu. setup builds the item list and geometry, and the
 * constructor, updateLabel and resetItems each run it again. handleAction routes keys to
 * navigation, selection or closing. onPointerPressed converts taps into popup-local coordinates
 * and then replays them as a select key. drawPopup paints this popup and then any open submenu
 * above the same anchor, and every reported selection closes the popup.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class PopupMenu extends FormView {
	/**
	 * Receives onMenuItem when an item is chosen; when null, a selection only closes the popup.
	 */
	private Callback listener;
	private boolean expanded;
    /**
     * Child popup that is currently open, or null; while it is set, input is forwarded to it and
     * this popup's items are drawn highlighted.
     */
    private PopupMenu submenu;
    private int width;
    private int fontHeight;
	/**
	 * The popup is drawn ending at this y, and taps above anchorY minus the content height close
	 * it.
	 */
	private int anchorY;
	public String label;
	public int mode;
	
    public final void onPointerPressed(int itemWidth, int itemHeight) {
        int contentWidth = getContentWidth();
        int contentHeight = getContentHeight();
        // Horizontal span the popup occupies: the right edge by default, the left edge with
        // reversed soft keys. Example: width 240 and content 100 give 140..240, or 0..100 when
        // reversed.
        int leftBound = (!AppSession.reverseSoftkeys) ? this.width - contentWidth : 0;
        int rightBound = (AppSession.reverseSoftkeys) ? contentWidth : this.width;

        if (!expanded && submenu == null && (itemWidth < leftBound || itemWidth > rightBound || itemHeight < anchorY - contentHeight ) ) {
            close();
        } else if (expanded && (itemWidth < 0 || itemWidth > contentWidth || itemHeight < 0 || itemHeight >= contentHeight) ) {
            close();
        } else {
            // Maps screen coordinates to popup-local ones. Example: width 240, contentWidth 100,
            // anchorY 300, contentHeight 80; a tap at (200, 250) becomes (60, 30).
            if (!expanded) {
                int submenuWidth = (submenu != null) ? submenu.getContentWidth() : contentWidth;
                int submenuHeight = (submenu != null) ? submenu.getContentHeight() : contentHeight;
 
                if (!AppSession.reverseSoftkeys) {
                    itemWidth += submenuWidth - this.width;
                }
 
                itemHeight += submenuHeight - anchorY;
            }
 
            if (submenu == null) {
                // Shifts the tap up by a quarter of the font height, skipped when that would make
                // y negative.
                if( itemHeight >= fontHeight / 4 ) {
                	itemHeight -= fontHeight / 4;
                }
                
                super.onPointerPressed(itemWidth, itemHeight);
 
                // Replays the tap as a select key so a tapped item is chosen the same way as from
                // the keypad.
                int actionCode = AppSession.selectKey;
                handleAction(actionCode, AppSession.getInstance().keyToAction( canvas, actionCode ) );
            } else {
                // Forwards the tap shifted 5 pixels, then close() also shuts the submenu that
                // handled it.
                submenu.onPointerPressed(itemWidth + 5, itemHeight);
                close();
            }
        }
    }

    /**
     * Returns true except when a navigation key is forwarded, where handleEvent's result is
     * returned. The left soft key or action 2 closes only the submenu if one is open, otherwise
     * the whole popup.
     */
    public final boolean handleAction(int keyCode, int secondaryAction) {
        if (keyCode == AppSession.leftSoftKey || secondaryAction == 2 ) {
            if (null == submenu) {
                close();
            } else {
                closeSubmenu();
            }
 
            return true;
        } else if (!AppSession.getInstance().isAction( canvas, keyCode ) && keyCode != AppSession.rightSoftKey && secondaryAction != 5) {
        	return null != submenu ? this.submenu.handleEvent(keyCode, secondaryAction) : super.handleEvent(keyCode, secondaryAction);
        } else {
            // The focused MenuItem2 may open its submenu, which then gets its focus and scroll
            // reset; without a submenu the item is reported. Action 5 only assigns the submenu,
            // with no report and no reset.
            if (null == submenu || secondaryAction == 5) {
                int focusIndex = this.focusIndex;
                if (focusIndex >= 0 && focusIndex < this.items.size()) {
                    Component focus = this.getItem(focusIndex);
 
                    if (focus instanceof MenuItem2) {
                        submenu = ((MenuItem2) focus).submenu;
                    }
 
                    if (null == submenu && secondaryAction != 5) {
                        notifySelected(this, selectedItem() );
                        return true;
                    } else if (null != submenu && secondaryAction != 5) {
                        submenu.setFocusIndex(-1);
                        submenu.resetScroll();
                    }
                }
            } else {
                // A select while a submenu is open reports that submenu's current item.
                notifySelected(submenu, submenu.selectedItem() );
            }
            
            return true;
        }
    }

    /**
     * Calls the listener only when listener, item and menu are all non-null, but closes the popup
     * in every case.
     */
    private void notifySelected(PopupMenu menu, MenuItem2 item) {
        if( null != listener && null != item && null != menu ) {
            listener.onMenuItem( menu, item );
        }
        
        close();
    }

    /**
     * Returns 5/7 of width when expanded and 6/7 otherwise; width 140 gives 100 or 120. Used as
     * the item layout width and in the draw offset.
     */
    private int computeHeight() {
        int height = expanded ? width * 5 / 7 : width * 6 / 7;
        return height;
    }
 
    public final void paintItem(Surface g) {
        if (mode != 1) {
            int offsetX = this.width - getContentWidth();
        }
        
        // Places the content so its bottom edge lands on anchorY.
        drawPopup(g, anchorY - getContentHeight() + 0);
    }
 
    public PopupMenu(String label, Vector menuItems, int localHeight, int width, Callback listener, boolean expanded, Canvas hostCanvas) {
        super(hostCanvas, localHeight, width);
 
        submenu = null;
        // fontHeight stays 12 until setup finds a focusable item's font.
        fontHeight = 12;
        this.expanded = false;
 
        // When expanded, the value passed to setup in its anchorY position is reduced by 10.
        if (expanded) {
            width -= 10;
        }
 
        setup(label, menuItems, localHeight, width, listener, expanded);
    }
    
    public PopupMenu(String label, Vector menuItems, int localHeight, int width, Callback listener, Canvas hostCanvas) {
        this(label, menuItems, localHeight, width, listener, false, hostCanvas);
    }

    private void drawPopup(Surface g, int offsetY) {
        boolean highlight = ( submenu != null );
        for (int index = 0; index < this.size(); ++index) {
            Component component = this.getItem(index);

            if (component instanceof MenuItem2) {
                ((MenuItem2) component).highlighted = highlight;
            }
        }
 
        // Right-aligns the content with offsetX equal to width minus the layout width, 5 less when
        // expanded. Reversed soft keys pin it at 0, or at 5 when expanded.
        int offsetX = width - computeHeight();
 
        if (expanded) {
            offsetX -= 5;
        }
 
        if (AppSession.reverseSoftkeys ) {
        	offsetX = 0;
            if (expanded) {
                offsetX = 5;
            }
        }
 
        // Bounds are reset to the content size before super.paintItem draws. The translation is
        // undone afterwards so later drawing is unaffected.
        this.canvasBounds = new Rect(0, 0, getContentWidth(), getContentHeight());
        
        g.translate( offsetX, offsetY );
        super.paintItem(g);
        g.translate(-offsetX, -offsetY);
 
        if (null != submenu) {
            PopupMenu activeSubmenu = this.submenu;
 
            int submenuContentHeight = activeSubmenu.getContentHeight();
            // The submenu sits 5 pixels above the anchor; if it would start above the top, it is
            // placed at y 5 instead.
            int submenuOffsetY = anchorY - submenuContentHeight - 5;

            if (submenuOffsetY < 0) {
            	submenuOffsetY = 5;
            }
 
            if (mode == -1) {
                activeSubmenu.getContentWidth();
            }

            activeSubmenu.drawPopup(g, submenuOffsetY);
        }
    }

    /**
     * Shuts any open submenu first so no child stays visible, then hides this popup and clears its
     * focus and scroll.
     */
    public final void close() {
        if (null != submenu) {
        	closeSubmenu();
        }
        
        this.visible = false;
        this.setFocusIndex(-1);
        this.resetScroll();
    }

    /**
     * Dereferences submenu, so callers check that it is non-null before calling.
     */
    private void closeSubmenu() {
    	submenu.visible = false;
    	submenu.setFocusIndex(-1);
    	submenu.resetScroll();
        submenu = null;
    }
 
    /**
     * Stores its third argument as width and its fourth as anchorY. The constructor and resetItems
     * pass localHeight and width there, and updateLabel passes the stored width and anchorY.
     */
    private void setup(String label, Vector items, int width, int anchorY, Callback listener, boolean expanded) {
        this.label = label;
        this.anchorY = anchorY;
        this.width = width;
        this.listener = listener;
        this.expanded = expanded;
        this.visible = false;
 
        fullBounds = new PageNavigator( this );
        this.setTheme(9);
 
        this.fillColor = 0xFFFFFF;
        this.cycleFocus = true;
 
        // First pass: all components are added with size limits on so that computeLayout can
        // measure them.
        this.clear();
        this.canvasBounds = new Rect(0, 0, this.width, anchorY);
        this.contentHeight = this.contentWidth = 0;
        this.setSizeLimits(true, true);
 
        for (int index = 0; index < items.size(); ++index) {
            Component component = (Component) items.elementAt(index);
            this.addItem(component);
        }
 
        this.canvasBounds = this.computeLayout();
 
        // The measured width is replaced by computeHeight(). The list is then rebuilt with only
        // MenuItem2 components, each indented to that width, and other components are dropped.
        int maxHeight = computeHeight();
        this.canvasBounds.width = maxHeight;
        this.setSizeLimits(false, false);
 
        this.clear();
 
        for (int idx = 0; idx < items.size(); ++idx) {
            Component item = (Component) items.elementAt(idx);
            if (item instanceof MenuItem2) {
                ((MenuItem2)item).setIndent(this.canvasBounds.width);
                this.addItem(item);
            }
        }
 
        // fontHeight follows the first focusable item's font and otherwise keeps its previous
        // value.
        int firstFocus = this.firstFocusable();
        if (firstFocus != -1 && firstFocus >= 0 && firstFocus < this.items.size()) {
            Component focusItem = this.getItem(firstFocus);
            if (null != focusItem && null != focusItem.getFont()) {
                fontHeight = focusItem.getFont().getHeight();
            }
        }
    }
 
    /**
     * Sets the new text on the component matched by identity, then rebuilds through setup with the
     * same items and geometry.
     */
    public final void updateLabel(Component targetLabel, String newText) {
        Vector newItems = new Vector();
        
        for (int index = 0; index < this.items.size(); ++index) {
            Component current = this.getItem(index);
            if (targetLabel == current) {
                current.setText(newText);
            }
            newItems.addElement(current);
        }
 
        setup(label, newItems, width, anchorY, listener, expanded);
    }
    
    /**
     * The cast holds for items added by setup, which adds only MenuItem2 instances.
     */
    private MenuItem2 selectedItem() {
        return (MenuItem2) getCurrentItem();
    }
 
    /**
     * Reinitialises the base view, then rebuilds with the new items and sizes while keeping label,
     * listener and expanded.
     */
    public final void resetItems(Vector menuItems, int localHeight, int width) {
        super.init( canvas, localHeight, width);
        setup(label, menuItems, localHeight, width, listener, expanded);
    }
}
