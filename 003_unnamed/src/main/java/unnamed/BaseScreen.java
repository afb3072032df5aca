/*
 * Shared behaviour for the app's full-screen views: it sizes the form area between a title bar and
 * a soft-key bar, draws both bars, builds the main popup menu and dispatches what is chosen from
 * it, and maps keypad shortcuts to actions. The string from shortcutChars ties menus and keys
 * together: createMenuItem gives each known label the character at its slot index, and
 * handleKeyPress turns a pressed character back into that index through moveFocus. initKeys must
 * run before any menu is built, because every MenuItem2 shares the static keyImage it creates; the
 * constructor calls it first. Subclasses refine behaviour through the empty or false-returning
 * hooks such as handleCommand, handleKey and isBusy.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Base class for the application's screens: title bar, soft-key labels,
 * shortcut keys and the main menu.
 */
public abstract class BaseScreen extends FormView implements CommandListener, Callback {

    public String title;

    /**
     * Returns "&ts=" followed by the latest thread stamp only when isSent is true and the compact
     * option is on; otherwise it returns the empty string, so the caller's tag is unchanged.
     */
    public static String buildDraftTag(boolean isSent) {
        if (isSent && OptionsScreen.isCompact()) {
            String prefix = "&" + "ts";
            return prefix + "=" + MessageThread.getLatestStamp();
        }
        return "";
    }

    /**
     * Slot order matters: indexes 0 to 9 are the digits, 10 is '*' and 11 is '#', matching the
     * resIndex values in createMenuItem and the action cases in handleKeyPress. When shortcuts are
     * hidden, the empty string makes every lookup fail, so no item gets a key and moveFocus
     * returns -1.
     */
    private static String shortcutChars() {
        return (!AppSession.hideKeyShortcuts) ? "0123456789*#" : "";
    }

    /**
     * The resume-draft entry built in buildMenu carries string 163 inside its label, so this test
     * is how onMenuItem recognises that entry; null counts as no marker.
     */
    public static boolean hasMarker(String text) {
        return text != null && text.indexOf(AppSession.getString(163)) > -1;
    }

    /**
     * Key-glyph image shared by every menu item; initKeys creates it once and nothing here
     * replaces it.
     */
    private static AppSession keyImage;

    /**
     * Builds the entries in a fixed order: a focused-label item opening main, an item opening sub,
     * refresh, compose, an optional resume entry, an optional entry under menuLabel, and last the
     * exit entry labelled appTitle. Only the first item receives showClose.
     */
    public final Vector buildMenu(PopupMenu main, PopupMenu sub,
            boolean showClose) {
        Vector v = new Vector();
        v.addElement(new MenuItem2(getFocused(), main, keyImage, showClose));
        v.addElement(new MenuItem2(AppSession.getString(161),
                sub, keyImage, false));

        v.addElement(createMenuItem(UiStrings.refreshLabel, false));
        v.addElement(createMenuItem(UiStrings.composeLabel, false));

        ComposeScreen.fromNavigator(this.screen);
        TypedHashtable draftTh = ComposeScreen.loadRecord(ComposeScreen.fromNavigator(this.screen).draftName());
        // A null record means no saved draft exists, so the resume entry is left out.
        if (draftTh != null) {
            String subj = draftTh.getString("subj", "");

            // Resume entry labelled with the draft's subject, or a fallback
            // label when the subject is empty
            String subjLabel;
            if (!Util.isEmpty(subj)) {
                subjLabel = MessageDialog.stripReplyPrefix(subj);
            } else {
                subjLabel = AppSession.getString(214);
            }
            // The inner call puts the subject into the SUBJ token and the outer call puts the
            // marker text into the RESUME token, which is what hasMarker later looks for.
            String labelWithSubj = Util.format(
                    Util.format(UiStrings.resumeDraftLabel, subjLabel, "SUBJ"),
                    AppSession.getString(163), "RESUME");
            MenuItem2 resumeItem = createMenuItem(labelWithSubj, false);
            resumeItem.color = 16711680;
            v.addElement(resumeItem);
        }

        // The entry labelled menuLabel, with icon 7 as its suffix when that icon loads, is added
        // only when UpgradeScreen.getDigits() is true.
        if (UpgradeScreen.getDigits()) {
            MenuItem2 calItem = createMenuItem(menuLabel, false);
            Surface calIcon = Util.getIcon(7);
            if (calIcon != null) {
                calItem.suffix = calIcon;
            }
            v.addElement(calItem);
        }

        // onMenuItem compares labels with appTitle and destroys the application when this entry is
        // chosen.
        v.addElement(new MenuItem2(appTitle));
        return v;
    }

