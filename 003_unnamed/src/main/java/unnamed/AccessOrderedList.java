/*
 * Orders cache entries by an access timestamp stored under "acc" in each entry. replaceEntry
 * stamps the current time before passing the entry to the parent class, and refreshKey finds an
 * entry, detaches it, restamps it and reinserts it through insertByPriority.
 */
package unnamed;

public final class AccessOrderedList extends ResourceCache {
    private static long unlink(TypedHashtable entry) {
        return entry.getLong("acc", 0L);
    }

    private static final void setAccessTime(TypedHashtable entry, long time) {
        entry.setLong("acc", time);
    }

    @Override
    public final TypedHashtable replaceEntry(TypedHashtable entry) {
        setAccessTime(entry, System.currentTimeMillis());
        return super.replaceEntry(entry);
    }

    /**
     * Restamping and reinsertion happen only when detach reports success, so a lookup that finds
     * nothing detachable leaves the order as it is.
     */
    private synchronized void refreshEntry(TypedHashtable entry) {
        if (detach(entry)) {
            setAccessTime(entry, System.currentTimeMillis());
            insertByPriority(entry);
        }
    }

    public AccessOrderedList(String prefix, int minSize) {
        super(prefix, minSize);
    }

    // Entries stay ordered from most to least recently accessed
    public final void insertByPriority(TypedHashtable entry) {
        long access = unlink(entry);
        TypedHashtable next;
        // The scan stops at the first entry whose time is not greater, so an entry stamped 500
        // goes before existing entries stamped 500 and 300.
        for (next = next(null); next != null && access < unlink(next); next = next(next));
        insertLink(next, entry);
    }

    public final void refreshKey(String entryKey) {
        refreshEntry(findEntry(entryKey));
    }
}
