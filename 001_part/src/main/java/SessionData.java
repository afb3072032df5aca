/**
 * Pairs a Cell, created with the object, with a Store that starts null.
 */
public final class SessionData
{
    public Cell stats = new Cell();
	public Store profile;
}
