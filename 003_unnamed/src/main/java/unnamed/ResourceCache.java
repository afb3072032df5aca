/*
 * Keeps named caches of TypedHashtable entries, each a circular doubly linked list through a
 * sentinel. insertByPriority keeps them ordered from highest priority, as walked by next, to
 * lowest, as walked by previous. Every cache registers with one shared TaskDispatcher, built
 * lazily from a flash store and a memory cache. Caches must be constructed before startAll, and
 * calls that check dispatching throw until it has run. The backend loads, queues and saves entry
 * data.
 */
package unnamed;

import java.io.DataOutput;
import java.io.IOException;

public abstract class ResourceCache {
  /**
   * Data-free list head. next and previous start from it and return null on reaching it again.
   */
  private final TypedHashtable sentinel = new TypedHashtable(this);
  public final String name;
  public final int policy;
  private static int defaultCapacity = 0x01F4;
  private static TaskDispatcher manager;

  /**
   * Kept by insertLink and unlink, and snapshot sizes its array from it.
   */
  private int count = 0;
  /**
   * Where the last evict stopped, so a later evict for another priority resumes there.
   */
  private TypedHashtable cursor = null;
  public RmsStorage backend;

  public final TypedHashtable store(final String id, final byte[] bytes) {
    return putEntry(id, new AppSession(bytes));
  }

  public final void flush() {
    backend.onStop();
  }

  public final int hashCode() {
    return name.hashCode();
  }

  public static ResourceCache open(final String name) {
    return getManager().findHandler(name);
  }

  public static int getPriority(final TypedHashtable img) {
    return img.getInt("pri", 2);
  }

  public static void setPriority(final TypedHashtable img, final int value) {
    img.setInt("pri", value);
  }

  public TypedHashtable createEntry(final String name) {
    return new TypedHashtable(name, this);
  }

  /**
   * The name becomes a key built by RmsStorage. The entry is not linked; add or replaceEntry links
   * it.
   */
  public final TypedHashtable putEntry(final String name, final EntryHandler handler) {
    final TypedHashtable entry = this.createEntry(RmsStorage.buildKey(name, this));
    entry.source = handler;
    return entry;
  }

  public final boolean equals(final Object other) {
    final ResourceCache cache = (ResourceCache) other;
    return name.equals(cache.name);
  }

  private void unlink(final TypedHashtable entry) {
    entry.next.prev = entry.prev;
    entry.prev.next = entry.next;
    entry.prev = null;
    entry.next = null;
    count--;
  }

  /**
   * Places entry between after and after.next, or next to the sentinel when after is null, which
   * makes it the last entry next reaches.
   */
  public final void insertLink(TypedHashtable after, final TypedHashtable entry) {
    if (after == null) {
      after = sentinel;
    }
    final TypedHashtable following = after.next;
    entry.prev = after;
    entry.next = following;
    following.prev = entry;
    after.next = entry;
    count++;
  }

  public ResourceCache(final String name, final int policy) {
    final TaskDispatcher dispatcher = getManager();
    if (dispatcher.dispatching) {
      throw new IllegalStateException("Cache already started");
    }
    this.name = name;
    this.policy = policy;
    dispatcher.addHandler(this);
  }

  public static synchronized void startAll() {
    if (getManager().dispatching) {
      throw new IllegalStateException("Cache already started");
    }
    getManager().open(defaultCapacity);
  }

  public static boolean isBackendReady() {
    final TaskDispatcher current = manager;
    if (current == null || !current.dispatching) {
      throw new IllegalStateException("Cache not started");
    }
    return getManager().ready;
  }

  /**
   * Policy 2 is writable, policy 1 only while the dispatcher reports ready, and other policies
   * never.
   */
  public final boolean isWritable() {
    if (manager == null || !manager.dispatching) {
      throw new IllegalStateException("Cache not started");
    }
    if (policy != 2 && (policy != 1 || !isBackendReady())) {
      return false;
    }
    return true;
  }

  public static synchronized TaskDispatcher getManager() {
    final TaskDispatcher result;
    if (manager == null) {
      final AppSession session = AppSession.getInstance();
      final long maxFlashSize = session.getIntProperty("MaxFlashSize", 204800);
      final PersistentStore flashStore = new PersistentStore(session.getStorage(), maxFlashSize);
      final MemoryLimitedCache memoryStore = new MemoryLimitedCache(new AppSession(false, false), -1);
      result = manager = new TaskDispatcher(flashStore, memoryStore);
    } else {
      result = manager;
    }
    return result;
  }

  public final synchronized TypedHashtable[] snapshot() {
    int i = 0;
    final TypedHashtable[] result = new TypedHashtable[count];
    TypedHashtable current;
    for (current = next(null); current != null; current = next(current)) {
      result[i] = current;
      ++i;
    }
    return result;
  }

  public final TypedHashtable removeEntry(final String name) {
    return remove(findEntry(name));
  }

  public final byte[] getBytes(final String name) {
    return readBytes(findEntry(name));
  }

  public final void add(final TypedHashtable entry) {
    insertByPriority(entry);
  }

  /**
   * The same-named entry is removed and queued first; the new one is then linked and queued at
   * once.
   */
  public TypedHashtable replaceEntry(final TypedHashtable entry) {
    removeEntry(entry.name);
    insertByPriority(entry);
    backend.enqueueNow(entry);
    return entry;
  }

