// Stands in for the engine library kairo: one sprite of a sprite set, frames of image parts.
package kairo.android.ui;

/** A part is {flip, image, srcX, srcY, w, h, dx, dy}; a part whose image is negative is a marker. */
public final class Sprite {
	private final int[][][] frames;
	private int mode, loop, position;

	Sprite(int[][][] frames) {
		this.frames = frames;
	}

	public int getFrameCount() {
		return frames.length;
	}

	public int[][] getParts(int frame) {
		return frames[frame];
	}

	public int[] frameData(int frame, int part) {
		return frames[frame][part];
	}

	/** {x, y, w, h} around every part of the frame. */
	public short[] getBounds(int frame) {
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (int[] p : frames[frame]) {
			left = Math.min(left, p[6]);
			top = Math.min(top, p[7]);
			right = Math.max(right, p[6] + p[4]);
			bottom = Math.max(bottom, p[7] + p[5]);
		}
		if (left > right) {
			return new short[4];
		}
		return new short[] {(short) left, (short) top, (short) (right - left), (short) (bottom - top)};
	}

	/** Draws the current frame (0 until advance() moves it). */
	public void draw(Graphics g, float x, float y, Image[] images) {
		draw(g, x, y, images, position);
	}

	public void draw(Graphics g, float x, float y, Image[] images, int frame) {
		for (int[] p : frames[frame]) {
			if (p[1] >= 0) {
				g.drawRegion(images[p[1]], x + p[6], y + p[7], p[2], p[3], p[4], p[5], p[0]);
			}
		}
	}

	/**
	 * Moves the current frame on. Mode 1 holds it; mode 0 plays it, starting again after the
	 * last frame while loops remain (-1: always), else staying on the last frame.
	 */
	public void advance() {
		if (mode == 1 || frames.length == 0) {
			return;
		}
		if (position + 1 < frames.length) {
			position++;
		} else if (loop != 0) {
			position = 0;
			if (loop > 0) {
				loop--;
			}
		}
	}

	/** Back to frame 0. */
	public void reset() {
		position = 0;
	}

	public void setLoop(int loop) {
		this.loop = loop;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
}
