/**
 * Sprite that draws a graphic into a numbered slot and registers itself in the engine under that
 * slot id when loaded. Command 7 either registers it under a slot taken from the payload samples
 * or writes its slot id back into the payload. Other commands pass to the parent.
 */
public final class ValueSlot extends FlippableSprite {
    public int slotId;
    public int[] slotValues = new int[1];
    public Graphic image;
    public short offsetX;
    public short offsetY;
    public Object cache;

    @Override
    public final void paint(MovingSprite entry) {
        // Nothing is drawn until loadFrom has supplied an image.
        if (this.image == null) {
            return;
        }
        Engine.drawClippedImage(this.slotId, entry, this.horizontalFlip, this.verticalFlip, this.width, this.height, this.offsetX, this.offsetY, (Snapshot) this.image);
    }

    @Override
    public final void loadFrom(ParseContext stream) {
        this.cache = null;
        // The parent's data is read first, because the image and the slot id follow it in the
        // stream.
        super.loadFrom(stream);
        this.image = (Graphic) Engine.readObject((byte) -58, true, false, stream);
        this.slotId = Engine.readInt(stream.reader);
        Engine.setSlot(this.slotId, this);
    }

    @Override
    public final void onCommand(int commandId, boolean down, Oscillator payload) {
        if (commandId != 7) {
            super.onCommand(commandId, down, payload);
        } else {
            if (down) {
                int[] values = this.slotValues;
                for (int i = 0; i < 1; i++) {
                    values[i] = payload.samples[i];
                    // With a non-zero mode the slot is sample 0 plus sample 4, so samples of 3 and
                    // 2 give slot 5.
                    if (payload.mode != 0) {
                        values[i] += payload.samples[i + 4];
                    }
                }
                Engine.setSlot(values[0], this);
            } else {
                int[] savedValues = new int[1];
                savedValues[0] = this.slotId;
                for (int i = 0; i < 1; i++) {
                    // The slot id goes into sample 4, the same position that is added as an offset
                    // when the button is down.
                    payload.samples[i + 4] = savedValues[i];
                }
            }
        }
    }
}
