// Stands in for the engine library kairo: drawing options handed to the game's Gfx.
package kairo.android.paint;

public final class PaintParams {
	public int[] values;
	public int alpha = 255;

	private PaintParams(int[] values) {
		this.values = values;
	}

	public static PaintParams create(int a, int b) {
		return new PaintParams(new int[] {a, b});
	}

	public static PaintParams create(int a) {
		return new PaintParams(new int[] {a});
	}
}
