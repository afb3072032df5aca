/*
 * Once a second, toggles the caret of expected and repaints a strip whose top is measured once,
 * skipping while a dialog shows. It ends when expected is no longer current or its menuLabel no
 * longer refers to this thread.
 */
package unnamed;

public final class RefreshThread extends Thread {
	private final ContactPicker owner;
	private ContactPicker expected;
	
	public final synchronized void run() {
		try {
			final int top = BaseScreen.measureWidth(this.owner.clampScroll());
			while (true) {
				try {
					Thread.sleep(0x03E8);
				} catch (final Exception e) {
				}
				final App screen = ((BaseScreen) this.owner).screen;
				if (screen.getCurrent() != this.expected || this.expected.menuLabel != this) {
					return;
				}
				if (App.getDialog() == null) {
					this.expected.toggleCaret();
					screen.repaint(0, top, this.owner.screenWidth, ((BaseScreen) this.owner).extraHeight);
				}
			}
		} catch (final OutOfMemoryError e) {
			Util.handleOutOfMemory(AppHost.getInstance());
		}
	}
	
	public RefreshThread(ContactPicker owner, ContactPicker expected) {
		this.owner = owner;
		this.expected = expected;
	}
}
