// The base of the streams the engine reads bytes and ints from: record streams and page archives.
public abstract class StreamBase {
}
