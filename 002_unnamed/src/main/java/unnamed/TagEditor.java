/*
 * Keeps fifty replacement strings, an opening and a closing text for each of twenty-five HTML
 * tags, as static fields that start with built-in defaults. loadDelimiters and saveDelimiters keep
 * them as one record in the "delimiter" record store. An LCDUI list and text box let the user edit
 * them, and strip uses them to turn HTML into plain text. Control runs showTagList, then a
 * selection goes to showTagEditor, then OK goes to saveEditedText and back to showTagList. Back on
 * the list saves to the store and returns to the options menu. Four places must keep the same tag
 * order: list appends, both switches, and the field order in load and save.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import main.WMLEditor;

/**
 * One instance is the command listener for both the tag list and each text box, and commandAction
 * tells the two apart with instanceof List; all data lives in static fields.
 */
public final class TagEditor implements CommandListener {

        /**
         * List position of the tag text being edited, 0 to 49: an even index is a tag's opening
         * text and the next odd one its closing text, so 16 is <p> and 17 is </p>; it also
         * restores the list selection when the list is shown again.
         */
        public static int currentIndex = 0;
        /**
         * Replaced by a new object on each showTagList call and set to null when Back leaves the
         * list.
         */
        public static TagEditor instance = null;
        
        /**
         * These defaults stay in force until loadDelimiters reads stored values over them, and
         * they are what gets saved when no stored record can be read.
         */
        public static String openH1Text = "\n";
        public static String closeH1Text = "\n";

        public static String openH2Text = "\n";
        public static String closeH2Text = "\n";

        public static String openH3Text = "\n";
        public static String closeH3Text = "\n";

        public static String openH4Text = "\n";
        public static String closeH4Text = "\n";

        public static String openH5Text = "\n";
        public static String closeH5Text = "\n";

        public static String openH6Text = "\n";
        public static String closeH6Text = "\n";

        public static String openSpanText = "";
        public static String closeSpanText = "";

        public static String openBlockquoteText = "\n";
        public static String closeBlockquoteText = "\n";

        public static String openPText = "\n";
        public static String closePText = "";

        public static String openBrText = "\n";
        public static String closeBrText = "";

        public static String openOlText = "\n";
        public static String closeOlText = "\n";

        public static String openUlText = "\n";
        public static String closeUlText = "\n";

        public static String openLiText = "\n";
        public static String closeLiText = "";

        public static String openPreText = "\n";
        public static String closePreText = "\n";

        public static String openHrText = "\n";
        public static String closeHrText = "";

        public static String openTrText = "\n";
        public static String closeTrText = "\n";

        /**
         * With these defaults, "<td>a</td><td>b</td>" strips to " [a]  [b] ", two spaces between
         * cells because each close and open adds one.
         */
        public static String openTdText = " [";
        public static String closeTdText = "] ";

        public static String openThText = " [";
        public static String closeThText = " ]";

        public static String openCodeText = "\n";
        public static String closeCodeText = "\n";

        public static String openDlText = "\n";
        public static String closeDlText = "\n";

        public static String openDtText = "[";
        public static String closeDtText = "]\n";

        public static String openDdText = "";
        public static String closeDdText = "";

        /**
         * With these defaults, "<title>Home</title>" strips to "\n..::Home::..\n".
         */
        public static String openTitleText = "\n..::";
        public static String closeTitleText = "::..\n";

        /**
         * With these defaults, "<a href=x>Go</a>" strips to " [LINK: Go] "; the href value is
         * dropped, since strip keeps only the tag name.
         */
        public static String openAText = " [LINK: ";
        public static String closeAText = "] ";

        public static String openImgText = " [IMAGE: ";
        public static String closeImgText = "] ";

