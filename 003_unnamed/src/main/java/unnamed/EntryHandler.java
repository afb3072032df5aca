package unnamed;

/** The contents of a cache entry, made into bytes when the entry is written. */
public interface EntryHandler {
	byte[] serialize();
}
