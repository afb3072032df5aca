/*
 * Declares one method that builds a Font2 from face, style flags, size and underline.
 */
package unnamed;

public interface LayoutFactory {
    Font2 createStyle(int face, boolean bold, boolean italic, int size, boolean underlined);
}
