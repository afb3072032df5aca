package unnamed;

import javax.microedition.lcdui.Image;

// The icons of the lists; a missing one is null and the lists fall back to text.
public final class Icons {

    // 25: a hotkey is assigned, 26: it is not.
    public static Image[] images = new Image[27];
}
