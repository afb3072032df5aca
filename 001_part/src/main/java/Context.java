/**
 * Holds a copied name, a reader and indexes; the constructor passes itself to
 * SudokuGame2.ensureTable.
 */
public final class Context
{
    public CharBuffer name;

    public StreamReader listener;
    
	public int[] indexes = null;

	public Context(CharBuffer bufferName) {
		this.name = new CharBuffer(bufferName);
		SudokuGame2.ensureTable(this);
	}
}
