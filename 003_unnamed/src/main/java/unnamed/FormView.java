package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

public class FormView {

    public volatile Vector items;
    private final Vector visibleItems;

    private boolean limitWidth;
    private boolean limitHeight;

    public volatile int focusIndex;
    private boolean layoutDirty;
    public Canvas canvas;
    public int screenWidth;
    public int screenHeight;

    private Rect viewport;
    public Surface fullBounds;
    public Rect canvasBounds;
    public Rect contentBounds;
    public CommandListener commandListener;

    public boolean keyScrolling;
    public boolean pixelScrolling;
    public boolean scrollToFocus;
    public int contentWidth;
    public int contentHeight;

    public int padding;

    public PopupMenu modal;

    public PopupMenu overlay;
    public int fillColor;
    private int backgroundColor;

    public boolean cycleFocus;
    public boolean eventHandled;
    public boolean visible;
    public int itemGap;
    public int groupSpacing;

    public Command leftCommand;
    public Command rightCommand;



    public FormView(Canvas canvas, int width, int height) {

        items = new Vector();
        focusIndex = -1;
        fillColor = 0xFFFFFF;
        backgroundColor = 0xDCDCDC;
        visible = true;
        itemGap = 2;
        groupSpacing = 0;
        padding = 0;
        layoutDirty = true;
        fullBounds = null;
        canvasBounds = new Rect();
        contentBounds = new Rect();
        keyScrolling = false;
        pixelScrolling = false;
        scrollToFocus = true;
        contentWidth = 0;
        contentHeight = 0;
        cycleFocus = false;
        eventHandled = false;

        visibleItems = new Vector();
        init(canvas, width, height);
    }

    public final Component getItem(int i) {
        return ((Surface) items.elementAt(i)).target;
    }

    public final Component getCurrentItem() {
        int l = items.size();
        if (focusIndex >= 0 && l > 0 && focusIndex < l)
            return getItem(focusIndex);
        else
            return null;
    }

    // flags: 2 starts a new row, 4 adds the item gap, 8 aligns right, 0x20 centers, 0x40 centers vertically in the row
    public final void addItemAt(Component component, int hints) {
        if ((hints & 4) == 0 && (hints & 2) == 0)
            hints |= 2;
        items.addElement(new Surface(component, hints));
        layoutDirty = true;
    }

    // 16 searches from the top, 32 from the bottom
    private int findFocusable(int dir) {
        if (dir == 16 || dir == 32) {
            int i = dir != 16 ? items.size() - 1 : 0;
            for (int d = dir != 16 ? -1 : 1; i < items.size() && i >= 0; i += d)
                if (isFocusable(i))
                    return i;

        }
        return -1;
    }

    public void setFocusIndex(int i) {
        focusIndex = i;
        if (i >= 0 && i < size()) {
            getItem(i).onFocus();
        }
    }

    public final int size() {
        return items.size();
    }

    public final void truncateItems(int i) {
        if (i >= 0 && i < size())
            items.setSize(i);
        if (focusIndex >= items.size())
            setFocusIndex(lastFocusable());
        layoutDirty = true;
    }

    public final void removeItem(int i) {
        items.removeElementAt(i);
        if (focusIndex >= items.size() && !tryMoveFocus(Canvas.UP))
            focusIndex = -1;
        layoutDirty = true;
    }

    public void onSizeChanged(int width, int height) {
    }

    public final int getViewportHeight() {
        return viewport.height;
    }

    public final int getScrollY() {
        return viewport.y;
    }

    public void handleKey(int key) {
        eventHandled = false;
        int action = AppSession.getInstance().keyToAction(canvas, key);
        if (null != modal) {
            int mode = modal.mode;
            return;
        }
        if (key == AppSession.leftSoftKey && (null == overlay || !overlay.visible)) {
            PopupMenu menu = modal;
        }
        if (!eventHandled) {
            if (null != overlay && overlay.visible) {


                eventHandled = true;
                overlay.handleAction(key, action);
            } else
            if (key == AppSession.rightSoftKey) {
                onBack();

                if (overlay != null) {
                    eventHandled = true;
                    overlay.visible = true;
                }
            }
        }
        if (!eventHandled && null != commandListener && key == AppSession.leftSoftKey) {
            eventHandled = true;
            if (leftCommand != null) {
                commandListener.commandAction(leftCommand, canvas);
            }

        }
        if (!eventHandled && null != commandListener && key == AppSession.rightSoftKey) {
            eventHandled = true;

            if (rightCommand != null) {
                commandListener.commandAction(rightCommand, canvas);
            }
        }
        if (!eventHandled) {
            Component component = getCurrentItem();

            if (null != component)
                eventHandled = component.handleKey(key, action);
            if (!eventHandled) {
                if (action == 6) {
                    moveFocus(Canvas.DOWN);
                    eventHandled = true;
                } else if (action == 1) {
                    moveFocus(Canvas.UP);
                    eventHandled = true;
                } else if (action == 2 && keyScrolling) {
                    scrollPage(Canvas.UP);
                    eventHandled = true;
                } else if (action == 5 && keyScrolling) {
                    scrollPage(Canvas.DOWN);
                    eventHandled = true;
                } else if (AppSession.getInstance().isAction(canvas, key)) {
                    eventHandled = true;
                    if (component instanceof ClickListener)
                        component.onClick(component);
                }
            }
        }
    }

    public void onBack() {
    }

    private void moveFocus(int dir) {
        boolean scroll = true;
        if(!pixelScrolling) {
            if (tryMoveFocus(dir)) {
                scroll = false;
                Surface visible = getWidget(focusIndex);
                if (visible != null) {
                    int d = dir;
                    if (cycleFocus) {
                        if (dir == Canvas.DOWN && focusIndex == firstFocusable())
                            d = Canvas.UP;
                        else if (dir == Canvas.UP && focusIndex == lastFocusable())
                            d = Canvas.DOWN;
                    }
                    if (d != Canvas.UP ? !isBottomVisible(visible) : !isTopVisible(visible))
                        scrollToEdge(d != Canvas.UP ? 32 : 16);
                }
            }
        } else {
            Surface visible = getWidget(focusIndex);
            if (visible != null) {
                Rect r = visible.bounds;
                boolean inView = dir != Canvas.UP ? (r.y + r.height <= viewport.y + viewport.height)
                        : (r.y >= viewport.y);
                if(inView) {
                    if (!tryMoveFocus(dir))
                        scroll = true;
                    else
                        scroll = false;

                }
            }
        }
        if (scroll) {
            int step = getScrollStep();
            if(dir == Canvas.UP)
                step *= -1;
            viewport.y += step;
        }
        clampScroll();
    }

