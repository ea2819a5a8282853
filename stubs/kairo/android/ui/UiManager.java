// Stands in for the engine library kairo: key state fed by the activity, and graphics obtain/release.
package kairo.android.ui;

/**
 * Keys are bit codes: 65536 left, 131072 up, 262144 right, 524288 down, 1048576 OK. The
 * activity calls keyDown/keyUp, and the game loop calls tick() once per frame.
 */
public final class UiManager {
	private static final UiManager INSTANCE = new UiManager();
	private final int[] heldFrames = new int[32];
	private int down, pending, pressed, repeated;
	private int repeatDelay = 10, repeatInterval = 4;

	private UiManager() {
	}

	public static UiManager getInstance() {
		return INSTANCE;
	}

	public synchronized void keyDown(int code) {
		pending |= code;
		down |= code;
	}

	public synchronized void keyUp(int code) {
		down &= ~code;
	}

	/** Starts a frame: presses since the last tick count as pressed, held keys repeat. */
	public synchronized void tick() {
		pressed = pending;
		pending = 0;
		repeated = pressed;
		for (int i = 0; i < 32; i++) {
			if ((down & 1 << i) == 0) {
				heldFrames[i] = 0;
			} else if (++heldFrames[i] > repeatDelay && (heldFrames[i] - 1 - repeatDelay) % repeatInterval == 0) {
				repeated |= 1 << i;
			}
		}
	}

	public synchronized void reset() {
		down = pending = pressed = repeated = 0;
		java.util.Arrays.fill(heldFrames, 0);
	}

	public synchronized void setRepeatDelay(int frames) {
		repeatDelay = frames;
	}

	public synchronized void setRepeatInterval(int frames) {
		repeatInterval = frames;
	}

	public synchronized boolean isPressed(int code) {
		return (pressed & code) != 0;
	}

	public synchronized boolean isRepeated(int code) {
		return (repeated & code) != 0;
	}

	public synchronized boolean isDown(int code) {
		return (down & code) != 0;
	}

	/** Presses the keys for the next frame without holding them (the board's tap gives OK so). */
	public synchronized void clear(int code) {
		pending |= code;
	}

	/** Forgets this frame's presses and repeats. */
	public synchronized void clear() {
		pressed = repeated = pending = 0;
	}

	/** A fresh Graphics on the target of g, with its own clip, origin and colour. */
	public Graphics obtain(Graphics g) {
		return new Graphics(g);
	}

	public void release(Graphics g) {
		g.dispose();
	}
}
