/*
 * One sound's bytes, media Player and label; new clips hold no data.
 */
import javax.microedition.media.Player;

public final class SoundClip 
{
    public byte[] data;
    public Player player;
    public String label;

    public SoundClip()
    {
        label = new String();
        data = null;
    }
}
