package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Screens 0 (the inbox) and 3 (a folder, a label or the results of a search): a list of
 * conversations, one MenuRowItem each, with the thread actions on the focused one.
 * <p>
 * The list in a response: "T", the list's key (the folder's English name, or ?query), the number
 * of conversations and 8 lines each (id, stamp, senders, date, subject, snippet, flags U unread,
 * S starred, A attachment, labels), then the number of labels and 2 lines each (name, unread).
 * A row's active is its being read, compact its star, alwaysHttps its attachments.
 */
public final class InboxScreen extends BaseScreen {
	/** The actions of the focused conversation: menu label, the other state's label, their codes. */
	static final String[][] ACTIONS = {
		{ UiStrings.archiveLabel, UiStrings.moveToInboxLabel, "ar", "ib" },
		{ UiStrings.addStarLabel, UiStrings.removeStarLabel, "st", "us" },
		{ UiStrings.markUnreadLabel, UiStrings.markReadLabel, "mu", "mr" },
		{ UiStrings.reportSpamLabel, UiStrings.notSpamLabel, "sp", "ns" },
		{ UiStrings.deleteLabel, UiStrings.deleteLabel, "tr", "tr" },
	};
	/**
	 * Static, so screens 0 and 3 share one set of labels, replaced by every list answer.
	 */
	private static Vector readKeys = new Vector();
	private static Hashtable readCounts;

	public String syncToken;
	public String folderName;
	private String listKey;
	/**
	 * -1 until an answer comes, so the empty-list text shows only after an answer with no
	 * conversations.
	 */
	private int draftCount = -1;
	private final Vector threads = new Vector();
	private final MenuItem2[] actionItems = new MenuItem2[ACTIONS.length];
	private final PopupMenu actions;

	public InboxScreen(int id) {
		super(id == 0 ? UiStrings.inboxLabel : "");
		fillColor = 0xffffff;
		keyScrolling = true;
		commandListener = this;
		if (id == 0) {
			folderName = UiStrings.inboxLabel;
			listKey = MailboxScreen.toDisplayName(folderName);
			syncToken = "v=tl&fl=" + UrlUtil.urlEncode(listKey);
		}
		Vector items = new Vector();
		for (int i = 0; i < ACTIONS.length; i++) {
			actionItems[i] = BaseScreen.createMenuItem(ACTIONS[i][0]);
			items.addElement(actionItems[i]);
		}
		items.addElement(BaseScreen.createMenuItem(UiStrings.searchLabel));
		actions = new PopupMenu(getFocused(), items, screen.getWidth(), screen.getHeight() - FormView.getMinItemHeight(), this, screen);
		setOverlay(actions);
	}

	/** Shows a folder, a label or a search (the query), fetching its list. */
	public final void open(String folder, int kind, String query, String title) {
		this.title = title;
		folderName = folder;
		// A search's key is "?" plus the query, the form the server sends back with the list.
		listKey = query != null ? "?" + query : MailboxScreen.toDisplayName(folder);
		syncToken = query != null ? "v=tl&q=" + UrlUtil.urlEncode(query) : "v=tl&fl=" + UrlUtil.urlEncode(listKey) + "&k=" + kind;
		// Clearing the rows and the count first means the old list and the empty text don't show
		// while the fetch runs.
		setDraftCount(-1);
		threads.removeAllElements();
		refreshList();
		screen.showScreen(3);
		Context.fetch(syncToken, this, AppSession.getString(245));
	}

	/** How many conversations the list holds; -1 before its first answer. */
	public final void setDraftCount(int count) {
		draftCount = count;
	}

	/** Makes the rows from the conversations held. */
	public final void refreshList() {
		clear();
		int width = screen.getWidth() - fullBounds.getScrollBarWidth();
		for (int i = 0; i < threads.size(); i++) {
			addItem(new MenuRowItem((MessageThread) threads.elementAt(i), width));
		}
		if (threads.isEmpty() && draftCount == 0) {
			TextLabel empty = new TextLabel(AppSession.getString(282));
			empty.layout(width - 8);
			addItemAt(empty, 32);
		}
		resetScroll();
		markDirty();
	}

	public static Vector getReadKeys() {
		return readKeys;
	}

	public static Hashtable getReadCounts() {
		return readCounts;
	}

	private MessageThread focused() {
		Component item = getCurrentItem();
		return item instanceof MenuRowItem ? ((MenuRowItem) item).style : null;
	}

	public final synchronized void onResult(Context context) {
		if (Context.hasError(context)) {
			Context.reportError(context);
			return;
		}
		// Any answer other than a list, an action's say, fetches the list again. Having no
		// progress text, that fetch is never refused.
		String first = context.next();
		if ("T".equals(first)) {
			handleResponse(context, false);
		} else {
			Context.fetch(syncToken, this, null);
		}
	}

