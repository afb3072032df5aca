/*
 * Stores byte arrays under string keys, one RMS record store per key holding a single record, and
 * adds a byte quota on top that writes through another Storage held in listener. writeEntry asks
 * canFit to reclaim space from the ResourceCache slots registered by setSlots, writes through the
 * listener and books the size with addUsed; tryAdd removes an entry and gives its size back.
 * getEvictionProfile and awaitStatus run on two threads as a handshake that probes the listener
 * with a test write and records the outcome in status. saveRecord, readRecord and flush pass to an
 * AppSession that only the no-argument and boolean constructors create.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Storage implementation backed by RMS record stores, with quota
 * accounting and ResourceCache eviction coordination.
 */
public class RmsStorage implements Storage {

    /**
     * Per-slot byte totals found by the last canFit scan, indexed like slots; setSlots allocates
     * it.
     */
    private long[] sizes;
    private long quota;
    /**
     * Serves two roles: getEvictionProfile sets it to a deadline in milliseconds, and addUsed
     * treats it as the bytes in use, which canFit subtracts from quota. -1 means awaitStatus has
     * no deadline yet.
     */
    public long expiry;
    /**
     * awaitStatus sets this to release the waiting getEvictionProfile.
     */
    private boolean ready;

    public ResourceCache[] slots;
    public Storage listener;
    public String name;
    /**
     * Probe outcome: -1 pending, 0 test write succeeded, 1 deadline passed by less than half the
     * quota, 2 failed, interrupted or too late.
     */
    public int status;
    public TaskDispatcher queue;

    public RmsStorage() {
        this(false);
    }

    public RmsStorage(boolean recovering) {
        this.store = new AppSession(this);
    }

    public RmsStorage(String name, int status) {
        this.name = name;
        this.status = status;
    }

    public RmsStorage(Storage underlying, long quotaSeed) {
        this.listener = underlying;
        // Quotas under 256 are raised to 256, the same floor that setQuota keeps.
        this.quota = Math.max(quotaSeed, 256L);
    }

