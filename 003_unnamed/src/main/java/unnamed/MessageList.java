package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;


/**
 * Screen 6: a conversation, its messages one MessageRow each. A conversation read once is kept in
 * the "cnv" cache and opened from it again; the bodies it holds are kept in the "msg" cache and not
 * asked for again (&xmsg=). Reply, reply to all and forward open compose; the thread actions are
 * those of the list.
 */
public final class MessageList extends BaseScreen {
	private final PopupMenu actions;
	private final MenuItem2[] actionItems = new MenuItem2[InboxScreen.ACTIONS.length];
	/** A forward that waits for its message's body, and so for its attachments. */
	private String pendingReply;
	private final Hashtable expanded = new Hashtable();
	private MessageThread row;
	private MessageThread thread;
	private String folder;

	public MessageList() {
		super("");
		fillColor = 0xffffff;
		keyScrolling = true;
		pixelScrolling = true;
		leftCommand = App.getCommand(1);
		commandListener = this;
		String[] labels = { UiStrings.replyLabel, UiStrings.replyAllLabel, UiStrings.nineteenthLabel, UiStrings.attachmentsLabel };
		Vector items = new Vector();
		for (int i = 0; i < labels.length; i++) {
			items.addElement(BaseScreen.createMenuItem(labels[i]));
		}
		for (int i = 0; i < actionItems.length; i++) {
			actionItems[i] = BaseScreen.createMenuItem(InboxScreen.ACTIONS[i][0]);
			items.addElement(actionItems[i]);
		}
		actions = new PopupMenu(getFocused(), items, screen.getWidth(), screen.getHeight() - FormView.getMinItemHeight(), this, screen);
		setOverlay(actions);
	}

	/** Opens the conversation of a list's row: from the cache when it is there, else from the server. */
	public final void open(MessageThread listRow) {
		// A different conversation drops the previous thread and its expanded bodies, because
		// request sends the held message ids of `thread`.
		if (row == null || !row.status.equals(listRow.status)) {
			thread = null;
			expanded.clear();
		}
		row = listRow;
		// The folder is taken only when the list opened this screen; opened from elsewhere, the
		// last folder stays.
		if (screen.getCurrent() instanceof InboxScreen) {
			folder = ((InboxScreen) screen.getCurrent()).folderName;
		}
		title = listRow.getTitle();
		clear();
		screen.showScreen(6);
		byte[] cached = MessageThread.readBytes(listRow.status);
		if (cached != null) {
			try {
				thread = MessageThread.load(new AppSession(new DataInputStream(new ByteArrayInputStream(cached))), false, row, expanded);
				show(-1);
				return;
			} catch (IOException e) {
				// A cached copy that can't be read has its stamp cleared, and the conversation is
				// asked of the server instead.
				MessageThread.clearStamp(listRow.status);
			}
		}
		request("", null);
	}

	/** Asks for the conversation, saying which bodies the phone holds, but for the one of the key asked for. */
	final void request(String extra, String key) {
		StringBuffer query = new StringBuffer("v=cv&th=").append(UrlUtil.urlEncode(row.status));
		// With no thread yet, no ids go out, so the server sends every body.
		if (thread != null) {
			thread.appendMessageIds(query, key);
		}
		Context.fetch(query.append(extra).toString(), this, AppSession.getString(243));
	}

	/** Asks for the body of a message that came without it. */
	final void expand(MessageThread message) {
		// Kept in `expanded`, which each load is handed, before the answer comes.
		expanded.put(message.key, message);
		request("&em=" + UrlUtil.urlEncode(message.key), message.key);
	}

	public final synchronized void onResult(Context context) {
		if (Context.hasError(context)) {
			// An error drops a waiting forward, so a later load won't open compose.
			pendingReply = null;
			Context.reportError(context);
		} else if ("OK".equals(context.peek())) {
			screen.navigate(6);
			BaseScreen list = screen.getCurrent();
			if (list instanceof InboxScreen) {
				Context.fetch(((InboxScreen) list).syncToken, list, null);
			}
		} else {
			addItem(context);
		}
	}

	/** Reads the conversation that follows in the response. */
	public final void addItem(Object context) {
		try {
			MessageThread read = MessageThread.load(((Context) context).getReader(), true, row, expanded);
			if (read != null) {
				thread = read;
				row.active = true;
				// The same count of messages as rows shown keeps the focus; a changed count puts
				// it on the last message.
				show(read.getChildCount() == size() ? focusIndex : -1);
				// Taken and cleared before reply, which may set it again; a null label makes reply
				// do nothing.
				String label = pendingReply;
				pendingReply = null;
				reply(label);
			}
		} catch (IOException e) {
			Util.showError(AppHost.getInstance(), Util.errorTitle, e);
		}
	}