    private void scrollPage(int dir) {
        if (needsScroll()) {
            int step = viewport.height - (pixelScrolling ?
                    FontCache.getBoldFont().getHeight() : 0);

            if(dir == Canvas.UP)
                step *= -1;

            int target;
            Surface focused;
            if (!pixelScrolling && (focused = getFocused()) != null) {
                Rect focusedBounds = focused.bounds;
                target = focusedBounds.y + (dir == Canvas.UP ? focusedBounds.height : 0) + step;
            } else {
                target = viewport.y + step;
            }
            do {
                Surface visible = getFocused();
                if (visible == null)
                    break;
                Rect rect = visible.bounds;
                if (dir == Canvas.DOWN) {
                    if (rect.y + rect.height > target || !tryMoveFocus(Canvas.DOWN))
                        break;
                } else if (rect.y < target || !tryMoveFocus(Canvas.UP))
                    break;


            } while (true);
            if (pixelScrolling)
                viewport.y = target;
            else
                scrollToEdge(dir != Canvas.UP ? 32 : 16);
            clampScroll();
        } else {
            setFocusIndex(findFocusable(dir == Canvas.UP ? 16 : 32));
        }
    }

    public void onPointerPressed(int x, int y) {
        final Rect full = fullBounds.getBounds();
        if(needsScroll() && full.x > 0 && x >= full.x - Surface.scrollBarWidth) {
            if(y < full.y)
                scrollPage(Canvas.UP);
            else if(y > full.y + full.height)
                scrollPage(Canvas.DOWN);
        } else {
            x += viewport.x;
            y += viewport.y;
            for(int index = 0; index < size(); index++) {
                final Surface widget = getWidget(index);
                final Rect rect = widget.bounds;
                final Component component = widget.target;

                if(component.enabled && component.canFocus() && rect.y <= y && y <= rect.y + rect.height && rect.x <= x && x <= rect.x + rect.width) {
                    setFocusIndex(index);
                    onItemTapped(component, x, y);
                    return;
                }
            }
        }
    }

    public void onItemTapped(Component component, int x, int y) {
        handleKey(AppSession.selectKey);
    }

    public final void onPointerPressed2(int index) {
        setFocusIndex(index);
    }

    public final int getPageHeight() {
        return needsScroll() ? fullBounds.getScrollBarWidth() : 0;
    }

    public static int getMinItemHeight() {
        return !AppSession.useNativeCommands ? getRowHeight() : 0;
    }

    public static int getRowHeight() {
        return FontCache.getFont().getHeight() + 6;
    }

    public static int getSpacing() {
        return 3;
    }

    public final void addItem(Component component) {
        addItemAt(component, 2);
    }

    public final int firstFocusable() {
        return findFocusable(16);
    }

    public final int lastFocusable() {
        return findFocusable(32);
    }

    public static int stringWidth(Font2 font, String binaryMessage) {
        return font.getWidth(binaryMessage);
    }

    public static int charWidth(Font2 font, char i) {
        return font.charWidth(i);
    }

    public static void showText(String s, App appContext) {
        ComposeScreen.fromNavigator(appContext).loadMessage(MessageDialog.create(s));
    }

    public static int findParamStart(String cmd) {
        return cmd.endsWith(")") ? cmd.lastIndexOf(' ', cmd.lastIndexOf('(')) : -1;
    }

    public static boolean hasPrimaryOrMenu(Vector list) {
        return containsType(list, "p") || containsType(list, "m");
    }

    public static void addSpacer(FormView formWidget, int width, int height) {
        formWidget.addItem(new Component(width, height));
    }

    public static void drawImage(Surface surface, Surface image, int x, int y) {
        surface.drawSurface(image, x, y);
    }

    public static void drawString(Surface surface, String s, int x, int y) {
        surface.drawString(s, x, y);
    }

    public static Surface loadImage(String name) {
        return new Surface(LimitedInputStream.loadImage(name));
    }

    public static Surface createImage(byte[] data, int offset, int length) {
        try {
            return AppSession.getInstance().getRootStore().createFromBytes(data, offset, length);
        } catch (Exception e) {
            ErrorLog.log("UI", e);
            return null;
        }
    }

    public void onItemChanged(int i, Component component) {
    }

    public final void setSizeLimits(boolean limitWidth, boolean limitHeight) {
        this.limitHeight = limitHeight;
        this.limitWidth = limitWidth;
    }

    public final int getContentWidth() {
        if (layoutDirty)
            contentBounds = computeLayout();
        return contentBounds.width;
    }

    public final int getContentHeight() {
        if (layoutDirty)
            contentBounds = computeLayout();
        return contentBounds.height;
    }

    public final void focusItem(Component component) {
        for (int index = 0; index < items.size(); index++)
            if (component == getItem(index)) {
                setFocusIndex(index);
                break;
            }
    }

    private boolean isFocusable(int index) {
        if (index >= 0 && index < items.size()) {
            Component component = getItem(index);
            return component.enabled && component.canFocus();
        } else {
            return false;
        }
    }

    // 16 aligns the focused item with the top of the viewport, 32 with the bottom
    public final void scrollToEdge(int dir) {
        Surface widget = getWidget(focusIndex);
        if (widget != null && (dir == 16 || dir == 32)) {
            Rect bounds = widget.bounds;
            if (dir == 16) {
                viewport.y = bounds.y;
                if (viewport.y == padding)
                    viewport.y = 0;
            } else {
                int bottom = bounds.y + bounds.height;
                viewport.y = bottom - viewport.height;
                if (bottom == contentHeight + padding)
                    viewport.y += padding;
            }
            clampScroll();
        }
    }

    public final boolean tryMoveFocus(int direction) {
        int step = 0;
        if (direction == Canvas.DOWN) {
            if (focusIndex == lastFocusable())
                if (cycleFocus) {
                    setFocusIndex(firstFocusable());
                    return true;
                } else {
                    return false;
                }
            step = 1;
        } else if (direction == Canvas.UP) {
            if (focusIndex == firstFocusable()) {
                if (cycleFocus) {
                    setFocusIndex(lastFocusable());
                    return true;
                } else {
                    return false;
                }
            }
            step = -1;
        }
        int candidateIndex;
        for (candidateIndex = focusIndex + step; !isFocusable(candidateIndex)
                && candidateIndex > 0 && candidateIndex + 1 < items.size(); )
            candidateIndex += step;
        if (isFocusable(candidateIndex)) {
            setFocusIndex(candidateIndex);
            return true;
        } else {
            return false;
        }
    }

