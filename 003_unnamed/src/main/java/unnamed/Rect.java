/*
 * Mutable integer rectangle with value equality, used to save and restore a Surface's clip area.
 */
package unnamed;

public final class Rect {
	public int x, y, width, height;
	
	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	public Rect() {
		x = 0;
		y = 0;
		width = 0;
		height = 0;
	}
	
	public final boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		Rect other = (Rect)o;
		return (other.x == x && other.y == y && other.width == width && other.height == height);
	}

	/**
	 * Fields combine in the order x, width, y, height, so Rect(1, 2, 3, 4) hashes to 29 * (29 *
	 * (29 * 1 + 3) + 2) + 4 = 26974.
	 */
	public final int hashCode() {
		final int prime = 29;
		return prime * (prime * (prime * x + width) + y) + height;
	}

	public final Rect copy() {
		return new Rect(x, y, width, height);
	}

	public static Rect fromClip(Surface surface) {
		return new Rect(surface.getClipX(), surface.getClipY(), surface.getClipWidth(), surface.getClipHeight());
	}

	public static void applyClip(Surface surface, Rect r) {
		surface.setClip(r.x, r.y, r.width, r.height);
	}
}
