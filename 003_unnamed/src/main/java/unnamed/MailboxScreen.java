/*
 * Lets the user choose which system folders and labels appear, and keeps the resulting menu list
 * in static state shared by all instances. The constructor builds a form of toggle rows: Inbox and
 * Contacts are locked on, the other five folders get checkable rows, and so do the labels from
 * InboxScreen.getReadKeys, or the stored selection when that is empty. On the save command,
 * commandAction collects the checked, enabled toggles into selectedLabels, saves settings and
 * calls rebuildVisibleItems. That method regenerates visibleItems from selectedLabels and the read
 * counts. Other classes read the results through getVisibleItems and getSelectedLabels.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Screen for choosing which folders and labels are shown.
 * The command labelled {@code UiStrings.saveLabel} applies the selection;
 * any other command returns without changes.
 */
public final class MailboxScreen extends BaseScreen implements CommandListener {
    // ---- Display names for the 7 system folders ----
    private static final String[] displayNames = {
            "Inbox", "Starred", "Sent Mail", "Contacts", "All Mail", "Spam", "Trash"
    };

    // ---- Resource keys for the 7 system folders (indexed parallel to displayNames) ----
    private static final String[] folderIds = {
            UiStrings.inboxLabel,
            UiStrings.starredLabel,
            UiStrings.sentMailLabel,
            UiStrings.contactsLabel,
            UiStrings.allMailLabel,
            UiStrings.spamLabel,
            UiStrings.trashLabel,
    };

    // ---- Visibility: Inbox and Contacts are always shown ----
    private static final boolean defaultVisible[] = {true, false, false, true, false, false, false};

    // ---- Entries always appended after the folders and labels ----
    private static final String[] extraFolders = {
            UiStrings.editLabelsLabel,
            UiStrings.optionsLabel,
            UiStrings.aboutLabel,
    };

    // ---- Runtime state for the "visible" folders list ----
    private static Vector visibleItems = new Vector();
    // ---- Labels currently checked in the radio/toggle group ----
    private static Vector selectedLabels;

    /**
     * Stores the given vector itself as the selection, so later changes the caller makes to it
     * show up here; a null value makes the next rebuildVisibleItems fall back to the default
     * selection.
     */
    public static void setSelectedLabels(Vector labels) {
        selectedLabels = labels;
    }

    // ---- Display-name ↔ resource-key translators ----
    public static String toFolderId(String displayName) {
        // Linear lookup in the parallel arrays; a name that is not one of the seven display names,
        // such as a user label, is returned unchanged.
        for (int i = 0; i < displayNames.length; i++) {
            if (displayNames[i].equals(displayName)) return folderIds[i];
        }
        return displayName;
    }

    public static String toDisplayName(String folderId) {
        for (int i = 0; i < folderIds.length; i++) {
            if (folderIds[i].equals(folderId)) return displayNames[i];
        }
        return folderId;
    }

    public static boolean isUserFolder(String id) {
        // True only for the six system folder keys other than Contacts, so Contacts and every user
        // label count as non-folders here.
        for (int i = 0; i < folderIds.length; i++) {
            if (!UiStrings.contactsLabel.equals(folderIds[i]) && folderIds[i].equals(id)) return true;
        }
        return false;
    }

    public static boolean isSmartLabel(String label) {
        // A prefix test rather than equality, so any label starting with the spam key matches;
        // null gives false.
        return label != null && label.startsWith(UiStrings.spamLabel);
    }

    public static boolean isSpecialLabel(String label) {
        return label != null && label.startsWith(UiStrings.trashLabel);
    }

    private void refreshMenuItem(int idx) {
        // Screens that App reports as disabled are not marked dirty.
        if (App.isEnabled(idx)) {
            super.screen.getScreen(idx).markDirty();
        }
    }

    public static Vector getVisibleItems() {
        // Returns the live static vector; rebuildVisibleItems clears and refills this same object,
        // so a caller holding it sees each rebuild.
        return visibleItems;
    }

