package unnamed;

/**
 * A message of a conversation: its sender and date, then its body (with its links) when the body is
 * loaded and the message open, else the start of its text. Fire on it opens or closes it.
 */
public final class MessageRow extends LinkedTextView {
	public final MessageThread message;
	private final MessageList list;
	private boolean open;

	public MessageRow(MessageList list, MessageThread message, int width) {
		super(list, width);
		this.list = list;
		this.message = message;
		this.font = FontCache.getBoldFont();
		// A message whose body came with the conversation starts open.
		open = message.active;
		layout();
	}

	private void layout() {
		StringBuffer text = new StringBuffer();
		text.append(message.title).append(" \u00b7 ").append(message.date).append('\n');
		// The To and Cc lines show only on an open message with headers turned on; Cc only when
		// not empty.
		if (open && OptionsScreen.showsHeaders()) {
			text.append(ComposeScreen.buttonLabels[0]).append(": ").append(message.to).append('\n');
			if (!Util.isEmpty(message.cc)) {
				text.append(ComposeScreen.buttonLabels[1]).append(": ").append(message.cc).append('\n');
			}
		}
		if (open) {
			text.append(message.name);
			if (message.getAttachmentCount() > 0) {
				// String 20 holds a {{COUNT}} placeholder for the number of attachments.
				text.append('\n').append(Util.format(AppSession.getString(20), "" + message.getAttachmentCount(), "COUNT"));
			}
		} else {
			text.append(message.label);
		}
		layoutText(text.toString());
	}

	public final void fetchAll() {
		// The key is passed so this message's id is left out of the ids the phone says it holds.
		list.request("&fa=" + UrlUtil.urlEncode(message.key), message.key);
	}

	public final int getLinkIndexBase() {
		return 0;
	}

	/** Opens a message whose body is loaded or closes it; asks for the body of another. */
	public final void onClick(Component component) {
		// Only a loaded body toggles; otherwise the body is asked for and the rows are rebuilt
		// from the answer.
		if (message.active) {
			open = !open;
			layout();
			list.markDirty();
		} else {
			list.expand(message);
		}
	}

	/** Opens the message's attachment of the index in the viewer. */
	public final void jumpCursor(int attachment) {
		((MessageScreen) list.screen.getScreen(9)).open(message.attachmentNames[attachment],
				"v=att&attid=" + UrlUtil.urlEncode(message.attachmentPaths[attachment])
				+ "&mid=" + UrlUtil.urlEncode(message.attachmentNames[attachment]));
	}

	public final void paint(Surface g, int x, int y, int width, int height, Component focused) {
		g.setColor(focused == this ? 0xeef3fd : 0xffffff);
		g.fillRect(x, y, width, height);
		g.setColor(0xcccccc);
		// The separator is drawn on the row's last pixel line, inside its height.
		g.drawLine(x, y + height - 1, x + width, y + height - 1);
		super.paint(g, x, y, width, height, focused);
	}
}
