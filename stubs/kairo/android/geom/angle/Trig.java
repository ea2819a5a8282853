// Stands in for the engine library kairo: sine and cosine of whole degrees.
package kairo.android.geom.angle;

public final class Trig {
	public static float cos(int degrees) {
		return (float) Math.cos(Math.toRadians(degrees));
	}

	public static float sin(int degrees) {
		return (float) Math.sin(Math.toRadians(degrees));
	}
}
