// Stands in for the engine library kairo: a text size on the platform's default Typeface.
package kairo.android.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import java.util.HashMap;
import java.util.Map;

/** A font from a readable spec "size,..." whose first field is the text size in px (empty: 12). */
public final class Font {
	private static final Map<String, Font> FONTS = new HashMap<>();
	final Typeface typeface = Typeface.DEFAULT;
	final int size;
	final float ascent;
	private final Paint paint = new Paint();

	private Font(int size) {
		this.size = size;
		paint.setTypeface(typeface);
		paint.setTextSize(size);
		this.ascent = -paint.ascent();
	}

	public static synchronized Font get(String spec) {
		Font font = FONTS.get(spec);
		if (font == null) {
			String size = spec.split(",", -1)[0].trim();
			font = new Font(size.isEmpty() ? 12 : Integer.parseInt(size));
			FONTS.put(spec, font);
		}
		return font;
	}

	public int stringWidth(String s) {
		return (int) Math.ceil(width(s));
	}

	synchronized float width(String s) {
		return paint.measureText(s);
	}
}
