package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A request to the mail server and its response. Requests go one at a time through one worker:
 * GET or POST to the server URL + "/m" with the sign-in token (at=), optionally under a progress
 * dialog. A response is UTF-8 text, one token a line; before its payload it may carry notices
 * (O optional upgrade, B blocking message, U forced upgrade) and "ERROR:Auth" when the token is no
 * longer good. The payload goes to the callback on the UI thread, read through one token reader
 * whose lookahead every reader of the response shares.
 */
public final class Context implements Runnable {
	/**
	 * Guarded by its own monitor, on which the worker also waits.
	 */
	private static final Vector queue = new Vector();
	private static Thread worker;
	private static String token = "";

	private final String query;
	private final boolean post;
	private final Callback callback;
	private final boolean progress;
	private final AppSession tokens = new AppSession(this);
	private InputStream input;
	private int status;
	private IOException failure;

	private Context(String query, boolean post, Callback callback, boolean progress) {
		this.query = query;
		this.post = post;
		this.callback = callback;
		this.progress = progress;
	}

	/** Asks for the query (GET); false when another request is still showing its progress. */
	public static boolean fetch(String query, Callback callback, String progressText) {
		return request(query, false, callback, progressText);
	}

	/** Sends the form (POST). */
	public static boolean post(String form, Callback callback, String progressText) {
		return request(form, true, callback, progressText);
	}

	private static boolean request(String query, boolean post, Callback callback, String progressText) {
		if (progressText != null) {
			// Only one progress dialog at a time. A request with progress text is refused, not
			// queued, while any dialog shows; without progress text it always queues.
			if (App.getDialog() != null) {
				return false;
			}
			BaseScreen screen = AppHost.getInstance().screenManager.getCurrent();
			if (screen != null) {
				App.setDialog(new MessageDialog(screen, progressText, null, null, null, '\0', true, false));
			}
		}
		// The token is read now, so a later setAuthToken leaves queued requests as they are. For
		// example, "v=cl" becomes "v=cl&at=" plus the encoded token.
		if (query.indexOf("at=") != 0 && query.indexOf("&at=") < 0) {
			query = query + "&at=" + UrlUtil.urlEncode(token);
		}
		synchronized (queue) {
			queue.addElement(new Context(query, post, callback, progressText != null));
			// Created under the lock, so two callers never start two workers.
			if (worker == null) {
				worker = new Thread() {
					public void run() {
						work();
					}
				};
				worker.start();
			}
			queue.notifyAll();
		}
		return true;
	}

	private static void work() {
		while (true) {
			Context next;
			synchronized (queue) {
				while (queue.isEmpty()) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				next = (Context) queue.elementAt(0);
				queue.removeElementAt(0);
			}
			// The network work runs on the worker; run then goes to the display's serial queue, so
			// callbacks come one at a time, in request order.
			next.execute();
			AppHost.getInstance().getDisplay().callSerially(next);
		}
	}