    public static Vector getSelectedLabels() {
        return selectedLabels;
    }

    // ---- Command dispatch ----
    public final void commandAction(Command command, Displayable displayable) {
        if (UiStrings.saveLabel.equals(command.getLabel())) {
            // A fresh vector replaces the old one, so a vector passed earlier to setSelectedLabels
            // is not modified.
            selectedLabels = new Vector();
            int count = size();
            for (int i = 0; i < count; i++) {
                Component ci = getItem(i);
                if (ci instanceof ToggleItem) {
                    ToggleItem item = (ToggleItem) ci;
                    // Inbox and Contacts rows are disabled, so they never enter selectedLabels;
                    // rebuildVisibleItems adds them through defaultVisible instead.
                    if (item.checked && item.enabled) {
                        selectedLabels.addElement(item.label);
                    }
                }
            }
            // selectedLabels has already been replaced at this point, so the save sees the new
            // selection.
            OptionsScreen.saveSettings(true);
            rebuildVisibleItems();
            refreshMenuItem(0);
            refreshMenuItem(6);
            refreshMenuItem(3);
            super.screen.refresh();
            super.screen.navigate(7);
        } else {
            // Any other command discards the toggle states; selectedLabels and visibleItems stay
            // as they were.
            super.screen.refresh();
            super.screen.navigate(7);
        }
    }

    // ---- Build one row: either the shared Inbox entry or a new MenuItem2 ----
    private static void addLabelItem(String id, Integer count, boolean showCount) {
        MenuItem2 item;
        if (UiStrings.inboxLabel.equals(id)) {
            item = BaseScreen.createMenuItem(UiStrings.inboxLabel);
        } else {
            item = new MenuItem2(id);
        }
        // Starred without a count → show an icon
        if (UiStrings.starredLabel.equals(id) && count == null) {
            // The icon is only attached when Util.getIcon returns one; otherwise the row keeps its
            // plain text.
            Surface icon = Util.getIcon(1);
            if (icon != null) {
                item.suffix = icon;
            }
        }
        // Labels → colored text, with "(N)" when the count is positive
        if (showCount) {
            item.color = 39219;
            // A null count or a count of zero leaves the text as is; for example, label Work with
            // count 3 becomes "Work (3)" in the font from FontCache.getFont.
            if (count != null) {
                int n = count.intValue();
                if (n > 0) {
                    item.setText(new StringBuffer().append(id).append(" (").append(n).append(")").toString());
                    item.font = FontCache.getFont();
                }
            }
        }
        visibleItems.addElement(item);
    }

    // ---- Add a ToggleItem row for a label key ----
    private void addLabelRow(String id) {
        // System folder keys other than Contacts are drawn with color 0; everything else uses the
        // same 39219 as label menu items.
        int color = isUserFolder(id) ? 0 : 39219;
        ToggleItem item = new ToggleItem(id, color);
        if (id.equals(UiStrings.starredLabel)) {
            // Starred: icon instead of text-wrap
            Surface icon = Util.getIcon(1);
            if (icon != null) item.setIcon(icon);
        } else {
            // Other labels: wrap within screen width minus layout width minus padding
            int wrapW = super.screen.getWidth() - ((FormView) this).fullBounds.getScrollBarWidth() - 10;
            item.wrapText(wrapW);
        }
        addItem(item);
        // The checked state is restored from the stored selection, so reopening the screen shows
        // the last saved choice.
        if (selectedLabels != null && selectedLabels.contains(id)) {
            item.checked = true;
        }
    }

