package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas that holds the screens (AppHost.screenManager): the screens by their id, the one shown
 * and those below it, the commands by id, the dialog over the screen and its progress dots, the main
 * menu, and the keys and the pointer handed to the screen shown.
 */
public final class App extends Canvas implements CommandListener {
	/** A key being held: the shortcut keys act only for it. */
	public static final class Key {
		/**
		 * The char of a printable key, or '\0' for any other.
		 */
		public char keyChar;
	}

	/**
	 * Made on first use and kept across App instances, in slots 0 to 13 by id.
	 */
	private static final Command[] commands = new Command[14];
	private static Command menuCommand;
	private static Command selectCommand;
	private static MessageDialog dialog;
	private static Key pending;

	/**
	 * Screens by id 0 to 15, each made once, except those showScreen drops.
	 */
	private final BaseScreen[] screens = new BaseScreen[16];
	/**
	 * Ids of the screens below the one shown, as Integers, with the nearest last.
	 */
	private final Vector history = new Vector();
	private final Vector shownCommands = new Vector();
	private final Hashtable ownMenus = new Hashtable();
	private BaseScreen current;
	private int currentId = -1;
	private CommandListener listener;
	private RefreshTask progress;
	private int progressPhase;
	public long lastRepaint;

	public App() {
		// The canvas is full screen unless native commands are used, in which case the phone shows
		// the soft keys.
		setFullScreenMode(!AppSession.useNativeCommands);
		// The canvas always sends commands here. The overridden setCommandListener only sets which
		// screen listener gets them next.
		super.setCommandListener(this);
	}

	/** The command of an id: 1 back, 2 cancel, 3 save, 4 OK, 5 exit, 11 discard, 12 upgrade, 13 later. */
	public static synchronized Command getCommand(int id) {
		// Each command is made once and shared. An id past 13 throws
		// ArrayIndexOutOfBoundsException, and any other id not listed throws
		// IllegalArgumentException.
		if (commands[id] == null) {
			switch (id) {
			case 1:
				// Id 1 carries the OK label but has type BACK; commandAction treats it as the back
				// command.
				commands[id] = new Command(UiStrings.okLabel, Command.BACK, 1);
				break;
			case 2:
				commands[id] = new Command(UiStrings.cancelCommandLabel, Command.CANCEL, 2);
				break;
			case 3:
				commands[id] = new Command(UiStrings.saveLabel, Command.OK, 1);
				break;
			case 4:
				commands[id] = new Command(UiStrings.okLabel, Command.OK, 1);
				break;
			case 5:
				commands[id] = new Command(UiStrings.cancelLabel, Command.EXIT, 2);
				break;
			case 11:
				commands[id] = new Command(UiStrings.discardLabel, Command.CANCEL, 2);
				break;
			case 12:
				commands[id] = new Command(UiStrings.thirtyNinthLabel, Command.OK, 1);
				break;
			case 13:
				commands[id] = new Command(UiStrings.dismissLabel, Command.CANCEL, 2);
				break;
			default:
				throw new IllegalArgumentException("command " + id);
			}
		}
		return commands[id];
	}

	private BaseScreen createScreen(int id) {
		switch (id) {
		// Ids 0 and 3 both show the inbox, as two separate screens.
		case 0:
		case 3:
			return new InboxScreen(id);
		case 1:
			return new ComposeScreen();
		case 2:
			return new ContactPicker();
		case 4:
			return new OptionsScreen();
		case 5:
			return new SignInScreen();
		case 6:
			return new MessageList();
		case 7:
			return new MailboxScreen();
		case 9:
			return new MessageScreen();
		case 10:
			return new ItemListScreen();
		case 11:
			return new UpgradeScreen();
		case 12:
			return new AboutScreen();
		case 13:
			return new DetailScreen();
		case 15:
			return new AddressPicker();
		default:
			throw new IllegalArgumentException("screen " + id);
		}
	}