        // load HTML tag text
        public static final void loadDelimiters() {
                // Declared outside the try so the catch and finally blocks can close whatever
                // store was opened.
                RecordStore rs = null;
                try {
                        // load the rms
                        rs = RecordStore.openRecordStore("delimiter", false);
                        // Record ID 1 is the single record saveDelimiters adds to the newly
                        // created store.
                        byte[] data = rs.getRecord(1);
                        // parse out the data
                        ByteArrayInputStream bais = new ByteArrayInputStream(data);
                        DataInputStream input = new DataInputStream(bais);
						// The fifty reads must follow the exact write order in saveDelimiters,
						// since readUTF has only a length prefix and no field name. A record that
						// is too short throws EOFException, and the fields already read keep their
						// loaded values when the catch saves.
						openH1Text = input.readUTF();
						closeH1Text = input.readUTF();
						openH2Text = input.readUTF();
						closeH2Text = input.readUTF();
						openH3Text = input.readUTF();
						closeH3Text = input.readUTF();
						openH4Text = input.readUTF();
						closeH4Text = input.readUTF();
						openH5Text = input.readUTF();
						closeH5Text = input.readUTF();
						openH6Text = input.readUTF();
						closeH6Text = input.readUTF();
						openSpanText = input.readUTF();
						closeSpanText = input.readUTF();
						openBlockquoteText = input.readUTF();
						closeBlockquoteText = input.readUTF();
						openPText = input.readUTF();
						closePText = input.readUTF();
						openBrText = input.readUTF();
						closeBrText = input.readUTF();
						openOlText = input.readUTF();
						closeOlText = input.readUTF();
						openUlText = input.readUTF();
						closeUlText = input.readUTF();
						openLiText = input.readUTF();
						closeLiText = input.readUTF();
						openPreText = input.readUTF();
						closePreText = input.readUTF();
						openHrText = input.readUTF();
						closeHrText = input.readUTF();
						openTrText = input.readUTF();
						closeTrText = input.readUTF();
						openTdText = input.readUTF();
						closeTdText = input.readUTF();
						openThText = input.readUTF();
						closeThText = input.readUTF();
						openCodeText = input.readUTF();
						closeCodeText = input.readUTF();
						openDlText = input.readUTF();
						closeDlText = input.readUTF();
						openDtText = input.readUTF();
						closeDtText = input.readUTF();
						openDdText = input.readUTF();
						closeDdText = input.readUTF();
						openTitleText = input.readUTF();
						closeTitleText = input.readUTF();
						openAText = input.readUTF();
						closeAText = input.readUTF();
						openImgText = input.readUTF();
						closeImgText = input.readUTF();
                        // close the input stream
                        input.close();
                        bais.close();
                } catch (Exception e) {
                        // The store is closed here and again in finally, which still runs after
                        // the return below; the second close's exception is swallowed.
                        try {
                                if (rs != null) {
                                        rs.closeRecordStore();
                                }
                        } catch (Exception any) {
                        }
                        // failed to read, use default values
                        saveDelimiters();
                        return;
                } finally {
                        try {
                                if (rs != null) {
                                        rs.closeRecordStore();
                                }
                        } catch (Exception any) {
                        }
                }
        }