    public static Vector collectChecked(FormView widget) {
        Vector checked = new Vector();
        for (int index = 0; index < widget.size(); index++) {
            Component component = widget.getItem(index);
            if (component instanceof MenuItem) {
                MenuItem menuItem = (MenuItem) component;
                String value = menuItem.owner.value;
                if (menuItem.toggled && !Util.isEmpty(value))
                    checked.addElement(value);
            }
        }

        return checked;
    }

    public static void setRgb(Surface surface, int r, int g, int b) {
        surface.setColor((r << 16) | (g << 8) | b);
    }

    public static String join(Vector list) {
        StringBuffer buffer = new StringBuffer();
        for (Enumeration e = list.elements(); e.hasMoreElements(); ) {
            String s = (String) e.nextElement();
            if (buffer.length() > 0)
                buffer.append(", ");
            buffer.append(s);
        }

        return buffer.toString();
    }

    public static void drawRoundedBox(Surface surface, int color, int x, int y, int w, int h) {
        surface.setColor(color);
        surface.drawLine(x, w, x, w);
        surface.drawLine(x, h, x, h);
        surface.drawLine(y, w, y, w);
        surface.drawLine(y, h, y, h);
    }

    public static void drawCornerMarks(Surface surface, int color, int dotColor, int left, int right, int top, int bottom) {
        surface.setColor(color);
        surface.drawLine(left, top, left + 1, top);
        surface.drawLine(left, top, left, top + 1);
        surface.drawLine(left, bottom, left, bottom - 1);
        surface.drawLine(left, bottom, left + 1, bottom);
        surface.drawLine(right, top, right - 1, top);
        surface.drawLine(right, top, right, top + 1);
        surface.drawLine(right, bottom, right - 1, bottom);
        surface.drawLine(right, bottom, right, bottom - 1);
        drawRoundedBox(surface, dotColor, left, right, top, bottom);
    }

    public void setTheme(int theme) {
        fullBounds.setFlags(theme);
        layoutDirty = true;
    }

    public final boolean hasOverlay() {
        PopupMenu menu = modal;
        return overlay != null && overlay.visible;
    }

    public static void drawCheckMark(Surface surface, int x, int y, int size, int color) {
        int savedColor = surface.getColor();
        surface.setColor(color);
        try {
            int inset = size < 20 ? 1 : 2;
            for (int i = 0; i <= size / 6; i++) {
                drawArrow(surface, x + inset, y + inset, size - inset * 2 - 1, i);
                if (i > 0)
                    drawArrow(surface, x + inset, y + inset, size - inset * 2 - 1, -i);
            }

        } finally {
            surface.setColor(savedColor);
        }
    }

    private static void drawArrow(Surface surface, int x, int y, int size, int offset) {
        int dx = -size / 8;
        int dy = -size / 4;
        int bottom = y + size;
        int middleX = x + size / 2;
        surface.drawLine(middleX + dx, bottom + dy - offset, x + size + dx, y + size / 2 + dy - offset);
        surface.drawLine(middleX + dx, bottom + dy - offset, x + size / 4 + dx, y + size * 3 / 4 + dy - offset);
    }

    private static boolean isSpace(char c) {
        switch (c) {
            default:
                return false;

            case 32: // ' '
                return true;
        }
    }

    public static void drawTriangle(Surface surface, int baseX, int baseY, int height, int color, int direction) {

        int half = height / 2;
        switch (direction) {
            case Canvas.UP:
                baseY -= half;
                break;
            case Canvas.LEFT:
                baseX -= half;
                break;
            case Canvas.RIGHT:
                baseX += half;
                break;
            case Canvas.DOWN:
                baseY += half;
                break;
            default:
                return;
        }


        surface.setColor(color);


        int currentX = baseX;
        int currentY = baseY;
        int size = height;
        int count = 1;

        while (size-- > 0) {
            if (direction == Canvas.LEFT || direction == Canvas.RIGHT)
                surface.drawLine(currentX, currentY, currentX, currentY + count - 1);
            else
                surface.drawLine(currentX, currentY, currentX + count - 1, currentY);

            if (direction == Canvas.LEFT || direction == Canvas.UP) {
                currentX++;
                currentY++;
                count -= 2;
            } else {
                count += 2;
                currentX--;
                currentY--;
            }
        }
    }

    public static int drawSlider(Surface surface, int startX, int startY, int size, boolean flat) {
        return drawSliderTrack(surface, startX, startY, size, flat, true);
    }

    public static int drawSliderTrack(Surface surface, int startX, int startY, int size, boolean flat, boolean focused) {

        surface.setColor(0xFFFFFF);
        surface.fillRect(startX, startY, size, size);
        int steps = (size * 3) / 2;
        for (int i = 0; i < steps; i++) {
            int shade = 0xDE + (0x21 * i) / steps;
            setRgb(surface, shade, shade, shade);
            surface.drawLine(startX + (i <= size ? 0 : i - size), startY
                    + (i <= size ? i : size), startX + (i <= size ? i : size),
                    startY + (i <= size ? 0 : i - size));
        }
        if (flat) {
            drawCheckMark(surface, startX, startY, size, focused ? 0x3B63A3 : 0x8C8C8C);
        }
        surface.setColor(0xB3B3B3);
        surface.drawLine(startX, startY + size, startX + size, startY + size);
        surface.drawLine(startX + size, startY, startX + size, startY + size);
        surface.setColor(0x808080);
        surface.drawLine(startX, startY, startX + size, startY);
        surface.drawLine(startX, startY, startX, startY + size);
        return size;
    }

    public final void ensureVisible(int direction) {
        if (focusIndex != -1) {
            Surface visible = getWidget(focusIndex);
            if (null != visible && !overlaps(viewport, visible))
                scrollToEdge(direction);
        }
    }

    private static boolean overlaps(Rect rect, Surface widget) {
        Rect other = widget.bounds;
        int rectBottom = rect.y + rect.height;
        int otherBottom = other.y + other.height;
        return other.y < rectBottom && otherBottom > rect.y;
    }

    public final boolean isTopVisible(Surface i) {
        Rect rect = i.bounds;
        return rect.y >= viewport.y && rect.y <= viewport.y + viewport.height;
    }

