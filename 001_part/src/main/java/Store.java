/**
 * Holds one SoundClip, created when the Store is constructed.
 */
public final class Store {

	public SoundClip state = new SoundClip();

}