        // save HTML tag text
        public static final void saveDelimiters() {
                // Starts as null so finally skips closing when openRecordStore itself fails.
                RecordStore rs = null;
                try {
                        // Deleting first leaves a single record in a fresh store, so its ID is 1
                        // as loadDelimiters expects; the exception thrown when no store exists yet
                        // is ignored.
                        RecordStore.deleteRecordStore("delimiter");
                } catch (Exception e) {
                }
                try {
                        // Passing true creates the store that was just deleted.
                        rs = RecordStore.openRecordStore("delimiter", true);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream output = new DataOutputStream(baos);
						// Each writeUTF puts a two-byte length and the modified UTF-8 bytes, in
						// the order loadDelimiters reads them back; strings from the editor are at
						// most 50 characters, far under writeUTF's 65535-byte limit.
						output.writeUTF(openH1Text);
						output.writeUTF(closeH1Text);
						output.writeUTF(openH2Text);
						output.writeUTF(closeH2Text);
						output.writeUTF(openH3Text);
						output.writeUTF(closeH3Text);
						output.writeUTF(openH4Text);
						output.writeUTF(closeH4Text);
						output.writeUTF(openH5Text);
						output.writeUTF(closeH5Text);
						output.writeUTF(openH6Text);
						output.writeUTF(closeH6Text);
						output.writeUTF(openSpanText);
						output.writeUTF(closeSpanText);
						output.writeUTF(openBlockquoteText);
						output.writeUTF(closeBlockquoteText);
						output.writeUTF(openPText);
						output.writeUTF(closePText);
						output.writeUTF(openBrText);
						output.writeUTF(closeBrText);
						output.writeUTF(openOlText);
						output.writeUTF(closeOlText);
						output.writeUTF(openUlText);
						output.writeUTF(closeUlText);
						output.writeUTF(openLiText);
						output.writeUTF(closeLiText);
						output.writeUTF(openPreText);
						output.writeUTF(closePreText);
						output.writeUTF(openHrText);
						output.writeUTF(closeHrText);
						output.writeUTF(openTrText);
						output.writeUTF(closeTrText);
						output.writeUTF(openTdText);
						output.writeUTF(closeTdText);
						output.writeUTF(openThText);
						output.writeUTF(closeThText);
						output.writeUTF(openCodeText);
						output.writeUTF(closeCodeText);
						output.writeUTF(openDlText);
						output.writeUTF(closeDlText);
						output.writeUTF(openDtText);
						output.writeUTF(closeDtText);
						output.writeUTF(openDdText);
						output.writeUTF(closeDdText);
						output.writeUTF(openTitleText);
						output.writeUTF(closeTitleText);
						output.writeUTF(openAText);
						output.writeUTF(closeAText);
						output.writeUTF(openImgText);
						output.writeUTF(closeImgText);
                        // save the record
                        byte[] data = baos.toByteArray();
                        // All fields go in one byte array and one record rather than one record
                        // per field.
                        rs.addRecord(data, 0, data.length);
                        // close output stream
                        output.close();
                        baos.close();
                } catch (Exception e) {
                        // failed to write, try again next time... oh well!
                        return;
                } finally {
                        // If writing failed after the delete, the store may be missing or hold no
                        // record; the next loadDelimiters then fails and falls back to saving the
                        // in-memory values.
                        try {
                                if (rs != null) {
                                        rs.closeRecordStore();
                                }
                        } catch (Exception any) {
                        }
                }
        }

        // display a list of all HTML tags
        public static final void showTagList() {
          // The listener is created before the list so it can be attached below.
          instance = new TagEditor();
                // An IMPLICIT list fires List.SELECT_COMMAND when an item is chosen, which
                // commandAction treats like OK.
                List list = new List(Strings.get(76), List.IMPLICIT);
                // The append order sets the index mapping: tag k (from 0) gets list index 2k for
                // its opening text and 2k+1 for its closing text, which showTagEditor and
                // saveEditedText decode with the same numbers.
                list.append("<h1>", null);
                list.append("</h1>", null);
                list.append("<h2>", null);
                list.append("</h2>", null);
                list.append("<h3>", null);
                list.append("</h3>", null);
                list.append("<h4>", null);
                list.append("</h4>", null);
                list.append("<h5>", null);
                list.append("</h5>", null);
                list.append("<h6>", null);
                list.append("</h6>", null);
                list.append("<span>", null);
                list.append("</span>", null);
                list.append("<blockquote>", null);
                list.append("</blockquote>", null);
                list.append("<p>", null);
                list.append("</p>", null);
                list.append("<br>", null);
                list.append("</br>", null);
                list.append("<ol>", null);
                list.append("</ol>", null);
                list.append("<ul>", null);
                list.append("</ul>", null);
                list.append("<li>", null);
                list.append("</li>", null);
                list.append("<pre>", null);
                list.append("</pre>", null);
                list.append("<hr>", null);
                list.append("</hr>", null);
                list.append("<tr>", null);
                list.append("</tr>", null);
                list.append("<td>", null);
                list.append("</td>", null);
                list.append("<th>", null);
                list.append("</th>", null);
                list.append("<code>", null);
                list.append("</code>", null);
                list.append("<dl>", null);
                list.append("</dl>", null);
                list.append("<dt>", null);
                list.append("</dt>", null);
                list.append("<dd>", null);
                list.append("</dd>", null);
                list.append("<title>", null);
                list.append("</title>", null);
                list.append("<a>", null);
                list.append("</a>", null);
                list.append("<img>", null);
                list.append("</img>", null);
                // Puts the highlight back on the last edited entry; currentIndex is 0 on first
                // use.
                list.setSelectedIndex(currentIndex, true);
                // Strings.get(14) labels this BACK command and also the Back command on the text
                // boxes.
                list.addCommand(new Command(Strings.get(14), Command.BACK, 1));
                list.setCommandListener(instance);
                WMLEditor.DISPLAY.setCurrent(list);
        }