	/** Shows the messages, the focus on the one of the index (or the last). */
	private void show(int focus) {
		clear();
		int width = screen.getWidth() - fullBounds.getScrollBarWidth();
		for (int i = 0; i < thread.getChildCount(); i++) {
			addItem(new MessageRow(this, thread.getChild(i), width));
		}
		// -1 means the last row; an empty thread passes -1 on.
		setSelectedIndex(focus >= 0 ? focus : getItemCount() - 1);
		screen.repaint();
	}

	public final int getItemCount() {
		return size();
	}

	public final void setSelectedIndex(int index) {
		setFocusIndex(index);
		markDirty();
		scrollToEdge(16);
	}

	private MessageThread focusedMessage() {
		Component item = getCurrentItem();
		return item instanceof MessageRow ? ((MessageRow) item).message : null;
	}

	/** Compose a reply, a reply to all or a forward of the focused message. */
	private boolean reply(String label) {
		MessageThread message = focusedMessage();
		if (message == null || !(UiStrings.replyLabel.equals(label) || UiStrings.replyAllLabel.equals(label)
				|| UiStrings.nineteenthLabel.equals(label))) {
			return false;
		}
		boolean forward = UiStrings.nineteenthLabel.equals(label);
		// A forward needs the body for its attachments, so it waits for the expand and resumes in
		// addItem.
		if (forward && message.compact && !message.active) {
			pendingReply = label;
			expand(message);
			return true;
		}
		String to = "";
		String cc = "";
		if (!forward) {
			// A reply goes to the reply-to address when there is one, else to the sender.
			to = Util.isEmpty(message.replyTo) ? message.from : message.replyTo;
			if (UiStrings.replyAllLabel.equals(label)) {
				Vector others = FormView.parseList(message.to + "," + message.cc, false);
				others.removeElement(Util.formatValue(to));
				// Walks backwards so a removal doesn't shift rows not yet checked.
				for (int i = others.size() - 1; i >= 0; i--) {
					if ((others.elementAt(i) + "@").startsWith(Features.getUser() + "@")) {
						others.removeElementAt(i);
					}
				}
				cc = FormView.join(others);
			}
		}
		String subject = AppSession.getString(forward ? 249 : 248) + " " + MessageDialog.stripReplyPrefix(row.getTitle());
		String postData = "at=" + UrlUtil.urlEncode(Context.getAuthToken()) + "&st=0&th=" + UrlUtil.urlEncode(row.status)
				+ "&rm=" + UrlUtil.urlEncode(message.key) + "&rt=" + (forward ? "f" : cc.length() > 0 ? "a" : "r");
		ComposeScreen.fromNavigator(screen).loadMessage(MessageDialog.createFromSettings(postData, to, to, "", cc, subject, "",
				forward ? UiStrings.twentiethLabel : label, forward ? 2 : 1, message, message.name));
		return true;
	}

	/** A thread action of the label, in the state the conversation is in. */
	private boolean act(String label) {
		return InboxScreen.act(label, row, folder, this);
	}

	public final void onMenuItem(PopupMenu menu, MenuItem2 item) {
		String label = item.label;
		// Tried in order: reply, thread action, attachments; the base handles a label none of them
		// takes.
		if (menu == BaseScreen.currentForm || !(reply(label) || act(label) || showAttachments(label))) {
			super.onMenuItem(menu, item);
		}
	}

	private boolean showAttachments(String label) {
		Component item = getCurrentItem();
		if (!UiStrings.attachmentsLabel.equals(label) || !(item instanceof MessageRow)) {
			return false;
		}
		((ItemListScreen) screen.getScreen(10)).loadCatalog((MessageRow) item);
		screen.showScreen(10);
		return true;
	}

	/** The menu names each action as the conversation's state asks. */
	public final void commandAction(Command command, Displayable displayable) {
		// The actions are named afresh each time the menu opens, so they follow the conversation's
		// current state.
		if (row != null && UiStrings.menuCommandLabel.equals(command.getLabel())) {
			InboxScreen.nameActions(actions, actionItems, row, folder);
		}
		super.commandAction(command, displayable);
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

	public final void handleKey(String label, char key) {
		reply(label);
	}
}
