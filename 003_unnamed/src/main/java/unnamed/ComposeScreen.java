/*
 * Runs a mail composition form with To, Cc and Bcc rows, a Subject row, an optional attachment
 * line and a multi-line body, plus a popup menu to send, show or hide the copy rows, or save a
 * draft. Content enters through loadMessage or loadDraft, both of which fill the fields through
 * populateFields and then start a repeating timer that stores the form under the "autosave" key.
 * Saving writes the fields as prefixed UTF strings into a session cache entry, and loadDraft
 * parses the same layout back. Sending posts a URL-encoded request with this screen as callback,
 * so onResult later clears the stored records and resets the form.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ComposeScreen extends BaseScreen implements Callback, CommandListener {
	/**
	 * Row labels in the order the constructor uses them: first recipient row, Cc row, Bcc row,
	 * then Subject; the widest one in bold sets the label column width.
	 */
	public static final String[] buttonLabels = { AppSession.getString(29), AppSession.getString(27), AppSession.getString(26), AppSession.getString(28) };
	
	/**
	 * Monitor held while the autosave task is cancelled and its reference cleared.
	 */
	public final Object lock = new Object();
	/**
	 * Null means no autosave is scheduled; startAutosave schedules only when it is null, and
	 * draftName reads null as "not composing now".
	 */
	public TimerTask autosaveTask = null;
	private PopupMenu pickerList;
	private MenuItem2 sendOption;
	private MenuItem2 draftOption;
	/**
	 * Stored as the "url" attribute of a saved record; populateFields builds the quoted intro only
	 * when the matching message value is non-null.
	 */
	public String url;
	public String[] attachmentNames;
	public ImageItem attachmentIcon;
	public TextLabel attachmentHeader;
	public String[] attachmentIds;
	/**
	 * Request prefix for sending; when empty, sendMessage builds a fresh prefix from the auth
	 * token instead.
	 */
	private String postData;
	/**
	 * Zero means "new message": hasUnsavedChanges then expects an empty To and Subject; any other
	 * value compares them against savedTo and savedSubject.
	 */
	private int messageType;
	/**
	 * Identifies which stored "draft" belongs to this composition: loadMessage sets the current
	 * time, loadDraft the stored id, clearForm Long.MIN_VALUE.
	 */
	private long draftId;
	public TextInputField toField;
    public TextInputField ccField;
    public TextInputField bccField;
    public TextInputField subjectField;
    public TextInputField bodyField;
    public TextLabel ccLabel;
    public TextLabel bccLabel;
    /**
     * Baseline recipient and subject from the loaded message, used by hasUnsavedChanges for
     * non-zero message types.
     */
    public String savedTo;
    public String savedSubject;
	
	/**
	 * Static access to hasUnsavedChanges for code that only holds a reference to the screen.
	 */
	public static boolean isDirty(ComposeScreen screen) {
		return screen.hasUnsavedChanges();
	}
	
	public final void onItemTapped(final Component component, final int first, final int second) {
		// A field action is handled like a fire key press
		this.handleEvent(AppSession.selectKey, 8);
	}
	
	/**
	 * Navigator slot 1 is this screen; resetScreen and loadMessage also navigate to and show index
	 * 1.
	 */
	public static ComposeScreen fromNavigator(final App app) {
		return (ComposeScreen) app.getScreen(1);
	}
	
	public static TypedHashtable loadRecord(final String key) {
		return AppHost.getInstance().session.findEntry(key);
	}
	
	private static void deleteRecord(final String key) {
		final AppHost midlet = AppHost.getInstance();
		midlet.session.removeEntry(key);
	}
	
	public ComposeScreen() {
		super(UiStrings.composeLabel);
		this.pixelScrolling = true;
		this.keyScrolling = true;
		this.groupSpacing = 5;
		this.setPadding(4);
		final Vector menuItems = new Vector();
		menuItems.addElement(new MenuItem2(UiStrings.sendLabel));
		this.sendOption = new MenuItem2(UiStrings.showCcBccLabel);
		menuItems.addElement(this.sendOption);
		this.draftOption = new MenuItem2(UiStrings.saveDraftLabel);
		menuItems.addElement(this.draftOption);
		this.pickerList = new PopupMenu(this.getFocused(), menuItems, this.screen.getWidth(), this.screen.getHeight(), this, false, this.screen);
		this.setOverlay(this.pickerList);
		this.leftCommand = App.getCommand(11);
		this.commandListener = this;
		// Example: screen width 240 and a 6-pixel scroll bar give 240 - 8 - 6 = 226 pixels for
		// label plus field.
		final int availableWidth = this.screen.getWidth() - 8 - this.fullBounds.getScrollBarWidth();
		// Starts at the lowest int so the first measured label always wins the first max.
		int labelWidth = Integer.MIN_VALUE;
		for (int i = 0; i < ComposeScreen.buttonLabels.length; ++i) {
			labelWidth = Math.max(FormView.stringWidth(FontCache.getBoldFont(), ComposeScreen.buttonLabels[i]), labelWidth);
		}
		// The label column never exceeds the available width; with a widest label of 40 pixels on
		// a 240-wide screen, 40 is not above 144, so labels sit beside the fields and each field
		// gets 226 - itemGap - 44 pixels.
		final int min = Math.min(labelWidth, availableWidth);
		// Wide labels get their own rows instead of sitting left of the fields
		final boolean stacked = min > this.screenWidth * 6 / 10;
		int labelOffset;
		if (stacked) {
			labelOffset = 0;
		}
		else {
			labelOffset = this.itemGap + min + 4;
		}
		final int fieldWidth = availableWidth - labelOffset;
		int fieldPosition;
		// Stacked and side-by-side layouts pass different position values to addItemAt (2 or 4)
		// and different label alignments (4 or 8).
		if (stacked) {
			fieldPosition = 2;
		}
		else {
			fieldPosition = 4;
		}
		int labelAlign;
		if (stacked) {
			labelAlign = 4;
		}
		else {
			labelAlign = 8;
		}
		// Cc and Bcc rows are created disabled, so they stay hidden until the menu toggles them or
		// populateFields loads copy addresses.
		this.createLabel(ComposeScreen.buttonLabels[0], min, labelAlign, true);
		this.toField = this.createField(fieldWidth, fieldPosition, true, "");
		this.ccLabel = this.createLabel(ComposeScreen.buttonLabels[1], min, labelAlign, false);
		this.ccField = this.createField(fieldWidth, fieldPosition, false, "");
		this.bccLabel = this.createLabel(ComposeScreen.buttonLabels[2], min, labelAlign, false);
		this.bccField = this.createField(fieldWidth, fieldPosition, false, "");
		this.createLabel(ComposeScreen.buttonLabels[3], min, labelAlign, true);
		this.subjectField = this.createField(fieldWidth, fieldPosition, true, AppSession.getString(44));
		// Without an icon the attachment line is just the header, and populateFields then does not
		// subtract an icon width.
		final Surface icon = Util.getIcon(0);
		if (icon != null) {
			this.attachmentIcon = new ImageItem(icon);
			final ImageItem attachmentIcon = this.attachmentIcon;
			int iconWidth = min;
			// In the stacked layout the icon keeps its own width; otherwise it fills the label
			// column so the header lines up with the fields.
			if (stacked) {
				iconWidth = this.attachmentIcon.image.getWidth();
			}
			attachmentIcon.preferredWidth = iconWidth;
			this.attachmentIcon.align = 8;
			this.attachmentIcon.enabled = false;
		}
		(this.attachmentHeader = new TextLabel("")).setColor(9079434);
		this.attachmentHeader.enabled = false;
		if (this.attachmentIcon != null) {
			this.addItem(this.attachmentIcon);
		}
		this.addItemAt(this.attachmentHeader, 4);
		// Rows for the body: screen height minus the minimum item height, the measured title, the
		// To and Subject heights and 30 pixels of margin, divided by the bold font height, never
		// below 3. Example: 320 - 20 - 20 - 20 - 20 - 30 = 210, and 210 / 15 = 14 rows.
		this.bodyField = new TextInputField(Math.max(3, (this.screen.getHeight() - FormView.getMinItemHeight() - BaseScreen.measureWidth(this.clampScroll()) - this.toField.getHeight() - this.subjectField.getHeight() - 20 - 10) / FontCache.getBoldFont().getHeight()), availableWidth, AppSession.getString(43), this.screen, AppHost.getInstance().getDisplay());
		this.bodyField.attach(true, this);
		this.addItem(this.bodyField.self());
	}
	
	/**
	 * Builds a one-row input field with cancel command 2, attaches it to this screen as listener
	 * and inserts it with addItemAt at the given position.
	 */
	private TextInputField createField(final int width, final int position, final boolean enabled, final String text) {
		final TextInputField textInputField = new TextInputField(1, width, text, this.screen, AppHost.getInstance().getDisplay());
		textInputField.attach(true, this);
		textInputField.cancelCommand = App.getCommand(2);
		textInputField.enabled = enabled;
		this.addItemAt(textInputField, position);
		return textInputField;
	}
	
	/** A menu is open over the screen. */
	public final boolean isLocked() {
		return this.hasOverlay();
	}

	/**
	 * Sets the highlighted flag on all five input fields; dialogs set it true when shown and false
	 * when dismissed.
	 */
	private void setFieldsEditable(final boolean editable) {
		this.toField.highlighted = editable;
		this.ccField.highlighted = editable;
		this.bccField.highlighted = editable;
		this.subjectField.highlighted = editable;
		this.bodyField.highlighted = editable;
	}
	
	/**
	 * Appends a colon and fits the text to width + 1 in bold, passing ":" to fitText; the fixed
	 * width keeps every label in the same column.
	 */
	private TextLabel createLabel(final String text, final int width, final int alignment, final boolean enabled) {
		final TextLabel textLabel = new TextLabel(FormView.fitText(text + ":", FontCache.getBoldFont(), width + 1, ":"));
		textLabel.fixedWidth = width;
		textLabel.alignment = alignment;
		textLabel.enabled = enabled;
		this.addItem(textLabel);
		return textLabel;
	}
	
	/**
	 * Fills the form from an empty message and resets draftId to Long.MIN_VALUE, the same default
	 * hasDraft reads when a record has no id.
	 */
	private void clearForm() {
		this.populateFields(MessageDialog.createEmpty(), Long.MIN_VALUE);
		this.focusItem(this.toField.self());
	}
	
	/**
	 * The dialog is dismissed whether or not the save succeeded; only a successful save resets and
	 * leaves the screen, so after a failure the text stays for another try.
	 */
	private void saveDraft() {
		final boolean saved = this.saveToServer(true, "draft");
		this.setFieldsEditable(false);
		App.dismissDialog(true);
		if (saved) {
			this.resetScreen();
		}
		this.screen.repaint();
	}
	
	/**
	 * Passing false deletes the autosave record rather than saving it, because the form is about
	 * to be emptied.
	 */
	private void resetScreen() {
		this.cancelAutosave(false);
		this.clearForm();
		this.screen.navigate(1);
	}
	
	/**
	 * The current time becomes the draft id, so a draft saved from this message can later be
	 * recognised as its own by hasDraft.
	 */
	public final void loadMessage(final MessageDialog messageDialog) {
		this.populateFields(messageDialog, System.currentTimeMillis());
		this.screen.showScreen(1);
		this.startAutosave();
	}
	
	/**
	 * True only when a "draft" record exists and its id matches this composition, so a draft kept
	 * from another mail is never treated as this one's.
	 */
	private boolean hasDraft() {
		AppHost.getInstance();
		final TypedHashtable entry = loadRecord("draft");
		return entry != null && entry.getLong("id", Long.MIN_VALUE) == this.draftId;
	}
	
	/**
	 * A key counts as stored only when its size is above zero.
	 */
	public static boolean hasRecord(final String key) {
		return AppHost.getInstance().session.getSize(key) > 0;
	}
	
	/**
	 * Only the three recipient rows open the address pickers.
	 */
	private boolean isRecipientRowFocused() {
		final Component currentItem = this.getCurrentItem();
		return currentItem == this.toField || currentItem == this.ccField || currentItem == this.bccField;
	}
	
	private void showDialog(final MessageDialog messageDialog) {
		App.setDialog(messageDialog);
		this.setFieldsEditable(true);
		if (AppSession.useNativeCommands) {
			this.screen.repaint();
		}
	}
	
	/**
	 * Only this composition's own draft is deleted; a draft from another mail survives the
	 * discard.
	 */
	private void discardMessage() {
		if (this.hasDraft()) {
			deleteRecord("draft");
		}
		this.resetScreen();
	}
	
	/**
	 * The second menu entry changes its label between show and hide (see handleKey), so both
	 * labels toggle; Bcc is toggled first so focus ends on the Cc field when showing, or on To
	 * when hiding.
	 */
	public final void onMenuItem(final PopupMenu popupMenu, final MenuItem2 item) {
		final String label = item.label;
		if (UiStrings.sendLabel.equals(label)) {
			this.sendMessage();
		}
		else if (UiStrings.showCcBccLabel.equals(label) || UiStrings.hideCcBccLabel.equals(label)) {
			this.toggleRecipientRow(this.bccLabel, this.bccField);
			this.toggleRecipientRow(this.ccLabel, this.ccField);
		}
		else if (UiStrings.saveDraftLabel.equals(label)) {
			this.checkFinPref();
		}
	}
	
	public final boolean handleEvent(final int keyCode, final int keyState) {
		// The fire key on a recipient row opens a picker instead of the default action, but not
		// while the menu is open.
		if (AppSession.getInstance().isAction(this.screen, keyCode) && !this.isLocked() && this.isRecipientRowFocused()) {
			this.openPicker();
			return true;
		}
		return super.handleEvent(keyCode, keyState);
	}
	
	private void toggleRecipientRow(final TextLabel textLabel, final TextInputField textInputField) {
		final boolean visible = !textLabel.enabled;
		textLabel.enabled = visible;
		textInputField.self().enabled = visible;
		// Hiding clears the field so addresses in a hidden row are not sent or saved.
		if (!visible) {
			textInputField.setText("");
			this.focusItem(this.toField.self());
		}
		else {
			this.focusItem(textInputField.self());
		}
		this.markDirty();
	}
	
	/**
	 * With saveFirst the current text is kept under "autosave" if anything changed; without it the
	 * autosave record is deleted. The timer is stopped in both cases.
	 */
	private void cancelAutosave(final boolean saveFirst) {
		if (this.autosaveTask != null) {
			synchronized (this.lock) {
				this.autosaveTask.cancel();
				this.autosaveTask = null;
			}
		}
		if (saveFirst) {
			if (this.hasUnsavedChanges()) {
				this.saveToServer(false, "autosave");
			}
		}
		else {
			deleteRecord("autosave");
		}
	}
	
	public final void commandAction(final Command command, final Displayable displayable) {
		final String label = command.getLabel();
		final MessageDialog dialog = App.getDialog();
		// With no dialog, the command comes from the screen itself: Close goes to the base class,
		// Discard asks for confirmation only when an own draft or unsaved text exists, and Save
		// saves a draft.
		if (dialog == null) {
			if (UiStrings.closeLabel.equals(label)) {
				super.commandAction(command, displayable);
				return;
			}
			if (UiStrings.discardLabel.equals(label)) {
				// While the menu is open and native commands are in use, Discard only returns
				// focus to the form.
				if (this.isLocked() && AppSession.useNativeCommands) {
					this.refreshFocus();
				}
				else if (this.hasDraft() || this.hasUnsavedChanges()) {
					this.showDialog(new MessageDialog(this, AppSession.getString(55), App.getCommand(2), App.getCommand(11), this));
				}
				else {
					this.discardMessage();
				}
				this.screen.repaint();
				return;
			}
			if (UiStrings.saveLabel.equals(label)) {
				this.saveDraft();
			}
		}
		else {
			this.setFieldsEditable(false);
			App.dismissDialog(true);
			if (UiStrings.discardLabel.equals(label)) {
				this.discardMessage();
				return;
			}
			if (UiStrings.okLabel.equals(label)) {
				final int selectedIndex = dialog.selectedIndex;
				// Index 1 is set by sendMessage when no recipient was given, so OK returns focus
				// to the To field.
				if (selectedIndex == 1) {
					this.focusItem(this.toField.self());
					return;
				}
				// Index 0 is set by the first-save notice in checkFinPref, so OK continues the
				// save; the marker record now exists and the save goes ahead.
				if (selectedIndex == 0) {
					this.checkFinPref();
				}
			}
		}
	}
	
	/**
	 * The first save ever writes the "FinPref" marker, flushes storage and shows a notice instead
	 * of saving. Later saves warn, instead of overwriting, when a "draft" record from another
	 * composition exists; otherwise they save.
	 */
	private void checkFinPref() {
		final Storage storage = AppSession.getInstance().getStorage();
		if (storage.readRecord("FinPref") != null) {
			if (hasRecord("draft") && !this.hasDraft()) {
				this.showDialog(new MessageDialog(this, AppSession.getString(57), null, App.getCommand(4), this));
				this.setFieldsEditable(true);
			}
			else {
				this.saveDraft();
			}
		}
		else {
			storage.saveRecord("FinPref", new byte[] { 1 });
			storage.flush();
			final MessageDialog messageDialog = new MessageDialog(this, AppSession.getString(40), null, App.getCommand(4), this);
			messageDialog.selectedIndex = 0;
			this.showDialog(messageDialog);
		}
	}
	
	/**
	 * Callback of the post made by sendMessage. The autosave record and this composition's draft
	 * are deleted before the response is read, so they are gone on every outcome.
	 */
	public final synchronized void onResult(final Context context) {
		try {
			deleteRecord("autosave");
			if (this.hasDraft()) {
				deleteRecord("draft");
			}
			String response = Util.readResponse(context);
			// Server errors arrive as text starting with "ERROR:". A usage error gets its own
			// alert; any other error is thrown here and turned into an alert by the catch block
			// below.
			if (!response.startsWith("ERROR:")) {
				// Example: a reply of "C" then "T" adds the context to the list on screen 6 and
				// selects it, then lets the inbox screen handle the same context.
				if (!Util.isEmpty(response) && response.equals("C")) {
					final MessageList list = (MessageList)this.screen.getScreen(6);
					list.addItem((Object) context);
					list.setSelectedIndex(list.getItemCount() - 1);
					response = Util.readResponse(context);
				}
				if (!Util.isEmpty(response) && response.equals("T")) {
					((InboxScreen)this.screen.getScreen(0)).handleResponse(context, true);
				}
				App.dismissDialog(false);
				this.clearForm();
				this.screen.navigate(1);
				return;
			}
			if (!response.startsWith("ERROR:UsageException")) {
				throw new RuntimeException(response);
			}
			this.screen.stopProgress();
			App.dismissDialog(true);
			Util.showAlert(AppHost.getInstance(), AppSession.getString(34), AppSession.getString(35));
		}
		catch (RuntimeException ex) {
			final String message = ex.getMessage();
			// Non-server runtime exceptions are rethrown; the finally block still stops the
			// progress display and dismisses the dialog on every path.
			if (message != null && message.startsWith("ERROR:")) {
				Util.showAlert(AppHost.getInstance(), AppSession.getString(34), Util.format(AppSession.getString(33), message.trim(), "SEND_ERR"));
				return;
			}
			throw ex;
		}
		finally {
			this.screen.stopProgress();
			App.dismissDialog(true);
		}
	}
	
	public final void handleKey(final int keyCode) {
		if (!this.isLocked()) {
			// A soft key opens the menu, so its entries are refreshed first: the option held in
			// sendOption shows hide or show to match the Cc row, and the draft option is active
			// only when some field has text.
			if (keyCode == AppSession.leftSoftKey || keyCode == AppSession.rightSoftKey) {
				String s;
				if (this.ccField.self().enabled) {
					s = UiStrings.hideCcBccLabel;
				}
				else {
					s = UiStrings.showCcBccLabel;
				}
				if (!s.equals(this.sendOption.label)) {
					this.pickerList.updateLabel(this.sendOption, s);
				}
				this.draftOption.setActive(!Util.isEmpty(this.toField.getText()) || !Util.isEmpty(this.ccField.getText()) || !Util.isEmpty(this.bccField.getText()) || !Util.isEmpty(this.subjectField.getText()) || !Util.isEmpty(this.bodyField.getText()));
			}
			else if (App.getDialog() != null) {
				return;
			}
			if (this.isRecipientRowFocused() && AppSession.isAlphanumericKey(keyCode)) {
				this.openPicker();
				return;
			}
			super.handleKey(keyCode);
		}
		else if (!AppSession.isAlphanumericKey(keyCode)) {
			super.handleKey(keyCode);
		}
	}
	
	/**
	 * Autosave is stopped after saving any changes while a picker is open; onPickerResult restarts
	 * it. A filled row sends its parsed addresses to the picker on screen 15, while an empty row
	 * opens the contact picker on screen 2 with no selection.
	 */
	private void openPicker() {
		this.cancelAutosave(true);
		final TextInputField textInputField = (TextInputField)this.getCurrentItem();
		if (!Util.isEmpty(textInputField.getText())) {
			final Vector parseList = FormView.parseList(textInputField.getText(), false);
			((AddressPicker)this.screen.getScreen(15)).setAddresses(parseList);
			return;
		}
		((ContactPicker)this.screen.getScreen(2)).open(1, new Vector());
	}
	
	public final void onPickerResult(final int screenId, final boolean accepted) {
		// Only an accepted result from screen 2 or 15 changes the focused row; the autosave timer
		// restarts in every case.
		if (accepted && (screenId == 2 || screenId == 15)) {
			Vector vector;
			if (screenId != 2) {
				vector = ((AddressPicker)this.screen.getScreen(15)).getSelection();
			}
			else {
				vector = ((ContactPicker)this.screen.getScreen(2)).getSelectedAddresses();
			}
			final String join = FormView.join(vector);
			final TextInputField textInputField = (TextInputField)this.getCurrentItem();
			textInputField.setText(join.toString());
			final FormView owner = textInputField.owner;
			// Focus moves on only when the row received at least one address.
			if (owner != null && !Util.isEmpty(join.toString())) {
				owner.tryMoveFocus(6);
			}
			textInputField.refresh();
		}
		this.startAutosave();
	}
	
	// The mail is saved as "autosave" every 20 seconds while it is written.
	private void startAutosave() {
		if (this.autosaveTask == null) {
			this.autosaveTask = new AutosaveTask(this);
			AppHost.getInstance().getTimer().schedule(this.autosaveTask, 20000L, 20000L);
		}
	}
	
	// The mail the menu offers to resume: the one autosaved when the client ended while it was
	// written, else the draft.
	public final String draftName() {
		return this.autosaveTask == null && hasRecord("autosave") ? "autosave" : "draft";
	}
	
	private boolean hasUnsavedChanges() {
		// Non-short-circuit & reads every field. Cc, Bcc and body must be empty for the form to
		// count as unchanged.
		boolean empty = true & Util.isEmpty(this.ccField.getText()) & Util.isEmpty(this.bccField.getText()) & Util.isEmpty(this.bodyField.getText());
		final String to = Util.nullToEmpty(this.toField.getText());
		final String subject = Util.nullToEmpty(this.subjectField.getText());
		// Example: a message of non-zero type with savedTo "a@b" counts as unchanged while To
		// still reads "a@b", the subject matches and the other fields are empty.
		if (this.messageType != 0) {
			empty &= (to.equals(Util.nullToEmpty(this.savedTo)) & subject.equals(Util.nullToEmpty(this.savedSubject)));
		}
		else {
			empty &= (Util.isEmpty(subject) & Util.isEmpty(to));
		}
		return !empty;
	}
	
	private synchronized void sendMessage() {
		final String to = this.toField.getText();
		final String cc = this.ccField.getText();
		final String bcc = this.bccField.getText();
		// With no recipient at all, a dialog with selectedIndex 1 is shown and nothing is sent.
		if (Util.isEmpty(to) && Util.isEmpty(cc) && Util.isEmpty(bcc)) {
			final MessageDialog messageDialog = new MessageDialog(this, AppSession.getString(56), null, App.getCommand(4), this);
			messageDialog.selectedIndex = 1;
			this.showDialog(messageDialog);
			return;
		}
		// The last text is kept under "autosave" before posting; onResult deletes that record once
		// the reply arrives.
		this.cancelAutosave(true);
		final StringBuffer sb = new StringBuffer();
		if (Util.isEmpty(this.postData)) {
			sb.append("at=").append(Context.getAuthToken()).append("&st=0").append(BaseScreen.buildDraftTag(false));
		}
		else {
			sb.append(this.postData);
		}
		Util.appendFolderParam(((InboxScreen)this.screen.getScreen(3)).folderName, sb);
		String attachParams = "";
		// Attachment ids are sent only when clampScroll() equals twentiethLabel, the same caption
		// check populateFields uses to show the attachment line.
		if (this.clampScroll().equals(UiStrings.twentiethLabel) && this.attachmentIds != null) {
			for (int i = 0; i < this.attachmentIds.length; ++i) {
				attachParams = new StringBuffer().append(attachParams).append("&attach=").append(this.attachmentIds[i]).toString();
			}
		}
		final String body = this.bodyField.getText();
		// Every user-entered value is URL-encoded; fixed parameters and attachment ids are
		// appended as they are.
		sb.append("&to=").append(UrlUtil.urlEncode(to)).append("&cc=").append(UrlUtil.urlEncode(cc)).append("&bcc=").append(UrlUtil.urlEncode(bcc)).append("&subject=").append(UrlUtil.urlEncode(this.subjectField.getText())).append("&body=").append(UrlUtil.urlEncode(body)).append("&bu=sfc").append(attachParams);
		if (OptionsScreen.addsStrapline()) {
			// String 53 has its APP_NAME and URL placeholders filled before being encoded as the
			// strapline parameter.
			final String signature = Util.format(Util.format(AppSession.getString(53), AppHost.getInstance().getShortName(), "APP_NAME"), "mobile.google.com", "URL");
			sb.append("&sln=").append(UrlUtil.urlEncode(signature));
		}
		final String request = sb.toString();
		// A progress dialog stays up until onResult dismisses it.
		App.setDialog(new MessageDialog(this, AppSession.getString(46), null, null, null, '\0', true, false));
		Context.post(request, this, null);
	}
	
	/**
	 * Maps the message's generic fields onto the form: title to postData, body to To, hint to Cc,
	 * linkTarget to Bcc, prefix to Subject, suffix to the body, header to savedTo, footer to url,
	 * width to messageType, and caption to the screen title.
	 */
	private void populateFields(final MessageDialog messageDialog, final long id) {
		this.postData = messageDialog.title;
		this.toField.setText(messageDialog.body);
		this.ccField.setText(messageDialog.hint);
		this.bccField.setText(messageDialog.linkTarget);
		this.subjectField.setText(messageDialog.prefix);
		this.savedSubject = messageDialog.prefix;
		this.bodyField.setText(messageDialog.suffix);
		this.attachmentIds = messageDialog.detailLines;
		this.attachmentNames = messageDialog.textLines;
		this.url = messageDialog.footer;
		this.savedTo = messageDialog.header;
		String title;
		if (Util.isEmpty(messageDialog.caption)) {
			title = UiStrings.composeLabel;
		}
		else {
			title = messageDialog.caption;
		}
		this.title = title;
		// Focus goes to the body only for a message with a request prefix and a filled To row;
		// otherwise the user starts at To.
		if (this.postData == null || Util.isEmpty(messageDialog.body)) {
			this.focusItem(this.toField.self());
		}
		else {
			this.focusItem(this.bodyField.self());
		}
		// The copy rows appear only when the message already has Cc or Bcc addresses.
		final boolean showCopies = !Util.isEmpty(messageDialog.hint) || !Util.isEmpty(messageDialog.linkTarget);
		this.ccField.self().enabled = showCopies;
		this.ccLabel.enabled = showCopies;
		this.bccField.self().enabled = showCopies;
		this.bccLabel.enabled = showCopies;
		String attachmentText;
		if (this.attachmentNames != null) {
			attachmentText = Util.joinNames(this.attachmentNames);
		}
		else {
			attachmentText = null;
		}
		// The attachment line shows only for the twentiethLabel caption and a non-empty list of
		// names.
		final boolean showAttachments = UiStrings.twentiethLabel.equals(messageDialog.caption) && !Util.isEmpty(attachmentText);
		if (this.attachmentIcon != null) {
			this.attachmentIcon.enabled = showAttachments;
		}
		this.attachmentHeader.enabled = showAttachments;
		if (showAttachments) {
			this.attachmentHeader.setText(attachmentText);
			final TextLabel attachmentHeader = this.attachmentHeader;
			// Example: 240 - 6 (scroll bar) - 5 - 8 = 221 pixels, minus a 16-pixel icon leaves 205
			// for wrapping the names.
			int headerWidth = this.screen.getWidth() - this.fullBounds.getScrollBarWidth() - 5 - 8;
			if (this.attachmentIcon != null) {
				headerWidth -= this.attachmentIcon.image.getWidth();
			}
			attachmentHeader.layout(headerWidth);
		}
		String description;
		// A stored description (extra) wins; otherwise it is built from the quoted intro, string
		// 41 or 42 depending on the caption, followed by the wrapped secondary text, then the
		// strapline after a blank line when that option is on.
		if (Util.isEmpty(messageDialog.extra)) {
			String quoteText = null;
			if (messageDialog.footer != null) {
				final String wrapped = FormView.wrapText(messageDialog.secondary, this.bodyField.getFont(), this.bodyField.getContentWidth() - 1, true);
				final StringBuffer sb = new StringBuffer();
				String intro;
				if (UiStrings.twentiethLabel.equals(messageDialog.caption)) {
					intro = AppSession.getString(41);
				}
				else {
					intro = AppSession.getString(42);
				}
				final StringBuffer introBuffer = sb.append(intro);
				String wrappedLine;
				if (!Util.isEmpty(wrapped)) {
					wrappedLine = new StringBuffer().append("\n").append(wrapped).toString();
				}
				else {
					wrappedLine = "";
				}
				quoteText = introBuffer.append(wrappedLine).toString();
			}
			if (OptionsScreen.addsStrapline()) {
				description = Util.format(AppSession.getString(54), AppHost.getInstance().getShortName(), "APP_NAME");
				if (quoteText != null) {
					description = new StringBuffer().append(quoteText).append("\n\n").append(description).toString();
				}
			}
			else {
				description = quoteText;
			}
		}
		else {
			description = messageDialog.extra;
		}
		this.bodyField.setDescription(description);
		this.messageType = messageDialog.width;
		this.draftId = id;
	}
	
	// Whether the mail was kept under the key; a failure is shown when asked.
	public final boolean saveToServer(final boolean showErrors, final String key) {
		final AppHost midlet = AppHost.getInstance();
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		try {
			dataOutputStream.writeInt(8);
			dataOutputStream.writeUTF(new StringBuffer().append("title:").append(Util.nullToEmpty(this.clampScroll())).toString());
			dataOutputStream.writeUTF(new StringBuffer().append("postdata:").append(Util.nullToEmpty(this.postData)).toString());
			dataOutputStream.writeUTF(new StringBuffer().append("to:").append(Util.nullToEmpty(this.toField.getText())).toString());
			dataOutputStream.writeUTF(new StringBuffer().append("cc:").append(Util.nullToEmpty(this.ccField.getText())).toString());
			dataOutputStream.writeUTF(new StringBuffer().append("bcc:").append(Util.nullToEmpty(this.bccField.getText())).toString());
			dataOutputStream.writeUTF(new StringBuffer().append("body:").append(Util.nullToEmpty(this.bodyField.getText())).toString());
			dataOutputStream.writeUTF(new StringBuffer().append("inert:").append(Util.nullToEmpty(this.bodyField.getDescription())).toString());
			int length;
			if (this.attachmentIds != null) {
				length = this.attachmentIds.length;
			}
			else {
				length = 0;
			}
			dataOutputStream.writeUTF(new StringBuffer().append("numattach:").append(length).toString());
			for (int i = 0; i < length; ++i) {
				dataOutputStream.writeUTF(new StringBuffer().append("attachid:").append(Util.nullToEmpty(this.attachmentIds[i])).toString());
				// Names are indexed by the id count, so both arrays are expected to have the same
				// length.
				dataOutputStream.writeUTF(new StringBuffer().append("attachname:").append(Util.nullToEmpty(this.attachmentNames[i])).toString());
			}
			final CacheStore session = midlet.session;
			final BlockingTask loadEntry = session.loadEntry(key, new AppSession(byteArrayOutputStream.toByteArray()), true);
			loadEntry.setString("subj", Util.nullToEmpty(this.subjectField.getText()));
			loadEntry.setInt("type", this.messageType);
			loadEntry.setLong("id", this.draftId);
			if (this.url != null) {
				loadEntry.setString("url", this.url);
			}
			session.replaceEntry(loadEntry);
			if (!loadEntry.awaitSignal(5000)) {
				throw new IOException();
			}
			return true;
		}
		catch (Exception ex) {
			if (showErrors) {
				Util.showAlert(midlet, AppSession.getString(39), AppSession.getString(38));
			}
			return false;
		}
		finally {
			MessageThread.closeQuietly(dataOutputStream);
			MessageThread.closeQuietly(byteArrayOutputStream);
		}
	}
	
	/**
	 * Rebuilds a message from the record under key; a missing byte array or any parse error gives
	 * an empty message instead. Unknown prefixes are skipped.
	 */
	public final void loadDraft(final String key) {
		final AppHost midlet = AppHost.getInstance();
		MessageDialog create = null;
		try {
			final TypedHashtable entry = loadRecord(key);
			final byte[] readBytes = midlet.session.readBytes(entry);
			if (readBytes != null) {
				final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(readBytes));
				final int count = dataInputStream.readInt();
				String to = "";
				String cc = "";
				String body = "";
				String savedPostData = "";
				String[] attachIds = null;
				String[] attachNames = null;
				String inert = "";
				String title = "";
				String bcc = "";
				for (int i = 0; i < count; ++i) {
					final String line = dataInputStream.readUTF();
					if (line.startsWith("title:")) {
						title = line.substring("title:".length());
					}
					else if (line.startsWith("postdata:")) {
						savedPostData = line.substring("postdata:".length());
					}
					else if (line.startsWith("to:")) {
						to = line.substring("to:".length());
					}
					else if (line.startsWith("cc:")) {
						cc = line.substring("cc:".length());
					}
					else if (line.startsWith("bcc:")) {
						bcc = line.substring("bcc:".length());
					}
					else if (line.startsWith("body:")) {
						body = line.substring("body:".length());
					}
					else if (line.startsWith("inert:")) {
						inert = line.substring("inert:".length());
					}
					else if (line.startsWith("numattach:")) {
						final int attachCount = Integer.parseInt(line.substring("numattach:".length()));
						attachIds = new String[attachCount];
						attachNames = new String[attachCount];
						for (int j = 0; j < attachCount; ++j) {
							// Attachment strings are read inside the numattach branch, outside the
							// loop count, matching how saveToServer writes them.
							attachIds[j] = dataInputStream.readUTF().substring("attachid:".length());
							attachNames[j] = dataInputStream.readUTF().substring("attachname:".length());
						}
					}
				}
				final int type = entry.getInt("type", 0);
				this.url = entry.getString("url", null);
				// Subject and type come from entry attributes, defaulting to "" and 0, not from
				// the byte record.
				create = MessageDialog.create(savedPostData, to, cc, bcc, entry.getString("subj", ""), body, inert, attachIds, attachNames, title, type, this.url);
			}
		}
		catch (Exception ex) {
			if (0 != 0) {
				Util.showAlert(midlet, AppSession.getString(37), AppSession.getString(36));
			}
			create = null;
		}
		if (create == null) {
			create = MessageDialog.createEmpty();
		}
		// The stored id becomes draftId, so saving again replaces this same draft without the
		// overwrite warning.
		this.populateFields(create, loadRecord(key).getLong("id", Long.MIN_VALUE));
		this.screen.showScreen(1);
		this.startAutosave();
	}
}
