package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

// A list that remembers a character code for each item,
// so the code of the selected item can be looked up.

public final class CodedList extends List {

        private Vector codes = new Vector();

        public CodedList(String title) {
                super(title, List.IMPLICIT);
        }

        public final void addItem(String stringPart, char code) {
                addItem(stringPart, null, code);
        }

        public final void addItem(String stringPart, Image imagePart, char code) {
                append(stringPart, imagePart);
                codes.addElement(new Character(code));
        }

        public final char getSelectedCode() {
                int index = getSelectedIndex();
                return ((Character) codes.elementAt(index)).charValue();
        }
}
