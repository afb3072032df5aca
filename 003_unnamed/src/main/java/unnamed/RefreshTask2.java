package unnamed;

import java.util.TimerTask;

public final class RefreshTask2 extends TimerTask {
    private final PersistentStore owner;

    public RefreshTask2(PersistentStore owner) {
        this.owner = owner;
    }

    /**
     * This runs on the Timer's background thread, so onTimer is called off the UI thread.
     */
    public final void run() {
        owner.onTimer();
    }
}
