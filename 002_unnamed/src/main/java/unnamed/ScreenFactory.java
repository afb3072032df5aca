/*
 * Builds the main menu afresh on each create so the names of the open documents are current, and
 * sends every choice to one shared listener. The first five items are fixed actions; from index 5
 * on, each item maps to the document at that position in AppSettings.screens.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import main.WMLEditor;

// The main menu: a new document, open a file, the recent files, the options,
// exit, and then the documents open, each of which it shows when chosen.
public final class ScreenFactory implements CommandListener {

    /**
     * The listener that create gives every menu: the last ScreenFactory constructed.
     */
    private static ScreenFactory instance = null;

    public ScreenFactory() {
        ScreenFactory.instance = this;
    }

    public static final Displayable create() {
        List menu = new List(Strings.get(0), List.IMPLICIT);
        menu.append(Strings.get(1), null);
        menu.append(Strings.get(16), null);
        menu.append(Strings.get(7), null);
        menu.append(Strings.get(39), null);
        menu.append(Strings.get(51), null);
        // Documents follow the five fixed items in the order of screens, so item 5 is element 0.
        for( int i = 0; i < AppSettings.screens.size(); i++ )
            menu.append(((AppSettings)AppSettings.screens.elementAt(i)).getName(), null);
        menu.setCommandListener(ScreenFactory.instance);
        return menu;
    }

    public final void commandAction( Command c, Displayable d ) {
        int index = ((List)d).getSelectedIndex();
        switch( index ) {
        case 0: WMLEditor.DISPLAY.setCurrent(new AppSettings()); break;
        case 1: new FileLoader(); break;
        case 2: History.show(); break;
        case 3: OptionsMenu.showMainMenu(); break;
        case 4: WMLEditor.exit(); break;
        default:
            // index - 5 undoes that offset: item 7 shows the third open document.
            WMLEditor.DISPLAY.setCurrent((AppSettings)AppSettings.screens.elementAt(index - 5));
        }
    }
}
