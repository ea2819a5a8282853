// Stands in for the engine library kairo: eased interpolation.
package kairo.android.util;

/** ease runs from -100 (slow start) through 0 (linear) to 100 (fast start). */
public final class Tween {
	public static int ease(int from, int to, int duration, int t, int ease) {
		return Math.round(ease((float) from, (float) to, (float) duration, (float) t, (float) ease));
	}

	public static float ease(float from, float to, float duration, float t, float ease) {
		if (t <= 0) {
			return from;
		}
		if (t >= duration) {
			return to;
		}
		float p = t / duration;
		p += ease / 100 * p * (1 - p);
		return from + (to - from) * p;
	}
}
