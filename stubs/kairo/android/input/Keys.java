// Stands in for the engine library kairo: the options of a touch area, read by the game's Gfx.
package kairo.android.input;

public final class Keys {
	public int[] values;
	/** The four margins in the order given. */
	public int[] margins = new int[4];
	public int link = -1;
	public int style;

	private Keys(int[] values) {
		this.values = values;
	}

	public static Keys of(int value) {
		return new Keys(new int[] {value});
	}

	public static Keys of(int[] values) {
		return new Keys(values);
	}

	public static Keys of(int a, int b, int c, int d, int e, int f) {
		return new Keys(new int[] {a, b, c, d, e, f});
	}

	public static Keys create() {
		return new Keys(new int[0]);
	}

	public Keys margin(int a, int b, int c, int d) {
		margins = new int[] {a, b, c, d};
		return this;
	}

	public Keys link(int id) {
		link = id;
		return this;
	}

	public Keys style(int style) {
		this.style = style;
		return this;
	}
}