    // ---- Constructor ----
    public MailboxScreen() {
        super(AppSession.getString(191));

        // --- Form colors ---
        FormView form = (FormView) this;
        form.fillColor = 16775127;
        setColors(16438899, 16443576, 16447469, 16436043);
        form.leftCommand = App.getCommand(2);
        form.rightCommand = App.getCommand(3);
        setPadding(5);
        form.groupSpacing = 2;
        form.commandListener = this;

        // --- Section 1: system folders ---
        TextLabel sectionHeader = new TextLabel(AppSession.getString(189));
        int wrapWidth = super.screen.getWidth() - ((FormView) this).fullBounds.getScrollBarWidth() - 10;
        sectionHeader.layout(wrapWidth);
        addItem(sectionHeader);

        // folderIds, displayNames and defaultVisible are parallel arrays indexed the same way, so
        // all three must keep the same length and order.
        for (int i = 0; i < folderIds.length; i++) {
            if (defaultVisible[i]) {
                // Default-visible folders: disabled toggle, always checked
                ToggleItem folder = new ToggleItem(folderIds[i]);
                folder.setEnabled(false);
                // Locked rows are both disabled and checked, so they show as always on and
                // commandAction skips them.
                folder.checked = true;
                addItem(folder);
            } else {
                addLabelRow(folderIds[i]);
            }
        }

        // --- Section 2: user labels from the inbox read-keys ---
        Vector allKeys = InboxScreen.getReadKeys();
        // Prefers the label keys from InboxScreen; when those are null or empty it falls back to
        // the stored selection, and if that is also null no label section is built.
        Vector labelsToShow = (allKeys != null && allKeys.size() > 0) ? allKeys
                : (selectedLabels != null ? selectedLabels : null);

        if (labelsToShow != null) {
            boolean headerAdded = false;
            for (int i = 0; i < labelsToShow.size(); i++) {
                String label = labelsToShow.elementAt(i).toString();
                // Keys of system folders already listed above are skipped here, but Contacts
                // passes this check because isUserFolder excludes it.
                if (!isUserFolder(label)) {
                    // The gap and second header are added once, just before the first label row,
                    // so no header appears when there are no labels.
                    if (!headerAdded) {
                        // Vertical gap between sections
                        int gap = FontCache.getBoldFont().getHeight() / 3;
                        addSectionGap(gap);
                        // Section header for the labels
                        TextLabel labelHeader = new TextLabel(AppSession.getString(190));
                        labelHeader.layout(wrapWidth);
                        addItem(labelHeader);
                        headerAdded = true;
                    }
                    addLabelRow(label);
                }
            }
        }
    }

    // ---- Rebuild visibleItems from the current selection ----
    public static void rebuildVisibleItems() {
        visibleItems.removeAllElements();

        // With no stored selection, the default is every folder not locked on: Starred, Sent Mail,
        // All Mail, Spam and Trash.
        if (selectedLabels == null) {
            selectedLabels = new Vector();
            for (int i = 0; i < folderIds.length; i++) {
                if (!defaultVisible[i]) {
                    selectedLabels.addElement(folderIds[i]);
                }
            }
        }

        // System folders (no read counts)
        for (int i = 0; i < folderIds.length; i++) {
            // System folders are emitted in fixed array order, whatever their order in
            // selectedLabels.
            String id = folderIds[i];
            boolean visible = defaultVisible[i] ||
                    (selectedLabels != null && selectedLabels.contains(id));
            if (visible) {
                addLabelItem(id, null, false);
            }
        }

        // User labels (with read counts)
        if (selectedLabels != null) {
            Hashtable readCounts = InboxScreen.getReadCounts();
            for (int i = 0; i < selectedLabels.size(); i++) {
                String label = (String) selectedLabels.elementAt(i);
                if (!isUserFolder(label)) {
                    Integer count = null;
                    if (readCounts != null) {
                        // When a count table exists, a selected label missing from it is dropped
                        // from the menu entirely; only when there is no table at all is the label
                        // shown without a count.
                        if (!readCounts.containsKey(label)) continue;
                        count = (Integer) readCounts.get(label);
                    }
                    addLabelItem(label, count, true);
                }
            }
        }

        // Extra entries (no counts)
        for (int i = 0; i < extraFolders.length; i++) {
            // The edit labels, options and about entries always close the list, after the folders
            // and labels.
            addLabelItem(extraFolders[i], null, false);
        }
    }
}
