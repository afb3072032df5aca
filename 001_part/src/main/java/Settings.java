/**
 * Builds default settings with a maximum level of 255, a record store, one session entry and a
 * scaled value, then registers itself in the engine cache.
 */
public final class Settings {
    public short scaledValue;
    public boolean active;
    public short maxLevel;
    public RecordStore2 data;
    public SessionData[] entries = null;

    public Settings() {
        maxLevel = 255;
        this.data = new RecordStore2();
        // Multiplying by 256 and shifting right by 8 returns maxLevel unchanged: 255 * 256 =
        // 65280, and 65280 >> 8 = 255.
        this.scaledValue = (short) (this.maxLevel * 256 >> 8);
        Engine.cache.settings = this;
        SessionData[] valueArray = new SessionData[1];
        for (int i = 0; i < 1; i++) {
            valueArray[i] = new SessionData();
        }
        this.entries = valueArray;
    }
}