    public final boolean isBottomVisible(Surface i) {
        Rect rect = i.bounds;
        return rect.y + rect.height <= viewport.y + viewport.height && rect.y + rect.height >= viewport.y;
    }

    private Surface getFocused() {
        return getWidget(focusIndex);
    }

    public int getScrollStep() {
        return FontCache.getBoldFont().getHeight();
    }

    public final void resetScroll() {
        viewport.y = 0;
    }

    public final boolean needsScroll() {
        return viewport.height < contentHeight + 2 * padding;
    }

    private void clampScroll() {
        if (viewport.y < 0 || !needsScroll()) {
            resetScroll();
        } else {
            boolean atBottom = viewport.y + viewport.height >= contentHeight
                    + 2 * padding;
            if (atBottom)
                viewport.y = Math.max(0, contentHeight + 2 * padding
                        - viewport.height);
        }
    }

    public final Rect computeLayout() {
        Rect area = new Rect(padding, padding, canvasBounds.width - fullBounds.getInsetFor(4) - fullBounds.getInsetFor(8) - padding * 2, canvasBounds.height - fullBounds.getInsetFor(16) - fullBounds.getInsetFor(32) - padding * 2);

        layoutItems(area);
        if (contentHeight > area.height) {
            area.width -= getPageHeight();
            layoutItems(area);
            area.width += getPageHeight();
        }
        Rect r = canvasBounds.copy();
        if (limitHeight)
            r.height = Math.min(r.height, contentHeight + fullBounds.getInsetFor(16) + fullBounds.getInsetFor(32) + 2 * padding);
        if (limitWidth)
            r.width = Math.min(r.width, contentWidth + fullBounds.getInsetFor(8) + fullBounds.getInsetFor(4) + 2 * padding);
        return r;
    }

    private void layoutItems(Rect rect) {
        int totalHeight = rect.y;
        int rowHeight = 0;
        int rowWidth = 0;
        boolean grouped = false;
        contentWidth = 0;

        visibleItems.removeAllElements();

        for (int index = 0; index < items.size(); index++) {
            Surface widget = getWidget(index);
            Rect widgetBounds = widget.bounds;
            Component component = widget.target;
            if (component.enabled) {
                visibleItems.addElement(widget);

                int hints = widget.flags;
                boolean rightAlign = (hints & 8) != 0;
                boolean centerAlign = (hints & 32) != 0;
                if ((hints & 64) != 0)
                    grouped = true;
                int rightX = (rect.x + rect.width) - component.getWidth();
                int centerX = rect.x + (rect.width + 1 - component.getWidth()) / 2;

                if ((hints & 2) != 0 && index > 0) {
                    if (grouped) {
                        // center the flagged items of the finished row vertically
                        for (int i = index - 1; i >= 0; i--) {
                            Surface w = getWidget(i);
                            if ((w.flags & 0x40) != 0) {
                                Rect b = w.bounds;
                                b.y += (rowHeight - b.height) / 2;
                            }

                            if ((w.flags & 2) != 0)
                                break;
                        }
                    }

                    grouped = false;
                    rowWidth = 0;
                    totalHeight += groupSpacing + rowHeight;
                    rowHeight = 0;
                }

                widgetBounds.y = totalHeight;
                if (!rightAlign)
                    if (!centerAlign) {
                        widgetBounds.x = rect.x + rowWidth;
                        if (index > 0 && (hints & 4) != 0)
                            widgetBounds.x += itemGap;
                    } else {
                        widgetBounds.x = centerX;
                    }
                else
                    widgetBounds.x = rightX;
                widgetBounds.width = Math.min(rect.width - widgetBounds.x + rect.x, component.getWidth());
                widgetBounds.height = component.getHeight();
                rowWidth = (widgetBounds.x + widgetBounds.width) - rect.x;
                contentWidth = Math.max(contentWidth, rowWidth);
                rowHeight = Math.max(rowHeight, widgetBounds.height);
            } else {
                widgetBounds.x = rect.x + rowWidth;
                widgetBounds.y = totalHeight;
                widgetBounds.width = 0;
                widgetBounds.height = 0;
            }
        }


        if (grouped)
            // the flagged items of the last row too
            for (int i = items.size() - 1; i >= 0; i--) {
                Surface w = getWidget(i);
                if ((w.flags & 0x40) != 0)
                    w.bounds.y += (rowHeight - w.bounds.height) / 2;
                if ((w.flags & 2) != 0)
                    break;
            }

        contentHeight = totalHeight + rowHeight - rect.y;
        if (scrollToFocus)
            ensureVisible(16);
        layoutDirty = false;
    }

    public final void markDirty() {
        layoutDirty = true;
    }

    public final void clear() {
        setFocusIndex(-1);
        items.removeAllElements();
        layoutDirty = true;
    }

    public final void setPadding(int i) {
        padding = i;
        layoutDirty = true;
    }

    public final void setModal(PopupMenu menu) {
        modal = menu;
        PopupMenu current = modal;
    }

    public final void init(Canvas canvas, int width, int height) {
        this.canvas = canvas;
        canvasBounds.width = width;
        screenWidth = width;
        canvasBounds.height = height;
        screenHeight = height;
        fullBounds = new Surface(this);
        viewport = new Rect(0, 0, screenWidth, screenHeight);
    }

    public static boolean containsType(Vector vector, String type) {
        int sz = vector.size();
        for(int i = 0; i < sz; i++) {
            AppSession m = (AppSession) vector.elementAt(i);
            if(Util.equal(type, m.type))
                return true;
        }
        return false;
    }

    public boolean handleEvent(int key, int unused) {
        eventHandled = false;
        handleKey(key);
        return eventHandled;
    }

    public final void setBounds(Surface gameContext, int x, int y, int width, int height) {
        Rect rect = new Rect(x, y, width, height);
        if (!canvasBounds.equals(rect)) {
            canvasBounds = rect;
            layoutDirty = true;
        }
        paintItem(gameContext);
    }

    public void paintItem(Surface out) {
        if (focusIndex == -1)
            setFocusIndex(findFocusable(16));
        if (layoutDirty)
            contentBounds = computeLayout();
        fullBounds.drawBorder(out, contentBounds);
        Rect bounds = contentBounds.copy();
        bounds.x += fullBounds.getInsetFor(4);
        bounds.y += fullBounds.getInsetFor(16);
        bounds.width -= fullBounds.getInsetFor(4);
        bounds.width -= fullBounds.getInsetFor(8);
        bounds.height -= fullBounds.getInsetFor(16);
        bounds.height -= fullBounds.getInsetFor(32);

        viewport.width = bounds.width;
        viewport.height = bounds.height;


        out.setColor(fillColor);
        out.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

        Rect clip = Rect.fromClip(out);
        out.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);

