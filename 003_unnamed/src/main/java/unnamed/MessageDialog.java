package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Shows a message over a FormView screen by taking over its soft commands, menu, overlay and
 * listener, and gives them back in close(). The static factories build plain field holders
 * instead, with no screen.
 */
public final class MessageDialog implements CommandListener {
    private BaseScreen screen;
    private Command savedOk, savedCancel, okCommand, yesCommand;
    public static int[] COLOR_TABLE = {
            0x00681C, 0x790619, 0x5B1094, 0xC88900, 0xCC0060, 0x008391,
            0x009486, 0xB90038, 0x846600, 0x330099};

    public static MessageDialog createEmpty() {
        return createWith(null, null, null, null, null, null, null, null, 0, null);
    }
    
    public String title, body, header, hint, prefix, suffix, caption, footer, extra, secondary;
    public final String linkTarget;
    public String[] detailLines;
    public final String[] textLines;
    public final int width;
    private int[] lineMetrics;
    public char type; // message type (determines how linkTarget is interpreted)

    // Save dialog context used before showing dialog.
    private PopupMenu savedMenu, savedSecondary;
    private CommandListener savedListener;

    public int selectedIndex;
    private boolean truncated, fullScreen;

    private MessageDialog(BaseScreen screen, String body, Command okButton,
                          Command yesButton, String linkTarget, char type) {
        this(screen, body, okButton, yesButton, linkTarget, type, false, false);
    }

    public MessageDialog(BaseScreen screen, String body, Command okButton,
                         Command yesButton, CommandListener listener) {
        this(screen, body, okButton, yesButton, null, '\0');
        setListener(listener);
    }

    /**
     * The screen must be a FormView, since its command, menu and listener fields are read and
     * replaced directly.
     */
    public MessageDialog(BaseScreen screen, String body, Command okButton,
                         Command yesButton, String linkTarget, char type,
                         boolean truncated, boolean fullScreen) {
        selectedIndex = -1;
        this.width = AppHost.getInstance().screenManager.getWidth() - 1;

        this.truncated = truncated;
        // The dots are added before wrapping so they end up on the last wrapped line, where paint
        // trims them.
        if (this.truncated)
            body = body + "...";
        // Wrapping at width - 20 leaves the 10 px inset paint uses on each side.
        textLines = FormView.parseWrapped(FontCache.getBoldFont(), body, width - 20, -1, BaseScreen.getSettings());
        // paint reads index 1 of these metrics as the total text height.
        lineMetrics = FormView.measureLines(null, FontCache.getBoldFont(), textLines, 0, 0, BaseScreen.getSettings());

        this.screen = screen;
        okCommand = okButton;
        yesCommand = yesButton;

        // Save screen state.
        savedOk = ((FormView) screen).leftCommand;
        savedCancel = ((FormView) screen).rightCommand;
        savedMenu = ((FormView) screen).modal;
        savedSecondary = ((FormView) screen).overlay;
        savedListener = ((FormView) screen).commandListener;

        // The screen state above must be saved before the calls below overwrite the same fields.
        AppHost host = AppHost.getInstance();
        App display = host.screenManager;
        display.resetState();
        this.screen.setOverlay(null);
        this.screen.setModal(null);
        setCommand(okButton, true);
        setCommand(yesButton, false);
        setListener(this);

        this.linkTarget = linkTarget;
        this.type = type;
        this.fullScreen = fullScreen;

        if (this.truncated) {
            display.setTitle(null);
            display.pushScreen(this.screen);
        }
    }

    /**
     * Holders built here have no screen, commands or line metrics, so only their fields are used;
     * paint and close need the screen constructor.
     */
    private MessageDialog(String title, String body,
                          String header, String linkTarget,
                          String hint, String prefix, String suffix, String[] detailLines, String[] textLines, String caption, final int width, String footer, String extra, String secondary) {

        this.title = title;
        this.body = body;
        this.header = header;
        this.linkTarget = linkTarget;
        this.hint = hint;
        this.prefix = prefix;
        this.suffix = suffix;
        this.detailLines = detailLines;
        this.textLines = textLines;
        this.caption = caption;
        this.width = width;
        this.footer = footer;
        this.extra = extra;
        this.secondary = secondary;
    }

    public boolean hasNoCommands() {
        return yesCommand == null && okCommand == null;
    }

    /**
     * Only yesCommand follows linkTarget; any non-null command closes the dialog and repaints.
     */
    public void commandAction(Command c, Displayable nextScreen) {
        boolean ok = c == yesCommand;
        boolean openTopicSelect = linkTarget != null;

        if (ok && openTopicSelect)
            screen.openLink(linkTarget, type);
        if (c != null)
            close(true);
    }

    /**
     * A null command still clears the slot, but only non-null commands are added to the native
     * display.
     */
    private void setCommand(Command c, boolean hardLeft) {
        if (hardLeft)
            ((FormView) screen).leftCommand = c;
        else
            ((FormView) screen).rightCommand = c;
        if (AppSession.useNativeCommands && c != null) {
            AppHost host = AppHost.getInstance();
            host.screenManager.addCommand(c);
        }
    }

    private void setListener(CommandListener listener) {
        ((FormView) screen).commandListener = listener;
        if (AppSession.useNativeCommands) {
            AppHost host = AppHost.getInstance();
            host.screenManager.setCommandListener(listener);
        }
    }

