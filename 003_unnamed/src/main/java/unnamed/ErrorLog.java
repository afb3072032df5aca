/*
 * Appends error messages to one shared, newline-separated string under a lock, keeping only the
 * first 300 characters.
 */
package unnamed;

public final class ErrorLog {
	private static final Object lock;

	private static String log;

	static {
		System.currentTimeMillis();
		lock = new Object();
		log = null;
	}

	public static void log(String context, Exception ex) {
		String log = context + ": " + ex.toString();
		if (log != null) {
			synchronized(lock) {
				ErrorLog.log = (ErrorLog.log != null) ? 
					ErrorLog.log + '\n' + log : log;
				// Cutting from the start keeps the oldest text, so once 300 characters are stored,
				// later messages are lost.
				if (ErrorLog.log.length() > 300) {
					ErrorLog.log = ErrorLog.log.substring(0,300);
				}
			}
		}
	}
}