        out.translate(bounds.x - viewport.x, bounds.y - viewport.y);

        Component focus = null;
        if (focusIndex != -1) {
            Surface visible = getWidget(focusIndex);
            if (null != visible)
                focus = visible.target;
        }
        Vector widgets = visibleItems;
        Rect clipRect = new Rect(out.getClipX(), out.getClipY(), out.getClipWidth(), out.getClipHeight());

        // binary search for the first row that intersects the clip
        int startIdx = -1;
        int count = widgets.size();
        if (count != 0) {
            int low = 0;
            for (int high = count - 1; low <= high; ) {
                int mid = low + (high - low) / 2;
                if (compareRowBounds(clipRect, widgets, mid) > 0)
                    low = mid + 1;
                else
                    high = mid - 1;
            }

            if (low < count && compareRowBounds(clipRect, widgets, low) == 0) {
                int rowStart = findRowStart(widgets, low);
                int upperRow = rowStart;
                while (rowStart - 1 >= 0 && compareRowBounds(clipRect, widgets, rowStart = findRowStart(widgets, rowStart - 1)) == 0)
                    upperRow = rowStart;

                // first item of the row is outside the clip: look for a later item of the same row
                if (!overlaps(clipRect, (Surface) widgets.elementAt(upperRow))) {
                    int pos = upperRow + 1;
                    for (; pos < widgets.size(); pos++) {
                        Surface row = (Surface) widgets.elementAt(pos);
                        if ((row.flags & 2) == 0) {
                            if (!overlaps(clipRect, row))
                                continue;
                            break;
                        }
                        pos = -1;
                        break;
                    }

                    startIdx = pos;
                } else {
                    startIdx = upperRow;
                }
            } else {
                startIdx = -1;
            }
        }
        if (startIdx >= 0) {
            boolean lastWasVisible = false;

            for(int index = startIdx; index < widgets.size(); index++) {
                Surface widget = (Surface)widgets.elementAt(index);

                if((widget.flags & 2) != 0)
                    lastWasVisible = false;
                // if the element is not overlapping with clip rectangle
                if(!overlaps(clipRect, widget)) {
                    if(index < widgets.size() - 1
                            && (((Surface)widgets.elementAt(index + 1)).flags & 2) != 0 && !lastWasVisible)
                        break;
                    continue;
                }

                lastWasVisible = true;
                Rect widgetRect = widget.bounds;
                Component target = widget.target;

                if(target.enabled)
                    target.paint(out, widgetRect, focus);

            }

        }

        out.translate(viewport.x - bounds.x, viewport.y - bounds.y);
        Rect.applyClip(out, clip);

