/*
 * When waitEnabled is set, a successful trySetRevision or any takeRevision marks this
 * TypedHashtable as signaled and wakes every thread blocked in awaitSignal.
 */
package unnamed;

public final class BlockingTask extends TypedHashtable {
    public boolean waitEnabled = false;
	private boolean signaled;
    
    public BlockingTask(String command, CacheStore cache) {
        super(command, cache);
        signaled = false;
    }

    public final boolean trySetRevision(int revision) {
    	boolean result = super.trySetRevision(revision);
    	if (result && waitEnabled) {
    		((PersistentStore)store.backend).testStorage();
    		synchronized (this) {
    			signaled = true;
    			notifyAll();
    		}
    	}
        return result;
    }

  	public final int takeRevision() {
  		int revision = super.takeRevision();
		if (waitEnabled) {
			synchronized (this) {
				signaled = true;
				notifyAll();
			}
    	}
        return revision;
    }

	public final synchronized boolean awaitSignal(long timeout) {
		boolean result = false;
		if (waitEnabled) {
			if (!signaled) {
				try {
					long currentTime = System.currentTimeMillis();
					// A negative timeout waits without limit. For example, 500 at time T waits
					// until T+500, and the loop keeps waiting after early wakeups.
					long endTime = (timeout < 0) ? Long.MAX_VALUE: currentTime + timeout;
					while (!(signaled || currentTime >= endTime)) {
						wait(endTime - currentTime);
						currentTime = System.currentTimeMillis();
					}
				}
				catch (InterruptedException exception) {
					Thread.currentThread().interrupt();
				}
			}
            result = (signaled && size >= 0);
		}
		else {
			// Waiting is refused when waitEnabled is off.
			throw new IllegalStateException();
		}
		return result;
	}
}
