// Stands in for the engine library kairo: a record of the current drawing clip.
package kairo.android.ui;

public final class Clip {
	public static int x, y, width = -1, height = -1;

	public static void set(int x, int y, int width, int height) {
		Clip.x = x;
		Clip.y = y;
		Clip.width = width;
		Clip.height = height;
	}

	/** No clip: width and height -1. */
	public static void reset() {
		set(0, 0, -1, -1);
	}
}
