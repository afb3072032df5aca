/**
 * Drawing-target state: the vector built from the constructor's array, a viewport quad from (0,0)
 * to its first two entries, three parallel rectangle slots, and a clip rectangle with an origin.
 * mergeSlack starts at the first entry, rectIndex at -1 and partialRedraw at true.
 */
public abstract class MovingSprite 
{
    public int[] dimensions = null;
    public int[] rectArea = new int[3];
    public short[] rectX = new short[3];
    public short[] rectY = new short[3];
    public short[] rectWidth = new short[3];
    public short[] viewport = null;
    public boolean unclipped;
    public int rectIndex = -1;
    public int rectCount;
    public int mergeSlack;
    public short clipX;
    public short clipY;
    public short clipWidth;
    public short originX;
    public short originY;
    public short clipHeight;
    public short[] rectHeight = new short[3];
    public boolean partialRedraw = true;


    public MovingSprite(int[] tiles)
    {
        dimensions = SudokuGame2.copyVector3(tiles);
        viewport = SudokuGame2.makeQuad((short)0, (short)0, (short)tiles[0], (short)tiles[1]);
        mergeSlack = tiles[0];
    }
}