	/** Reads a list that follows its "T"; a list of another screen's folder goes to that screen. */
	public final void handleResponse(Context context, boolean afterSend) {
		String key = context.next();
		Vector rows = new Vector();
		int count = Util.parseInt(context.next());
		for (int i = 0; i < count; i++) {
			String id = context.next();
			// A stamp that isn't a number throws NumberFormatException, which Context.run shows as
			// an error.
			long stamp = Long.parseLong(context.next());
			String senders = context.next();
			String date = context.next();
			String subject = context.next();
			String snippet = context.next();
			String flags = context.next();
			String labels = context.next();
			boolean starred = flags.indexOf('S') >= 0;
			// A conversation counts as read when its flags lack U.
			MessageThread row = new MessageThread(senders, subject + (Util.isEmpty(snippet) ? "" : " - " + snippet),
					flags.indexOf('U') < 0, starred, labels, id, flags.indexOf('A') >= 0);
			row.title = subject;
			row.subject = senders;
			row.label = date;
			MessageThread.updateStamp(id, stamp, starred);
			rows.addElement(row);
		}
		Vector names = new Vector();
		Hashtable counts = new Hashtable();
		int labelCount = Util.parseInt(context.next());
		for (int i = 0; i < labelCount; i++) {
			String name = context.next();
			names.addElement(name);
			counts.put(name, new Integer(Util.parseInt(context.next())));
		}
		// The labels are replaced even when no screen takes the list.
		readKeys = names;
		readCounts = counts;
		MailboxScreen.rebuildVisibleItems();
		// The list goes to the screen whose key it carries: this one, else screen 3 if enabled.
		// Otherwise its rows are dropped, though the stamps and labels above are kept.
		InboxScreen target = key.equals(listKey) ? this : null;
		if (target == null && App.isEnabled(3) && key.equals(((InboxScreen) screen.getScreen(3)).listKey)) {
			target = (InboxScreen) screen.getScreen(3);
		}
		if (target != null) {
			target.threads.removeAllElements();
			for (int i = 0; i < rows.size(); i++) {
				target.threads.addElement(rows.elementAt(i));
			}
			// Set from the rows, so an empty answer brings up the empty-list text.
			target.setDraftCount(rows.size());
			target.refreshList();
		}
		screen.repaint();
	}

	/**
	 * Which of its two states an action has for the conversation: 0 the first (archive, star, mark
	 * unread, report spam), 1 the other (back to the inbox, unstar, mark read, not spam).
	 */
	static int stateOf(int action, MessageThread thread, String folder) {
		switch (action) {
		case 0:
			// A substring test: the conversation counts as in the inbox when its labels contain
			// the inbox's key.
			return thread.contentType.indexOf(MailboxScreen.toDisplayName(UiStrings.inboxLabel)) >= 0 ? 0 : 1;
		case 1:
			return thread.compact ? 1 : 0;
		case 2:
			return thread.active ? 0 : 1;
		case 3:
			// The spam state comes from the folder shown, not from the conversation.
			return MailboxScreen.isSmartLabel(folder) ? 1 : 0;
		default:
			return 0;
		}
	}

	/** Sends the action of the label, in the state the conversation is in; the answer goes to the screen. */
	static boolean act(String label, MessageThread thread, String folder, BaseScreen screen) {
		// Either label of a row matches, but the code follows the conversation's state: "Add star"
		// on a starred one sends "us". With no conversation nothing is sent.
		for (int i = 0; thread != null && i < ACTIONS.length; i++) {
			if (ACTIONS[i][0].equals(label) || ACTIONS[i][1].equals(label)) {
				thread.sendStatus(ACTIONS[i][2 + stateOf(i, thread, folder)], screen);
				return true;
			}
		}
		return false;
	}

	private boolean act(String label) {
		return act(label, focused(), folderName, this);
	}

	/** Names each action item of the menu as the conversation's state asks: what choosing it does. */
	static void nameActions(PopupMenu menu, MenuItem2[] items, MessageThread thread, String folder) {
		for (int i = 0; i < ACTIONS.length; i++) {
			String label = ACTIONS[i][stateOf(i, thread, folder)];
			// Only labels that changed are updated.
			if (!label.equals(items[i].text)) {
				menu.updateLabel(items[i], label);
			}
		}
	}

	/** The menu names each action as the focused conversation's state asks. */
	public final void commandAction(Command command, Displayable displayable) {
		MessageThread thread = focused();
		// Labels are renamed only when the menu command opens the menu on a focused conversation.
		if (thread != null && UiStrings.menuCommandLabel.equals(command.getLabel())) {
			nameActions(actions, actionItems, thread, folderName);
		}
		super.commandAction(command, displayable);
	}

	public final void onMenuItem(PopupMenu menu, MenuItem2 item) {
		// Menus other than currentForm try the thread actions first.
		if (menu != BaseScreen.currentForm && act(item.label)) {
			return;
		}
		if (UiStrings.searchLabel.equals(item.label)) {
			AppHost.getInstance().getDisplay().setCurrent(new InputTextBox());
		} else if (UiStrings.refreshLabel.equals(item.label) && syncToken != null) {
			refresh();
		} else {
			super.onMenuItem(menu, item);
		}
	}

	public final boolean handleCommand(String label) {
		return act(label);
	}

	public final boolean isBusy() {
		return act(UiStrings.reportSpamLabel);
	}

	public final void onHide() {
		act(UiStrings.deleteLabel);
	}

	/** Fetches the list again. */
	private boolean refresh() {
		return Context.fetch(syncToken, this, AppSession.getString(245));
	}

	/** Fire on a conversation opens it; the key of Refresh fetches the list again, as the menu's item does. */
	public final boolean handleEvent(int keyCode, int gameAction) {
		MessageThread thread = focused();
		// Fire opens the conversation only when no overlay is shown.
		if (thread != null && !hasOverlay() && AppSession.getInstance().isAction(screen, keyCode)) {
			((MessageList) screen.getScreen(6)).open(thread);
			return true;
		}
		// The key reports what refresh returns, false when a progress dialog refuses the fetch.
		if (!hasOverlay() && BaseScreen.moveFocus(keyCode) == 1 && syncToken != null) {
			return refresh();
		}
		return super.handleEvent(keyCode, gameAction);
	}
}
