// Stands in for the device's sound: a plain stand-in that plays nothing.
package app.screen;

public final class Music {
	public static void play(int track) {
	}

	public static void stop() {
	}
}
