/*
 * Sizes a storage quota from heap memory: a negative initial limit becomes 80% of free heap after
 * a garbage collection, and computeLimit either derives a limit from the inherited expiry amount
 * plus free memory or grows the current limit by half. The growth path forces a collection at most
 * once every ten seconds, timed through lastGcTime.
 */
package unnamed;

/**
 * Cache whose size limit is derived from the free heap memory.
 */
public final class MemoryLimitedCache extends RmsStorage {
    private long lastGcTime;

    // 80%
    private static final int BUFFER_PERCENT = 80;

    public MemoryLimitedCache(final AppSession session, final long initialLimit) {
        super(session, resolveLimit(initialLimit));
        this.lastGcTime = 0L;
    }

    private static long resolveLimit(final long limit) {
        long result = limit;
        if (result < 0L) {
            final Runtime rt = Runtime.getRuntime();
            rt.gc();
            result = BUFFER_PERCENT * rt.freeMemory() / 100;
        }
        return result;
    }

    public final long computeLimit(final long current, final int size, final boolean fromFreeMemory) {
        if (fromFreeMemory) {
            return BUFFER_PERCENT * (this.expiry + Math.min(size, Runtime.getRuntime().freeMemory()) - 1L) /
                    100;
        }
        final long now = System.currentTimeMillis();
        if (now < this.lastGcTime) {
            return current;
        }
        final long currentUsed = this.expiry;
        final Runtime rt = Runtime.getRuntime();
        rt.gc();
        long newLimit = current;
        // Example: current 1000, expiry 400 and free 1700 give 2100 > 2000, so the limit becomes
        // 1500; otherwise it stays unchanged.
        if (currentUsed + rt.freeMemory() > 2L * current) {
            newLimit = 3L * current / 2L;
        }
        this.lastGcTime = now + 10000L;
        return newLimit;
    }

    public final void flush() {
        try {
            setQuota(this.expiry / 2L);
        } catch (final OutOfMemoryError ignored) { }
    }
}
