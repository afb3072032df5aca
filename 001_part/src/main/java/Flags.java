/**
 * Holds a single boolean that stays false until some caller sets it.
 */
public final class Flags {
    public boolean flag;

    public Flags() {
    }
}
