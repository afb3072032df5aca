/*
 * Keeps sixteen hotkey bindings in static fields, stores them as one record of sixteen ints in the
 * "hotkeys" record store, and lets the user view, reassign and clear them. loadHotkeys fills the
 * fields from that record; if reading fails, it falls back to the resetHotkeys defaults and
 * rewrites the store. showHotkeyList builds a list whose row index equals the slot number, and a
 * shared instance handles its commands. Choosing a row opens a KeyAssignScreen that waits for a
 * key press. Every change goes through assignKey, which removes the key from other slots, stores
 * it, saves and redraws the list.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import main.WMLEditor;

/**
 * The static fields and methods hold all the state; the single instance exists only to receive
 * list commands, is created on first display and is dropped on Back.
 */
public final class HotkeyMenu implements CommandListener
{
	// 16777215 marks an unassigned hotkey
	public static int keyBinding0 = 16777215;
	public static int keyBinding1 = 16777215;
	public static int keyBinding2 = 16777215;
	public static int keyBinding3 = 16777215;
	public static int keyBinding4 = 16777215;
	public static int keyBinding5 = 16777215;
	public static int keyBinding6 = 16777215;
	public static int keyBinding7 = 16777215;
	public static int keyBinding8 = 16777215;
	public static int keyBinding9 = 16777215;
	public static int keyBinding10 = 16777215;
	public static int keyBinding11 = 16777215;
	public static int keyBinding12 = 16777215;
	public static int keyBinding13 = 16777215;
	public static int keyBinding14 = 16777215;
	public static int keyBinding15 = 16777215;

	/**
	 * Expects the record that saveHotkeys writes: record 1, holding at least 64 bytes, read in
	 * slot order 0 to 15; extra bytes are ignored.
	 */
	public final static void loadHotkeys() {
		RecordStore rs = null;

		try {
			// Opening without create throws when the store is absent, and that lands in the
			// fallback below.
			rs = RecordStore.openRecordStore("hotkeys", false);

			byte[] data = rs.getRecord(1);

			ByteArrayInputStream bais;
			DataInputStream dis;

			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);

			// A record shorter than 64 bytes makes readInt throw EOFException, so a partly read
			// record still resets all sixteen slots.
			keyBinding0 = dis.readInt();
			keyBinding1 = dis.readInt();
			keyBinding2 = dis.readInt();
			keyBinding3 = dis.readInt();
			keyBinding4 = dis.readInt();
			keyBinding5 = dis.readInt();
			keyBinding6 = dis.readInt();
			keyBinding7 = dis.readInt();
			keyBinding8 = dis.readInt();
			keyBinding9 = dis.readInt();
			keyBinding10 = dis.readInt();
			keyBinding11 = dis.readInt();
			keyBinding12 = dis.readInt();
			keyBinding13 = dis.readInt();
			keyBinding14 = dis.readInt();
			keyBinding15 = dis.readInt();

			bais.close();
			dis.close();

		} catch (Exception questionable) {
			// The store is closed before saveHotkeys because deleteRecordStore fails on a store
			// that is still open, and the fresh record would then not get ID 1.
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception ohwell) {}

