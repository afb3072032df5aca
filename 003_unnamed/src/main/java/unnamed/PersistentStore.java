/*
 * Keeps a metadata entry that indexes the records of writable caches, loads it at startup and
 * rewrites it after changes, with a delay so that bursts of changes lead to one write. setSlots
 * reads the metadata record, rebuilds each cache's entries from it and passes leftover records to
 * listener.hasRecord, while serialize writes the version header and every slot back out. Each
 * successful writeEntry calls onStop, which marks the metadata dirty and schedules a timer task.
 * onTimer then queues the metadata on the dispatcher once changes settle, and onStart writes it
 * directly before startup continues. dirty, flushTask, lastChange and lastFlush are changed under
 * the object lock.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class PersistentStore extends RmsStorage implements EntryHandler {
  private final TypedHashtable root;
  private final Timer timer;
  private boolean dirty;
  private TimerTask flushTask;
  private long lastChange;
  private long lastFlush;

  /**
   * With forcePartition the limit is expiry plus half of extraUsage, using integer division, so
   * expiry 1000 and extraUsage 7 give 1003; otherwise currentTime is returned unchanged.
   */
  public final long computeLimit(long currentTime, int extraUsage, boolean forcePartition) {
    if (forcePartition) {
      return (long) (expiry + (extraUsage / 2));
    }
    return currentTime;
  }

  public final boolean writeEntry(TypedHashtable entry) {
    boolean synced = super.writeEntry(entry);
    if (synced) {
      // A stored entry changes the index, so the metadata is marked dirty and a delayed flush is
      // scheduled.
      onStop();
    }
    return synced;
  }

  public final void onStart() {
    // Cancelling the timer first keeps a pending task from queuing the metadata while it is
    // written here; a cancelled Timer rejects any later schedule call.
    timer.cancel();
    testStorage();
    super.onStart();
  }

  public final void setSlots(Vector slots) {
    super.setSlots(slots);
    Vector liveRecords = new Vector();
    String metaRecord = root.recordName;
    byte[] data = listener.loadRecord(metaRecord);
    if (data != null) {
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
      try {
        String version = dis.readUTF();
        if ("1.0".equals(version)) {
          root.trySetRevision(listener.sizeOf(metaRecord));
          // Records follow as (name, length, payload) until the stream ends
          do {
            boolean accepted = false;
            String recordName = dis.readUTF();
            int length = dis.readInt();
            // mark, reset and skip(length) move the stream to the next record header whether
            // readFrom consumed all, part or none of the payload.
            dis.mark(length);
            int size = listener.sizeOf(recordName);
            if (size >= 0) {
              // The text before the first ':' names the owning cache, so "images:42" belongs to
              // cache "images"; a record is kept only if it still has a size and that cache is
              // open and writable.
              int sep = recordName.indexOf(':');
              if (sep >= 0) {
                ResourceCache sightingCache = ResourceCache.open(recordName.substring(0, sep));
                if (sightingCache != null && sightingCache.isWritable()) {
                  accepted = true;
                  TypedHashtable entry = sightingCache.createEntry(recordName);
                  entry.revision = size;
                  entry.readFrom(dis);
                  sightingCache.add(entry);
                  addUsed(size);
                }
              }
              if (!accepted) {
                listener.hasRecord(recordName);
              }
            }
            dis.reset();
            dis.skip(length);
            String resolved = accepted ? recordName : null;
            if (resolved != null) {
              liveRecords.addElement(resolved);
            }
          } while (true);
        }
        // The loop above ends only by an exception, such as readUTF reaching end of stream, so
        // this line runs only when the version is not "1.0".
        listener.hasRecord(metaRecord);
      } catch (IOException _ex) {
      } finally {
        MessageThread.closeQuietly(dis);
      }
    }
    // Records whose name has a ':' after the first character and that were not accepted above are
    // passed to listener.hasRecord.
    String[] allRecords = listener.listRecords("");
    int i = 0;
    while (i < allRecords.length) {
      String recordName = allRecords[i];
      if (recordName.indexOf(':') > 0 && !liveRecords.contains(recordName)) {
        listener.hasRecord(recordName);
      }
      i++;
    }
  }

  public final byte[] serialize() {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(2048);
    DataOutputStream out = new DataOutputStream(buffer);
    ByteArrayOutputStream tempBuffer = new ByteArrayOutputStream();
    try {
      out.writeUTF("1.0");
    } catch (IOException _ex) {
    }
    for (int i = 0; i < slots.length; i++) {
      slots[i].save(out);
    }
    return buffer.toByteArray();
  }

  public final void testStorage() {
    synchronized (this) {
      if (!dirty) {
        return;
      }
      if (flushTask != null) {
        flushTask.cancel();
        flushTask = null;
      }
      // The flag and the pending task are cleared under the lock, but the write itself runs
      // outside it.
      dirty = false;
      lastFlush = System.currentTimeMillis();
    }
    acceptIfFits(root);
    root.source = this;
    // super.writeEntry is used because this class's override would call onStop and mark the
    // metadata dirty again right after flushing it.
    super.writeEntry(root);
  }

  public final synchronized void onStop() {
    super.onStop();
    lastChange = System.currentTimeMillis();
    // Only the first change after a flush schedules a task; later changes just move lastChange,
    // which onTimer reads to reschedule.
    if (!dirty) {
      dirty = true;
      flushTask = new RefreshTask2(this);
      timer.schedule(flushTask, 5000L);
    }
  }

  public final synchronized void onTimer() {
    long now = System.currentTimeMillis();
    if (dirty) {
      long elapsed;
      // elapsed is the time left until 5 s after the last change: lastChange 1000 and now 4000
      // give 2000, so unless 20 s have passed since lastFlush a task runs 2000 ms later. Steady
      // changes still force a flush every 20 s.
      if ((elapsed = lastChange + 5000L - now) <= 0L || (lastFlush + 20000L) <= now) {
        // dirty stays set here; only testStorage clears it.
        queue.enqueue(root, true);
        flushTask = null;
      } else {
        flushTask = new RefreshTask2(this);
        timer.schedule(flushTask, elapsed);
      }
    }
  }

  public PersistentStore(Storage backend, long capacity) {
    super(backend, capacity);
    root = new DelayedTask(this, buildKey("metadata", (ResourceCache) null), null);
    timer = new Timer();
    dirty = false;
    flushTask = null;
    lastChange = 0L;
    lastFlush = 0L;
    ResourceCache.setPriority(root, 4);
  }
}
