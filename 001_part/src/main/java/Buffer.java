/**
 * Int array holder with a default capacity of 32; items is allocated only for a nonzero count
 * argument.
 */
public final class Buffer
{
	
	public int  count;

	public int     capacity;
	
    public int[] items = null;

	public Buffer() {
		super();
		capacity = 32;
	}

	public Buffer(int count, int capacity) {
		super();
		this.capacity = capacity;
		
		if (count != 0) {
			items = new int[count];
		}
	}
}