	/** The screen of an id, made the first time it is asked for. */
	public synchronized BaseScreen getScreen(int id) {
		if (screens[id] == null) {
			screens[id] = createScreen(id);
		}
		return screens[id];
	}

	/** Whether the screen of the id has been made. */
	public static boolean isEnabled(int id) {
		// This reads the array without the lock that getScreen holds.
		return AppHost.getInstance().screenManager.screens[id] != null;
	}

	public BaseScreen getCurrent() {
		return current;
	}

	public int getMode() {
		return currentId;
	}

	/**
	 * Shows the screen of the id over the one shown. Options, the label choice and the upgrade
	 * notice are made anew each time, from the settings and the notice they show.
	 */
	public synchronized void showScreen(int id) {
		// Dropping the cached screen makes getScreen build it again.
		if (id == 4 || id == 7 || id == 11) {
			screens[id] = null;
		}
		BaseScreen screen = getScreen(id);
		Integer below = new Integer(id);
		// Id 0 is the root, so showing it empties the history.
		if (id == 0) {
			history.removeAllElements();
		} else if (history.contains(below)) {
			history.setSize(history.indexOf(below));
		} else if (current != null && current != screen) {
			history.addElement(new Integer(currentId));
		}
		setCurrent(screen, id);
	}

	private void setCurrent(BaseScreen screen, int id) {
		current = screen;
		currentId = id;
		// The screen is marked dirty before onResume so it is laid out again; setScreen then swaps
		// the soft keys and the command listener.
		screen.markDirty();
		screen.onResume();
		setScreen(screen);
		// Only the first screen puts the canvas on the display; after that the canvas is already
		// shown.
		if (!isShown()) {
			AppHost.getInstance().getDisplay().setCurrent(this);
		}
		repaint();
	}

	/** Closes the screen of the id when it is the one shown, going back to the one below. */
	public synchronized void navigate(int id) {
		// Only the screen shown can be closed, and with an empty history nothing happens.
		if (id == currentId && !history.isEmpty()) {
			int below = ((Integer) history.lastElement()).intValue();
			history.removeElementAt(history.size() - 1);
			setCurrent(getScreen(below), below);
		}
	}

	/** Lays the screen shown out again and paints it. */
	public void refresh() {
		if (current != null) {
			current.markDirty();
		}
		repaint();
	}

	public void flushDisplay() {
		serviceRepaints();
	}

	// ---- commands ----

	public void setCommandListener(CommandListener listener) {
		this.listener = listener;
	}

	public void addCommand(Command command) {
		// Each command is added once and remembered, so resetState can take off everything the
		// canvas holds.
		if (!shownCommands.contains(command)) {
			shownCommands.addElement(command);
			super.addCommand(command);
		}
	}

	/** Takes the commands off the canvas. */
	public void resetState() {
		while (!shownCommands.isEmpty()) {
			super.removeCommand((Command) shownCommands.lastElement());
			shownCommands.removeElementAt(shownCommands.size() - 1);
		}
	}

	/** Ends the progress dots and takes the commands off the canvas. */
	public void removeCommands() {
		stopProgress();
		resetState();
	}

	/** Puts the screen's soft keys on the canvas, with Menu where the right one is free. */
	public void setScreen(BaseScreen screen) {
		resetState();
		// From here on, commands go to this screen's listener.
		listener = screen.commandListener;
		if (AppSession.useNativeCommands) {
			if (screen.leftCommand != null) {
				addCommand(screen.leftCommand);
			}
			if (screen.rightCommand != null) {
				addCommand(screen.rightCommand);
			} else {
				// With no right command, the right soft key opens the menu.
				if (menuCommand == null) {
					menuCommand = new Command(UiStrings.menuCommandLabel, Command.SCREEN, 1);
				}
				addCommand(menuCommand);
			}
			if (AppSession.useNativeMenus) {
				if (selectCommand == null) {
					selectCommand = new Command(UiStrings.selectCommandLabel, Command.ITEM, 1);
				}
				addCommand(selectCommand);
			}
		}
	}

