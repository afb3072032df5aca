/**
 * Holds score values and two metric bytes; the constructor zeroes the second.
 */
public final class ScoreData extends DataBase
{
	public short[] values;
	public byte[] metrics = new byte[2];

	public ScoreData() {
		this.metrics[1] = 0;
	}
}
