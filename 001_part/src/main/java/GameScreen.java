/**
 * Top-level screen container that registers itself as the shared screen when constructed, starts
 * with itself as focus, and sizes itself to the draw context viewport. onEnter, onTick and onExit
 * are empty hooks for subclasses.
 */
public class GameScreen extends Container {
    public short[] levels;
    public int repeatTimer;
    public int spriteTicks;
    public Accumulator ticker;
    public byte phase;
    public Widget focus;
    public boolean busy;
    public short[] keyRemap;
    public Sprite topSprite;
    public int currentMode;
    public boolean dirty;
    public boolean enabled;

    public GameScreen() {
        currentMode = 0;
        enabled = true;
        phase = 0;
         levels = new short[2];
        ticker = new Accumulator();
        keyRemap = new short[26];
        // Registration as the shared screen happens before the bounds and rect calls below.
        SudokuGame2.cache.screen = this;
        focus = this;
        short[] bounds = SudokuGame2.drawContext.viewport;
        SudokuGame2.setBounds(bounds[0], bounds[1], bounds[2], bounds[3], this);
        SudokuGame2.setRect(22, 6, this);
        SudokuGame2.setRect(23, 6, this);
        SudokuGame2.setRect(20, 5, this);
        SudokuGame2.setRect(24, 5, this);
        SudokuGame2.setRect(25, 6, this);
    }

    public void onEnter() {}
    public void onTick(int time, int delta) {}
    public void onExit() {}
}
