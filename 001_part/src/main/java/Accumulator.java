/*
 * Advances a running position by each tick's delta, optionally scaled by a fixed-point factor, and
 * passes the new position and the applied delta to every non-null component in listeners.
 * Listeners appended while this is happening get a delta of zero. When dirty is set, each null
 * slot is filled by moving the last element into it, so list order is not kept.
 */
import java.util.Vector;

public final class Accumulator extends Component {
    public int remainder;
    public boolean paused;
    public Vector listeners;
    public int scale = 65536;
    public boolean dirty;
    public int position;

    public Accumulator() {
        this.remainder = 0;
        this.listeners = new Vector(0, 32);
    }

    @Override
    public final void onTick(int time, int delta) {
        if (!this.paused && this.scale != 0) {
            // scale is 16.16 fixed point; the fractional part carries over between calls
            if (this.scale != 65536) {
                // With scale 32768 (one half) and delta 3, the product is 98304, so delta becomes
                // 1 and 32768 is kept; the next delta of 3 then yields 2 with nothing left over.
                int result = (int) ((long) (delta << 16) * this.scale >> 16) + this.remainder;
                delta = result >> 16;
                this.remainder = result - (delta << 16);
            }
            this.position += delta;
            int newPosition = this.position;
            int ignoredCount = this.listeners.size();
            for (int i = 0; i < this.listeners.size(); i++) {
                Component l = (Component) this.listeners.elementAt(i);
                if (l != null) {
                    if (i >= ignoredCount) {
                        delta = 0;
                    }
                    l.onTick(newPosition, delta);
                }
            }
        }
        if (this.dirty) {
            Vector list = this.listeners;
            while (true) {
                int index = list.indexOf(null);
                if (index == -1) {
                    break;
                }
                Component last = (Component) list.elementAt(list.size() - 1);
                list.setElementAt(last, index);
                list.removeElementAt(list.size() - 1);
            }
            this.dirty = false;
        }
    }
}
