import java.util.Vector;

public final class Session {
	public Sudoku game;
	public GameScreen screen;
	public Flags layout;
	public Settings cursor;
	public Vector entries = new Vector(0, 32);
	public int count;
}
