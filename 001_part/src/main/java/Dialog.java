/**
 * Screen controller that selects item 0 of its owner list before loading, and starts in state 3
 * for stage 17.
 */
public class Dialog extends ScreenController {
    public void load() {
        Engine.selectItem(0, false, false, true, (ItemList) this.owner);
        super.load();
    }

    public Dialog(byte stage) {
        super(stage);
        if (17 == stage) {
            this.state = 3;
        }
    }
}
