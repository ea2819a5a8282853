// Stands in for the engine library kairo: an image held in an android.graphics.Bitmap.
package kairo.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

public final class Image {
	private Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public static Image create(int width, int height) {
		return create(width, height, true);
	}

	public static Image create(int width, int height, boolean alpha) {
		return create(width, height, alpha, Bitmap.Config.ARGB_8888);
	}

	public static Image create(int width, int height, boolean alpha, Bitmap.Config config) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		bitmap.setHasAlpha(alpha);
		return new Image(bitmap);
	}

	/** An image from PNG bytes. */
	public static Image load(byte[] png) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
		if (bitmap == null) {
			throw new IllegalArgumentException("not an image");
		}
		return new Image(bitmap);
	}

	public Graphics getGraphics() {
		return new Graphics(new Canvas(bitmap), bitmap);
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	/** Fills the whole image with one colour. */
	public void fill(int a, int r, int g, int b) {
		bitmap.eraseColor(Color.argb(a, r, g, b));
	}

	public Bitmap getNative() {
		return bitmap;
	}

	public void dispose() {
		bitmap.recycle();
	}
}
