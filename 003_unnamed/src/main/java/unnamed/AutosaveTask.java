package unnamed;

import java.util.TimerTask;

/** Saves the mail being written every little while, as the "autosave" draft. */
public final class AutosaveTask extends TimerTask {
	private final ComposeScreen compose;

	public AutosaveTask(ComposeScreen compose) {
		this.compose = compose;
	}

	public final void run() {
		synchronized (compose.lock) {
			if (ComposeScreen.isDirty(compose)) {
				compose.saveToServer(false, "autosave");
			}
		}
	}
}
