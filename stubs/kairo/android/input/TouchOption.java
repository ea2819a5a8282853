// Stands in for the engine library kairo: the options of a touch area, read by the game's Gfx.
package kairo.android.input;

public final class TouchOption {
	public int[] values;
	/** The four margins in the order given. */
	public int[] margins = new int[4];
	public int link = -1;
	public int style;

	private TouchOption(int[] values) {
		this.values = values;
	}

	public static TouchOption of(int value) {
		return new TouchOption(new int[] {value});
	}

	public static TouchOption of(int[] values) {
		return new TouchOption(values);
	}

	public static TouchOption of(int a, int b, int c, int d, int e, int f) {
		return new TouchOption(new int[] {a, b, c, d, e, f});
	}

	public static TouchOption create() {
		return new TouchOption(new int[0]);
	}

	public TouchOption margin(int a, int b, int c, int d) {
		margins = new int[] {a, b, c, d};
		return this;
	}

	public TouchOption link(int id) {
		link = id;
		return this;
	}

	public TouchOption style(int style) {
		this.style = style;
		return this;
	}
}
