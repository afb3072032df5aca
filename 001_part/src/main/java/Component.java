/**
 * Base class with empty tick and command hooks for subclasses to override.
 */
public class Component {

    public Component() {
    }

    public void onTick(int time, int delta) {
    }

    public void onCommand(int type, boolean set, Oscillator data) {
    }
}
