// Stands in for the engine library kairo: bit flag helpers.
package kairo.android.util;

public final class Bits {
	/** Every bit of mask is set in value. */
	public static boolean has(int value, int mask) {
		return (value & mask) == mask;
	}

	public static int clear(int value, int mask) {
		return value & ~mask;
	}

	public static short clear(short value, short mask) {
		return (short) (value & ~mask);
	}

	public static int set(int value, int mask) {
		return value | mask;
	}

	/** The bits set in both. */
	public static int merge(int a, int b) {
		return a & b;
	}
}