  /**
   * Only an entry that was actually linked is queued. Null or detached entries are returned
   * untouched.
   */
  public final synchronized TypedHashtable remove(final TypedHashtable entry) {
    if (detach(entry)) {
      backend.enqueue(entry);
    }
    return entry;
  }

  public final synchronized boolean detach(final TypedHashtable entry) {
    if (entry == null || entry.prev == null) {
      return false;
    }
    unlink(entry);
    return true;
  }

  public final int getSize(final String name) {
    final TypedHashtable entry = findEntry(name);
    if (entry != null) {
      return entry.getSize();
    }
    return -1;
  }

  /**
   * Clearing manager lets the next getManager build a fresh dispatcher.
   */
  public static synchronized void closeManager() {
    if (manager != null) {
      manager.shutdown();
      manager = null;
    }
  }

  public static synchronized void flushManager() {
    if (manager != null) {
      try {
        manager.flushChannel();
      } catch (Throwable e) {
      }
    }
  }

  public final synchronized void clear() {
    final TypedHashtable[] entries = snapshot();
    int i;
    for (i = 0; i < entries.length; ++i) {
      remove(entries[i]);
    }
  }

  /**
   * Inserts before the first entry whose priority is not greater, so equal priorities keep the
   * newest first: with [3, 2, 1], a new 2 gives [3, 2new, 2, 1].
   */
  public void insertByPriority(final TypedHashtable entry) {
    final int priority = getPriority(entry);
    TypedHashtable position;
    for (position = next(null); position != null && getPriority(position) > priority; position = next(position)) {}
    insertLink(position, entry);
  }

  /**
   * Sums the revision values of the run of entries with exactly this priority, walking toward
   * higher priority, and removes nothing. Priority 1 starts at the lowest end, while others resume
   * at cursor. With [3, 2, 2, 1, 1], evict(1) sums both 1s and leaves cursor on the nearer 2.
   */
  public synchronized long evict(final int priority) {
    TypedHashtable entry;
    if (priority == 1) {
      entry = this.previous(null);
    } else {
      entry = this.cursor;
    }
    int bytes = 0;
    while (entry != null && priority == getPriority(entry)) {
      if (entry.revision != -1) {
        bytes += entry.revision;
      }
      entry = this.previous(entry);
    }
    this.cursor = entry;
    return bytes;
  }

  public final synchronized TypedHashtable findEntry(final String name) {
    TypedHashtable current = next(null);
    final TypedHashtable result;
    do {
      if (current == null) {
        result = null;
        break;
      } else if (current.name.equals(name)) {
        result = current;
        break;
      } else {
        current = next(current);
      }
    }
    while (true);
    return result;
  }

  /**
   * When the backend returns nothing for an entry with a non-negative size, the entry is unlinked
   * and reset, and null is returned.
   */
  public final byte[] readBytes(final TypedHashtable entry) {
    if (entry != null) {
      final byte[] data = backend.loadBytes(entry);
      if (data == null && entry.size >= 0) {
        synchronized (this) {
          if (detach(entry)) {
            entry.resetAndCheck();
            entry.takeRevision();
          }
          return data;
        }
      }
      return data;
    }
    return null;
  }

  /**
   * Stops when bytesNeeded is reached, the list ends, or an entry's priority exceeds policy. Each
   * entry with a revision is unlinked, but only those the backend accepts add to the total.
   * Needing 100 with accepted revisions 60 and 50 frees 110.
   */
  public synchronized long evictBytes(final int bytesNeeded, final int policy) {
    int bytesFreed = 0;
    TypedHashtable candidate = previous(null);
    while (true) {
      final TypedHashtable entry = candidate;
      if (bytesFreed >= bytesNeeded || entry == null || policy < getPriority(entry)) {
        return bytesFreed;
      }
      candidate = previous(entry);
      final int revision = entry.revision;
      if (revision != -1) {
        unlink(entry);
        if (backend.acceptIfFits(entry)) {
          bytesFreed += revision;
        }
      }
    }
  }

  /**
   * Writes each entry with a revision as name, length and bytes. Exceptions are ignored and the
   * walk goes on.
   */
  public final synchronized void save(final DataOutput dataOutput) {
    TypedHashtable entry = next(null);
    while (entry != null) {
      synchronized (entry) {
        if (entry.revision != -1) {
          try {
            final byte[] data = entry.toBytes();
            dataOutput.writeUTF(entry.recordName);
            dataOutput.writeInt(data.length);
            dataOutput.write(data);
          } catch (final IOException | RuntimeException e) {}
        }
      }
      entry = next(entry);
    }
  }

  /**
   * next follows prev links and previous follows next links, which is what makes next run from
   * highest priority to lowest.
   */
  public final TypedHashtable next(TypedHashtable entry) {
    if (entry == null) {
      entry = this.sentinel;
    }
    entry = entry.prev;
    if (entry != this.sentinel) {
      return entry;
    }
    return null;
  }

  public final TypedHashtable previous(TypedHashtable entry) {
    if (entry == null) {
      entry = this.sentinel;
    }
    entry = entry.next;
    if (entry != this.sentinel) {
      return entry;
    }
    return null;
  }
}
