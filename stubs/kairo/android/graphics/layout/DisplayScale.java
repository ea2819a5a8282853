// Stands in for the engine library kairo: the screen size and density that the activity gives.
package kairo.android.graphics.layout;

public final class DisplayScale {
	private static int width, height;
	private static float density = 1;

	public static synchronized void setSize(int w, int h, float d) {
		width = w;
		height = h;
		density = d;
	}

	public static synchronized int getWidth() {
		return width;
	}

	public static synchronized int getHeight() {
		return height;
	}

	/** A length in density-independent pixels, in screen pixels. */
	public static synchronized float scale(float length) {
		return length * density;
	}
}
