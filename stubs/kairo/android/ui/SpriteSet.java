// Stands in for the engine library kairo: a sprite set read from the game's sprite-set resources.
package kairo.android.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import kairo.android.util.Archive;

/**
 * Resource format (big-endian): int images, each int length + PNG bytes; then int sprites, each
 * int frames, each int parts, each 8 ints (see Sprite). A set made with entry names reads those
 * two sections from the entries of a ZIP resource instead.
 */
public final class SpriteSet {
	public Sprite[] frames = new Sprite[0];
	public Image[] images = new Image[0];
	private final String imageEntry, spriteEntry;

	public SpriteSet() {
		this(null, null, null, null, null, null, null);
	}

	/** The last five names are not used (callers pass null). */
	public SpriteSet(String imageEntry, String spriteEntry, String a, String b, String c, String d, String e) {
		this.imageEntry = imageEntry;
		this.spriteEntry = spriteEntry;
	}

	/** Adds the images and sprites of a resource to the set. */
	public void load(byte[] resource) {
		try {
			if (imageEntry == null) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(resource));
				read(in, in);
			} else {
				Archive archive = new Archive(resource);
				read(new DataInputStream(archive.open(imageEntry)), new DataInputStream(archive.open(spriteEntry)));
				archive.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void read(DataInputStream imageIn, DataInputStream spriteIn) throws IOException {
		int base = images.length;
		Image[] newImages = Arrays.copyOf(images, base + imageIn.readInt());
		for (int i = base; i < newImages.length; i++) {
			byte[] png = new byte[imageIn.readInt()];
			imageIn.readFully(png);
			newImages[i] = Image.load(png);
		}
		Sprite[] newFrames = Arrays.copyOf(frames, frames.length + spriteIn.readInt());
		for (int i = frames.length; i < newFrames.length; i++) {
			int[][][] sprite = new int[spriteIn.readInt()][][];
			for (int f = 0; f < sprite.length; f++) {
				sprite[f] = new int[spriteIn.readInt()][8];
				for (int[] part : sprite[f]) {
					for (int k = 0; k < 8; k++) {
						part[k] = spriteIn.readInt();
					}
					if (part[1] >= 0) {
						part[1] += base;
					}
				}
			}
			newFrames[i] = new Sprite(sprite);
		}
		images = newImages;
		frames = newFrames;
	}

	public void draw(Graphics g, float x, float y, int sprite, int frame) {
		frames[sprite].draw(g, x, y, images, frame);
	}

	/** Draws the sprite's current frame. */
	public void draw(Graphics g, float x, float y, int sprite) {
		frames[sprite].draw(g, x, y, images);
	}

	public void dispose() {
		for (Image image : images) {
			image.dispose();
		}
		images = new Image[0];
		frames = new Sprite[0];
	}
}
