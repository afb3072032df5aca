public class Sprite extends Container {
    public Sprite next;

    public Sprite() {
    }

    public final boolean dispatch(Widget ll, int n, int n2) {
        switch (n) {
            case -118: {
                Engine.attach((Container) null, ll);
                return true;
            }
            case -117: {
                Engine.detachSprite(this);
                return true;
            }
            case -116: {
                Sprite node = (Sprite) ll;
                while (node != this) {
                    Sprite node2 = node;
                    Sprite node3 = node2.next;
                    node2.next = null;
                    node = node3;
                    Engine.dispatchEvent(node2, -118, -1, node3);
                }
                return true;
            }
            case -115: {
                if (this.next != null) {
                    Engine.attach((Container) null, (Widget) this);
                    Engine.dispatchEvent(ll, n, n2, this.next);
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