    /**
     * Built once from string 160 with the MIDlet name put in place of the APP_NAME_SHORT token;
     * the same value serves both as the menu label and as the match in onMenuItem.
     */
    private static final String appTitle = Util.format(
            AppSession.getString(160),
            AppHost.getInstance().getMidletName(),
            "APP_NAME_SHORT");

    public String getFocused() {
        return AppSession.getString(157);
    }

    /**
     * Closes any overlay before repainting, then flushes so the change shows at once; the refresh
     * and search entries and shortcut action 1 use it.
     */
    private final void repaintScreen() {
        refreshFocus();
        this.screen.repaint();
        this.screen.flushDisplay();
    }

    /**
     * This default leaves the archive, unread and star shortcuts unhandled, so handleKeyPress
     * returns false for them unless a subclass overrides it.
     */
    public boolean handleCommand(String key) {
        return false;
    }

    public final boolean handleKeyPress(int keyCode) {
        char key;
        // '#' and '*' are mapped explicitly; any other code becomes its character only when
        // printable, else '\0', which moveFocus rejects.
        switch (keyCode) {
            case 35: // '#'
                key = '#';
                break;

            case 42: // '*'
                key = '*';
                break;

            default:
                key = Util.isPrintable(keyCode) ? (char) keyCode : '\0';
                break;
        }

        // While another key is pending, only a press of that same character is processed; any
        // other key is refused before the shortcut lookup.
        if (App.pendingKey() != null && App.pendingKey().keyChar != key) {
            return false;
        }

        // The action is the character's index in shortcutChars, e.g. '8' gives 8 (reply all) and
        // '*' gives 10 (isLocked); -1 falls to the default and reports false.
        int action = moveFocus(key);
        boolean handled = true;
        switch (action) {
            case 4: // '\004'
                handled = handleCommand(UiStrings.archiveLabel);
                break;

            case 6: // '\006'
                handled = handleCommand(UiStrings.markUnreadLabel);
                break;

            case 5: // '\005'
                handled = handleCommand(UiStrings.addStarLabel);
                break;

            case 23: // '\027'
            case 22: // '\026'
            case 7: // '\007'
                handleKey(UiStrings.replyLabel, key);
                handled = true;
                break;

            case 8: // '\b'
                handleKey(UiStrings.replyAllLabel, key);
                handled = true;
                break;

            case 18: // '\022'
                handleKey(UiStrings.attachmentsLabel, key);
                handled = true;
                break;

            case 9: // '\t'
                handleKey(UiStrings.nineteenthLabel, key);
                handled = true;
                break;

            case 0: // '\0'
                confirmDraft(true);
                handled = true;
                break;

            // For this and the following cases handled stays true, so refreshFocus still runs even
            // though hook results such as isBusy's are ignored.
            case 3: // '\003'
                isBusy();
                break;

            case 10: // '\n'
                isLocked();
                break;

            case 2: // '\002'
                composeNew();
                break;

            case 1: // '\001'
                repaintScreen();
                break;

            case 11: // '\013'
                onHide();
                break;

            default:
                handled = false;
                break;
        }
        if (handled) {
            refreshFocus();
        }
        return handled;
    }

    public App screen;

