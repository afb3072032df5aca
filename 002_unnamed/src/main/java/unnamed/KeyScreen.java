package unnamed;

import com.hellomoto.fullscreen.FullCn;

// A full screen canvas that reads the keys in the value space of the hotkeys.
public abstract class KeyScreen extends FullCn {

    private static KeyScreen actions = null;

    public KeyScreen() {
        super();
        KeyScreen.actions = this;
    }

    // The digits give 0 to 9, '*' 10 and '#' 11; the four directions give 14 to 17,
    // they move the cursor and can't be bound. Any other key gives -1.
    public static final int mapKeyCode( int keyCode ) {
        if( keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ) return keyCode - KEY_NUM0;
        if( keyCode == KEY_STAR )  return 10;
        if( keyCode == KEY_POUND ) return 11;
        int action = 0;
        try { action = KeyScreen.actions.getGameAction(keyCode); }
        catch( Exception e ) { }
        switch( action ) {
        case UP:    return 14;
        case DOWN:  return 15;
        case LEFT:  return 16;
        case RIGHT: return 17;
        }
        return -1;
    }

    // The hotkey slot whose binding matches the key, or -1: a binding is
    // a mapped key value, or 16383 plus the key code.
    public static final int findHotkey( int keyCode ) {
        int   mapped = KeyScreen.mapKeyCode(keyCode);
        int[] keys   = { HotkeyMenu.keyBinding0,  HotkeyMenu.keyBinding1,  HotkeyMenu.keyBinding2,
                         HotkeyMenu.keyBinding3,  HotkeyMenu.keyBinding4,  HotkeyMenu.keyBinding5,
                         HotkeyMenu.keyBinding6,  HotkeyMenu.keyBinding7,  HotkeyMenu.keyBinding8,
                         HotkeyMenu.keyBinding9,  HotkeyMenu.keyBinding10, HotkeyMenu.keyBinding11,
                         HotkeyMenu.keyBinding12, HotkeyMenu.keyBinding13, HotkeyMenu.keyBinding14,
                         HotkeyMenu.keyBinding15 };
        for( int i = 0; i < keys.length; i++ )
            if( keys[i] == 16383 + keyCode || keys[i] == mapped ) return i;
        return -1;
    }
}
