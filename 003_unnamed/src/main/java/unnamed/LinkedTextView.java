package unnamed;

import java.util.Vector;

public abstract class LinkedTextView extends Component implements ClickListener {
    private static HyperLink defaultRenderer =
            new HyperLink("", FontCache.getBoldFont(), 3, MessageThread.getSharedStore(),
                    '\u0000');
    private Vector items = new Vector();
    public int cursor = 0;
    private boolean pendingReset = false;
    public Vector lines;
    public BaseScreen owner;
    public int scrollOffset = 0;
    public boolean[] aboveFlags;
    public boolean[] belowFlags;

    public abstract void fetchAll();

    public LinkedTextView(BaseScreen owner, int width) {
        super("");
        this.owner = owner;
        this.width = width;
    }

    public abstract int getLinkIndexBase();

    public int itemCount() {
        return this.items.size();
    }

    private static void padIndices(Vector dstList, Vector srcList,
            int value) {
        int target = srcList.size();
        for (int count = dstList.size(); count < target; count++) {
            dstList.addElement(new Integer(value));
        }
    }

    private boolean canScrollUp() {
        return ((FormView) this.owner).isTopVisible(
                this.owner.getWidget(((FormView) this.owner).focusIndex));
    }

    private boolean canScrollDown() {
        return ((FormView) this.owner).isBottomVisible(
                this.owner.getWidget(((FormView) this.owner).focusIndex));
    }

    public void selectFirst() {
        jumpCursor(6);
    }

    public boolean hasItems() {
        return this.items.size() > 0;
    }

    public final boolean hasCursor() {
        return getCursorIndex() != -1;
    }

    public final int getCursorIndex() {
        return (this.cursor & 1) != 1 ? -1 : this.cursor >> 1;
    }

    public final void openLink(int i) {
        String s = this.items.elementAt(i).toString();
        if (s.startsWith("mailto:")) {
            FormView.showText(s.substring("mailto:".length()), AppHost.getInstance().screenManager);
        } else if (s.startsWith("tel:")) {
            Util.dial(AppHost.getInstance(), s);
        } else if (s.startsWith("fetchall")) {
            fetchAll();
        } else {
            Util.openLink(AppHost.getInstance(), s, false);
        }
    }

    public final boolean moveCursor(int delta) {
        int before = this.cursor;
        int start = getCursorIndex();
        boolean startHasBelow = hasBelow(start);
        boolean startHasAbove = hasAbove(start);
        do {
            if (this.cursor + delta < 0) {
                if (!canScrollUp()) {
                    if (startHasBelow) {
                        this.cursor = before;
                        return false;
                    }
                } else if (before != this.cursor) {
                    return true;
                }
                return false;
            }
            if (this.cursor + delta > itemCount() * 2) {
                if (!canScrollDown()) {
                    if (startHasAbove) {
                        this.cursor = before;
                        return false;
                    }
                } else if (before != this.cursor) {
                    return true;
                }
                return false;
            }
            this.cursor += delta;
        } while (!hasCursor());
        if (!isMarked(getCursorIndex())) {
            this.cursor = before;
            return false;
        }
        int landed = getCursorIndex();
        boolean landedFullyVisible = hasAbove(landed) && hasBelow(landed);
        if (landedFullyVisible) {
            AppHost.getInstance().screenManager.repaint();
            return true;
        }
        return false;
    }

    private void jumpCursor(int keyCode) {
        this.cursor = 0;
        if (keyCode == 1) {
            if (!canScrollDown()) {
                for (int index = itemCount() - 1; index >= 0; index--) {
                    if (isMarked(index)) {
                        this.cursor = 2 * index + 2;
                        return;
                    }
                }
                return;
            }
            this.cursor = itemCount() * 2;
            return;
        }
        if (!canScrollUp()) {
            int count = itemCount();
            for (int index = 0; index < count; index++) {
                if (isMarked(index)) {
                    this.cursor = 2 * index;
                    return;
                }
            }
        }
    }

