// Stands in for the engine library kairo: measures text with a copy of a Paint.
package kairo.android.ui;

import android.graphics.Paint;

public final class TextMeasurer {
	private final Paint paint;

	public TextMeasurer(Paint paint) {
		this.paint = new Paint(paint);
	}

	public void setTextSize(int size) {
		paint.setTextSize(size);
	}

	public int measure(String s) {
		return (int) Math.ceil(paint.measureText(s));
	}
}
