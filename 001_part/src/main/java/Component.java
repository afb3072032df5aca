public class Component {

    public Component() {
    }

    public void onKey(int soft, int update) {
    }

    public void onCommand(int type, boolean set, Oscillator data) {
    }
}
