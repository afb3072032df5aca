public final class Settings {
    public short scaledValue;
    public boolean active;
    public short maxLevel;
    public SettingsData data;
    public SettingsEntry[] entries = null;

    public Settings() {
        maxLevel = 255;
        this.data = new SettingsData();
        this.scaledValue = (short) (this.maxLevel * 256 >> 8);
        Engine.session.settings = this;
        SettingsEntry[] valueArray = new SettingsEntry[1];
        for (int i = 0; i < 1; i++) {
            valueArray[i] = new SettingsEntry();
        }
        this.entries = valueArray;
    }
}
