// Stands in for the device's display mode: a plain stand-in, the plain mode 0 (no side margins).
package app.screen;

public final class DisplayMode {
	public static int get() {
		return 0;
	}
}
