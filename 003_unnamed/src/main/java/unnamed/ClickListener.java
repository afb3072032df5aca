/*
 * Declares the callback used to report a click on a Component.
 */
package unnamed;

public interface ClickListener {
	public void onClick(Component component);
}