    /** The boolean argument is ignored. */
    public RmsStorage(Storage underlying, long quotaSeed, boolean legacyVet) {
        // Starting expiry and status at -1 is the state that awaitStatus and getEvictionProfile
        // expect for the probe handshake.
        this.expiry = -1L;
        this.status = -1;
        this.listener = underlying;
        this.quota = quotaSeed;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    // =====================================================================
    // Storage interface delegation
    // =====================================================================

    public boolean hasRecord(String key) {
        try {
            deleteRecordStore(key);
            return true;
        } catch (ErrorCodeException rse) {
            ErrorLog.log(key, rse);
            return false;
        }
    }

    public synchronized String[] listRecords(String prefix) {
        Vector matches = new Vector();
        // listRecordStores yields null when the suite has no stores, which gives an empty result.
        String[] all = RecordStore.listRecordStores();
        if (all != null) {
            for (int i = 0; i < all.length; i++) {
                if (all[i].startsWith(prefix)) {
                    matches.addElement(all[i]);
                }
            }
        }
        String[] result = new String[matches.size()];
        matches.copyInto(result);
        return result;
    }

    public int appendRecord(byte[] data, String key)
            throws ErrorCodeException {
        synchronized (this) {
            int result = -1;
            // Null data is stored as an empty record.
            if (data == null) {
                data = new byte[0];
            }

            // Delete existing store, if any
            deleteRecordStore(key);

            try {
                // Because the old store was deleted first, this new store holds a single record
                // with id 1, the one that loadRecord and sizeOf read.
                RecordStore store = RecordStore.openRecordStore(key, true);
                try {
                    try {
                        store.addRecord(data, 0, data.length);
                        // The value returned is the whole store's size from getSize, store
                        // overhead included, not data.length.
                        result = store.getSize();
                    } finally {
                        store.closeRecordStore();
                    }
                } finally {
                    // If the add or the size query failed, result is still -1 and the half-written
                    // store is deleted.
                    if (result < 0) {
                        hasRecord(key);
                    }
                }
            } catch (RecordStoreException rse) {
                // Turns the RMS failure into an ErrorCodeException with code -2 when the store is
                // full and -1 otherwise.
                wrapError(rse);
            }
            return result;
        }
    }

    /**
     * Returns the store size on success or the error code on failure, so -2 tells writeEntry that
     * storage is full.
     */
    public int writeRecord(byte[] data, String key) {
        try {
            return appendRecord(data, key);
        } catch (ErrorCodeException rse) {
            int errorCode = rse.code;
            ErrorLog.log(key, rse);
            return errorCode;
        }
    }

    public byte[] loadRecord(String key) {
        synchronized (this) {
            byte[] result = null;
            boolean found = true;
            try {
                RecordStore store = RecordStore.openRecordStore(key, false);
                try {
                    if (store.getNumRecords() > 0) {
                        result = store.getRecord(1);
                    }
                } finally {
                    store.closeRecordStore();
                }
            } catch (RecordStoreNotFoundException rse) {
                // A missing store yields null without any delete.
                found = false;
            } catch (RecordStoreException rse) {
                result = null;
                ErrorLog.log(key, rse);
            }
            // An existing store that yields no record is deleted
            if (result == null && found) {
                hasRecord(key);
            }
            return result;
        }
    }

    public boolean saveRecord(String key, byte[] value) {
        return this.store.saveRecord(key, value);
    }

    /**
     * Follows the pattern of loadRecord: it gives the store size when the store has a record and
     * -1 otherwise, deleting an existing store that is empty or fails.
     */
    public int sizeOf(String key) {
        int size = -1;
        boolean errored = true;
        try {
            RecordStore rs = RecordStore.openRecordStore(key, false);
            try {
                if (rs.getNumRecords() > 0) {
                    size = rs.getSize();
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException rse) {
            errored = false;
        } catch (RecordStoreException rse) {
            size = -1;
            ErrorLog.log(key, rse);
        }
        // An existing store without a usable size is deleted
        if (size == -1 && errored) {
            hasRecord(key);
        }
        return size;
    }

    public byte[] readRecord(String key) {
        return this.store.getPreference(key);
    }

    public void flush() {
        this.store.savePreferences();
    }

    // =====================================================================
    // Accounting and eviction
    // =====================================================================

    public long computeLimit(long baseQuota, int limitFactor,
            boolean override) {
        return 0L;
    }

    /**
     * Rejects a computed limit under 256 with IllegalStateException, leaving the old quota in
     * place.
     */
    private void adjustQuota(int demand, boolean override) {
        long newQuota = computeLimit(this.quota, demand, override);
        if (newQuota < 256L) {
            throw new IllegalStateException("quota too small");
        }
        this.quota = newQuota;
    }

    /**
     * Lowering the quota can leave usage above it, so canFit(0, 3) evicts up to level 3 until
     * usage fits; e.g. quota 1000 with 1200 used gives a 200-byte deficit.
     */
    public final void setQuota(long newQuota) {
        if (newQuota < 256L) {
            newQuota = 256L;
        }
        this.quota = newQuota;
        canFit(0L, 3);
    }

    /**
     * Must run before canFit, which indexes slots and sizes; each cache is pointed back at this
     * storage.
     */
    public void setSlots(Vector caches) {
        this.slots = new ResourceCache[caches.size()];
        caches.copyInto(this.slots);
        for (int i = 0; i < this.slots.length; i++) {
            this.slots[i].backend = this;
        }
        this.sizes = new long[this.slots.length];
    }

    /**
     * Returns the text after the first colon, e.g. "img:42" gives "42"; with no colon, indexOf
     * gives -1 and the whole key comes back.
     */
    public static String stripPrefix(String prefixedKey) {
        int colon = prefixedKey.indexOf(':');
        return prefixedKey.substring(colon + 1);
    }

    /**
     * A null cache yields a key that starts with the bare colon.
     */
    public static String buildKey(String pdaId, ResourceCache cache) {
        StringBuffer buf = new StringBuffer();
        String prefix = (cache != null) ? cache.name : "";
        return buf.append(prefix).append(':').append(pdaId).toString();
    }

    /**
     * Waits until awaitStatus has been entered, sets the deadline and then
     * writes and deletes a test record to probe the underlying storage.
     */
    public void getEvictionProfile() {
        boolean backedUp = false;
        synchronized (this) {
            try {
                // wait() releases the lock, so awaitStatus can enter and set ready.
                while (!this.ready) {
                    wait();
                }
                long now = System.currentTimeMillis();
                // The quota doubles as the probe timeout in milliseconds here.
                this.expiry = now + this.quota;
            } catch (InterruptedException ie) {
                this.status = 2;
                return;
            } finally {
                // Wakes awaitStatus, which waits for expiry to become non-negative.
                notifyAll();
            }
        }
        String testKey = ":test";
        try {
            // The test write runs outside the lock, so a slow store does not stop awaitStatus from
            // timing out.
            this.listener.appendRecord(new byte[1000], testKey);
            backedUp = true;
        } catch (Throwable e) {
        }
        synchronized (this) {
            // Only a still-pending status is replaced; if awaitStatus has already set 1 or 2, the
            // probe result is dropped.
            if (this.status == -1) {
                this.status = backedUp ? 0 : 2;
                notifyAll();
            }
        }
        // The test record is deleted afterwards whether or not the write succeeded.
        this.listener.hasRecord(testKey);
    }

    /**
     * Waits for the probe started by getEvictionProfile. If the deadline
     * passes first, the status becomes 1 when overdue by less than half the
     * quota, otherwise 2.
     */
    public synchronized int awaitStatus() {
        if (this.status == -1) {
            try {
                this.ready = true;
                notifyAll();
                // Waits for the deadline from getEvictionProfile, or for a status set another way.
                while (this.expiry < 0L && this.status == -1) {
                    wait();
                }
                if (this.expiry >= 0L) {
                    long remaining;
                    while (true) {
                        remaining = this.expiry - System.currentTimeMillis();
                        if (remaining <= 0L || this.status != -1) {
                            break;
                        }
                        // The timed wait ends either at the deadline or when the probe thread
                        // notifies.
                        wait(remaining);
                    }

                    // Example: quota 2000 and remaining −500 give 500 < 1000, so a pending status
                    // becomes 1; remaining −1500 gives 2 even if a result has arrived. When the
                    // loop ends early on a status change, remaining is positive and the status is
                    // kept.
                    if (-remaining < this.quota / 2L) {
                        if (this.status == -1) {
                            this.status = 1;
                        }
                    } else {
                        this.status = 2;
                    }
                }
            } catch (InterruptedException ie) {
                this.status = 2;
            }
        }
        return this.status;
    }

    /**
     * Free space is quota minus the usage counter in expiry. Levels from 1 to maxLevel are
     * scanned, adding each slot's evict(level) result to its total, until enough is found; each
     * slot is then asked for its share of the deficit in proportion to its total, rounded up. E.g.
     * a deficit of 100 with slot totals 150 and 50 asks for 75 and 25.
     */
    public final synchronized boolean canFit(long needed, int maxLevel) {
        long deficit = needed - (this.quota - this.expiry);
        if (deficit <= 0L) {
            return true;
        }

        long reclaimed = 0L;
        int level = 1;
        // With maxLevel 0 nothing is scanned, reclaimed stays 0 and a positive deficit returns
        // false, so the division below never sees zero.
        while (level <= maxLevel && reclaimed < deficit) {
            for (int i = 0; i < this.slots.length; i++) {
                long size = this.slots[i].evict(level);
                reclaimed += size;
                // Level 1 resets each slot's total, so totals from an earlier call do not carry
                // over.
                this.sizes[i] = level == 1 ? size : this.sizes[i] + size;
            }
            level++;
        }

        if (reclaimed >= deficit) {
            long evictedBytes = 0L;
            for (int i = 0; i < this.slots.length; i++) {
                int share = (int) ((this.sizes[i] * deficit
                        + (reclaimed - 1L)) / reclaimed);
                if (share > 0) {
                    evictedBytes += this.slots[i].evictBytes(share, level);
                }
            }
            // Succeeds only if the slots actually freed at least the deficit; any partial eviction
            // stays in effect.
            if (evictedBytes >= deficit) {
                return true;
            }
        }
        return false;
    }

    /**
     * Short-circuits: tryAdd runs only if resetAndCheck returns true.
     */
    public final boolean acceptIfFits(TypedHashtable entry) {
        return entry.resetAndCheck() && tryAdd(entry);
    }

    public final void enqueue(TypedHashtable entry) {
        if (entry.resetAndCheck()) {
            this.queue.enqueue(entry, false);
        }
    }

    /**
     * Unlike enqueue, this skips the resetAndCheck test and passes true to the queue.
     */
    public final void enqueueNow(TypedHashtable entry) {
        this.queue.enqueue(entry, true);
    }

    /**
     * Callers pass negative deltas to release space, as tryAdd does.
     */
    public final long addUsed(long delta) {
        this.expiry += delta;
        return this.expiry;
    }

    /**
     * A negative takeRevision result means nothing is stored, which gives false; otherwise the
     * record is deleted through the listener and its size is returned to the quota.
     */
    public final boolean tryAdd(TypedHashtable entry) {
        int oldSize = entry.takeRevision();
        if (oldSize >= 0) {
            try {
                this.listener.hasRecord(entry.recordName);
                addUsed(-oldSize);
                return true;
            } catch (OutOfMemoryError e) {
                return false;
            }
        }
        return false;
    }

    /**
     * The entry's priority sets how many eviction levels canFit may use. Each pass writes through
     * the listener; a non-negative result is the stored size, booked with addUsed once the entry
     * accepts it as its revision, and the new record is deleted if the entry refuses. A -2 (store
     * full) result recomputes the quota with override and tries again; other errors, or no room,
     * reset the entry and return false.
     */
    public boolean writeEntry(TypedHashtable entry) {
        byte[] data = entry.getData();
        if (data == null) {
            return false;
        }
        int dataSize = data.length;
        adjustQuota(dataSize, false);
        int priority = ResourceCache.getPriority(entry);
        while (canFit((long) dataSize, priority)) {
            int result = this.listener.writeRecord(data, entry.recordName);
            if (result >= 0) {
                if (entry.trySetRevision(result)) {
                    addUsed((long) result);
                    return true;
                }
                this.listener.hasRecord(entry.recordName);
                entry.reset();
                return false;
            }
            if (result == -2) {
                adjustQuota(dataSize, true);
            } else {
                entry.reset();
                return false;
            }
        }
        entry.reset();
        return false;
    }

    /**
     * In-memory data is used first; the listener is read only when the entry holds none.
     */
    public final byte[] loadBytes(TypedHashtable entry) {
        byte[] bytes = entry.getData();
        if (bytes == null) {
            bytes = this.listener.loadRecord(entry.recordName);
        }
        return bytes;
    }

    // =====================================================================
    // Internal helpers
    // =====================================================================

    private synchronized void deleteRecordStore(String key)
            throws ErrorCodeException {
        try {
            RecordStore.deleteRecordStore(key);
        } catch (RecordStoreNotFoundException e) {
            // Nothing to delete
        } catch (RecordStoreException e) {
            wrapError(e);
        }
    }

    /**
     * Never returns normally; the full case maps to -2, which writeRecord passes back as its
     * result.
     */
    private static void wrapError(RecordStoreException rse)
            throws ErrorCodeException {
        int code = (rse instanceof RecordStoreFullException) ? -2 : -1;
        throw new ErrorCodeException(rse.getMessage(), code);
    }

    /**
     * Preference backend for saveRecord, readRecord and flush; it stays null when the name,
     * listener-based or three-argument constructors are used.
     */
    private AppSession store;
}
