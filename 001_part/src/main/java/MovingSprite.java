public abstract class MovingSprite 
{
    public int[] tileIndices = null;
    public int[] frameDelays = new int[3];
    public short[] bounds = new short[3];
    public short[] velocity = new short[3];
    public short[] accel = new short[3];
    public short[] spriteRect = null;
    public boolean visible;
    public int activeTimer = -1;
    public int age;
    public int width;
    public short targetX;
    public short targetY;
    public short frameIndex;
    public short posX;
    public short posY;
    public short speed;
    public short[] startPos = new short[3];
    public boolean alive = true;


    public MovingSprite(int[] tiles)
    {
        tileIndices = SudokuGame2.copyVector3(tiles);
        spriteRect = SudokuGame2.makeQuad((short)0, (short)0, (short)tiles[0], (short)tiles[1]);
        width = tiles[0];
    }
}
