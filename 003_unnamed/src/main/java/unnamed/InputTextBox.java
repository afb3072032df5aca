/*
 * Provides a search TextBox that holds up to 2048 characters of any text and handles its own
 * commands. OK submits the typed text to the app's screen manager. A command whose label matches
 * the cancel label puts that screen back on the display.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class InputTextBox extends TextBox implements CommandListener {

	private Command okCommand;

	public InputTextBox() {
		super(UiStrings.searchLabel, "", 2048, TextField.ANY);

		okCommand = new Command(UiStrings.searchLabel, Command.OK, 1);
		this.addCommand(okCommand);
		this.addCommand(App.getCommand(2));

		this.setCommandListener(this);

	}



	public void commandAction(Command c, Displayable d) {

		App scr = AppHost.getInstance().screenManager;
		// Only okCommand is compared by identity; other commands are matched by their label.
		if (c == okCommand) {
			scr.submit(this.getString(), "", 1, UiStrings.searchLabel, this.getString());
		}
		else if (UiStrings.cancelCommandLabel.equals(c.getLabel())) {
			AppHost.getInstance().getDisplay().setCurrent(scr);
		}
	}

}
