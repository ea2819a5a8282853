// Stands in for the engine library kairo: float maths.
package kairo.android.util.math;

public final class MathUtil {
	public static float sqrt(float v) {
		return (float) Math.sqrt(v);
	}

	public static int sign(float v) {
		return (int) Math.signum(v);
	}
}
