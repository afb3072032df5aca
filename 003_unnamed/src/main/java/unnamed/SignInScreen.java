package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/** Screen 5: the sign-in, with user name, password and remember me. */
public final class SignInScreen extends BaseScreen {
	private final TextInputField userField;
	private final TextInputField passwordField;
	private final ToggleItem rememberItem;
	private final TextLabel message;
	private String user;

	public SignInScreen() {
		super(AppSession.getString(275));
		fillColor = 0xffffff;
		setPadding(4);
		groupSpacing = 4;
		leftCommand = new Command(AppSession.getString(275), Command.OK, 1);
		rightCommand = App.getCommand(5);
		commandListener = this;
		int width = screen.getWidth() - fullBounds.getScrollBarWidth() - 8;
		message = new TextLabel("", FontCache.getBoldFont(), 0xcc0000);
		// Hidden until say shows a text.
		message.enabled = false;
		addItem(message);
		addItem(new TextLabel(AppSession.getString(276)));
		userField = new TextInputField(1, width, AppSession.getString(276), screen, AppHost.getInstance().getDisplay());
		userField.attach(true, this);
		addItem(userField);
		addItem(new TextLabel(AppSession.getString(277)));
		passwordField = new TextInputField(1, width, AppSession.getString(277), screen, AppHost.getInstance().getDisplay());
		passwordField.setInputMode(TextField.PASSWORD, false);
		passwordField.attach(true, this);
		addItem(passwordField);
		rememberItem = new ToggleItem(AppSession.getString(278));
		rememberItem.wrapText(width);
		rememberItem.checked = true;
		addItem(rememberItem);
	}

	private void say(String text) {
		message.setText(text);
		// The same 8 pixels less than the screen as the fields, for the padding of 4 on each side.
		message.layout(screen.getWidth() - 8);
		message.enabled = true;
		markDirty();
		screen.repaint();
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == rightCommand) {
			AppHost.getInstance().destroy();
		} else if (command == leftCommand) {
			// Kept so onResult signs in with the name that was sent, not what the field holds
			// later.
			user = userField.getText();
			String password = passwordField.getText();
			// An empty name or password is not sent.
			if (Util.isEmpty(user) || Util.isEmpty(password)) {
				say(AppSession.getString(279));
				return;
			}
			Context.post("v=login&user=" + UrlUtil.urlEncode(user) + "&pw=" + UrlUtil.urlEncode(password), this, AppSession.getString(280));
		} else {
			super.commandAction(command, displayable);
		}
	}

	/** The answer of the sign-in: an error, or the token and whether the feature is on. */
	public final synchronized void onResult(Context context) {
		if (Context.hasError(context)) {
			String error = Util.readResponse(context);
			// Shows the text after the first ':'; with no ':' indexOf gives -1 and the whole text
			// shows.
			say(error.substring(error.indexOf(':') + 1));
			return;
		}
		// The answer's order is the token, then the feature flag.
		String token = context.next();
		boolean feature = AppSession.isTrue(context.next());
		Features.signedIn(user, token, rememberItem.checked, feature);
		// The password is not left in the field once signed in.
		passwordField.setText("");
		message.enabled = false;
		screen.showScreen(0);
		confirmDraft(true);
	}

	/** The account kept on the phone signs in by itself. */
	public final void signInStored() {
		// A stored account always signs in with remember on.
		Features.signedIn(Features.getRememberedUser(), Features.getToken(), true, Features.isFeatureOn());
		screen.showScreen(0);
		confirmDraft(true);
	}

	/** The server no longer takes the token: ask again. */
	public final void signInAgain() {
		userField.setText(Features.getUser());
		screen.showScreen(5);
		say(AppSession.getString(281));
	}
}
