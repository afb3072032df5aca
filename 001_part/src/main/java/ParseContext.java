/**
 * Carries the reader, object pool, stack and position counters used while reading objects; kind
 * starts at 0.
 */
public final class ParseContext {
	public byte kind;
	public short flags;
	public Context owner;
	public int offset;
	public int length;
	public int pos;
	public int limit;
	public int depth;
	public int sp;
	public StreamReader reader;
	public ParseContext[] children;
	public Object[] pool;
	public Object[] stack;

	public ParseContext() {
		kind = 0;
	}
}
