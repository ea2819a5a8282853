// Stands in for the engine library kairo: a user-interface element.
package kairo.android.ui;

public class Widget {
	/** Lays the content out again; a plain widget has none. */
	public void layout() {
	}
}
