/**
 * Holds public one-slot int and SoundClip arrays plus an int counter.
 */
public final class RecordStore2 {
    public int[] values;
    public SoundClip[] entries = new SoundClip[1];
    public int size;

    public RecordStore2() {
        this.values = new int[1];
    }
}