    /**
     * Puts back what the constructor saved. The overlay is closed before it is set again, and a
     * null saved listener leaves this dialog as the screen's listener.
     */
    public void close(boolean repaint) {
        AppHost host = AppHost.getInstance();
        App display = host.screenManager;
        display.resetState();

        // Restore screen menu and commands to state before showing dialog.
        setCommand(savedOk, true);
        setCommand(savedCancel, false);
        if (savedSecondary != null) {
            savedSecondary.close();
            screen.setOverlay(savedSecondary);
        }
        screen.setModal(savedMenu);
        if (savedListener != null)
            ((FormView) screen).commandListener = savedListener;
        if (truncated)
            display.removeCommands();
        if (AppSession.useNativeCommands)
            display.setScreen(screen);

        App.setDialog(null);

        if (fullScreen)
            display.enterFullScreen();
        if (repaint)
            display.repaint();
    }

    public static MessageDialog createFromSettings(String title, String body, String header, String linkTarget, String hint, String prefix, String suffix, String caption, int width, MessageThread settings, String secondary) {
        String[] detailLines;
        String[] textLines;

        if (settings != null && settings.compact) {
            detailLines = settings.attachmentPaths;
            textLines = settings.attachmentNames;
        } else {
            textLines = null;
            detailLines = null;
        }

        String extra = null;
        // The width selects extra: 1 takes the summary, 2 takes the status, and any other value
        // leaves it null.
        if (settings != null) switch (width) {
        case 1:
            extra = settings.summary;
            break;

        case 2:
            extra = settings.status;
            break;
        }

        return new MessageDialog(title, body, header, linkTarget, hint, prefix, suffix, detailLines, textLines, caption, width, settings == null ? null : settings.name, extra, secondary);
    }

    /**
     * Each prefix is checked once, in this order: the two localized strings, then "Re:" and
     * "Fwd:". A null input is returned unchanged.
     */
    public static String stripReplyPrefix(String s) {
        if (s != null) {
            s = Util.removePrefix(s, AppSession.getString(248));
            s = Util.removePrefix(s, AppSession.getString(249));
            s = Util.removePrefix(s, "Re:");
            s = Util.removePrefix(s, "Fwd:");
        }
        return s;
    }

    private static MessageDialog createWith(String title, String body, String header, String linkTarget, String hint, String prefix, String suffix, String caption, int width, String footer) {
        return new MessageDialog(title, body, header, linkTarget, hint, prefix, suffix, null, null, caption, width, footer, null, null);
    }

    public static MessageDialog createWithLines(String title, String body, String header, String linkTarget, String hint, String prefix, String suffix, String[] detailLines, String[] textLines, String caption, int width, String footer) {
        // The body is also copied into extra.
        return new MessageDialog(title, body, header, linkTarget, hint, prefix, suffix, detailLines, textLines, caption, width, footer, body, null);
    }

    /** The fields of a saved draft, in the order ComposeScreen writes them. */
    public static MessageDialog create(String postData, String to, String cc, String bcc, String subject, String body, String inert, String[] ids, String[] names, String title, int type, String url) {
        // Mapping: postData goes to title, "to" goes to both body and header, bcc to linkTarget,
        // cc to hint, subject to prefix, body to suffix, type to width, url to footer and inert to
        // extra.
        return new MessageDialog(postData, to, to, bcc, cc, subject, body, ids, names, title, type, url, inert, null);
    }

    public static MessageDialog create(String body) {
        return createWith(null, body, null, null, null, null, null, null, 0, null);
    }

    public void paint(Surface g, int focus) {
        Font2 font = FontCache.getBoldFont();

        // Draw dialog. The dialog spans the screen width and sits above the
        // bottom bar, drawn as a rounded box with a shadow.
        int linesH = lineMetrics[1];
        int dh = 20 + linesH;
        // The box sits directly above a bottom bar of one minimum item height. Example: screen
        // 320, text 40, item 30 gives dh 60 and dy 230.
        int dy = AppHost.getInstance().screenManager.getHeight() - dh - FormView.getMinItemHeight();

        int baseline = dy + 10;

        int cornerRadius = Util.cornerRadius(font);
        // A grey copy offset by one pixel is drawn first and acts as the shadow. The border and a
        // fill inset by one pixel go on top.
        g.setColor(0xcccccc);
        g.fillRoundRect(2, dy + 1, width - 1, dh - 1, cornerRadius,
                        cornerRadius);

        g.setColor(0x656565);
        g.fillRoundRect(1, dy, width - 1, dh - 1, cornerRadius, cornerRadius);
        g.setColor(0xfffbc6);
        g.fillRoundRect(2, dy + 1, width - 3, dh - 3, cornerRadius, cornerRadius);

        g.setColor(0x000000);

        g.setTextRenderer(font);
        String truncatedLine = textLines[textLines.length - 1];
        if (truncated) {
            // Drop trailing dots of the last line depending on focus
            StringBuffer trimmedLine = new StringBuffer(truncatedLine);

            final int numOverflowDots = 3;

            int numDots = 1;

            // numDots starts at 1, and every pass removes one dot. Focus 0 removes two and leaves
            // one dot, focus 1 leaves two, and focus 2 or more keeps all three.
            while (numDots < (numOverflowDots - focus)) {
                numDots++;
                trimmedLine.deleteCharAt(trimmedLine.length() - 1);
            }

            textLines[textLines.length - 1] = trimmedLine.toString();
        }

        FormView.measureLines(g, font, textLines, 10, baseline, BaseScreen.getSettings());
        if (truncated)
            // Restore possibly truncated string
            textLines[textLines.length - 1] = truncatedLine;
    }
}
