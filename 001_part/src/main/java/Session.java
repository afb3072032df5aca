/*
 * Holds shared references: midlet, current screen, layout, settings and a pending-loads vector.
 */
import java.util.Vector;

public final class Session {
	public Sudoku midlet;
	public GameScreen screen;
	public Flags layout;
	public Settings settings;
	public Vector pendingLoads = new Vector(0, 32);
	public int count;
}
