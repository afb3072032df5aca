package unnamed;

import javax.microedition.lcdui.Image;

// Start work done once the options are loaded.
public final class Initializer {

    // Loads the icons /images/icon<N>.png, unless the descriptor asks for a fast boot.
    public static final void start() {
        if( OptionsMenu.optionsLoaded ) return;
        for( int i = 0; i < Icons.images.length; i++ ) {
            try { Icons.images[i] = Image.createImage("/images/icon" + i + ".png"); }
            catch( Exception e ) { }
        }
    }
}
