package unnamed;

/**
 * Named byte records: the phone's record stores (RmsStorage), or memory (AppSession).
 * The same interface carries the preferences: saveRecord/readRecord/flush.
 */
public interface Storage {
	/** Deletes the record; true when that succeeded. */
	boolean hasRecord(String name);

	String[] listRecords(String prefix);

	/** Writes the record in place of the old one; its size, or an error code of -1 or -2 (full). */
	int appendRecord(byte[] data, String name) throws ErrorCodeException;

	int writeRecord(byte[] data, String name);

	byte[] loadRecord(String name);

	int sizeOf(String name);

	/** Puts a preference (null removes it). */
	boolean saveRecord(String key, byte[] value);

	byte[] readRecord(String key);

	/** Writes the preferences out. */
	void flush();
}
