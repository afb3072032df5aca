/**
 * A Container read from a stream as a linked widget followed by five bytes: on, enabled, locked,
 * selected and minValue, in that order. resolve returns the linked widget when on is set and a
 * widget is linked, and otherwise returns this. Events -121 to -119 with arg 5 call
 * Engine.setToggle with false for -121 and true for the others; every other event goes to the
 * parent.
 */
public final class Toggle extends Container {
    public boolean enabled;
    public Widget linkedTarget;
    public boolean on;
    public byte minValue;
    public byte mode;
    public byte selected = -1;
    public boolean locked;

    @Override
    public final void readFrom(ParseContext stream) {
        super.readFrom(stream);
        this.linkedTarget = (Widget) Engine.readObject((byte) -59, true, false, stream);
        this.on = Engine.readByte(stream.reader) != 0;
        this.enabled = Engine.readByte(stream.reader) != 0;
        this.locked = Engine.readByte(stream.reader) != 0;
        this.selected = Engine.readByte(stream.reader);
        this.minValue = Engine.readByte(stream.reader);
    }

    public final Widget resolve() {
        if (this.on && this.linkedTarget != null) {
            return this.linkedTarget;
        }
        return this;
    }

    public final boolean dispatch(Widget source, int code, int arg) {
        if (code >= -121 && code <= -119 && arg == 5) {
            Engine.setToggle(code != -121, this);
            return true;
        }
        return super.dispatch(source, code, arg);
    }
}
