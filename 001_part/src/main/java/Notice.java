// A notice shown on the way back to the main menu.
public final class Notice extends ScreenController {
    public Notice(byte kind) {
        super(kind);
    }
}
