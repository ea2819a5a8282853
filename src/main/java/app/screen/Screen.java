package app.screen;

import gfx.Gfx;
import kairo.android.input.Hotspot;

/**
 * The game screen: its size in game pixels (set by the start activity), the pointer (where it is,
 * and the kind of the touch area it is held down on), the touch areas of the last paint, and the
 * effects and events that the screens send to it.
 */
public final class Screen {
	private static int width = 240, height = 240;
	public static int cursorX, cursorY;
	/** The kind of the area the pointer is down on, -1 when it is up. */
	static int heldKind = -1;

	/** A posted event; its data is for whoever listens to the screen. */
	public static final class Event {
		public final int type, x, y, id;
		public Object data;

		Event(int type, int x, int y, int id, Object data) {
			this.type = type;
			this.x = x;
			this.y = y;
			this.id = id;
			this.data = data;
		}
	}

	public static void setSize(int w, int h) {
		width = w;
		height = h;
	}

	public static int getWidth() {
		return width;
	}

	public static int getHeight() {
		return height;
	}

	/** Nothing of the screen is kept free at its sides. */
	public static int getMargin() {
		return 0;
	}

	public static boolean isHeld(int kind) {
		return heldKind != -1 && heldKind == kind;
	}

	public static boolean isPressed(int kind) {
		return isHeld(kind);
	}

	public static Hotspot findHotspot(int kind, int id) {
		return Gfx.find(kind, id);
	}

	/** Touch feedback is the renderer's: the effect is handed back, not drawn. */
	public static render.Sprite spawnEffect(int type, int x, int y, int dir, Hotspot hotspot) {
		return new render.Sprite();
	}

	public static Event post(int type, int x, int y, int id, Object data) {
		return new Event(type, x, y, id, data);
	}
}
