package unnamed;

// Gets the path chosen in the file browser of Storage, or null when the user cancelled.
public interface FileListener {

    public void open(String path);
}