			resetHotkeys();
			saveHotkeys(); // make sure this works, or app will reset keys every time it's restarted...

		} finally {
			// In the fallback path the store is already closed, so this second close throws and
			// the exception is dropped.
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception ohwell) {}
		}
	}

	/**
	 * Replaces the whole store with one 64-byte record; every failure is swallowed, so callers
	 * cannot tell whether the bindings reached storage.
	 */
	public final static void saveHotkeys() {
		RecordStore rs = null;

		try {
			// Deleting first means the new store's first addRecord gets record ID 1, the ID
			// loadHotkeys reads; a missing store only makes this throw, which is ignored.
			RecordStore.deleteRecordStore("hotkeys");
		} catch (Exception e) {}

		try {
			rs = RecordStore.openRecordStore("hotkeys", true);

			ByteArrayOutputStream bais;
			DataOutputStream dis;

			bais = new ByteArrayOutputStream();
			dis = new DataOutputStream(bais);

			// The write order must match the reads in loadHotkeys exactly, slot 0 first.
			dis.writeInt(keyBinding0);
			dis.writeInt(keyBinding1);
			dis.writeInt(keyBinding2);
			dis.writeInt(keyBinding3);
			dis.writeInt(keyBinding4);
			dis.writeInt(keyBinding5);
			dis.writeInt(keyBinding6);
			dis.writeInt(keyBinding7);
			dis.writeInt(keyBinding8);
			dis.writeInt(keyBinding9);
			dis.writeInt(keyBinding10);
			dis.writeInt(keyBinding11);
			dis.writeInt(keyBinding12);
			dis.writeInt(keyBinding13);
			dis.writeInt(keyBinding14);
			dis.writeInt(keyBinding15);

			byte[] data = bais.toByteArray();

			rs.addRecord(data, 0, data.length);

			dis.close();
			bais.close();

		} catch (Exception ohwell) {} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception ohwell) {}
		}
	}

	/**
	 * Slots 4, 13, 14 and 15 start unassigned; the others get small numbers, which assignKey
	 * clears from a slot when a newly pressed key's mapped value equals them.
	 */
	public final static void resetHotkeys() {
		keyBinding0 = 2;
		keyBinding1 = 8;
		keyBinding2 = 4;
		keyBinding3 = 6;
		keyBinding4 = 16777215;
		keyBinding5 = 5;
		keyBinding6 = 7;
		keyBinding7 = 9;
		keyBinding8 = 0;
		keyBinding9 = 3;
		keyBinding10 = 1;
		keyBinding11 = 11;
		keyBinding12 = 10;
		keyBinding13 = 16777215;
		keyBinding14 = 16777215;
		keyBinding15 = 16777215;
	}

	/**
	 * Receives commands from the list; set back to null on Back so the next showHotkeyList creates
	 * a new one.
	 */
	public static HotkeyMenu instance = null;

	public final static void showHotkeyList()
	{
		if (instance == null) {
			instance = new HotkeyMenu();
		}

		// Rows are appended in slot order 0 to 15, so a row index is the slot number that
		// commandAction passes on.
		List list = new List(Strings.get(75), Choice.IMPLICIT);

		String line = "";

		// Images 26 and 25 mark unassigned and assigned slots; if either is missing, the rows
		// carry a text prefix instead, e.g. an unassigned slot 4 reads "(-)" before its label.
		if (Icons.images[25] != null && Icons.images[26] != null) {
			list.append(Strings.get(77), keyBinding0 == 16777215 ? Icons.images[26] : Icons.images[25]);
			list.append(line + Strings.get(78), keyBinding1 == 16777215 ? Icons.images[26] : Icons.images[25]);
			list.append(line + Strings.get(79), keyBinding2 == 16777215 ? Icons.images[26] : Icons.images[25]);
			list.append(line + Strings.get(80), keyBinding3 == 16777215 ? Icons.images[26] : Icons.images[25]);
			list.append(line + Strings.get(81), keyBinding4 == 16777215 ? Icons.images[26] : Icons.images[25]);
			list.append(line + Strings.get(82), keyBinding5 == 16777215 ? Icons.images[26] : Icons.images[25]);
			list.append(line + Strings.get(83), keyBinding6 == 16777215 ? Icons.images[26] : Icons.images[25]);
			list.append(line + Strings.get(84), keyBinding7 == 16777215 ? Icons.images[26] : Icons.images[25]);
			list.append(line + Strings.get(85), keyBinding8 == 16777215 ? Icons.images[26] : Icons.images[25]);
			list.append(line + Strings.get(86), keyBinding9 == 16777215 ? Icons.images[26] : Icons.images[25]);
			list.append(line + Strings.get(87), keyBinding10 == 16777215 ? Icons.images[26] : Icons.images[25]);
			list.append(line + Strings.get(88), keyBinding11 == 16777215 ? Icons.images[26] : Icons.images[25]);
			list.append(line + Strings.get(89), keyBinding12 == 16777215 ? Icons.images[26] : Icons.images[25]);
			list.append(line + Strings.get(90), keyBinding13 == 16777215 ? Icons.images[26] : Icons.images[25]);
			list.append(line + Strings.get(34), keyBinding14 == 16777215 ? Icons.images[26] : Icons.images[25]);
			list.append(line + Strings.get(95), keyBinding15 == 16777215 ? Icons.images[26] : Icons.images[25]);

		} else {
			line = keyBinding0 == 16777215 ? "(-)" : "(+)";
			list.append(line + Strings.get(77), null);
			line = keyBinding1 == 16777215 ? "(-)" : "(+)";
			list.append(line + Strings.get(78), null);
			line = keyBinding2 == 16777215 ? "(-)" : "(+)";
			list.append(line + Strings.get(79), null);
			line = keyBinding3 == 16777215 ? "(-)" : "(+)";
			list.append(line + Strings.get(80), null);
			line = keyBinding4 == 16777215 ? "(-)" : "(+)";
			list.append(line + Strings.get(81), null);
			line = keyBinding5 == 16777215 ? "(-)" : "(+)";
			list.append(line + Strings.get(82), null);
			line = keyBinding6 == 16777215 ? "(-)" : "(+)";
			list.append(line + Strings.get(83), null);
			line = keyBinding7 == 16777215 ? "(-)" : "(+)";
			list.append(line + Strings.get(84), null);
			line = keyBinding8 == 16777215 ? "(-)" : "(+)";
			list.append(line + Strings.get(85), null);
			line = keyBinding9 == 16777215 ? "(-)" : "(+)";
			list.append(line + Strings.get(86), null);
			line = keyBinding10 == 16777215 ? "(-)" : "(+)";
			list.append(line + Strings.get(87), null);
			line = keyBinding11 == 16777215 ? "(-)" : "(+)";
			list.append(line + Strings.get(88), null);
			line = keyBinding12 == 16777215 ? "(-)" : "(+)";
			list.append(line + Strings.get(89), null);
			line = keyBinding13 == 16777215 ? "(-)" : "(+)";
			list.append(line + Strings.get(90), null);
			line = keyBinding14 == 16777215 ? "(-)" : "(+)";
			list.append(line + Strings.get(34), null);
			line = keyBinding15 == 16777215 ? "(-)" : "(+)";
			list.append(line + Strings.get(95), null);
		}

		// The OK command clears the selected slot (see commandAction); Back returns to the options
		// menu.
		list.addCommand(new Command(Strings.get(92), Command.OK, 0));

		list.addCommand(new Command(Strings.get(11), Command.BACK, 1));

		list.setCommandListener(instance);

		WMLEditor.DISPLAY.setCurrent(list);
	}

	/**
	 * Handles three cases: SELECT_COMMAND from choosing a row, the Back command, and anything
	 * else, which can only be the OK command added in showHotkeyList.
	 */
	public final void commandAction(Command c, Displayable d)
	{
		if (c == List.SELECT_COMMAND) {
			List list = (List) d;

			int idx = list.getSelectedIndex();

			// The inner screen gets this both as its enclosing instance and as owner, so its
			// callbacks reach assignKey on the shared instance.
			new KeyAssignScreen(idx).open(this);

		} else {

			if (c.getCommandType() == Command.BACK) {
				instance = null;
				OptionsMenu.showMainMenu();

			} else {
				List list = (List) d;
				// Passing the sentinel as both key and alt makes the eviction pass a no-op and
				// sets only the selected slot to unassigned; assignKey already saves and redraws,
				// so the list is then built a second time.
				assignKey(16777215, list.getSelectedIndex(), 16777215);
				showHotkeyList();
			}
		}
	}

	/**
	 * Full-screen prompt that waits for one key press for slot; listening stops later key presses
	 * from assigning once the screen's command has cleared the slot.
	 */
	private final class KeyAssignScreen extends KeyScreen implements CommandListener
	{
		public int slot = 0;
		public HotkeyMenu owner = null;
		public boolean listening = true;

		public KeyAssignScreen(int slot)
		{
			this.slot = slot;
		}

		public final void open(HotkeyMenu owner)
		{
			this.owner = owner;

			addCommand(new Command(Strings.get(92), Command.BACK, 0));

			setCommandListener(this);

			WMLEditor.DISPLAY.setCurrent(this);
		}

		public final void paint(Graphics g)
		{
			g.setColor(WMLEditor.COLOR);

			g.fillRect(0, 0, getWidth(), getHeight());

			// Subtracting from 0xFFFFFF inverts each colour channel when COLOR is a plain RGB
			// value, e.g. 0x203040 gives 0xDFCFBF for the text.
			g.setColor(16777215 - WMLEditor.COLOR);

			String wait = Strings.get(91);

			g.drawString(wait, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.BASELINE);
		}

		/**
		 * Stores 16383 plus the raw key code rather than the mapped value, so raw code 50 is saved
		 * as 16433 and a negative code such as -5 as 16378; the mapped value goes in as alt, so a
		 * slot holding it is cleared.
		 */
		public final void KEYPRESSED(int key)
		{
			try {
				Thread.sleep(100);
			} catch (Exception e) {}

			int mapped = KeyScreen.mapKeyCode(key);

			// Mapped values 14 to 17 assign nothing, so those keys cannot be bound and the screen
			// keeps waiting.
			switch (mapped) {
			case 14:
				break;
			case 15:
				break;
			case 16:
				break;
			case 17:
				break;

			default:
				if (listening) {
					owner.assignKey(16383 + key, slot, mapped);
				}
			}
		}

		/**
		 * Any command here, Back included, marks the slot unassigned, and assignKey then returns
		 * to the list.
		 */
		public final void commandAction(Command c, Displayable d)
		{
			listening = false;
			// back
			owner.assignKey(16777215, slot, 16777215);
		}
	}

	/**
	 * key is the value stored in slot, and alt is a second value to evict. Slot numbers outside 0
	 * to 15 still evict matches but store nothing. Example: key 16433 with alt 5 unassigns any
	 * slot holding 16433 or 5, then writes 16433 into slot.
	 */
	public final void assignKey(int key, int slot, int alt)
	{
		System.out.println(key);

		// Clearing matches before the switch keeps key and alt in at most one slot each; the
		// non-short-circuit | just evaluates both comparisons and gives the same result as ||.
		if (keyBinding0 == key | keyBinding0 == alt) keyBinding0 = 16777215;
		if (keyBinding1 == key | keyBinding1 == alt) keyBinding1 = 16777215;
		if (keyBinding2 == key | keyBinding2 == alt) keyBinding2 = 16777215;
		if (keyBinding3 == key | keyBinding3 == alt) keyBinding3 = 16777215;
		if (keyBinding4 == key | keyBinding4 == alt) keyBinding4 = 16777215;
		if (keyBinding5 == key | keyBinding5 == alt) keyBinding5 = 16777215;
		if (keyBinding6 == key | keyBinding6 == alt) keyBinding6 = 16777215;
		if (keyBinding7 == key | keyBinding7 == alt) keyBinding7 = 16777215;
		if (keyBinding8 == key | keyBinding8 == alt) keyBinding8 = 16777215;
		if (keyBinding9 == key | keyBinding9 == alt) keyBinding9 = 16777215;
		if (keyBinding10 == key | keyBinding10 == alt) keyBinding10 = 16777215;
		if (keyBinding11 == key | keyBinding11 == alt) keyBinding11 = 16777215;
		if (keyBinding12 == key | keyBinding12 == alt) keyBinding12 = 16777215;
		if (keyBinding13 == key | keyBinding13 == alt) keyBinding13 = 16777215;
		if (keyBinding15 == key | keyBinding15 == alt) keyBinding15 = 16777215;
		if (keyBinding14 == key | keyBinding14 == alt) keyBinding14 = 16777215;

		switch (slot) {
		case 0:
			keyBinding0 = key;
			break;
		case 1:
			keyBinding1 = key;
			break;
		case 2:
			keyBinding2 = key;
			break;
		case 3:
			keyBinding3 = key;
			break;
		case 4:
			keyBinding4 = key;
			break;
		case 5:
			keyBinding5 = key;
			break;
		case 6:
			keyBinding6 = key;
			break;
		case 7:
			keyBinding7 = key;
			break;
		case 8:
			keyBinding8 = key;
			break;
		case 9:
			keyBinding9 = key;
			break;
		case 10:
			keyBinding10 = key;
			break;
		case 11:
			keyBinding11 = key;
			break;
		case 12:
			keyBinding12 = key;
			break;
		case 13:
			keyBinding13 = key;
			break;
		case 14:
			keyBinding14 = key;
			break;
		case 15:
			keyBinding15 = key;
			break;
		}

		// Every change is saved at once and the list rebuilt, which replaces any KeyAssignScreen
		// on the display.
		saveHotkeys();

		showHotkeyList();
	}
}
