// Stands in for the renderer: a plain stand-in; the game loop paints every frame anyway.
package render;

public final class Graphics3D {
	private static final Graphics3D INSTANCE = new Graphics3D();

	public static Graphics3D getInstance() {
		return INSTANCE;
	}

	public void requestRedraw() {
	}
}
