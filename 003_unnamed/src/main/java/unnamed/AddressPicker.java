/*
 * Shows, as screen 15, the addresses typed in a compose field as toggle items. A word with an '@'
 * after its first character stays one checked item. Any other word gives way to the contact
 * entries it matches, unchecked, or stays checked when none match. On a command the screen leaves
 * 15 and tells a current compose screen whether the right command was chosen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Screen 15: the addresses typed in a field of compose, checked, and under a word that is not yet
 * an address the contacts' addresses it starts; OK hands the checked ones back.
 */
public final class AddressPicker extends BaseScreen {
	public AddressPicker() {
		super(AppSession.getString(298));
		fillColor = 0xffffff;
		setPadding(4);
		groupSpacing = 2;
		keyScrolling = true;
		leftCommand = App.getCommand(2);
		rightCommand = App.getCommand(4);
		commandListener = this;
	}

	public final void setAddresses(Vector addresses) {
		clear();
		ContactPicker contacts = (ContactPicker) screen.getScreen(2);
		// Each item wraps within the screen width, less the scroll bar and a 10-pixel margin.
		int width = screen.getWidth() - fullBounds.getScrollBarWidth() - 10;
		for (int i = 0; i < addresses.size(); i++) {
			String typed = (String) addresses.elementAt(i);
			// An '@' at index 0, as in "@x", gives indexOf 0, so that word is still searched among
			// the contacts.
			Vector known = typed.indexOf('@') > 0 ? new Vector() : contacts.findEntries(typed);
			if (known.isEmpty()) {
				add(typed, true, width);
			}
			for (int j = 0; j < known.size(); j++) {
				add((String) known.elementAt(j), false, width);
			}
		}
		screen.showScreen(15);
	}

	private void add(String address, boolean checked, int width) {
		ToggleItem item = new ToggleItem(address);
		item.wrapText(width);
		item.checked = checked;
		addItem(item);
	}

	/** The checked addresses. */
	public final Vector getSelection() {
		Vector selection = new Vector();
		for (int i = 0; i < size(); i++) {
			ToggleItem item = (ToggleItem) getItem(i);
			if (item.checked) {
				selection.addElement(item.label);
			}
		}
		return selection;
	}

	public final void commandAction(Command command, Displayable displayable) {
		screen.navigate(15);
		if (screen.getCurrent() instanceof ComposeScreen) {
			((ComposeScreen) screen.getCurrent()).onPickerResult(15, command == rightCommand);
		}
	}
}
