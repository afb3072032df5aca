/*
 * Shows a message attachment fetched through Context. open switches the screen to mode 9, clears
 * it, sets the title and starts the fetch with this screen as the callback. onResult parses the
 * reply: an "I" attachment is decoded into an ImageItem, while "T" or "H" lines are joined into
 * text shown as an ErrorItem. Command 500 and missing ids show the default message.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.CommandListener;

public final class MessageScreen extends BaseScreen implements CommandListener, Callback {
        
        /**
         * This is static, so the string is read once when the class loads.
         */
        private static final String defaultMessage = AppSession.getString(95);

	public MessageScreen() {
            super("");

			fillColor=0xffffff;

			keyScrolling = true;
			pixelScrolling = true;

			leftCommand=App.getCommand(1);
			commandListener=this;
	}

	public final synchronized boolean onCommand(int id) {

		// Only id 500 is handled here; every other id returns false.
		if (id==500) {
			showError(defaultMessage);
			return true;
		}

		return false;
	}

	public final String truncateLabel(int y) {
		return FormView.fitFileName(clampScroll(),getFont(),y);
	}
	public final void onItemTapped(Component menu, int x, int y) {
		boolean handled = false;

		// An ErrorItem gets the tap first, and the base screen sees it only when handleTap returns
		// false.
		if (menu instanceof ErrorItem ) {
			handled = ((ErrorItem)menu).handleTap(x,y);
		}

		if (!handled) {
			super.onItemTapped(menu, x, y);
		}
	}
        
        public final void open(String t, String code) {
        
		screen.showScreen(9);
		clear();
		markDirty();
		title = t;

		// The mode is set before the fetch because onResult only applies a reply while the mode is
		// still 9.
		Context.fetch(code, this, AppSession.getString(244));
        }

	private void showError(String msg) {

		// The added item spans the screen width minus the scroll bar; scroll is then reset and the
		// screen is redrawn.
		int width = screen.getWidth() - fullBounds.getScrollBarWidth();

		addItem( new ErrorItem( this, msg, width ) );
		resetScroll();
		screen.refresh();
		markDirty();

		screen.repaint();
	}


	public final synchronized void onResult(Context context) {
		if (context.hasParam("attid")) {

			String attId = context.next();

			if (attId==null) {
				showError(defaultMessage);
			}
			else {
				// The type token is followed by one extra field for "I", "T" or "H" and then the
				// message id; other types read the id straight away.
				if (attId.equals("I")) context.next();

				if (attId.equals("T") || attId.equals("H")) {
					context.next();
				}

				String mId = context.next(); // read message id
				// A reply is used only if its id equals the string from clampScroll and mode 9 is
				// still showing, so late replies are dropped.
				if (mId.equals(clampScroll()) && screen.getMode() == 9 ) {

					if (attId.equals("I")) {
						try {
							Surface image = Util.loadImage(context.nextBytes());
							addItemAt(new ImageItem(image), 32 );

							resetScroll();
							screen.refresh();
							markDirty();

							screen.repaint();
						} catch (RuntimeException ex) {
							String e = ex.getMessage();
							// Only a RuntimeException carrying Util.ERROR_MESSAGE is shown to the
							// user; any other one is rethrown.
							if (!Util.isBlank(e) && e.equals(Util.ERROR_MESSAGE)) {
								showError(Util.ERROR_MESSAGE);
							}
							else {
								throw ex;
							}
						}
					}
					else if (attId.equals("T") || attId.equals("H")) {

						StringBuffer message = new StringBuffer();
						try {
							// keeps the IOException handler below valid
							if (false) throw new IOException();

							// the loop only ends when reading the next line fails
							for(;;) {
								String line = context.next();
								// A leading ":" is stripped, so ":abc" is stored as "abc" followed
								// by a newline.
								if (line.startsWith(":")) {
									line = line.substring 	(":".length() );
								}
								message.append(line);
								message.append("\n");
							}
							
						} catch (IOException e) {

							String mesg;
							// If no line was read, the default message is shown instead of empty
							// text.
							if (message.length()==0) mesg = defaultMessage;
							else                     mesg = message.toString();
							showError(mesg);

						} // end try
					} // end if

				}
			} // end if, we have to attId
		}
		else {
			// A reply without an attid parameter is an error, reported as a RuntimeException with
			// the default message.
			throw new RuntimeException(defaultMessage);
		}
	}

}