        // handle events for the HTML tag list
        public final void commandAction(Command cmd, Displayable disp) {
                // This branch handles both the implicit list selection and the OK command added to
                // each text box; the single | evaluates both sides, so getCommandType is called
                // even for SELECT_COMMAND.
                if ((cmd == List.SELECT_COMMAND) | (cmd.getCommandType() == Command.OK)) {

                        // called from the HTML tag list
                        if (disp instanceof List) {
                                // The selected index is the list position 0 to 49, passed on
                                // unchanged as the tag text index.
                                int itemLocation = ((List) disp).getSelectedIndex();
                                showTagEditor(itemLocation);
                                return;
                        } else {
                                // save the text in the edit box
                                saveEditedText();
                                showTagList();
                                return;
                        }
                }
                // Any command that is not a selection or OK is treated as Back; on the list it
                // persists all edits and leaves.
                if (disp instanceof List) { // back button while on HTML tag list
                        // Dropping the reference lets the next showTagList start with a new
                        // listener.
                        instance = null;
                        // Saving happens only here, so edits made since the last save are stored
                        // only when the user leaves the list this way.
                        saveDelimiters();
                        OptionsMenu.showMainMenu();
                        return;
                }
                // back button while in an individual tag text editor
                showTagList();
        }

        // edit the text associated with this HTML tag
        public static final void showTagEditor(int itemLocation) {
          // Stored before building the screen so saveEditedText and the next showTagList know
          // which entry was opened.
          currentIndex = itemLocation;
          Displayable screen = null;
          switch(currentIndex) {
            // Each text box limits input to 50 characters of any kind; TextBox rejects initial
            // text longer than its maximum size with IllegalArgumentException, and all defaults
            // are well under 50.
            case 0: screen = new TextBox("<h1>", openH1Text, 50, TextField.ANY);
                            break;
                        case 1: screen = new TextBox("</h1>", closeH1Text, 50, TextField.ANY);
                            break;
                        case 2: screen = new TextBox("<h2>", openH2Text, 50, TextField.ANY);
                            break;
                        case 3: screen = new TextBox("</h2>", closeH2Text, 50, TextField.ANY);
                            break;
                        case 4: screen = new TextBox("<h3>", openH3Text, 50, TextField.ANY);
                            break;
                        case 5: screen = new TextBox("</h3>", closeH3Text, 50, TextField.ANY);
                            break;
                        case 6: screen = new TextBox("<h4>", openH4Text, 50, TextField.ANY);
                            break;
                        case 7: screen = new TextBox("</h4>", closeH4Text, 50, TextField.ANY);
                            break;
                        case 8: screen = new TextBox("<h5>", openH5Text, 50, TextField.ANY);
                            break;
                        case 9: screen = new TextBox("</h5>", closeH5Text, 50, TextField.ANY);
                            break;
                        case 10: screen = new TextBox("<h6>", openH6Text, 50, TextField.ANY);
                            break;
                        case 11: screen = new TextBox("</h6>", closeH6Text, 50, TextField.ANY);
                            break;
                        case 12: screen = new TextBox("<span>", openSpanText, 50, TextField.ANY);
                            break;
                        case 13: screen = new TextBox("</span>", closeSpanText, 50, TextField.ANY);
                            break;
                        case 14: screen = new TextBox("<blockquote>", openBlockquoteText, 50, TextField.ANY);
                            break;
                        case 15: screen = new TextBox("</blockquote>", closeBlockquoteText, 50, TextField.ANY);
                            break;
                        case 16: screen = new TextBox("<p>", openPText, 50, TextField.ANY);
                            break;
                        case 17: screen = new TextBox("</p>", closePText, 50, TextField.ANY);
                            break;
                        case 18: screen = new TextBox("<br>", openBrText, 50, TextField.ANY);
                            break;
                        case 19: screen = new TextBox("</br>", closeBrText, 50, TextField.ANY);
                            break;
                        case 20: screen = new TextBox("<ol>", openOlText, 50, TextField.ANY);
                            break;
                        case 21: screen = new TextBox("</ol>", closeOlText, 50, TextField.ANY);
                            break;
                        case 22: screen = new TextBox("<ul>", openUlText, 50, TextField.ANY);
                            break;
                        case 23: screen = new TextBox("</ul>", closeUlText, 50, TextField.ANY);
                            break;
                        case 24: screen = new TextBox("<li>", openLiText, 50, TextField.ANY);
                            break;
                        case 25: screen = new TextBox("</li>", closeLiText, 50, TextField.ANY);
                            break;
                        case 26: screen = new TextBox("<pre>", openPreText, 50, TextField.ANY);
                            break;
                        case 27: screen = new TextBox("</pre>", closePreText, 50, TextField.ANY);
                            break;
                        case 28: screen = new TextBox("<hr>", openHrText, 50, TextField.ANY);
                            break;
                        case 29: screen = new TextBox("</hr>", closeHrText, 50, TextField.ANY);
                            break;
                        case 30: screen = new TextBox("<tr>", openTrText, 50, TextField.ANY);
                            break;
                        case 31: screen = new TextBox("</tr>", closeTrText, 50, TextField.ANY);
                            break;
                        case 32: screen = new TextBox("<td>", openTdText, 50, TextField.ANY);
                            break;
                        case 33: screen = new TextBox("</td>", closeTdText, 50, TextField.ANY);
                            break;
                        case 34: screen = new TextBox("<th>", openThText, 50, TextField.ANY);
                            break;
                        case 35: screen = new TextBox("</th>", closeThText, 50, TextField.ANY);
                            break;
                        case 36: screen = new TextBox("<code>", openCodeText, 50, TextField.ANY);
                            break;
                        case 37: screen = new TextBox("</code>", closeCodeText, 50, TextField.ANY);
                            break;
                        case 38: screen = new TextBox("<dl>", openDlText, 50, TextField.ANY);
                            break;
                        case 39: screen = new TextBox("</dl>", closeDlText, 50, TextField.ANY);
                            break;
                        case 40: screen = new TextBox("<dt>", openDtText, 50, TextField.ANY);
                            break;
                        case 41: screen = new TextBox("</dt>", closeDtText, 50, TextField.ANY);
                            break;
                        case 42: screen = new TextBox("<dd>", openDdText, 50, TextField.ANY);
                            break;
                        case 43: screen = new TextBox("</dd>", closeDdText, 50, TextField.ANY);
                            break;
                        case 44: screen = new TextBox("<title>", openTitleText, 50, TextField.ANY);
                            break;
                        case 45: screen = new TextBox("</title>", closeTitleText, 50, TextField.ANY);
                            break;
                        case 46: screen = new TextBox("<a>", openAText, 50, TextField.ANY);
                            break;
                        case 47: screen = new TextBox("</a>", closeAText, 50, TextField.ANY);
                            break;
                        case 48: screen = new TextBox("<img>", openImgText, 50, TextField.ANY);
                            break;
                        case 49: screen = new TextBox("</img>", closeImgText, 50, TextField.ANY);
                            break;
          }
          // OK has priority 0 and Back priority 1, so the device may offer OK more prominently.
          screen.addCommand(new Command(Strings.get(11), Command.OK, 0));
                screen.addCommand(new Command(Strings.get(14), Command.BACK, 1));
                // Uses the instance set by showTagList, so showTagList must have run before this.
                screen.setCommandListener(instance);
                WMLEditor.DISPLAY.setCurrent(screen);
        }

