// Stands in for the engine library kairo: rectangle and turn tests.
package kairo.android.util;

public final class Geometry {
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	public static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	/** The sign of the turn from (x0,y0)-(x1,y1) to (x1,y1)-(x2,y2). */
	public static int turnDirection(int x0, int y0, int x1, int y1, int x2, int y2) {
		return Long.signum((long) (x1 - x0) * (y2 - y1) - (long) (y1 - y0) * (x2 - x1));
	}
}
