// Stands in for the engine library kairo: touch events fed by the activity, taken by the game loop.
package kairo.android.input;

import java.util.ArrayDeque;

/** Actions: 0 down, 1 up, 5 tap (queued after an up that ends no pinch), 8 move, 12 pinch. */
public final class TouchEvent {
	public static final int DOWN = 0, UP = 1, TAP = 5, MOVE = 8, PINCH = 12;
	private static final ArrayDeque<TouchEvent> QUEUE = new ArrayDeque<>();
	private static final Device SCREEN = new Device(17);
	private static int lastX, lastY;
	private static boolean pinched;

	/** The source of an event; type 17 is the touch screen. */
	public static final class Device {
		public final int type;

		Device(int type) {
			this.type = type;
		}
	}

	public int action, x, y, dx, dy;
	/** Change of the distance between two fingers, in px. */
	public int scale;
	public Device device = SCREEN;
	/** The touch area hit, set by whoever dispatches the event. */
	public Hotspot hotspot;

	private TouchEvent(int action, int x, int y, int dx, int dy, int scale) {
		this.action = action;
		this.x = x;
		this.y = y;
		this.dx = dx;
		this.dy = dy;
		this.scale = scale;
	}

	public static synchronized void down(int x, int y) {
		QUEUE.add(new TouchEvent(DOWN, x, y, 0, 0, 0));
		pinched = false;
		lastX = x;
		lastY = y;
	}

	public static synchronized void move(int x, int y) {
		QUEUE.add(new TouchEvent(MOVE, x, y, x - lastX, y - lastY, 0));
		lastX = x;
		lastY = y;
	}

	public static synchronized void up(int x, int y) {
		QUEUE.add(new TouchEvent(UP, x, y, x - lastX, y - lastY, 0));
		if (!pinched) {
			QUEUE.add(new TouchEvent(TAP, x, y, 0, 0, 0));
		}
		lastX = x;
		lastY = y;
	}

	public static synchronized void pinch(int delta) {
		QUEUE.add(new TouchEvent(PINCH, lastX, lastY, 0, 0, delta));
		pinched = true;
	}

	/** The oldest event not yet taken, or null. */
	public static synchronized TouchEvent poll() {
		return QUEUE.poll();
	}
}