    public boolean handleKey(int keyCode, int gameAction) {
        if (!isMarked(getCursorIndex()) &&
                (gameAction == 1 || gameAction == 6 || gameAction == 5 || gameAction == 2)) {
            switch (gameAction) {
                case 1:
                    if (!canScrollUp()) {
                        jumpCursor(1);
                    }
                    break;
                case 2:
                case 5:
                    this.pendingReset = true;
                    return false;
                case 6:
                    if (this.cursor != itemCount() * 2) {
                        jumpCursor(6);
                    }
                    break;
            }
        }
        if (!AppSession.getInstance().isAction(AppHost.getInstance().screenManager, keyCode)) {
            if (gameAction != 6) {
                if (gameAction == 1 && hasItems()) {
                    return moveCursor(-1);
                }
            } else if (hasItems()) {
                return moveCursor(1);
            }
        } else if (hasItems() && hasCursor()) {
            activateCursor();
            return true;
        }
        return false;
    }

    public void activateCursor() {
        openLink(getCursorIndex());
    }

    public final boolean hasAbove(int index) {
        return this.aboveFlags != null && index >= 0 && index < this.aboveFlags.length &&
                this.aboveFlags[index];
    }

    public final boolean hasBelow(int index) {
        return this.belowFlags != null && index >= 0 && index < this.belowFlags.length &&
                this.belowFlags[index];
    }

    public final boolean isMarked(int index) {
        return hasAbove(index) || hasBelow(index);
    }

    public boolean handlePointer(int pointerX, int pointerY) {
        if (this.lines == null || this.lines.size() <= 0) {
            return false;
        }
        for (int i = 0; i < this.lines.size(); i++) {
            AppHost line = (AppHost) this.lines.elementAt(i);
            if (line.hasBaseline()) {
                int textWidth = FormView.stringWidth(this.font, line.platformId);
                int lineX = line.baseWidth;
                int lineY = line.baseHeight;
                if (lineX <= pointerX && pointerX <= lineX + textWidth && lineY + this.scrollOffset <=
                        pointerY && pointerY <= lineY + this.scrollOffset + line.textHeight) {
                    this.cursor = line.baseline * 2 + 1;
                    activateCursor();
                    return true;
                }
            }
        }
        return false;
    }

    public void updateVisibility() {
        if (this.aboveFlags != null) {
            for (int i = 0; i < this.lines.size(); i++) {
                AppHost line = (AppHost) this.lines.elementAt(i);
                if (line.hasBaseline()) {
                    Surface probe = new Surface((Component) null, 0);
                    probe.bounds.y = line.baseHeight + this.scrollOffset + 0;
                    probe.bounds.height = line.textHeight;
                    if (line.baseline >= 0 &&
                            line.baseline < this.aboveFlags.length) {
                        this.aboveFlags[line.baseline] |=
                                ((FormView) this.owner).isTopVisible(probe);
                        this.belowFlags[line.baseline] |=
                                ((FormView) this.owner).isBottomVisible(probe);
                    }
                }
            }
        }
    }

    public HyperLink getRenderer(int index) {
        return defaultRenderer;
    }

    public final int paintLine(Surface g, int x, int y, boolean focused, int index) {
        HyperLink renderer = getRenderer(index);
        int lineWidth = this.width;
        int preferredW = renderer.getPreferredWidth();
        HyperLink activeRenderer;
        if (focused) {
            activeRenderer = renderer;
        } else {
            activeRenderer = null;
        }
        renderer.draw(g, x, y, lineWidth, preferredW, activeRenderer);
        return preferredW;
    }

    public void paint(Surface g, int x, int contentY, int width, int height,
                             Component focused) {
        this.scrollOffset = contentY;
        if (this.aboveFlags != null) {
            for (int i = 0; i < this.aboveFlags.length; i++) {
                this.aboveFlags[i] = false;
                this.belowFlags[i] = false;
            }
        }
        updateVisibility();
        if (this.pendingReset) {
            jumpCursor(5);
            this.pendingReset = false;
        }
        Font2 activeFont = this.font;
        Vector distinctLines = this.lines;
        boolean selectedHasFocus = focused == this;
        g.setTextRenderer(activeFont);
        g.setColor(0);
        int fontHeight = activeFont.getHeight();
        int viewSize = ((FormView) this.owner).getViewportHeight();
        int scrollOffset = ((FormView) this.owner).getScrollY();
        int lineCount = distinctLines.size();
        for (int i = 0; i < lineCount; i++) {
            AppHost line = (AppHost) distinctLines.elementAt(i);
            int lineX = 6 + line.baseWidth;
            int lineYPos = contentY + line.baseHeight;
            if (lineYPos + fontHeight >= scrollOffset) {
                if (lineYPos > scrollOffset + viewSize) {
                    return;
                }
                if (line.hasBaseline()) {
                    boolean lineFocused = getCursorIndex() == line.baseline &&
                            selectedHasFocus;
                    defaultRenderer.setText(line.platformId);
                    paintLine(g, lineX, lineYPos, lineFocused, line.baseline);
                    g.setColor(0);
                } else {
                    FormView.drawString(g, line.platformId, lineX, lineYPos);
                }
            }
        }
    }