        if (needsScroll()) {
            int scrollTop = (viewport.y * 100) / contentHeight;
            int scrollBottom = ((viewport.y + viewport.height) * 100) / contentHeight;
            if (scrollBottom > 100)
                scrollBottom = 100;
            out.translate(bounds.x, bounds.y);
            fullBounds.drawScrollBar(out, scrollTop, scrollBottom);
            out.translate(-bounds.x, -bounds.y);
        }
        if (!(this instanceof PopupMenu)) {
            if (!AppSession.useNativeCommands) {
                String right = AppSession.getString(228);
                String left = AppSession.getString(23);
                if(!hasOverlay()) {

                    if (null != modal) {
                        int mode = modal.mode;
                        return;
                    }
                    else if(null == leftCommand)
                        left = null;
                    else
                        left = leftCommand.getLabel();
                    if(null == overlay)
                        if(null != rightCommand)
                            right = rightCommand.getLabel();
                        else
                            right = null;
                    else
                        right = overlay.label;
                }
                drawLabels(out, 0, contentBounds.y + getContentHeight(), screenWidth, getMinItemHeight(), left, right);
            }
            if (null != modal) {
                int mode = modal.mode;
                return;
            }
            if (null != overlay && overlay.visible) {
                overlay.paintItem(out);
                return;
            }

        }




    }

    // -1 if the row lies below the rect, 0 if they intersect, 1 if it lies above
    private static int compareRowBounds(Rect rect, Vector row, int index) {
        int rowStart = findRowStart(row, index);

        Rect rowBounds = ((Surface) row.elementAt(rowStart)).bounds;
        Rect rowRect = new Rect(rowBounds.x, rowBounds.y, rowBounds.width, rowBounds.height);
        int rowIndex = rowStart + 1;
        do {
            if (rowIndex >= row.size())
                break;
            Surface widget = (Surface) row.elementAt(rowIndex);
            if ((widget.flags & 2) != 0)
                break;
            Rect widgetBounds = widget.bounds;
            if (widgetBounds.x < rowRect.x)
                rowRect.x = widgetBounds.x;
            if (widgetBounds.y < rowRect.y)
                rowRect.y = widgetBounds.y;
            if (widgetBounds.x + widgetBounds.width > rowRect.x + rowRect.width)
                rowRect.width = (widgetBounds.x + widgetBounds.width) - rowRect.x;
            if (widgetBounds.y + widgetBounds.height > rowRect.y + rowRect.height)
                rowRect.height = (widgetBounds.y + widgetBounds.height) - rowRect.y;
            rowIndex++;
        } while (true);

        int rectBottom = rect.y + rect.height;

        return rectBottom > rowRect.y ? rect.y >= rowRect.y + rowRect.height ? 1 : 0 : -1;
    }

    private static int findRowStart(Vector v, int index) {
        while (index >= 0 && (((Surface) v.elementAt(index)).flags & 2) == 0)
            index--;
        if (index < 0)
            return 0;
        else
            return index;
    }

    public final Surface getWidget(int index) {
        if (items.size() != 0 && index >= 0) {
            if (index >= items.size())
                new StringBuffer().append("ERROR ").append(index).append(" > ").append(items.size()).toString();
            Surface widget = (Surface) items.elementAt(index);
            if (null == widget)
                new StringBuffer().append("WIDGET LOCATION NOT CALCULATED FOR ").append(index).toString();
            return widget;
        }
        return null;
    }

    public static String orDefault(String value, String fallback) {
        if (Util.isEmpty(value)) {
            if (!Util.isEmpty(fallback))
                return Util.formatName(Util.formatValue(fallback));
            else
                return AppSession.getString(256);
        } else {
            return value;
        }
    }

    public static String[] wrapText(Font2 font, String text, int width, int maxLines, AppSession icons, boolean hardBreaks) {
        if (font != null && text != null && width > 0 && text.length() != 0) {
            if (maxLines <= 0)
                maxLines = Integer.MAX_VALUE;
            int length = text.length();
            // widths[0] holds the total width, widths[k] the width of the k-th character
            int[] widths = new int[length + 1];
            int totalWidth = 0;
            for (int k = 1; k <= length; k++) {
                char ch = text.charAt(k - 1);
                if (ch == '\u0001') {
                    if (k < length) {
                        if (icons != null)
                            widths[k] = icons.getCharWidth(text.charAt(k));
                        else
                            widths[k] = font.getWidth(text.substring(k - 1, k + 1));
                        totalWidth += widths[k];
                        k++;
                        widths[k] = 0;
                    } else {
                        widths[k] = 0;
                    }
                } else {
                    int charWidth = font.charWidth(ch);
                    totalWidth += charWidth;
                    widths[k] = charWidth;
                }
            }
            widths[0] = totalWidth;
            if (!hardBreaks && widths[0] <= width)
                return new String[]{text};

            Vector lines = new Vector();
            int textLength = text.length();
            int breakIndex = 1;
            while (true) {
                if (breakIndex >= text.length()) {
                    breakIndex = -1;
                    break;
                }
                if (AppHost.canBreakBetween(text.charAt(breakIndex - 1), text.charAt(breakIndex)))
                    break;
                breakIndex++;
            }
            if (hardBreaks || breakIndex >= 0 && lines.size() <= maxLines) {
                int pos = 1;
                int lineStart = 0;
                while (pos < widths.length) {
                    boolean newline = false;
                    for (int lineWidth = 0; pos < widths.length && (lineWidth == 0 || lineWidth + widths[pos] <= width); lineWidth += widths[pos], pos++) {
                        if (hardBreaks && text.charAt(pos - 1) == '\n') {
                            newline = true;
                            pos++;
                            break;
                        }
                    }
                    int lineEnd = pos - 1;
                    int cut = newline && lineEnd > lineStart ? lineEnd - 1 : lineEnd;
                    String line = text.substring(lineStart, cut);
                    for (; lineEnd < textLength && isSpace(text.charAt(lineEnd)); lineEnd++) {
                    }
                    if (!newline && lineEnd == pos - 1 && pos < widths.length) {
                        // the line ends inside a word: move the break back to the last allowed position
                        char next = text.charAt(lineEnd);
                        int breakAt;
                        search: {
                            if (!AppHost.canBreakBetween(line.charAt(line.length() - 1), next)) {
                                for (breakAt = line.length() - 1; breakAt >= 1; breakAt--) {
                                    if (AppHost.canBreakBetween(line.charAt(breakAt - 1), line.charAt(breakAt)))
                                        break search;
                                }
                                breakAt = -1;
                            } else {
                                breakAt = line.length();
                            }
                        }
                        if (breakAt >= 0) {
                            lineEnd = lineStart + breakAt;
                            line = text.substring(lineStart, lineEnd);
                        }
                    }
                    lineStart = lineEnd;
                    while (line.length() > 0 && isSpace(line.charAt(line.length() - 1)))
                        line = line.substring(0, line.length() - 1);
                    pos = lineStart + 1;
                    lines.addElement(line);
                }
            }
            if (!hardBreaks && (breakIndex < 0 || lines.size() > maxLines)) {
                // no usable word breaks: cut the text at character boundaries
                int pos = 1;
                int lineEnd = 0;
                lines.removeAllElements();
                while (true) {
                    int lineStart = lineEnd;
                    if (pos >= widths.length)
                        break;
                    int lineWidth = 0;
                    while (pos < widths.length && (lineWidth == 0 || lineWidth + widths[pos] <= width)) {
                        lineWidth += widths[pos];
                        pos++;
                    }
                    lineEnd = pos - 1;
                    String line = text.substring(lineStart, lineEnd);
                    for (; lineEnd < textLength && isSpace(text.charAt(lineEnd)); lineEnd++) {
                    }
                    pos = lineEnd + 1;
                    lines.addElement(line);
                }
            }
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        }
        return new String[0];
    }

    /** The text wrapped to the width, each line quoted with "> " when asked. */
    public static String wrapText(String text, Font2 font, int width, boolean quote) {
        String[] lines = wrapText(font, text, width - (quote ? font.getWidth("> ") : 0), -1, null, true);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0)
                buffer.append('\n');
            buffer.append(quote ? "> " : "").append(lines[i]);
        }
        return buffer.toString();
    }

    public static String[] parseWrapped(Font2 font, String text, int width, int lineCount, AppSession sym) {
        if (sym == null)
            return new String[0];
        return wrapText(font, text, width, lineCount, sym, false);
    }

    public static String trimToWidth(String s, Font2 f, int width) {
        String cmd = "";
        int idx = findParamStart(s);
        if (idx > 0) {
            cmd = s.substring(idx, s.length());
        }
        return fitText(s, f, width, cmd);
    }

    // keeps the extension and the two characters before it
    public static String fitFileName(String text, Font2 renderer, int width) {
        String suffix = "";
        int index = text.lastIndexOf('.');
        if (index > 0 && text.length() - index <= 5 && index > 2) {
            suffix = text.substring(index - 2, text.length());
            text = text.substring(0, index - 2);
            width -= stringWidth(renderer, suffix);
        }
        return ellipsize(text, renderer, width, false) + suffix;
    }

    public static String fitText(String text, Font2 renderer, int width, String suffix) {
        if (text.endsWith(suffix)) {
            int suffixWidth = stringWidth(renderer, suffix);
            if (suffixWidth > width) {
                return trimEnd(suffix, renderer, width);
            }
            text = text.substring(0, text.length() - suffix.length());
            return ellipsize(text, renderer, width - suffixWidth, false) + suffix;
        } else {
            return truncate(text, renderer, width);
        }
    }

    public static String truncate(String text, Font2 renderer, int width) {
        return ellipsize(text, renderer, width, false);
    }

    public static String trimEnd(String s, Font2 renderer, int width) {
        if (s != null && (s.length() == 0) || width == 0 || stringWidth(renderer, s) < width) {
            return s;
        }

        StringBuffer tmp = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            tmp.append(s.charAt(i));
            if (stringWidth(renderer, tmp.toString()) > width) {
                tmp.deleteCharAt(tmp.length() - 1);
                break;
            }
        }
        return tmp.toString();
    }

    public static String ellipsize(String text, Font2 renderer, int width, boolean collapseSpaces) {
        int len = text.length();
        if (len == 0 || width == 0 || stringWidth(renderer, text) < width) {
            return text;
        }
        String ell;
        if (len > 2) {
            ell = "...";
        } else if (len == 2) {
            ell = "..";
        } else {
            ell = ".";
        }

        int allowedWidth = Math.max(width - stringWidth(renderer, ell), 0);
        boolean lastWasSpace = false;
        StringBuffer tmp = new StringBuffer("");
        int i = 0;
        while (stringWidth(renderer, tmp.toString()) <= allowedWidth) {
            if (i >= len - 1) {
                tmp.append(ell);
                return tmp.toString();
            }
            char ch = text.charAt(i);

            if (collapseSpaces) {
                if (ch == ' ') {
                    if (!lastWasSpace) {
                        lastWasSpace = true;
                        tmp.append(' ');
                    }
                } else {
                    lastWasSpace = false;
                    tmp.append(ch);
                }
            } else {
                tmp.append(ch);
            }
            i++;
        }

        tmp.deleteCharAt(tmp.length() - 1);

        tmp.append(ell);
        return tmp.toString();
    }

    public static MenuItem2 labelFor(String s, Vector ui, String types[], int i, String value, boolean canCreateContact, Callback callback, App appContext) {
        Vector options = filterByNames(ui, types);
        value = Util.format(value, Util.formatName(s), "PERSON");
        if (!options.isEmpty()) if (options.size() == 1) {
            return new MenuItem2(value, i, (AppSession)
                    options.elementAt(0));
        } else {
            Vector items = new Vector();
            ContactPicker addRcpt = (ContactPicker) appContext.getScreen(2);
            for (Enumeration e = options.elements(); e.hasMoreElements(); ) {
                AppSession m = (AppSession) e.nextElement();
                String label = Util.formatValue(m.value);
                if (canCreateContact) {
                    String title = getTitle(m, addRcpt);
                    label = Util.format(Util.format(AppSession.getString(104), label, "VALUE"), title.toLowerCase(), "TITLE");
                }
                items.addElement(new MenuItem2(label, i, m));
            }

            PopupMenu menu = new PopupMenu(value, items, appContext.getWidth(), appContext
                    .getHeight(), callback, false, appContext);
            return new MenuItem2(value, i, menu, BaseScreen.getSettings(), false);
        }
        return null;
    }

    public static Vector filterByNames(Vector ui, String[] names) {
        Vector uiOther = new Vector();
        for (int i = 0; i < ui.size(); i++) {
            AppSession m = (AppSession) ui.elementAt(i);
            for (int j = 0; j < names.length; j++)
                if (Util.equal(m.type, names[j])) {
                    uiOther.addElement(m);
                    break;
                }
        }
        return uiOther;
    }

    public static String getTitle(AppSession m, ContactPicker picker) {
        String type = m.type;
        String value = picker.getLabel(type);
        String name = m.tag;
        String labelName = getLabelText(m, picker);
        if ("p".equals(type)) {
            if (!Util.isEmpty(labelName))
                return labelName;
        } else if ("m".equals(type))
            ;
        else if ("f".equals(type))
            if ("_p".equals(name))
                return picker.getLabel("hf");
            else if ("_w".equals(name))
                return picker.getLabel("wf");
        return value;
    }

    public static String getDescription(AppSession m, ContactPicker picker) {
        String type = m.type;
        String typeLabel = picker.getLabel(type);
        String name = m.tag;
        String label;
        String title;
        if ("m".equals(type)) {
            label = typeLabel;
            title = picker.getLabel("p");
        } else if ("f".equals(type)) {
            label = "";
            title = getTitle(m, picker);
        } else if ("b".equals(type)) {
            label = "";
            title = typeLabel;
        } else if (("t".equals(type) || "d".equals(type))
                && "_w".equals(name)) {
            label = "";
            title = getTitle(m, picker);
        } else {
            title = typeLabel;
            label = getLabelText(m, picker);
        }
        if (!Util.isEmpty(label)) {
            String s = Util.format(AppSession.getString(105), label.toLowerCase(), "LABEL");
            return Util.format(s, title, "TYPE");
        } else {
            return title;
        }
    }

    public static String getLabelText(AppSession m, ContactPicker picker) {
        if (!"_o".equals(m.tag) && m.kind != 0)
            return picker.getCustomLabel(m.tag);
        return "";
    }

    public static Vector parseList(String s, boolean validate) {
        Vector v = new Vector();
        if (s != null) {
            int i = 0;
            do {
                if (i < 0)
                    break;
                i = s.indexOf(',');
                int idx = s.indexOf(';');
                if (idx > -1 && (i == -1 || idx < i))
                    i = idx;
                String addr;
                if (i != -1) {
                    addr = s.substring(0, i).trim();
                    s = s.substring(i + 1);
                } else {
                    addr = s.trim();
                    s = "";
                }
                if (addr.endsWith(">")) {
                    int addrStart = addr.lastIndexOf('<');
                    if (addrStart > -1)
                        addr = addr.substring(addrStart + 1, addr.length() - 1);
                }
                if (!Util.isEmpty(addr)) {
                    if (validate && (addr.indexOf('@') == -1 || addr.indexOf('.') == -1))
                        throw new IllegalArgumentException();
                    v.addElement(addr);
                }
            } while (true);
        }
        return v;
    }

    public static void setSelected(MenuItem previous, MenuItem item, boolean selected) {
        if (!selected) {
            if (previous != null && item.owner.value.equals(previous.owner.value)) {
                previous.setSelected(true);
                item.setSelected(true);
                return;
            }
            item.setSelected(false);
            return;
        }
        item.setSelected(true);
    }

    public static boolean matchesFilter(MenuItem previous, MenuItem item, String prefix, boolean requireValue) {
        AppSession entry = item.owner;
        boolean matches = prefix.length() == 0 || entry.type.startsWith(prefix) || entry.value.toLowerCase().startsWith(prefix);
        return matches && (!requireValue || entry.value.length() != 0)
                && (previous == null || requireValue || !entry.hasUrl() || !previous.owner.url.equals(entry.url));
    }

    public static Hashtable applyToggles(FormView formWidget, Vector preselects, ContactPicker addRcps, boolean selected,
                                         boolean considerAltData, String selector, boolean unselectAll) {
        Hashtable toggles = new Hashtable();
        for (int i = 0; i < preselects.size(); i++)
            toggles.put((String) preselects.elementAt(i), new Boolean(true));
        MenuItem selectedItem = null;
        for (int i = 0; i < formWidget.size(); i++) {
            if (formWidget.getItem(i) instanceof MenuItem) {
                MenuItem item = (MenuItem) formWidget.getItem(i);
                if (unselectAll)
                    item.toggled = false;
                String value = item.owner.value;
                Boolean isSelected = (Boolean) toggles.remove(value);
                if (isSelected != null)
                    item.toggled = isSelected.booleanValue();
                if (selector != null && selector.endsWith(value))
                    selectedItem = item;
            }
        }

        MenuItem newSelection = null;
        AppSession key;
        for (Enumeration e = toggles.keys(); e.hasMoreElements(); ) {
            Object keyi = e.nextElement();
            if (keyi instanceof String) {
                String k = (String) keyi;

                AppSession prop = addRcps.findEntry(k);
                if (prop == null) {
                    String name = orDefault("", k);
                    key = new AppSession("", name, k, null);
                } else {
                    key = new AppSession(prop.url, prop.tag, k, prop.children);
                }
            } else {
                key = (AppSession) keyi;
            }
            if (Util.isEmpty(key.value))
                continue;


            boolean val = ((Boolean) toggles.get(keyi)).booleanValue();

            int insertAt[] = new int[1];
            insertAt[0] = -1;
            int lastItem = -1;
            for (int i = formWidget.size() - 1; i >= 0; i--) {
                if (formWidget.getItem(i) instanceof MenuItem) {
                    lastItem = i;
                    break;
                }
            }


            // insertion position keeps the items sorted by label, then by id
            if (lastItem >= 0) {
                boolean found = false;
                int i = 0;
                do {
                    if (i > lastItem)
                        break;
                    if (!(formWidget.getItem(i) instanceof MenuItem)) {
                        i++;
                        continue;
                    }
                    MenuItem mi = (MenuItem) formWidget.getItem(i);
                    AppSession other = mi.owner;
                    int compare = key.tag.toLowerCase().compareTo(
                            other.tag.toLowerCase());
                    if (compare == 0)
                        compare = key.url.compareTo(other.url);
                    if (compare == 0) {
                        found = true;
                        insertAt[0] = i;
                        break;
                    }
                    if (compare < 0) {
                        found = true;
                        insertAt[0] = i;
                        break;
                    }
                    i++;
                } while (true);
                if (!found)
                    insertAt[0] = lastItem + 1;
            } else {
                insertAt[0] = 0;
            }


            MenuItem parent = null;
            for (int i = insertAt[0] - 1; i >= 0; i--) {
                Component item = formWidget.getItem(i);
                if (!item.enabled || !(item instanceof MenuItem))
                    continue;
                parent = (MenuItem) item;
                break;
            }

            int index = insertAt[0];
            MenuItem mi = new MenuItem(key, formWidget.getContentWidth());
            if ((mi.enabled = matchesFilter(parent, mi, "", considerAltData)) != false)
                setSelected(parent, mi, selected);
            mi.inserted = true;
            mi.toggled = val;
            formWidget.items.insertElementAt(new Surface(mi, 2), index);
            formWidget.layoutDirty = true;
            if (selector != null && selector.endsWith(key.value))
                newSelection = mi;
        }


        if (newSelection != null)
            selectedItem = newSelection;
        if (selectedItem != null)
            formWidget.focusItem(selectedItem);
        return toggles;
    }

    public final void setOverlay(PopupMenu menu) {
        overlay = menu;
        if (null != overlay)
            overlay.mode = -1;
    }

    public void drawLabels(Surface gameContext, int i, int j, int width, int height, String left, String right) {
        gameContext.setColor(backgroundColor);
        gameContext.fillRect(i, j, width, height);

        Font2 renderer = FontCache.getFont();
        gameContext.setTextRenderer(renderer);
        gameContext.setColor(0);
        if (null != left) {
            if (AppSession.reverseSoftkeys) {
                drawString(gameContext, left, width - renderer.getWidth(left) - 2,
                        j + 3);
            } else {
                drawString(gameContext, left, 2, j + 3);
            }
        }
        if (null != right) {
            if (!AppSession.reverseSoftkeys) {
                drawString(gameContext, right, width - renderer.getWidth(right) - 2,
                        j + 3);
            } else {
                drawString(gameContext, right, 2, j + 3);
            }
        }
    }

    public static int[] measureLines(Surface gameContext, Font2 font, String lines[], int x, int y, AppSession icons) {
        int maxWidth = 0;
        int lineSize[] = new int[2];
        int totalHeight = 0;


        for (int i = 0; i < lines.length; i++) {
            drawRichText(gameContext, font, lines[i], x, y + totalHeight, lineSize,
                    icons);
            maxWidth = Math.max(maxWidth, lineSize[0]);
            totalHeight += lineSize[1];
        }


        lineSize[0] = maxWidth;
        lineSize[1] = totalHeight;

        return lineSize;
    }

    // '\u0001' followed by a character marks an inline icon; surface may be null to measure only
    public static void drawRichText(Surface surface, Font2 font, String text, int x, int y, int[] size, AppSession icons) {
        int width = 0;
        int height = font.getHeight();
        int start = 0;
        int length = text.length();
        if (surface != null)
            surface.setTextRenderer(font);
        while (true) {
            int marker = text.indexOf(1, start);
            if (marker < 0)
                break;
            String part = text.substring(start, marker);
            if (surface != null)
                surface.drawString(part, x + width, y);
            width += font.getWidth(part);
            if (marker + 1 < length) {
                char icon = text.charAt(marker + 1);
                if (icons.containsChar(icon)) {
                    height = Math.max(height, icons.getCharIndex(icon));
                    if (surface != null)
                        icons.drawChar(icon, surface, x + width, y + (height - icons.getCharIndex(icon)) / 2);
                    width += icons.getCharWidth(icon);
                }
            }
            start = marker + 2;
        }
        if (start < length) {
            if (start != 0)
                text = text.substring(start);
            if (surface != null)
                surface.drawString(text, x + width, y);
            width += font.getWidth(text);
        }
        size[0] = width;
        size[1] = height;
    }
}
