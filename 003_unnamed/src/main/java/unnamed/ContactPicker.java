package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Screen 2: the contacts, one row an address, narrowed as the user types (the letters show under
 * the title). From the menu it browses them (fire opens a contact's details); from compose it
 * chooses addresses, several at once, and hands them back.
 * <p>
 * The list in a response: the number of rows, then 4 lines a row: contact id, name, address and the
 * letters of the kinds of field the contact has (m p f b phones, e i, a, n, t d).
 */
public final class ContactPicker extends BaseScreen {
	private static final String[] TYPES = { "m", "p", "f", "b", "e", "i", "a", "n", "t", "d", "hf", "wf" };
	private static final String[] CUSTOM = { "_p", "_w", "_o" };
	public RefreshThread menuLabel;
	private int mode;
	private boolean caret;
	private final StringBuffer filter = new StringBuffer();
	private Vector contacts;
	private Vector preselected = new Vector();

	public ContactPicker() {
		super(UiStrings.contactsLabel);
		fillColor = 0xffffff;
		keyScrolling = true;
		commandListener = this;
		findFocusable(FormView.getRowHeight());
	}

	/** From the menu: browse the contacts. */
	public final void setItems(int mode, Vector preselected) {
		// A null list becomes an empty one, so build and the checks always have a vector.
		open(mode, preselected == null ? new Vector() : preselected);
	}

	/** Mode 0 browses, mode 1 chooses addresses, the preselected ones checked. */
	public final void open(int mode, Vector preselected) {
		this.mode = mode;
		this.preselected = preselected;
		filter.setLength(0);
		// Mode 1 gets commands 2 and 4, which both return to compose; mode 0 gets command 1 and no
		// right command.
		leftCommand = App.getCommand(mode == 1 ? 2 : 1);
		rightCommand = mode == 1 ? App.getCommand(4) : null;
		screen.showScreen(2);
		menuLabel = new RefreshThread(this, this);
		menuLabel.start();
		// Only the first open fetches; later opens build the rows from the contacts kept from that
		// answer.
		if (contacts == null) {
			Context.fetch("v=cl", this, AppSession.getString(242));
		} else {
			build();
		}
	}

	public final synchronized void onResult(Context context) {
		if (Context.hasError(context)) {
			Context.reportError(context);
			return;
		}
		Vector rows = new Vector();
		// The count comes first, then exactly 4 tokens a row in this order. A short response makes
		// next throw an EOFException, which Context.run shows as an error.
		int count = Util.parseInt(context.next());
		for (int i = 0; i < count; i++) {
			String id = context.next();
			String name = context.next();
			String address = context.next();
			String types = context.next();
			Vector fields = new Vector();
			// One field per letter: "mpe" gives three fields, m, p and e, with empty values.
			for (int j = 0; j < types.length(); j++) {
				fields.addElement(new AppSession(types.substring(j, j + 1), "", ""));
			}
			rows.addElement(new AppSession(id, name, address, fields));
		}
		contacts = rows;
		build();
	}

	private void build() {
		clear();
		int width = screen.getWidth() - fullBounds.getScrollBarWidth();
		for (int i = 0; i < contacts.size(); i++) {
			MenuItem item = new MenuItem((AppSession) contacts.elementAt(i), width);
			item.hasIcon = mode == 1;
			addItem(item);
		}
		// Runs after every row exists, so all rows can be checked against the preselected ones. In
		// mode 0 both flags are false.
		FormView.applyToggles(this, preselected, this, mode == 1, mode == 1, null, true);
		narrow();
	}

	/** Shows the rows that the typed letters start. */
	private void narrow() {
		String prefix = filter.toString().toLowerCase();
		MenuItem previous = null;
		for (int i = 0; i < size(); i++) {
			MenuItem item = (MenuItem) getItem(i);
			item.hasIcon = mode == 1;
			// Rows that don't match stay in the list, only disabled. previous is the last shown
			// row, so each shown row is linked to the one before it.
			item.enabled = FormView.matchesFilter(previous, item, prefix, mode == 1);
			if (item.enabled) {
				FormView.setSelected(previous, item, mode == 1);
				previous = item;
			}
		}
		// Scroll goes back to the top and focus to the first focusable row after every change to
		// the letters.
		markDirty();
		resetScroll();
		setFocusIndex(firstFocusable());
		screen.repaint();
	}

	public final boolean handleEvent(int keyCode, int gameAction) {
		// Key 8 or the clear key removes the last letter. With nothing typed the key is still
		// consumed.
		if (keyCode == 8 || keyCode == AppSession.clearKey) {
			if (filter.length() > 0) {
				filter.setLength(filter.length() - 1);
				narrow();
			}
			return true;
		}
		// Only codes above 32 are taken, so space and control codes never enter the filter. The
		// code itself is the character.
		if (keyCode > 32 && Util.isPrintable(keyCode)) {
			filter.append((char) keyCode);
			narrow();
			return true;
		}
		Component item = getCurrentItem();
		// Only browsing opens the details; in mode 1 the key goes on to the base screen.
		if (mode == 0 && item instanceof MenuItem && AppSession.getInstance().isAction(screen, keyCode)) {
			((DetailScreen) screen.getScreen(13)).loadDetail(((MenuItem) item).owner);
			return true;
		}
		return super.handleEvent(keyCode, gameAction);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == App.getCommand(4) || command == App.getCommand(2)) {
			// Navigates back first, so the compose screen is current when it gets the result. Its
			// flag is true only for command 4.
			screen.navigate(2);
			if (screen.getCurrent() instanceof ComposeScreen) {
				((ComposeScreen) screen.getCurrent()).onPickerResult(2, command == App.getCommand(4));
			}
		} else {
			super.commandAction(command, displayable);
		}
	}

	/** The checked addresses; with none checked, typed letters that make an address. */
	public final Vector getSelectedAddresses() {
		Vector addresses = FormView.collectChecked(this);
		// Needs at least one letter before the @: "a@b" gives that text as the only address, "@b"
		// gives none.
		if (addresses.isEmpty() && filter.toString().indexOf('@') > 0) {
			addresses.addElement(filter.toString());
		}
		return addresses;
	}

	/** Writes to a contact of the details screen, at the first of its addresses. */
	public final void setContacts(String name, Vector addresses) {
		FormView.showText(addresses.isEmpty() ? "" : name + " <" + addresses.elementAt(0) + ">", screen);
	}

	/** The name of a kind of field (m mobile, p phone, e e-mail, a address, n notes...). */
	public final String getLabel(String type) {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i].equals(type)) {
				// String ids follow TYPES: "m" is 283, "wf" is 294, so CUSTOM's strings start
				// right after, at 295.
				return AppSession.getString(283 + i);
			}
		}
		return type;
	}

	/** The name of a field's label: home, work, other, or the user's own. */
	public final String getCustomLabel(String label) {
		for (int i = 0; i < CUSTOM.length; i++) {
			if (CUSTOM[i].equals(label)) {
				// "_p" is 295, "_w" 296, "_o" 297; any other label comes back unchanged.
				return AppSession.getString(295 + i);
			}
		}
		return label;
	}

	/** The row of an address, or null. */
	public final AppSession findEntry(String address) {
		for (int i = 0; contacts != null && i < contacts.size(); i++) {
			AppSession entry = (AppSession) contacts.elementAt(i);
			if (entry.value.equals(address)) {
				return entry;
			}
		}
		return null;
	}

	/** The addresses of the contacts whose name or address the text starts. */
	public final Vector findEntries(String text) {
		Vector found = new Vector();
		String prefix = text.toLowerCase();
		for (int i = 0; contacts != null && i < contacts.size(); i++) {
			AppSession entry = (AppSession) contacts.elementAt(i);
			// Matching ignores case on both sides, and an empty text matches every contact.
			if (entry.tag.toLowerCase().startsWith(prefix) || entry.value.toLowerCase().startsWith(prefix)) {
				found.addElement(entry.value);
			}
		}
		return found;
	}

	/** The caret of the typed letters blinks. */
	public final void toggleCaret() {
		caret = !caret;
	}

	/** The typed letters, under the title. */
	public final void drawBackground(Surface g, int x, int y, int width, int height) {
		g.setColor(0xffffff);
		g.fillRect(x, y, width, height);
		g.setColor(0x808080);
		g.drawRect(x + 2, y + 2, width - 5, height - 5);
		g.setTextRenderer(FontCache.getBoldFont());
		g.setColor(0);
		FormView.drawString(g, filter.toString() + (caret ? "|" : ""), x + 5, y + 3);
	}
}