    /**
     * Parses a string containing plain text and HTML-like {@code <a href="...">}
     * tags, wrapping the plain portions into lines that fit within the component
     * width and building a list of {@link MailMidlet} descriptors for the result.
     * <p>
     * Link URLs are accumulated in the {@code items} vector for later retrieval
     * when the cursor activates a link.  Lines containing link text are rendered
     * with the {@link #defaultRenderer} hyperlink renderer.
     *
     * @param text the raw text (may be null or empty)
     */
    public final void layoutText(String text) {
        Font2 boldFont = FontCache.getBoldFont();
        int fontHeight = boldFont.getHeight();
        int wrapWidth = this.width - 12;
        this.lines = new Vector();

        if (text == null || "".equals(text)) {
            return;
        }

        Vector words = new Vector();
        int uriBase = getLinkIndexBase();

        // Parallel to words[], tracks the link index (or -1) each word belongs to.
        Vector wordUris = new Vector();

        final String ANCHOR_OPEN = "<a href=\"";
        int anchorPrefixLen = ANCHOR_OPEN.length();
        int textLen = text.length();
        int cursor = 0;

        for (int pos = 0; pos < textLen; pos++) {
            char ch = text.charAt(pos);
            String segment;

            // Collect a segment when we hit whitespace, '<', or end-of-string.
            switch (ch) {
                case '\t':
                    segment = text.substring(cursor, pos) + ' ';
                    break;
                case ' ':
                case '\n':
                case '<':
                    segment = text.substring(cursor, pos + 1);
                    break;
                default:
                    if (pos < textLen - 1) continue;
                    segment = text.substring(cursor);
                    break;
            }

            cursor = pos + 1;

            String uri = null;
            int closingIdx = -1;
            boolean hasLinkTag = false;

            // Check whether this segment ends at a possible link tag.
            if (segment.endsWith("<")) {
                int segLen = segment.length();

                // Emit any preceding text before the '<' as plain words.
                if (segLen > 1) {
                    wrapWords(segment.substring(0, segLen - 1), words,
                            boldFont, wrapWidth);
                    padIndices(wordUris, words, -1);
                }

                // Check whether text ahead starts with '<a href="'.
                String ahead = text.substring(pos, Math.min(pos + anchorPrefixLen, textLen));
                if (ahead.equals(ANCHOR_OPEN)) {
                    int uriStart = pos + ANCHOR_OPEN.length();
                    int uriEnd = text.indexOf("\"", uriStart + 1);

                    if (uriEnd != -1) {
                        int contentStart = uriEnd + 2;
                        uri = text.substring(uriStart, uriEnd);
                        int closeTag = text.indexOf("</a>", contentStart);

                        if (closeTag != -1) {
                            wrapWords(text.substring(contentStart, closeTag),
                                    words, boldFont, wrapWidth);
                            cursor = closeTag + "</a>".length();
                            pos = cursor - 1;
                            hasLinkTag = true;
                        }
                    }
                }

                if (hasLinkTag) {
                    // Only accept the link if the user capability allows it.
                    boolean allowed;
                    if (uri.startsWith("tel:")) {
                        allowed = AppHost.getInstance().isPlatformCallAllowed();
                    } else {
                        allowed = AppHost.getInstance().isPlatformWebAllowed();
                    }
                    if (allowed) {
                        closingIdx = uriBase + this.items.size();
                        this.items.addElement(uri);
                    }
                } else {
                    cursor--;
                    segment.substring(0, segment.length() - 1);
                }
            } else {
                wrapWords(segment, words, boldFont, wrapWidth);
            }

            padIndices(wordUris, words, closingIdx);
        }

        // Second pass: group words sharing the same link URI onto lines.
        int lineX = 0;
        int lineY = 0;
        int lineHeight = 0;
        StringBuffer buf = new StringBuffer();
        int wordCount = words.size();

        for (int i = 0; i < wordCount; i++) {
            boolean endOfParagraph = false;
            buf.setLength(0);
            RmsStorage word = (RmsStorage) words.elementAt(i);
            buf.append(word.name);
            int accumulatedWidth = word.status;
            Integer currentLink = (Integer) wordUris.elementAt(i);

            while (i < wordCount - 1) {
                // Stop accumulating if we hit a newline in the current word.
                if (((RmsStorage) words.elementAt(i)).name.endsWith("\n")) {
                    endOfParagraph = true;
                    break;
                }
                if (!currentLink.equals(wordUris.elementAt(i + 1))) break;
                RmsStorage next = (RmsStorage) words.elementAt(i + 1);
                if (accumulatedWidth + next.status >= wrapWidth - lineX) break;
                buf = buf.append(next.name);
                accumulatedWidth += next.status;
                i++;
            }

            int bufLen = buf.length();
            if (bufLen > 0 && buf.charAt(bufLen - 1) == '\n') {
                buf.setLength(bufLen - 1);
            }

            // Build a MailMidlet for this line.
            AppHost line;
            if (currentLink.intValue() != -1) {
                lineHeight = Math.max(lineHeight,
                        fontHeight + defaultRenderer.getExtraHeight() - 1);
                line = new AppHost(lineX, lineY, lineHeight,
                        buf.toString().trim(), currentLink.intValue());
            } else {
                lineHeight = Math.max(lineHeight, fontHeight);
                line = new AppHost(lineX, lineY, lineHeight, buf.toString());
            }
            this.lines.addElement(line);

            // Advance to the next line position.
            boolean startNewLine = endOfParagraph;
            if (!startNewLine && i + 1 < wordCount) {
                lineX += accumulatedWidth;
                if (wrapWidth - lineX < ((RmsStorage) words.elementAt(i + 1)).status) {
                    startNewLine = true;
                }
            }
            if (startNewLine) {
                lineY += lineHeight;
                lineHeight = 0;
                lineX = 0;
            }
        }

        if (hasItems()) {
            this.aboveFlags = new boolean[itemCount()];
            this.belowFlags = new boolean[itemCount()];
        }
    }

