// Stands in for the engine library kairo: a touch area that an event hit.
package kairo.android.input;

public final class Hotspot {
	public int kind, id, x, y;

	public Hotspot(int kind, int id, int x, int y) {
		this.kind = kind;
		this.id = id;
		this.x = x;
		this.y = y;
	}
}
