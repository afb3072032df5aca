/**
 * Groups one Snapshot with one DataBase as two public fields.
 */
public final class Pair
{
	public Snapshot first;
	public DataBase second;
}
