/*
 * Shows each open document as a full-screen canvas: a TextBuffer wrapped into rows for the current
 * font and width, painted under a title bar with a text cursor. The static fields hold the look
 * shared by all documents (colours, font, rotation) and the list of open documents with the index
 * of the one in use, which the constructor, activate, showNotify and hotkey slot 13 keep in step.
 * Keys go through KeyScreen's hotkey lookup into run. run moves the cursor under the text's lock
 * and, only for documents still in the list, edits text, opens the line box, switches documents or
 * reloads the file. load must run before any document is built, because the constructor adds the
 * static commands, and line edits made in the TextBox come back through commandAction.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import main.WMLEditor;

// The editor: a document on the screen, in the colours, font and rotation of the
// settings it keeps. The hotkeys run its functions; the directions move the cursor.
public class AppSettings extends KeyScreen implements CommandListener {

    /**
     * Colours used by every document: primaryColor fills the title bar and draws the text and
     * cursor, while secondaryColor fills the page and draws the title.
     */
    public static int       primaryColor   = 0;
    public static int       secondaryColor = 0;
    public static Font      font           = null;
    /**
     * A transform step from 0 to 7, advanced by hotkey slot 15 and used by paint only on MIDP 2
     * devices.
     */
    public static byte      rotation       = 0;

    // The documents open, and the one in use.
    public static Vector    screens        = new Vector();
    /**
     * Each close through activate adjusts this index, and it is held at 0 when the list becomes
     * empty.
     */
    public static int       screenIndex    = 0;

    // Menu, Save, Save as, Edit, Preview, Options and Close.
    public static Command   cmdOne, cmdTwo, cmdThree, cmdFour, cmdFive, cmdSix, cmdSeven;

    /**
     * paintScreen, run and edit lock on this object, the same monitor the TextBuffer's
     * synchronized methods use, so an insert or delete can't run while a paint holds it.
     */
    public TextBuffer       text           = new TextBuffer();
    private String          fileName       = null;
    private char[]          title          = null;
    /**
     * An offset into text from 0 to text.length; the cursor line is drawn just before the char at
     * this offset.
     */
    private int             cursor         = 0;
    // The rows the text is broken into, the first one shown, how many fit.
    private int[]           rows           = new int[64];
    private int             rowCount       = 0;
    private int             top            = 0;
    private int             visible        = 1;
    /**
     * The width the rows were last built for; -1 marks them stale, so each change of text or
     * settings sets it and the next paint or key lays the text out again.
     */
    private int             laidOut        = -1;
    // The line the edit box replaces, or -1 when it inserts.
    private int             lineStart      = -1;
    /**
     * The offset of the '\n' that ends the line, or text.length for the last line, so the replaced
     * range leaves the '\n' in place.
     */
    private int             lineEnd        = -1;

    // Black text on white in the default font.
    public static final void prepare() {
        AppSettings.primaryColor   = 0x000000;
        AppSettings.secondaryColor = 0xFFFFFF;
        AppSettings.font           = Font.getDefaultFont();
        AppSettings.rotation       = 0;
    }

    /**
     * The command labels are read from Strings at this moment, so texts loaded later don't change
     * them.
     */
    public static final void load() {
        AppSettings.prepare();
        AppSettings.cmdOne   = new Command(Strings.get(0), Command.SCREEN, 1);
        AppSettings.cmdTwo   = new Command(Strings.get(2), Command.SCREEN, 2);
        AppSettings.cmdThree = new Command(Strings.get(3), Command.SCREEN, 3);
        AppSettings.cmdFour  = new Command(Strings.get(4), Command.SCREEN, 4);
        AppSettings.cmdFive  = new Command(Strings.get(5), Command.SCREEN, 5);
        AppSettings.cmdSix   = new Command(Strings.get(39), Command.SCREEN, 6);
        AppSettings.cmdSeven = new Command(Strings.get(6), Command.SCREEN, 7);
    }

    // The documents take the font, colours and rotation now set.
    public static final void apply() {
        // Clearing laidOut makes the next paint lay out again with the new font; only documents in
        // screens are reached, so a preview keeps its old rows.
        for( int i = 0; i < AppSettings.screens.size(); i++ ) {
            AppSettings screen = (AppSettings)AppSettings.screens.elementAt(i);
            screen.laidOut = -1;
            screen.repaint();
        }
    }

    // A new document, the one in use.
    public AppSettings() {
        // Each new canvas joins screens and becomes the one in use, a preview included; preview
        // then takes it out again with activate.
        super();
        this.addCommand(AppSettings.cmdOne);
        this.addCommand(AppSettings.cmdTwo);
        this.addCommand(AppSettings.cmdThree);
        this.addCommand(AppSettings.cmdFour);
        if( WMLEditor.PREVIEW ) this.addCommand(AppSettings.cmdFive);
        this.addCommand(AppSettings.cmdSix);
        this.addCommand(AppSettings.cmdSeven);
        this.setCommandListener(this);
        AppSettings.screens.addElement(this);
        AppSettings.screenIndex = AppSettings.screens.size() - 1;
    }

    // Closes the document: it leaves the documents open, the screen shown stays.
    public final void activate() {
        // A document not in the list is left alone, so closing twice does nothing the second time.
        int i = AppSettings.screens.indexOf(this);
        if( i < 0 ) return;
        AppSettings.screens.removeElementAt(i);
        // Keeps the index on the same document where it can: with [A, B, C] and index 2, closing B
        // (i = 1) gives [A, C] and index 1, still C; closing C itself gives 2 >= 2, so index 1, B.
        if( AppSettings.screenIndex > i || AppSettings.screenIndex >= AppSettings.screens.size() )
            AppSettings.screenIndex--;
        if( AppSettings.screenIndex < 0 ) AppSettings.screenIndex = 0;
    }

    /**
     * Whichever way a document comes on screen, it becomes the one in use; a preview, not being in
     * the list, leaves the index as it was.
     */
    protected final void showNotify() {
        int i = AppSettings.screens.indexOf(this);
        if( i >= 0 ) AppSettings.screenIndex = i;
    }

    public final void setFileName( String fileName ) {
        this.fileName = fileName;
        this.repaint();
    }

    public final void setTitle( char[] title ) {
        this.title = title;
        this.repaint();
    }

    // The title, else the name of the file, else "Untitled".
    public final String getName() {
        if( this.title != null ) return new String(this.title);
        // Only the part after the last '/'; a name with no '/' gives lastIndexOf -1 and so the
        // whole name.
        if( this.fileName != null ) return this.fileName.substring(this.fileName.lastIndexOf('/') + 1);
        return Strings.get(15);
    }

    public final void appendChars( char[] c, int offset, int count ) {
        // Appends at the end and leaves the cursor where it was.
        this.text.insert(this.text.length, c, offset, count);
        this.laidOut = -1;
        this.repaint();
    }

    public final void paint( Graphics g ) {
        // The rotated path needs MIDP 2; on older devices, or at rotation 0, the canvas is painted
        // straight.
        if( AppSettings.rotation != 0 && WMLEditor.ISMIDP2 )
            new SpriteRotator().paintTransformed(g, AppSettings.rotation, this);
        else
            this.paintScreen(g, this.getWidth(), this.getHeight());
    }

    // Paints the title and the rows of text around the cursor on a w x h screen.
    public final void paintScreen( Graphics g, int w, int h ) {
        Font f  = AppSettings.font;
        int  lh = f.getHeight();
        g.setFont(f);
        g.setColor(AppSettings.secondaryColor);
        g.fillRect(0, 0, w, h);
        g.setColor(AppSettings.primaryColor);
        // The title bar is one font height plus 2 pixels high, and the text rows start just below
        // it at y = lh + 2.
        g.fillRect(0, 0, w, lh + 2);
        g.setColor(AppSettings.secondaryColor);
        g.drawString(this.getName(), 2, 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(AppSettings.primaryColor);
        synchronized( this.text ) {
            // Width w - 4 leaves a 2-pixel margin on each side; layout returns at once when the
            // width matches laidOut.
            this.layout(f, w - 4);
            // Rows that fit under the title, at least 1: with h 160 and lh 16, (160 - 18) / 16 =
            // 8.
            this.visible = Math.max(1, (h - lh - 2) / lh);
            int row = this.rowOf(this.cursor);
            // Scrolls top just enough to keep the cursor row shown: cursor on row 10, top 0 and 8
            // visible sets top to 10 - 8 + 1 = 3.
            if( row < this.top ) this.top = row;
            if( row >= this.top + this.visible ) this.top = row - this.visible + 1;
            for( int r = this.top; r < this.rowCount && r < this.top + this.visible; r++ ) {
                int y = lh + 2 + (r - this.top) * lh;
                g.drawChars(this.text.chars, this.rows[r], this.rowEnd(r) - this.rows[r], 2, y,
                            Graphics.TOP | Graphics.LEFT);
                if( r == row ) {
                    // The cursor's x is the width of the chars from the row start to the cursor,
                    // plus the 2-pixel margin.
                    int x = 2 + f.charsWidth(this.text.chars, this.rows[r], this.cursor - this.rows[r]);
                    g.drawLine(x, y, x, y + lh - 1);
                }
            }
        }
    }

    // Breaks the text into rows: at each '\n', and after the last space that fits the width.
    private final void layout( Font f, int width ) {
        // Rows are cached by width, and every change to the text resets laidOut, so a matching
        // width means the rows still hold.
        if( this.laidOut == width ) return;
        char[] c = this.text.chars;
        // x is the pixel width of the row so far; space is the index just after the last space
        // seen, where a wrap may break.
        int start = 0, x = 0, space = -1;
        this.rowCount = 0;
        for( int i = 0; i < this.text.length; i++ ) {
            if( c[i] == '\n' ) {
                this.addRow(start);
                start = i + 1;
                x = 0;
                continue;
            }
            x += f.charWidth(c[i]);
            // i > start keeps at least one char on each row, so a char wider than the whole width
            // still moves the layout on.
            if( x > width && i > start ) {
                this.addRow(start);
                // Breaks after the last space in this row, else before the overflowing char, then
                // recounts x from the new start through i; for "ab cd" at a width of four equal
                // chars, 'd' overflows, space is 3, so the next row starts at 3 with x the width
                // of "cd".
                start = space > start ? space : i;
                x = f.charsWidth(c, start, i + 1 - start);
            }
            if( c[i] == ' ' ) space = i + 1;
        }
        // The last row is always added, so an empty text or one ending in '\n' still gives a row
        // for the cursor.
        this.addRow(start);
        this.laidOut = width;
    }

    private final void addRow( int start ) {
        // The row array doubles when full: 64, then 128, and so on.
        if( this.rowCount == this.rows.length ) {
            int[] grown = new int[this.rowCount * 2];
            System.arraycopy(this.rows, 0, grown, 0, this.rowCount);
            this.rows = grown;
        }
        this.rows[this.rowCount++] = start;
    }

    private final int rowOf( int position ) {
        // Walks back from the last row to the first whose start is not past position, so an offset
        // on a wrap boundary belongs to the later row and anything else falls to row 0 at worst.
        int r = this.rowCount - 1;
        while( r > 0 && this.rows[r] > position ) r--;
        return r;
    }

    // Where a row ends, before its '\n'.
    private final int rowEnd( int r ) {
        int end = r + 1 < this.rowCount ? this.rows[r + 1] : this.text.length;
        // Wrapped rows end where the next begins, with no '\n' to drop; end > rows[r] keeps an
        // empty last row from reading the char before its start.
        if( end > this.rows[r] && this.text.chars[end - 1] == '\n' ) end--;
        return end;
    }

    // The cursor to the same column of another row.
    private final void toRow( int r ) {
        // Keeps the offset from the row start, clamped to the target row's end after r is clamped
        // to the rows that exist: 5 chars in, moving to a 2-char row lands at that row's end.
        int row = this.rowOf(this.cursor);
        r = Math.max(0, Math.min(this.rowCount - 1, r));
        this.cursor = Math.min(this.rows[r] + this.cursor - this.rows[row], this.rowEnd(r));
    }

    public void KEYPRESSED( int keyCode ) {
        // A bound hotkey wins; otherwise a direction mapped to 14 to 17 becomes slot 0 to 3 (up,
        // down, left, right), and any other key gives -1, which matches no case but still
        // repaints.
        int slot = KeyScreen.findHotkey(keyCode);
        int mapped = KeyScreen.mapKeyCode(keyCode);
        if( slot < 0 && mapped >= 14 ) slot = mapped - 14;
        this.run(slot);
    }

    public void KEYREPEATED( int keyCode ) {
        // Holding a key repeats its action, so a held direction keeps moving the cursor.
        this.KEYPRESSED(keyCode);
    }

    // Runs the function of a hotkey slot. The functions that change the text
    // work in the documents open, not in the texts shown only to be read.
    public final void run( int slot ) {
        // A preview was taken out of screens by activate, so there open is false: the cursor can
        // move, but slots 5, 8 and 11 to 14 do nothing.
        boolean open = AppSettings.screens.indexOf(this) >= 0;
        synchronized( this.text ) {
            // A stale layout is rebuilt at getWidth() - 4, the width of an unrotated paint; a
            // current one is kept as it is.
            this.layout(AppSettings.font, this.laidOut < 0 ? this.getWidth() - 4 : this.laidOut);
            int row = this.rowOf(this.cursor);
            switch( slot ) {
            case 0:  this.toRow(row - 1); break;
            case 1:  this.toRow(row + 1); break;
            case 2:  if( this.cursor > 0 ) this.cursor--; break;
            case 3:  if( this.cursor < this.text.length ) this.cursor++; break;
            case 4:  this.cursor = 0; break;
            // Page up and down move by the rows that fit, as counted at the last paint.
            case 6:  this.toRow(row - this.visible); break;
            case 7:  this.toRow(row + this.visible); break;
            case 9:  this.cursor = this.rowEnd(row); break;
            case 10: this.cursor = this.rows[row]; break;
            }
        }
        if( open ) switch( slot ) {
        case 5:  this.edit(); break;
        case 8:  this.insert("\n"); break;
        case 11:
            // Deletes the char at the cursor, and nothing at the end of the text.
            if( this.cursor < this.text.length ) {
                this.text.delete(this.cursor, 1);
                this.laidOut = -1;
            }
            break;
        case 12:
            // -1 tells commandAction to insert the box's text at the cursor rather than replace a
            // line.
            this.lineStart = -1;
            this.showBox(Strings.get(10), "");
            break;
        case 13:
            // Cycles through the open documents; since open is true, this one is in the list, so
            // the size is never zero here.
            AppSettings.screenIndex = (AppSettings.screenIndex + 1) % AppSettings.screens.size();
            WMLEditor.DISPLAY.setCurrent((AppSettings)AppSettings.screens.elementAt(AppSettings.screenIndex));
            break;
        case 14:
            // Reloads only a document that has a file name and whose Storage.lookup value is above
            // 0.
            if( this.fileName != null && Storage.instance.lookup(this.fileName) > 0L )
                new FileLoader(this.fileName, this);
            break;
        }
        if( slot == 15 && WMLEditor.ISMIDP2 ) {
            // Cycles 0 to 7 and back, for all documents since the field is static, and saves the
            // options at once.
            AppSettings.rotation = (byte)((AppSettings.rotation + 1) % 8);
            OptionsMenu.saveOptions();
        }
        this.repaint();
    }

    private final void insert( String s ) {
        char[] c = s.toCharArray();
        this.text.insert(this.cursor, c, 0, c.length);
        // The cursor moves past the inserted chars, so further typing follows them.
        this.cursor += c.length;
        this.laidOut = -1;
    }

    // Edits the line of the cursor in a text box.
    private final void edit() {
        synchronized( this.text ) {
            // Widens from the cursor back to just after the previous '\n' and forward to the next
            // '\n' or the end: "ab\ncd" with cursor 4 gives 3 to 5, the line "cd".
            this.lineStart = this.cursor;
            while( this.lineStart > 0 && this.text.chars[this.lineStart - 1] != '\n' ) this.lineStart--;
            this.lineEnd = this.cursor;
            while( this.lineEnd < this.text.length && this.text.chars[this.lineEnd] != '\n' ) this.lineEnd++;
        }
        this.showBox(Strings.get(4), this.text.substring(this.lineStart, this.lineEnd));
    }

    private final void showBox( String title, String s ) {
        // The box leaves room for 1000 chars more than the text it starts with.
        TextBox box = new TextBox(title, s, s.length() + 1000, TextField.ANY);
        // OK and Back both come to this document's commandAction, which acts only on the OK type.
        box.addCommand(new Command(Strings.get(11), Command.OK, 0));
        box.addCommand(new Command(Strings.get(14), Command.BACK, 1));
        box.setCommandListener(this);
        WMLEditor.DISPLAY.setCurrent(box);
    }

    // The document with its tags turned into the texts of the HTML stripping options, to be read only.
    private final void preview() {
        // The constructor adds the view to screens; activate below takes it out, which is what
        // makes run treat it as read-only.
        AppSettings view = new AppSettings();
        // All document commands are removed and only a Back added, with this document as listener,
        // so Back returns here.
        view.removeCommand(AppSettings.cmdOne);
        view.removeCommand(AppSettings.cmdTwo);
        view.removeCommand(AppSettings.cmdThree);
        view.removeCommand(AppSettings.cmdFour);
        view.removeCommand(AppSettings.cmdFive);
        view.removeCommand(AppSettings.cmdSix);
        view.removeCommand(AppSettings.cmdSeven);
        view.addCommand(new Command(Strings.get(14), Command.BACK, 1));
        view.setCommandListener(this);
        view.setTitle(Strings.get(5).toCharArray());
        // The whole text goes through TagEditor.strip and is appended, with the view's cursor
        // staying at 0.
        char[] c = TagEditor.strip(this.text.substring(0, this.text.length)).toCharArray();
        view.appendChars(c, 0, c.length);
        view.activate();
        WMLEditor.DISPLAY.setCurrent(view);
    }

    public final void commandAction( Command c, Displayable d ) {
        if( d instanceof TextBox ) {
            if( c.getCommandType() == Command.OK ) {
                if( this.lineStart >= 0 ) {
                    // Deleting the line and moving the cursor to its start makes insert put the
                    // new text where the line was, before its '\n'.
                    this.text.delete(this.lineStart, this.lineEnd - this.lineStart);
                    this.cursor = this.lineStart;
                }
                this.insert(((TextBox)d).getString());
            }
            // OK or Back, the document comes back on screen.
            WMLEditor.DISPLAY.setCurrent(this);
        }
        else if( c == AppSettings.cmdOne )
            WMLEditor.DISPLAY.setCurrent(ScreenFactory.create());
        else if( c == AppSettings.cmdTwo && this.fileName != null )
            new FileSaver(this.fileName);
        else if( c == AppSettings.cmdTwo || c == AppSettings.cmdThree )
            new FileSaver();
        else if( c == AppSettings.cmdFour )
            this.edit();
        else if( c == AppSettings.cmdFive )
            this.preview();
        else if( c == AppSettings.cmdSix )
            OptionsMenu.showMainMenu();
        else if( c == AppSettings.cmdSeven ) {
            // The document leaves screens before the menu is built, so the new menu no longer
            // lists it.
            this.activate();
            WMLEditor.DISPLAY.setCurrent(ScreenFactory.create());
        }
        else
            // The Back of a preview.
            WMLEditor.DISPLAY.setCurrent(this);
    }
}
