/**
 * An abstract Component with a twelve-entry samples array and mode, phase and kind fields;
 * subclasses supply onTick.
 */
public abstract class Oscillator extends Component {
    public int[] samples = new int[12];
    public byte mode;
    public Component target;
    public int position;
    public byte phase;
    public byte kind;

    public abstract void onTick(int time, int delta);
}