    /**
     * The form height is the screen height less FormView.getMinItemHeight() and the title-bar
     * height, e.g. 320 − 20 − 18 = 282. measureWidth is static, which the super call needs because
     * no instance method may be used in its arguments.
     */
    public BaseScreen(String title) {
        super(AppHost.getInstance().screenManager,
                AppHost.getInstance().screenManager.getWidth(),
                AppHost.getInstance().screenManager.getHeight()
                        - FormView.getMinItemHeight()
                        - measureWidth(title));
        // Runs before any menu can be built, so createMenuItem never sees a null keyImage.
        initKeys();
        this.screen = AppHost.getInstance().screenManager;
        this.fillColor = 14740735;
        this.title = title;
        // These are the centre of the whole screen, not of the form area.
        this.centerX = this.screen.getWidth() / 2;
        this.centerY = this.screen.getHeight() / 2;
    }

    /**
     * Override to provide custom background painting.
     */
    public void drawBackground(Surface g, int x, int y, int w, int h) {
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isBusy() {
        return false;
    }

    public void onResume() {
    }

    public void onHide() {
    }


    /**
     * Supplies the title text that onSizeChanged measures and truncateLabel draws; it returns the
     * title field unless overridden.
     */
    public String clampScroll() {
        return this.title;
    }

    public synchronized void onResult(Context ctx) {
    }

    public boolean onCommand(int httpStatus) {
        return false;
    }

    /** Opens a link that a dialog of this screen asked about (a call, a web page). */
    public void openLink(String target, char type) {
        Util.openLink(AppHost.getInstance(), target, false);
    }

    /**
     * The menu command toggles: it opens the menu when no overlay is shown and otherwise closes
     * the overlay. Out-of-memory errors get their own handler; any other throwable is shown as an
     * error instead of propagating.
     */
    public void commandAction(Command command, Displayable displayable) {
        try {
            String label = command.getLabel();
            if (UiStrings.menuCommandLabel.equals(label)) {
                if (!hasOverlay()) {
                    this.screen.showMenu();
                } else {
                    refreshFocus();
                }
                this.screen.repaint();
            } else if (UiStrings.selectCommandLabel.equals(label)) {
                handleKey(AppSession.selectKey);
                this.screen.repaint();
            }
        } catch (OutOfMemoryError e) {
            Util.handleOutOfMemory(AppHost.getInstance());
        } catch (Throwable e) {
            Util.showError(AppHost.getInstance(), Util.errorTitle, e);
        }
    }

    /**
     * Selections from the static currentForm menu are folder or screen choices; any other menu
     * goes through the action labels further down.
     */
    public void onMenuItem(PopupMenu menu, MenuItem2 menuItem) {
        String label = menuItem.label;
        if (menu == currentForm) {
            if (label.equals(UiStrings.inboxLabel)) {
                confirmDraft(true);
                return;
            }
            if (UiStrings.contactsLabel.equals(label)) {
                ContactPicker cp = (ContactPicker) this.screen.getScreen(2);
                cp.setItems(0, (Vector) null);
                return;
            }
            // Options, edit labels and about open screens 4, 7 and 12 only for items whose colour
            // is 0; otherwise the label falls through to openItem as a folder.
            if (label.equals(UiStrings.optionsLabel) && menuItem.color == 0) {
                this.screen.showScreen(4);
                return;
            }
            if (label.equals(UiStrings.editLabelsLabel) && menuItem.color == 0) {
                this.screen.showScreen(7);
                return;
            }
            if (label.equals(UiStrings.aboutLabel) && menuItem.color == 0) {
                this.screen.showScreen(12);
                return;
            }
            // The mode is 2 for smart or special labels, 1 for any other non-user folder and 0 for
            // a user folder.
            this.screen.openItem(label,
                    (MailboxScreen.isSmartLabel(label)
                     || MailboxScreen.isSpecialLabel(label)) ? 2
                    : (!MailboxScreen.isUserFolder(label) ? 1 : 0));
            return;
        }
        if (UiStrings.composeLabel.equals(label)) {
            composeNew();
            return;
        }
        // The resume entry from buildMenu reopens the draft record whose name the compose screen
        // supplies.
        if (hasMarker(label)) {
            openScreen(ComposeScreen.fromNavigator(this.screen).draftName());
            return;
        }
        if (UiStrings.refreshLabel.equals(label)
                || UiStrings.searchLabel.equals(label)) {
            repaintScreen();
        } else if (menuLabel.equals(label)) {
            this.screen.showScreen(11);
        } else if ("Calendar".equals(label)) {
            // do nothing
        } else if (appTitle.equals(label)) {
            AppHost.getInstance().destroy();
        }
    }

    public synchronized boolean scrollPage(int direction) {
        return false;
    }


    /**
     * Requests inbox data with a tag made of the inbox sync token plus buildDraftTag(true), so
     * only the compact option decides whether the stamp is added. Screen 0 is shown only when
     * Context.fetch returns true; isSent additionally resets the draft count to -1 and refreshes
     * the list first.
     */
    public final void confirmDraft(boolean isSent) {
        InboxScreen inbox = (InboxScreen) this.screen.getScreen(0);
        String tag = "" + inbox.syncToken + buildDraftTag(true);

        if (Context.fetch(tag, inbox, AppSession.getString(245))) {
            if (isSent) {
                inbox.setDraftCount(-1);
                inbox.refreshList();
            }
            this.screen.showScreen(0);
        }
    }

    public void openScreen(String recordName) {
        ComposeScreen.fromNavigator(this.screen).loadDraft(recordName);
    }

    /**
     * Starts a new message by loading an empty MessageDialog into the compose screen.
     */
    private void composeNew() {
        ComposeScreen compose = ComposeScreen.fromNavigator(this.screen);
        MessageDialog msg = MessageDialog.createEmpty();
        compose.loadMessage(msg);
    }

    /**
     * Closing the overlay is the whole effect; no focus index changes.
     */
    public final void refreshFocus() {
        PopupMenu menu = super.modal;
        if (super.overlay != null) {
            super.overlay.close();
        }
    }

    /**
     * Adds a spacer of the given height whose width is the screen width less getPageHeight().
     */
    public final void addSectionGap(int height) {
        this.postEvent(this.screen.getWidth() - this.getPageHeight(), height);
    }

    public final void postEvent(int width, int height) {
        FormView.addSpacer(this, width, height);
    }

    /**
     * Within one second of the last repaint the step is a quarter of the form height, e.g. (320 −
     * 20 − 18) / 4 = 70 pixels; otherwise the base class step applies.
     */
    public final int getScrollStep() {
        long t = System.currentTimeMillis();
        return (t - this.screen.lastRepaint < 1000L)
                ? (this.screen.getHeight() - FormView.getMinItemHeight()
                        - measureWidth(this.title)) / 4
                : super.getScrollStep();
    }

    /** Returns the height reserved for the title bar, or 0 if no title is set. */
    public static int measureWidth(String title) {
        if (title != null) {
            int h = FormView.getRowHeight();
            if (title.equals(UiStrings.inboxLabel)
                    && AppHost.getInstance().isGmail()) {
                Surface indicator = Util.getIcon(9);
                if (indicator != null) {
                    // Indicator height + top/bottom padding
                    int contentH = indicator.getHeight() + 2 * FormView.getSpacing();
                    // Example: a row height of 16, an icon height of 14 and spacing of 2 give 18,
                    // so the bar grows to fit the icon.
                    if (contentH > h) {
                        h = contentH;
                    }
                }
            }
            return h;
        }
        return 0;
    }

    public final void setFocusIndex(int itemCount) {
        super.setFocusIndex(itemCount);
    }

    public int extraHeight = 0; // extra height subtracted from the view

    /**
     * Re-initialises the form with extraHeight also taken off the screen height, after storing the
     * value in extraHeight.
     */
    public final void findFocusable(int _h) {
        this.extraHeight = _h;
        super.init(this.screen, this.screen.getWidth(),
                this.screen.getHeight() - FormView.getMinItemHeight()
                        - measureWidth(this.title) - this.extraHeight);
    }

    /** Subtracts the title bar height before passing the size on. */
    public final void onSizeChanged(int width, int height) {
        // Uses clampScroll() rather than the title field, so an overriding title source also
        // controls the height given to the form.
        super.onSizeChanged(width,
                height - measureWidth(this.clampScroll()));
    }

    /**
     * Builds the truncated title string for the title bar.
     *
     * @param availableWidth maximum pixel width available
     * @return truncated title string
     */
    public String truncateLabel(int availableWidth) {
        String s = "";
        if (this.clampScroll() != null) {
            // Newlines become spaces so a multi-line title stays on one bar line.
            s = this.clampScroll().replace('\n', ' ');
        }
        return FormView.truncate(s, FontCache.getFont(), availableWidth);
    }

    /**
     * Draws the title horizontally centered in the title bar.
     */
    public void drawArrow(Surface g, int iconY, int iconW, int availableW,
            int titleHeight) {
        // Three pixels of margin are reserved on each side, and iconY acts as the left offset.
        // Example: iconY 0, availableW 240 and a 100-pixel label give x = 70.
        String label = truncateLabel(availableW - 6);
        int textW = FontCache.getFont().getWidth(label);
        int titleX = iconY + availableW / 2 - textW / 2;
        FormView.drawString(g, label,
                titleX, FormView.getSpacing() + 1);
    }

    /**
     * Draws the button-bar labels and horizontal separator lines.
     *
     * @param g Graphics context.
     * @param x left edge of the label bar.
     * @param y top edge of the label bar.
     * @param barWidth width of the label bar, in pixels.
     * @param barHeight height of the label bar, in pixels.
     * @param leftLabel label text for the left soft key, or null.
     * @param rightLabel label text for the right soft key, or null.
     */
    public final void drawLabels(Surface g, int x, int y,
            int barWidth, int barHeight,
            String leftLabel, String rightLabel) {
        // The box starts 2 pixels down; the two lines above it are a highlight row and a textColor
        // row.
        Util.drawBox(g, this.borderColor, this.bgColor,
                x, y + 2, barWidth, barHeight - 2);

        g.setColor(this.highlightColor);
        g.drawLine(x, y, barWidth, y);
        g.setColor(this.textColor);
        g.drawLine(x, y + 1, barWidth, y + 1);

        Font2 font = FontCache.getFont();
        g.setTextRenderer(font);
        g.setColor(0);

        int labelY = y + FormView.getSpacing() + 1;

        if (null != leftLabel) {
            // Each label is cut to half the bar less 2 pixels, so the two labels never overlap.
            leftLabel = FormView.truncate(leftLabel, font,
                    barWidth / 2 - 2);
            // With reverseSoftkeys the left label is right-aligned with a 2-pixel margin, e.g. a
            // 240-pixel bar and a 50-pixel label give x = 188; otherwise it sits at x = 2. The
            // right label mirrors this.
            int leftX = AppSession.reverseSoftkeys
                    ? barWidth
                            - FormView.stringWidth(font, leftLabel) - 2
                    : 2;
            FormView.drawString(g, leftLabel, leftX, labelY);
        }

        if (null != rightLabel) {
            rightLabel = FormView.truncate(rightLabel, font,
                    barWidth / 2 - 2);
            int rightX = !AppSession.reverseSoftkeys
                    ? barWidth
                            - FormView.stringWidth(font, rightLabel) - 2
                    : 2;
            FormView.drawString(g, rightLabel, rightX, labelY);
        }
    }

    /**
     * Called when the focused item changes. Empty by default.
     */
    public void onFocusChanged(int newFocus, boolean direction) {
    }

    public void handleKey(String label, char ch) {
    }

    /**
     * Returns keyImage, which stays null until initKeys has run.
     */
    public static AppSession getSettings() {
        return keyImage;
    }

    public static Font2 getFont() {
        return FontCache.getFont();
    }

    public static MenuItem2 createMenuItem(String label) {
        return createMenuItem(label, false);
    }

    /**
     * Maps known action labels to a shortcutChars index, with paired labels such as add and remove
     * star sharing one slot; e.g. reply gives index 7 and key '7', and delete gives 11 and key
     * '#'. Unknown labels, or an empty shortcut string, leave the key as '\0'.
     */
    public static MenuItem2 createMenuItem(String label, boolean subMenu) {
        int resIndex = -1;
        if (UiStrings.inboxLabel.equals(label))
            resIndex = 0;
        else if (UiStrings.archiveLabel.equals(label)
                || UiStrings.moveToInboxLabel.equals(label))
            resIndex = 4;
        else if (UiStrings.addStarLabel.equals(label)
                || UiStrings.removeStarLabel.equals(label))
            resIndex = 5;
        else if (UiStrings.markUnreadLabel.equals(label)
                || UiStrings.markReadLabel.equals(label))
            resIndex = 6;
        else if (UiStrings.nineteenthLabel.equals(label))
            resIndex = 9;
        else if (UiStrings.reportSpamLabel.equals(label)
                || UiStrings.notSpamLabel.equals(label))
            resIndex = 3;
        else if (UiStrings.twentiethLabel.equals(label)
                || UiStrings.twentyFirstLabel.equals(label))
            resIndex = 10;
        else if (UiStrings.replyLabel.equals(label))
            resIndex = 7;
        else if (UiStrings.replyAllLabel.equals(label))
            resIndex = 8;
        else if (UiStrings.composeLabel.equals(label))
            resIndex = 2;
        else if (UiStrings.refreshLabel.equals(label))
            resIndex = 1;
        else if (UiStrings.deleteLabel.equals(label))
            resIndex = 11;

        char shortcutKey = '\0';
        if (resIndex != -1) {
            String chars = shortcutChars();
            if (0 <= resIndex && resIndex < chars.length()) {
                shortcutKey = chars.charAt(resIndex);
            }
        }
        return new MenuItem2(label, shortcutKey, keyImage, subMenu);
    }

    /**
     * Reverses createMenuItem's lookup: it returns the character's slot index, or -1 for '\0', for
     * non-printable codes or for characters not in the string.
     */
    public static int moveFocus(int keyChar) {
        if (keyChar == 0 || !Util.isPrintable(keyChar)) {
            return -1;
        }
        return shortcutChars().indexOf((char) keyChar);
    }

    /**
     * Synchronized so that concurrent first calls create only one image.
     */
    public static synchronized void initKeys() {
        if (keyImage == null) {
            keyImage = new AppSession(
                    "/keys.png",
                    "0123456789#*acdfimrsy!/",
                    false);
        }
    }

    /** X coordinate of title bar center. */
    public int centerX;

    /** Y coordinate of title bar center. */
    public int centerY;

    /**
     * Colours of the soft-key bar drawn by drawLabels; setColors replaces all four together.
     */
    public int bgColor = 11718655;
    public int borderColor = 14477823;
    public int textColor = 15594234;
    public int highlightColor = 10075903;

    /**
     * onMenuItem compares a menu with this by identity to tell folder selections from action
     * selections.
     */
    public static PopupMenu currentForm;

    /**
     * Label of the optional entry added by buildMenu; choosing it opens screen 11.
     */
    private static final String menuLabel = AppSession.getString(166);

    /**
     * Sets the colors used to draw the soft-key label bar.
     */
    public final void setColors(int bgColor, int borderColor,
            int textColor, int highlightColor) {
        this.bgColor = bgColor;
        this.borderColor = borderColor;
        this.textColor = textColor;
        this.highlightColor = highlightColor;
    }


}