	public void enterFullScreen() {
		setFullScreenMode(!AppSession.useNativeCommands);
	}

	/** A command of the canvas goes to the screen (or its dialog); a back that nobody took closes the screen. */
	public void commandAction(Command command, Displayable displayable) {
		// A BACK that the screen's listener did not act on closes the screen. That means the same
		// screen is still shown and no dialog is open.
		BaseScreen before = current;
		if (listener != null) {
			listener.commandAction(command, displayable);
		}
		// commands[1] is null until getCommand(1) has run, so no command matches it before then.
		if (command == commands[1] && current == before && dialog == null) {
			navigate(currentId);
		}
		repaint();
	}

	// ---- the dialog and its progress dots ----

	public static void setDialog(MessageDialog messageDialog) {
		dialog = messageDialog;
		App app = AppHost.getInstance().screenManager;
		if (messageDialog == null) {
			// Clearing the dialog also ends its progress dots.
			app.stopProgress();
		}
		app.repaint();
	}

	public static MessageDialog getDialog() {
		return dialog;
	}

	public static void dismissDialog(boolean repaint) {
		// The dialog is read once, so the one checked is the one closed even if the field changes.
		MessageDialog open = dialog;
		if (open != null) {
			open.close(repaint);
		}
	}

	/** Starts the progress dots of a dialog shown over the screen. */
	public synchronized void pushScreen(BaseScreen screen) {
		// Only one task runs at a time; a second call while it runs is ignored.
		if (progress == null) {
			progress = new RefreshTask(this, screen);
		}
	}

	public synchronized void stopProgress() {
		if (progress != null) {
			progress.cancel();
			progress = null;
		}
	}

	public void redraw() {
		// The phase steps 0, 1, 2, 0, and so on, for the dots of the dialog painted.
		progressPhase = (progressPhase + 1) % 3;
		repaint();
	}

	// ---- menus ----

	/** Opens the main menu over the screen: its own menu, the labels, and the menu of BaseScreen.buildMenu. */
	public void showMenu() {
		BaseScreen screen = current;
		// The screen's own menu is kept the first time it is seen, because setOverlay below
		// replaces the overlay with the main menu.
		PopupMenu own = (PopupMenu) ownMenus.get(screen);
		if (own == null && screen.overlay != null) {
			own = screen.overlay;
			ownMenus.put(screen, own);
		}
		int width = getWidth();
		// The bottom row is kept free for the soft keys.
		int height = getHeight() - FormView.getMinItemHeight();
		PopupMenu labels = new PopupMenu(AppSession.getString(161), MailboxScreen.getVisibleItems(), width, height, screen, this);
		BaseScreen.currentForm = labels;
		PopupMenu menu = new PopupMenu(UiStrings.menuCommandLabel, screen.buildMenu(own, labels, own == null), width, height, screen, this);
		screen.setOverlay(menu);
		menu.visible = true;
		menu.setFocusIndex(menu.firstFocusable());
	}

	public static Key pendingKey() {
		return pending;
	}

	// ---- the mail views of the later screens ----

	/** Signs in with the account kept on the phone. */
	public void openLogin() {
		((SignInScreen) getScreen(5)).signInStored();
	}

	/** Opens a folder or label: kind 0 a system folder, 1 a label of the user, 2 Spam or Trash. */
	public void openItem(String label, int kind) {
		((InboxScreen) getScreen(3)).open(label, kind, null, label);
	}

	/** Opens the results of a search. */
	public void submit(String query, String label, int kind, String title, String display) {
		((InboxScreen) getScreen(3)).open(label, kind, query, title + ": " + display);
	}

	// ---- keys, pointer, painting ----

	protected void keyPressed(int keyCode) {
		// Each press gets a fresh Key; a repeat keeps it, and the release clears it.
		pending = new Key();
		pending.keyChar = Util.isPrintable(keyCode) ? (char) keyCode : '\0';
		handleKey(keyCode);
	}

