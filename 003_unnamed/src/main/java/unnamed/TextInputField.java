package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Draws the field on the canvas. Editing happens in a native TextBox shown on the Display, and OK
 * or Cancel returns to the canvas.
 */
public class TextInputField
        extends Component
        implements CommandListener {
    private int lastWidth;
    private Display display;
    private Canvas canvas;
    private String title;
    private String text;
    private String description;
    private String[] textLines, descriptionLines;
    private TextBox textBox;
    private int maxSize;
    private int inputMode;
    private Font2 font;
    private Command okCommand;
    public Command cancelCommand;
    private int minRows; // minimum number of text lines shown
    private boolean attached = false; // whether the field is laid out inside an owner screen
    public FormView owner = null; // the screen notified when the field changes
    private boolean hideChars; // in password mode, whether the text box edits the text unmasked

    public boolean highlighted = false;

    public TextInputField(int minRows, int initialHeight, String title,
                          Canvas canvas, Display display) {
        font = FontCache.getBoldFont();
        maxSize = 2048;
        inputMode = 0;
        hideChars = false;

        this.minRows = minRows;
        width = initialHeight;
        this.title = title;
        this.canvas = canvas;
        this.display = display;
        text = "";
        textLines = new String[0];

        okCommand = new Command(AppSession.getString(93), Command.OK, 1);
        cancelCommand = new Command(AppSession.getString(23), Command.CANCEL, 2);
    }

    private int getDescriptionLineCount() {
        if (descriptionLines != null)
            return descriptionLines.length;
        else
            return 0;
    }

    /**
     * A detached field is always minRows tall. An attached one grows to fit its text and
     * description lines, with at least one row, plus 5 px padding top and bottom. Example: font 12
     * and 3 lines give 46.
     */
    public final int getHeight() {
        int displayedLines = minRows;

        if (attached) {
            int numLines = textLines.length + getDescriptionLineCount();
            if (numLines > minRows)
                displayedLines = numLines;
        }
        return font.getHeight() * Math.max(1, displayedLines) + 10;
    }

    public final int getContentWidth() {
        return width - 10;
    }

    public final Component self() {
        return this;
    }

    public final Font2 getFont() {
        return font;
    }

    public final void paint(Surface g, int x, int y, int w, int h, Component next) {
        // Lines are rewrapped here only when the width changes. Text changes rewrap through
        // refresh using the stored width.
        if (w != lastWidth)
            // width changed, rebuild lines
            layoutLines(w);

        g.setColor(0xffffff);
        g.fillRect(x + 3, y + 3, w - 4, h - 4);

        if (this == next) {
            // focused: highlighted frame
            int top = y + 2;
            g.setColor(0x5691f0);
            g.drawRect(x + 1, y + 1, w - 2, h - 2);

            // draw the box
            g.setColor(0x81acf0);
            g.drawRect(x, y, w, h);
            FormView.drawRoundedBox(g, 0x9cbcf0, x, x + w, y, y + h);

            // draw the outer line
            g.setColor(0xd5e4fd);
            g.drawRect(x - 1, y - 1, w + 2, h + 2);
            FormView.drawCornerMarks(g, 0xe3ecfc, 0xf0f4fc, x - 1, x + w + 1, y - 1, y + h + 1);
            g.setColor(0xd5e4fd);
            int left = x + 2;
            g.drawLine(left, top, x + w - 2, top);
            g.drawLine(left, top, left, y + h - 2);

            g.setColor(0xbed5f9);
            g.drawLine(left, top, left, top);
        } else {
            // unfocused: sunken frame
            int left = x + 1;
            int right = x + w - 1;
            int bottom = y + h - 1;
            int top = y + 1;
            g.setColor(0xb3b3b3);
            g.drawLine(right, top, right, bottom);
            g.drawLine(left, bottom, right, bottom);
            g.setColor(0x808080);
            g.drawLine(left, top, right, top);
            g.drawLine(left, top, left, bottom);
            g.setColor(0xe7e7e7);
            g.drawLine(x + 2, y + 2, x + w - 2, y + 2);
            g.drawLine(x + 2, y + 2, x + 2, y + h - 2);
            g.setColor(0xd9d9d9);
            g.drawLine(x + 2, y + 2, x + 2, y + 2);
        }

        g.setTextRenderer(font);

        // draw text lines
        int linesDisplayed = h / font.getHeight();
        int yPos = y + 5;

        if (!attached)
            // draw at most minRows lines
            linesDisplayed = Math.min(minRows, linesDisplayed);
        int i = 0;
        int numLines = textLines.length + getDescriptionLineCount();

        for (String line = "";
             i < Math.min(linesDisplayed, numLines);
                i++, yPos += font.getHeight()) {
            if (i >= textLines.length) {
                // draw description line
                if (descriptionLines != null) {
                    line = descriptionLines[i - textLines.length];
                    g.setColor(0x8c8c8c);
                    // draw description lines bottom-aligned
                    yPos = y + getHeight() - 5 - ((descriptionLines.length - (i - textLines.length)) * font.getHeight());
                }
            } else {
                line = textLines[i];
                g.setColor(highlighted ? 0x8c8c8c : 0x000000);
            }

            // Only text lines are masked, never description lines. Masking here ignores hideChars.
            if (inputMode == TextField.PASSWORD && i < textLines.length) {
                StringBuffer buf = new StringBuffer();
                for (int ch = 0; ch < line.length(); ++ch) {
                    buf.append('*');
                }
                line = buf.toString();
            }
            FormView.drawString(g, line, x + 5, yPos);
        }
    }

    public final void setText(String text) {
        this.text = text;
        refresh();
    }

    public final void setDescription(String description) {
        this.description = description;

        // Clearing the old lines lets layoutLines take the new description's full line count
        // instead of capping it at the previous count.
        descriptionLines = null;
        // The leading newline is stored with the text, and getDescription strips it again.
        if (this.description != null)
            this.description = "\n" + description;

        refresh();
    }

    public final String getDescription() {
        if (description != null && description.startsWith("\n"))
            return description.substring(1);
        else
            return description;
    }

    /**
     * hideChars changes only in password mode, so other modes keep the earlier value.
     */
    public final void setInputMode(int mode, boolean hideChars) {
        inputMode = mode;
        if (mode == TextField.PASSWORD)
            this.hideChars = hideChars;
    }

    // rebuilds the lines, and notifies the owner when attached
    public final void refresh() {
        layoutLines(width);
        if (!attached || owner == null)
            return;

        owner.markDirty();
    }

    public final synchronized String getText() {
        String theText;
        // While the box is open, this returns its live contents instead of the last committed
        // text.
        if (textBox != null)
            theText = textBox.getString();
        else
            theText = this.text;

        return Util.normalize(theText);
    }

    public final void attach(boolean attached, FormView screen) {
        this.attached = attached;
        this.owner = screen;
    }

    public final boolean handleKey(int keyCode, int gameAction) {
        if (gameAction == Canvas.FIRE || AppSession.isAlphanumericKey(keyCode)) {
            showTextBox(this);
            return true;
        } else
            return false;
    }

    // show a popup textbox
    public final synchronized void showTextBox(CommandListener listener) {
        // A password field with hideChars is edited as ANY, which shows the text unmasked in the
        // box.
        textBox = new TextBox(title, text, maxSize,
                inputMode == TextField.PASSWORD && hideChars
                        ? TextField.ANY : inputMode);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(listener);
        display.setCurrent(textBox);
    }

    // dialog commands handler
    public void commandAction(Command c, Displayable d) {
        // Commit comes before refresh so the lines are rebuilt from the new text. Cancel drops the
        // edit.
        if (c == okCommand) {
            commitText();
            refresh();
        }

        if (c == okCommand || c == cancelCommand) {
            textBox = null;
            display.setCurrent(canvas);
            canvas.repaint();
        }
    }

    /**
     * Requires an open textBox. Focus moves down only after non-empty input.
     */
    public final synchronized void commitText() {
        text = textBox.getString();
        textBox = null;
        if (owner != null && !AppSession.isEmpty(text))
            owner.tryMoveFocus(Canvas.DOWN);
    }

    private void layoutLines(int w) {
        lastWidth = w;
        final int maxW = w - 10;

        textLines = FormView.wrapText(font, text, maxW, -1, null, true);

        // After the first layout, the description keeps its line count. Example: it had 2 lines
        // and now wraps to 4, so the first 2 are kept and the second ends in "...". A shorter wrap
        // takes its own count, which becomes the new cap.
        if (description != null) {
            // remember the previous line count so the description keeps its size
            int prevNumLines = -1;
            if (descriptionLines != null)
                prevNumLines = descriptionLines.length;
            descriptionLines = FormView.wrapText(font, description, maxW, -1, null, true);

            // cut the description back to the previous line count and
            // end the last kept line with "..."
            if (prevNumLines != -1 && prevNumLines < descriptionLines.length) {
                String[] prevDescriptionLines = new String[prevNumLines];
                for (int i = 0; i < prevNumLines; ++i) {
                    prevDescriptionLines[i] = descriptionLines[i];
                }
                prevDescriptionLines[prevDescriptionLines.length - 1] = FormView.truncate(descriptionLines[prevDescriptionLines.length - 1], font, maxW) + "...";
                descriptionLines = prevDescriptionLines;
            }
        } else
            descriptionLines = null;
    }
}
