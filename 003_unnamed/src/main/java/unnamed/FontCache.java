/*
 * Creates a fixed set of Font2 styles once, when the class loads, through the session's style
 * factory, and hands out one of two pairs according to the useLargeFonts flag. Sizes 1 and 3 are
 * requested in both plain and bold.
 */
package unnamed;

public final class FontCache {
    private static boolean useLargeFonts = true;
    private static final Font2 fontPlain;
    private static final Font2 fontBold;
    private static final Font2 fontLarge;
    private static final Font2 fontSmall;

    private static final Font2 createFont(int size, boolean bold) {
        return AppSession.getInstance().getFactory().createStyle(
                size, bold, false, -1, false);
    }

    public static final void setLargeFonts(boolean large) {
        useLargeFonts = large;
    }

    /**
     * When the flag is set, getFont returns the size-1 bold style and getBoldFont the size-1 plain
     * style; when it is cleared, both switch to the size-3 styles.
     */
    public static final Font2 getFont() {
        return useLargeFonts ? fontBold : fontLarge;
    }

    public static final Font2 getBoldFont() {
        return useLargeFonts ? fontPlain : fontSmall;
    }


    public static final boolean fontsDiffer() {
        return fontPlain.getHeight() != fontSmall.getHeight();
    }

    static {
        fontPlain = createFont(1, false);
        fontBold = createFont(1, true);
        fontLarge = createFont(3, true);
        createFont(1, false);
        createFont(1, true);
        fontSmall = createFont(3, false);
        createFont(2, false);
        createFont(2, true);
    }

}
