/*
 * Runs a background thread that takes entries from a queue and calls markDirty on each, and routes
 * registered caches either to the persistent store or to the memory-limited cache. The constructor
 * points both stores' queue fields at this dispatcher. open starts the thread and splits the
 * handlers by policy. shutdown stops the thread once the queue is empty, then calls onStart on
 * both stores.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class TaskDispatcher extends Thread {
  private final PersistentStore store;
  private final MemoryLimitedCache channel;
  private final Hashtable handlers;
  
  private boolean stopped;
  private TypedHashtable queue;
  private RmsStorage worker;
  public boolean ready;
  

  /**
   * The queue is a circular list linked through parent: queue is the tail and queue.parent the
   * head. The head is removed and its link cleared; a one-element list points to itself and so
   * becomes empty.
   */
  private synchronized TypedHashtable takeNext() {
    if (queue != null) {
      TypedHashtable entry = queue.parent;
      if (queue != entry) {
        queue.parent = entry.parent;
      } else {
        queue = null;
      }
      entry.parent = null;
      return entry;
    }
    return null;
  }

  /**
   * With front false the entry is linked right after the tail, so it is taken next; with front
   * true it becomes the new tail and is taken after all others. An empty queue becomes a
   * one-element loop.
   */
  public final synchronized void enqueue(TypedHashtable entry, boolean front) {
    if (queue != null) {
      entry.parent = queue.parent;
    } else {
      queue = entry;
    }
    queue.parent = entry;
    if (front) {
      queue = entry;
    }
    notifyAll();
  }

  public final void flushChannel() {
    channel.flush();
  }
  
  public final synchronized ResourceCache findHandler(String name) {
    return (ResourceCache) handlers.get(name);
  }
  
  public final synchronized void addHandler(ResourceCache cache) {
    // Names must be unique; a second cache with the same name is rejected.
    if (handlers.containsKey(cache.name)) {
      throw new IllegalArgumentException("Conflicting handlers");
    }
    handlers.put(cache.name, cache);
  }

  public TaskDispatcher(PersistentStore ps, MemoryLimitedCache mc) {
    stopped = false;
    queue = null;
    ready = true;
    handlers = new Hashtable();
    this.dispatching = false;
    this.store = ps;
    this.channel = mc;
    ps.queue = this;
    mc.queue = this;
  }

  public final void shutdown() {
    synchronized (this) {
      stopped = true;
      notifyAll();
    }
    try {
      // Raising the worker from priority 2 to the caller's priority keeps the join from waiting on
      // a low-priority thread.
      setPriority(Thread.currentThread().getPriority());
      join();
    } catch (InterruptedException _ex) {
    }

    channel.onStart();
    store.onStart();
    dispatching = false;
  }

  public final void run() {
    worker.getEvictionProfile();
    setPriority(2);
    for (;;) {
      TypedHashtable entry;
      try {
        synchronized (this) {
          for (;;) {
            entry = takeNext();
            // A null entry ends the thread only after stop was requested, so queued entries are
            // still processed first.
            if (entry != null || stopped) {
              break;
            }
            wait();
          }
        }
        if (entry != null) {
          // Runtime exceptions and OutOfMemoryError from markDirty are swallowed so that one
          // failing entry does not end the thread.
          entry.markDirty();
        } else {
          break;
        }
      } catch (InterruptedException _ex) {
        break;
      } catch (RuntimeException _ex) {
      } catch (OutOfMemoryError _ex) {
      }
    }
  }

  public final void open(int flags) {
    worker = new RmsStorage(store.listener, flags, false);
    start();
    boolean success = (worker.awaitStatus() == 0);
    ready = success;
    worker = null;
    Enumeration handlerEnum = handlers.elements();
    Vector delayedHandlers = new Vector();
    Vector immediateHandlers = new Vector();
    while (handlerEnum.hasMoreElements()) {
      ResourceCache handler = (ResourceCache) handlerEnum.nextElement();
      int priority = handler.policy;
      // Policy 2 always goes to the store, policy 1 only when the worker reported status 0, and
      // every other policy goes to the channel.
      if (priority == 2 || (priority == 1 && ready)) {
        immediateHandlers.addElement(handler);
      } else {
        delayedHandlers.addElement(handler);
      }
    }
    dispatching = true;
    channel.setSlots(delayedHandlers);
    store.setSlots(immediateHandlers);
  }

  public boolean dispatching;
}