	/** Runs on the worker: the whole response is read before the callback sees it. */
	private void execute() {
		AppSession connection = null;
		try {
			String url = AppHost.getServerUrl() + "/m" + (post ? "" : "?" + query);
			connection = AppSession.getInstance().open(url, post);
			if (post) {
				byte[] form = query.getBytes("UTF-8");
				connection.setHeader("Content-Type", "application/x-www-form-urlencoded");
				DataOutputStream out = connection.openOutput();
				out.write(form);
				out.close();
			}
			status = connection.getResponseCode();
			if (status == 200) {
				DataInputStream in = connection.openInput();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[2048];
				int count;
				while ((count = in.read(buffer)) > 0) {
					bytes.write(buffer, 0, count);
				}
				in.close();
				// The whole body is buffered, so the connection is closed before any token is
				// parsed.
				input = new ByteArrayInputStream(bytes.toByteArray());
			}
		} catch (IOException e) {
			failure = e;
		} catch (RuntimeException e) {
			// Runtime failures are kept too, so the UI thread still runs and takes down the
			// progress dialog.
			failure = new IOException(e.getMessage());
		} finally {
			if (connection != null) {
				try {
					connection.closeConnection();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Runs on the UI thread: the notices, then the callback. */
	public void run() {
		AppHost host = AppHost.getInstance();
		try {
			if (progress) {
				host.screenManager.stopProgress();
				App.dismissDialog(true);
			}
			if (failure != null || status != 200) {
				// Only a non-200 status with no exception is offered to onCommand, and true means
				// the callback handled it. A connection failure always ends in the generic alert.
				if (failure == null && callback != null && callback.onCommand(status)) {
					return;
				}
				App.dismissDialog(true);
				Util.showAlert(host, Util.errorTitle, AppSession.getString(274));
				return;
			}
			AppSession.getInstance().getParent().enableNetworks(false);
			while (hasMore()) {
				// A peek. O and B notices are read by UpgradeScreen; U and ERROR:Auth end here
				// without the callback. Any other token stops the loop and stays unread for the
				// callback.
				String kind = tokens.requireLocale();
				if ("O".equals(kind) || "B".equals(kind)) {
					UpgradeScreen.onMessage(tokens);
				} else if ("U".equals(kind)) {
					next();
					UpgradeScreen.load(this);
					return;
				} else if ("ERROR:Auth".equals(kind)) {
					((SignInScreen) host.screenManager.getScreen(5)).signInAgain();
					return;
				} else {
					break;
				}
			}
			if (callback != null) {
				callback.onResult(this);
			}
		} catch (OutOfMemoryError e) {
			Util.handleOutOfMemory(host);
		} catch (Throwable e) {
			Util.showError(host, Util.errorTitle, e);
		}
		host.screenManager.repaint();
	}

	public static String getAuthToken() {
		return token;
	}

	public static void setAuthToken(String authToken) {
		token = authToken;
	}

	/** Whether the phone's owner has let the program use the network before. */
	public static boolean isNetworkReady() {
		return AppSession.getInstance().getParent().isNetworkEnabled();
	}

	/** Whether the response has no payload, or an ERROR: one. */
	public static boolean hasError(Context context) {
		// Peeks without consuming, so reportError can still read the ERROR token.
		return !context.hasMore() || context.peek().startsWith("ERROR:");
	}

	public static void reportError(Context context) {
		String error = context.hasMore() ? context.next() : "ERROR:" + AppSession.getString(274);
		// Shows the text after the first colon: "ERROR:Auth" shows "Auth".
		Util.showAlert(AppHost.getInstance(), Util.errorTitle, error.substring(error.indexOf(':') + 1));
	}

	public boolean hasParam(String name) {
		// Matches whole names only: "at" does not match "cat=".
		return query.startsWith(name + "=") || query.indexOf("&" + name + "=") >= 0;
	}

	/** The token reader of the response. */
	public AppSession getReader() {
		return tokens;
	}

	public boolean hasMore() {
		return tokens.hasLocale();
	}

	/** The next token, left for the next reader. */
	public String peek() {
		try {
			return tokens.requireLocale();
		} catch (IOException e) {
			throw Context.<RuntimeException>rethrow(e);
		}
	}

	/** The next token; at the end of the response an EOFException, undeclared. */
	public String next() {
		try {
			return tokens.flushLocale();
		} catch (IOException e) {
			throw Context.<RuntimeException>rethrow(e);
		}
	}

	/** The bytes of the next token, written as hex digits, that hold the given number of bytes. */
	public byte[] readBytes(int length) {
		byte[] bytes = nextBytes();
		if (bytes.length != length) {
			throw Context.<RuntimeException>rethrow(new IOException("Expected " + length + " bytes"));
		}
		return bytes;
	}

	public byte[] nextBytes() {
		String hex = next();
		// Two hex digits a byte: "0aff" gives 0x0a and 0xff. An odd last digit is dropped, and a
		// non-hex digit throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** One line of the response, for the token reader. */
	public String readLine() throws EOFException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		try {
			// A line ends at \n; a \r before it stays in the token. A last line without \n is
			// still returned, and EOF comes only when nothing is left.
			while ((b = input.read()) >= 0 && b != '\n') {
				line.write(b);
			}
			if (b < 0 && line.size() == 0) {
				throw new EOFException();
			}
			return new String(line.toByteArray(), "UTF-8");
		} catch (EOFException e) {
			throw e;
		} catch (IOException e) {
			// Other read errors become EOFException, so the reader handles one kind.
			throw new EOFException(e.getMessage());
		}
	}

	// passes checked exceptions on without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is erased, so the checked exception leaves unchanged. Callers write "throw
		// rethrow(e)" so the compiler sees the method end.
		throw (T) thrown;
	}
}