      // save the edited tag text
      public static final void saveEditedText() {
        // Reads from whatever is on screen and casts it, so this must run while the editor text
        // box is still the current displayable, as commandAction ensures.
        TextBox tb = (TextBox)WMLEditor.DISPLAY.getCurrent();
        // Same index mapping as showTagEditor; each case stores the text and returns at once.
        switch(currentIndex) {
          case 0: openH1Text = tb.getString();
                            return;
                        case 1: closeH1Text = tb.getString();
                            return;
                        case 2: openH2Text = tb.getString();
                            return;
                        case 3: closeH2Text = tb.getString();
                            return;
                        case 4: openH3Text = tb.getString();
                            return;
                        case 5: closeH3Text = tb.getString();
                            return;
                        case 6: openH4Text = tb.getString();
                            return;
                        case 7: closeH4Text = tb.getString();
                            return;
                        case 8: openH5Text = tb.getString();
                            return;
                        case 9: closeH5Text = tb.getString();
                            return;
                        case 10: openH6Text = tb.getString();
                            return;
                        case 11: closeH6Text = tb.getString();
                            return;
                        case 12: openSpanText = tb.getString();
                            return;
                        case 13: closeSpanText = tb.getString();
                            return;
                        case 14: openBlockquoteText = tb.getString();
                            return;
                        case 15: closeBlockquoteText = tb.getString();
                            return;
                        case 16: openPText = tb.getString();
                            return;
                        case 17: closePText = tb.getString();
                            return;
                        case 18: openBrText = tb.getString();
                            return;
                        case 19: closeBrText = tb.getString();
                            return;
                        case 20: openOlText = tb.getString();
                            return;
                        case 21: closeOlText = tb.getString();
                            return;
                        case 22: openUlText = tb.getString();
                            return;
                        case 23: closeUlText = tb.getString();
                            return;
                        case 24: openLiText = tb.getString();
                            return;
                        case 25: closeLiText = tb.getString();
                            return;
                        case 26: openPreText = tb.getString();
                            return;
                        case 27: closePreText = tb.getString();
                            return;
                        case 28: openHrText = tb.getString();
                            return;
                        case 29: closeHrText = tb.getString();
                            return;
                        case 30: openTrText = tb.getString();
                            return;
                        case 31: closeTrText = tb.getString();
                            return;
                        case 32: openTdText = tb.getString();
                            return;
                        case 33: closeTdText = tb.getString();
                            return;
                        case 34: openThText = tb.getString();
                            return;
                        case 35: closeThText = tb.getString();
                            return;
                        case 36: openCodeText = tb.getString();
                            return;
                        case 37: closeCodeText = tb.getString();
                            return;
                        case 38: openDlText = tb.getString();
                            return;
                        case 39: closeDlText = tb.getString();
                            return;
                        case 40: openDtText = tb.getString();
                            return;
                        case 41: closeDtText = tb.getString();
                            return;
                        case 42: openDdText = tb.getString();
                            return;
                        case 43: closeDdText = tb.getString();
                            return;
                        case 44: openTitleText = tb.getString();
                            return;
                        case 45: closeTitleText = tb.getString();
                            return;
                        case 46: openAText = tb.getString();
                            return;
                        case 47: closeAText = tb.getString();
                            return;
                        case 48: openImgText = tb.getString();
                            return;
                        case 49: closeImgText = tb.getString();
                            return;
        }
      }



