package unnamed;

// store whose entries are BlockingTask records
public final class CacheStore extends ResourceCache {
    public CacheStore(String storageName) {
        super(storageName, 2);
    }

    // eviction frees nothing in this store
    public final synchronized long evict(int targetFreeSpace) {
        return 0;
    }

    public final synchronized long evictBytes(int targetFreeSpace, int nearestRecordSize) {
        return 0;
    }

    // create the entry and set its wait flag
    public final BlockingTask loadEntry(String name, EntryHandler message, boolean waitForMessage) {
        BlockingTask entry = (BlockingTask) super.putEntry(name, message);
        entry.waitEnabled = waitForMessage;
        return entry;
    }

    // load record into the cache from raw bytes
    public final TypedHashtable loadRecord(String name, byte[] bytes) {
        return replaceEntry(loadEntry(name, new AppSession(bytes), false));
    }

    public final TypedHashtable createEntry(String recordName) {
        return new BlockingTask(recordName, this);
    }

    public final TypedHashtable replaceEntry(TypedHashtable record) {
        // assign the record a priority before handing it to the scheduler
        ResourceCache.setPriority(record, 3);

        return super.replaceEntry(record);
    }
}