	protected void keyRepeated(int keyCode) {
		lastRepaint = System.currentTimeMillis();
		handleKey(keyCode);
	}

	protected void keyReleased(int keyCode) {
		pending = null;
	}

	private void handleKey(int keyCode) {
		BaseScreen screen = current;
		try {
			if (screen == null) {
				return;
			}
			// With a dialog open, only the action key counts. It runs the right soft key's
			// command, or else the left one, and every other key is swallowed.
			if (dialog != null) {
				if (AppSession.getInstance().isAction(this, keyCode) && screen.commandListener != null) {
					Command command = screen.rightCommand != null ? screen.rightCommand : screen.leftCommand;
					if (command != null) {
						screen.commandListener.commandAction(command, this);
					}
				}
				return;
			}
			// An overlay takes the focus move first, then the key goes on to the screen.
			if (screen.hasOverlay() && BaseScreen.moveFocus(keyCode) >= 0) {
				screen.refreshFocus();
			}
			// Keys that handleEvent does not take go to handleKeyPress.
			if (!screen.handleEvent(keyCode, AppSession.getInstance().keyToAction(this, keyCode))) {
				screen.handleKeyPress(keyCode);
			}
		} catch (OutOfMemoryError e) {
			// Out of memory goes to Util.handleOutOfMemory and any other throwable to
			// Util.showError; the repaint below runs in every case.
			Util.handleOutOfMemory(AppHost.getInstance());
		} catch (Throwable e) {
			Util.showError(AppHost.getInstance(), Util.errorTitle, e);
		}
		repaint();
	}

	protected void pointerPressed(int x, int y) {
		BaseScreen screen = current;
		if (screen != null && dialog == null) {
			// This moves y from the canvas into the screen body, below the title bar and the extra
			// row. Taps are ignored while a dialog is shown.
			y -= BaseScreen.measureWidth(screen.title) + screen.extraHeight;
			if (screen.hasOverlay()) {
				screen.overlay.onPointerPressed(x, y);
			} else {
				screen.onPointerPressed(x, y);
			}
			repaint();
		}
	}

	protected void paint(Graphics graphics) {
		BaseScreen screen = current;
		int width = getWidth();
		int height = getHeight();
		// Before any screen is shown, the canvas is just white.
		if (screen == null) {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, width, height);
			return;
		}
		Surface g = new Surface(graphics);
		int titleHeight = BaseScreen.measureWidth(screen.title);
		if (titleHeight > 0) {
			g.setColor(screen.bgColor);
			g.fillRect(0, 0, width, titleHeight);
			g.setColor(screen.highlightColor);
			g.drawLine(0, titleHeight - 1, width, titleHeight - 1);
			int logoWidth = 0;
			// The logo shows only on the inbox title when isGmail holds, and shifts the title
			// right by its width plus 4.
			Surface logo = UiStrings.inboxLabel.equals(screen.title) && AppHost.getInstance().isGmail() ? Util.getIcon(9) : null;
			if (logo != null) {
				logoWidth = logo.getWidth() + 4;
				FormView.drawImage(g, logo, 2, (titleHeight - logo.getHeight()) / 2);
			}
			g.setTextRenderer(FontCache.getFont());
			g.setColor(0);
			screen.drawArrow(g, logoWidth, logoWidth, width - logoWidth, titleHeight);
		}
		if (screen.extraHeight > 0) {
			screen.drawBackground(g, 0, titleHeight, width, screen.extraHeight);
		}
		int top = titleHeight + screen.extraHeight;
		// The body fills the space between the top rows and the soft key row.
		screen.setBounds(g, 0, top, width, height - top - FormView.getMinItemHeight());
		Rect.applyClip(g, new Rect(0, 0, width, height));
		// The dialog is read once, since it is a static field another thread can set or clear. It
		// is painted last, over the screen.
		MessageDialog open = dialog;
		if (open != null) {
			open.paint(g, progressPhase);
		}
	}
}
