public class GameScreen extends Container {
    public short[] levels;
    public int tick;
    public Accumulator prefs;
    public byte phase;
    public Widget focused;
    public boolean busy;
    public short[] letterScores;
    public Sprite menu;
    public int mode;
    public boolean dirty;
    public boolean enabled;

    public GameScreen() {
        mode = 0;
        enabled = true;
        phase = 0;
         levels = new short[2];
        prefs = new Accumulator();
        letterScores = new short[26];
        SudokuGame2.cache.screen = this;
        focused = this;
        short[] bounds = SudokuGame2.cursor.next;
        SudokuGame2.setBounds(bounds[0], bounds[1], bounds[2], bounds[3], this);
        SudokuGame2.setRect(22, 6, this);
        SudokuGame2.setRect(23, 6, this);
        SudokuGame2.setRect(20, 5, this);
        SudokuGame2.setRect(24, 5, this);
        SudokuGame2.setRect(25, 6, this);
    }

    public void onEnter() {}
    public void onKey(int soft, int update) {}
    public void onExit() {}
}