    private static void wrapWords(String text, Vector out, Font2 font, int wrapWidth) {
        int totalWidth = font.getWidth(text);
        if (totalWidth > wrapWidth) {
            int wordStart = 0;
            int wordEnd = 0;
            int segW = 0;
            int len = text.length();

            while (wordEnd < len) {
                int charW = FormView.charWidth(font, text.charAt(wordEnd));
                if (segW + charW >= wrapWidth) {
                    out.addElement(new RmsStorage(text.substring(wordStart, wordEnd), segW));
                    wordStart = wordEnd;
                    segW = 0;
                } else {
                    segW += charW;
                    wordEnd++;
                }
            }
            if (wordStart < wordEnd) {
                out.addElement(new RmsStorage(text.substring(wordStart, wordEnd), segW));
            }
        } else {
            out.addElement(new RmsStorage(text, totalWidth));
        }
    }

    public final int getHeight() {
        if (this.lines.size() == 0) return 0;
        AppHost last = (AppHost) this.lines.elementAt(this.lines.size() - 1);
        return last.baseHeight + last.textHeight;
    }

    /**
     * Joins the trimmed text of the line descriptors, separated by spaces,
     * stopping once at least {@code maxWidth} characters have been collected.
     *
     * @param maxWidth the number of characters after which no further lines are added
     * @return the preview string
     */
    public final String getPreview(int maxWidth) {
        if (this.lines != null) {
            Vector lineList = this.lines;
            StringBuffer buf = new StringBuffer();
            int count = lineList.size();

            for (int i = 0; i < count && buf.length() < maxWidth; i++) {
                String line = ((AppHost) lineList.elementAt(i)).platformId;
                String trimmed = line.replace('\u00a0', ' ').trim();
                if (trimmed.length() > 0) {
                    buf.append(trimmed);
                    buf.append(' ');
                }
            }

            int len = buf.length();
            if (len > 0) {
                buf.setLength(len - 1);
            }

            return buf.toString();
        }
        return "";
    }
}
