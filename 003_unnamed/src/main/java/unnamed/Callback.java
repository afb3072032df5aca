package unnamed;

/** What a screen answers to: its menus and the responses of its requests. */
public interface Callback {
	void onMenuItem(PopupMenu menu, MenuItem2 item);

	/** A response arrived for a request that named this callback. */
	void onResult(Context context);

	/** The server answered with an HTTP error; true when handled. */
	boolean onCommand(int httpStatus);
}
