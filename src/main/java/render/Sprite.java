// Stands in for the renderer's effect sprite (a touch effect): a plain stand-in, not drawn.
package render;

public final class Sprite {
	public float speed;
}
