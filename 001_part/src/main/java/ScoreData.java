public final class ScoreData extends DataBase
{
	public short[] values;
	public byte[] flags = new byte[2];

	public ScoreData() {
		this.flags[1] = 0;
	}
}
