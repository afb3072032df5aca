// The base of the frame sheets a ValueSlot shows.
public abstract class Graphic {
}