      // The text with each tag of the list replaced by its open or close text
      // (both for a tag that closes itself), and any other tag left out.
      public static final String strip(String html) {
        // The three arrays are parallel: tags[t], open[t] and close[t] belong together, and tag t
        // matches list indexes 2t and 2t+1, so "p" at t=8 matches list entries 16 and 17.
        String[] tags = { "h1", "h2", "h3", "h4", "h5", "h6", "span", "blockquote", "p", "br",
                          "ol", "ul", "li", "pre", "hr", "tr", "td", "th", "code", "dl", "dt", "dd",
                          "title", "a", "img" };
        // The arrays copy the field values at call time, so edits saved later do not affect a
        // strip already running.
        String[] open = { openH1Text, openH2Text, openH3Text, openH4Text, openH5Text, openH6Text,
                          openSpanText, openBlockquoteText, openPText, openBrText, openOlText,
                          openUlText, openLiText, openPreText, openHrText, openTrText, openTdText,
                          openThText, openCodeText, openDlText, openDtText, openDdText,
                          openTitleText, openAText, openImgText };
        String[] close = { closeH1Text, closeH2Text, closeH3Text, closeH4Text, closeH5Text, closeH6Text,
                          closeSpanText, closeBlockquoteText, closePText, closeBrText, closeOlText,
                          closeUlText, closeLiText, closePreText, closeHrText, closeTrText, closeTdText,
                          closeThText, closeCodeText, closeDlText, closeDtText, closeDdText,
                          closeTitleText, closeAText, closeImgText };
        // Each pass copies the text before the next tag, swaps the tag for its replacement and
        // moves i past the closing '>'. With defaults, "<h1>Hi</h1><p>x" becomes "\nHi\n\nx".
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < html.length()) {
          // When no '<' is left, start is -1 and end is forced to -1 as well, so both cases fall
          // into the copy-the-rest branch.
          int start = html.indexOf('<', i);
          int end = start < 0 ? -1 : html.indexOf('>', start);
          // A '<' with no later '>' is kept as text: "a<b" comes out unchanged as "a<b".
          if (end < 0) {
            out.append(html.substring(i));
            break;
          }
          // Text between tags is copied unchanged; character entities such as &amp; are not
          // decoded here.
          out.append(html.substring(i, start));
          // Lowercasing makes names match regardless of case; the tag content still includes
          // attributes and any trailing slash.
          String tag = html.substring(start + 1, end).toLowerCase();
          boolean closing = tag.startsWith("/");
          // For a closing tag the scan starts after the slash; it stops at whitespace or '/', so
          // "</TD >" gives tag "/td " and name "td".
          int nameEnd = closing ? 1 : 0;
          while (nameEnd < tag.length() && " \t\r\n/".indexOf(tag.charAt(nameEnd)) < 0) nameEnd++;
          // For "<BR/>" the tag is "br/", the scan stops at the slash, and the name is "br".
          String name = tag.substring(closing ? 1 : 0, nameEnd);
          // Names in tags are unique, so at most one entry matches; a tag not in the list, such as
          // "<div>", adds nothing to the output.
          for (int t = 0; t < tags.length; t++) {
            if (tags[t].equals(name)) {
              // A closing tag gets its close text and an opening tag its open text, so "</td>"
              // adds "] " with the defaults.
              out.append(closing ? close[t] : open[t]);
              // A self-closing tag such as "<br/>" gets open then close text, "\n" plus "" with
              // the defaults.
              if (!closing && tag.endsWith("/")) out.append(close[t]);
            }
          }
          // Continues just after this '>'; an empty input skips the loop and returns an empty
          // string.
          i = end + 1;
        }
        return out.toString();
      }
}
