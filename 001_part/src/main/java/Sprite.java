/**
 * A Container whose instances are chained through next; dispatch handles four event codes and
 * returns false for all others. -118 attaches the source to no container and -117 calls
 * Engine.detachSprite on this sprite. -116 walks from the source along next until it reaches this
 * sprite, unlinking each node before sending it -118. -115 passes the event down the chain to its
 * end, where the last sprite sends -116 to the screen's top sprite, becomes the top sprite, resets
 * spriteTicks and posts action -3.
 */
public class Sprite extends Container {
    public Sprite next;

    public Sprite() {
    }

    public final boolean dispatch(Widget source, int code, int arg) {
        switch (code) {
            case -118: {
                Engine.attach((Container) null, source);
                return true;
            }
            case -117: {
                Engine.detachSprite(this);
                return true;
            }
            case -116: {
                Sprite node = (Sprite) source;
                while (node != this) {
                    Sprite first = node;
                    Sprite rest = first.next;
                    first.next = null;
                    node = rest;
                    Engine.dispatchEvent(first, -118, -1, rest);
                }
                return true;
            }
            case -115: {
                if (this.next != null) {
                    Engine.attach((Container) null, this);
                    Engine.dispatchEvent(source, code, arg, this.next);
                } else {
                    GameScreen screen = Engine.cache.screen;
                    Engine.dispatchEvent(screen.topSprite, -116, -1, this);
                    screen.topSprite = this;
                    screen.spriteTicks = 0;
                    Engine.postAction(-3);
                }
                return true;
            }
            default:
                return false;
        }
    }
}
