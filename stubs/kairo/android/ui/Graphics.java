// Stands in for the engine library kairo: draws on an android.graphics.Canvas.
package kairo.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import java.util.ArrayList;
import java.util.List;

/**
 * Colour, shapes, text, image regions, clip and origin on a Canvas. Anchors: 1 left, 2 centre,
 * 4 right; 16 top, 32 middle, 64 bottom; y is the top of the text.
 */
public final class Graphics {
	private static final Xfermode ADD = new PorterDuffXfermode(PorterDuff.Mode.ADD);
	private static final int[][] EDGE = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
	private Canvas canvas;
	private final Bitmap target;
	private final Paint paint = new Paint();
	private final Rect source = new Rect();
	private final RectF dest = new RectF();
	private int saveCount;
	private int color = 0xff000000;
	private int alpha = 255;
	private Xfermode blend;
	private int originX, originY;
	private final Font font = Font.get("");

	public Graphics(Canvas canvas) {
		this(canvas, null);
	}

	Graphics(Canvas canvas, Bitmap target) {
		this.canvas = canvas;
		this.target = target;
		this.saveCount = canvas.save();
	}

	/** A fresh Graphics on the same target (UiManager.obtain). */
	Graphics(Graphics g) {
		this(g.canvas, g.target);
	}

	public static int rgb(int r, int g, int b) {
		return 0xff000000 | (r & 255) << 16 | (g & 255) << 8 | (b & 255);
	}

	public void setColor(int argb) {
		this.color = argb;
	}

	public void setColor(int r, int g, int b) {
		this.color = rgb(r, g, b);
	}

	private Paint paint(Paint.Style style, int argb) {
		paint.setStyle(style);
		paint.setColor(argb);
		paint.setAlpha(Color.alpha(argb) * alpha / 255);
		paint.setXfermode(blend);
		paint.setAntiAlias(false);
		return paint;
	}

	public void fillRect(float x, float y, float w, float h) {
		canvas.drawRect(originX + x, originY + y, originX + x + w, originY + y + h, paint(Paint.Style.FILL, color));
	}

	public void drawRect(float x, float y, float w, float h) {
		canvas.drawRect(originX + x, originY + y, originX + x + w, originY + y + h, paint(Paint.Style.STROKE, color));
	}

	public void fillRoundRect(float x, float y, float w, float h) {
		canvas.drawRoundRect(originX + x, originY + y, originX + x + w, originY + y + h, 3, 3, paint(Paint.Style.FILL, color));
	}

	public void drawLine(float x1, float y1, float x2, float y2) {
		canvas.drawLine(originX + x1, originY + y1, originX + x2, originY + y2, paint(Paint.Style.STROKE, color));
	}

	public void drawString(String s, float x, float y) {
		text(font, s, x, y, 0, color);
	}

	public void drawString(String s, float x, float y, int anchor) {
		text(font, s, x, y, anchor, color);
	}

	/** Text in the current colour with an outline in edgeColor. */
	public void drawString(String s, float x, float y, int edgeColor, int anchor) {
		drawString(font, s, x, y, edgeColor, anchor);
	}

	public void drawString(Font f, String s, float x, float y) {
		text(f, s, x, y, 0, color);
	}

	public void drawString(Font f, String s, float x, float y, int anchor) {
		text(f, s, x, y, anchor, color);
	}

	public void drawString(Font f, String s, float x, float y, int edgeColor, int anchor) {
		for (int[] d : EDGE) {
			text(f, s, x + d[0], y + d[1], anchor, edgeColor);
		}
		text(f, s, x, y, anchor, color);
	}

	public void drawRichString(String s, float x, float y, int anchor) {
		drawRichString(font, s, x, y, anchor);
	}

	public void drawRichString(Font f, String s, float x, float y, int anchor) {
		drawText(f, s, x, y, 0, 0, color, 0, anchor);
	}

	public void drawNumber(long n, float x, float y, int anchor) {
		text(font, Long.toString(n), x, y, anchor, color);
	}

	private void text(Font f, String s, float x, float y, int anchor, int argb) {
		float w = f.width(s);
		x -= (anchor & 2) != 0 ? w / 2 : (anchor & 4) != 0 ? w : 0;
		y -= (anchor & 32) != 0 ? f.size / 2f : (anchor & 64) != 0 ? f.size : 0;
		Paint p = paint(Paint.Style.FILL, argb);
		p.setAntiAlias(true);
		p.setTypeface(f.typeface);
		p.setTextSize(f.size);
		canvas.drawText(s, originX + x, originY + y + f.ascent, p);
	}

	/** Wraps text with markup in a box (w 0: no wrap) and draws it, aligned by anchor. */
	void drawText(Font f, String s, float x, float y, float w, float h, int argb, int lineGap, int anchor) {
		drawLines(f, lines(f, s, w), x, y, w, h, argb, lineGap, anchor, Integer.MAX_VALUE);
	}

	/**
	 * Lays text out in lines no wider than width (0: no limit). Markup: {@code <co=rrggbb>} ...
	 * {@code </co>} colours a run, {@code <br>} and a newline break the line, a placement tag
	 * {@code <po=..>} is not drawn. A line is a list of
	 * runs {text, colour or null for the default}.
	 */
	static List<List<Object[]>> lines(Font f, String s, float width) {
		List<List<Object[]>> lines = new ArrayList<>();
		List<Object[]> line = new ArrayList<>();
		lines.add(line);
		StringBuilder run = new StringBuilder();
		Integer runColor = null;
		float used = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int end = c == '<' ? s.indexOf('>', i) : -1;
			String tag = end < 0 ? "" : s.substring(i + 1, end);
			boolean colorTag = tag.startsWith("co=") || tag.equals("/co");
			boolean placeTag = tag.startsWith("po=");
			boolean tagged = colorTag || placeTag || tag.equals("br");
			boolean wrap = width > 0 && used > 0 && used + f.width(String.valueOf(c)) > width;
			if (tagged || c == '\n' || wrap) {
				if (run.length() > 0) {
					line.add(new Object[] {run.toString(), runColor});
					run.setLength(0);
				}
				if (colorTag) {
					runColor = tag.equals("/co") ? null : Integer.valueOf(0xff000000 | Integer.parseInt(tag.substring(3), 16));
				} else if (!placeTag) {
					line = new ArrayList<>();
					lines.add(line);
					used = 0;
				}
				if (tagged) {
					i = end;
					continue;
				}
				if (c == '\n') {
					continue;
				}
			}
			run.append(c);
			used += f.width(String.valueOf(c));
		}
		if (run.length() > 0) {
			line.add(new Object[] {run.toString(), runColor});
		}
		return lines;
	}

	/** Draws laid-out lines, at most maxChars characters of them. */
	void drawLines(Font f, List<List<Object[]>> lines, float x, float y, float w, float h, int argb, int lineGap, int anchor, int maxChars) {
		float step = f.size + lineGap;
		float total = lines.size() * step - lineGap;
		float top = y + ((anchor & 32) != 0 ? (h - total) / 2 : (anchor & 64) != 0 ? h - total : 0);
		int left = maxChars;
		for (List<Object[]> line : lines) {
			float lineWidth = 0;
			for (Object[] run : line) {
				lineWidth += f.width((String) run[0]);
			}
			float lx = x + ((anchor & 2) != 0 ? (w - lineWidth) / 2 : (anchor & 4) != 0 ? w - lineWidth : 0);
			for (Object[] run : line) {
				if (left <= 0) {
					return;
				}
				String t = (String) run[0];
				if (t.length() > left) {
					t = t.substring(0, left);
				}
				left -= t.length();
				text(f, t, lx, top, 0, run[1] == null ? argb : (Integer) run[1]);
				lx += f.width(t);
			}
			top += step;
		}
	}

	public void drawRegion(Image image, float dx, float dy, int sx, int sy, int w, int h) {
		drawRegion(image, dx, dy, w, h, sx, sy, w, h);
	}

	public void drawRegion(Image image, float dx, float dy, float dw, float dh, int sx, int sy, int sw, int sh) {
		source.set(sx, sy, sx + sw, sy + sh);
		dest.set(originX + dx, originY + dy, originX + dx + dw, originY + dy + dh);
		canvas.drawBitmap(image.getNative(), source, dest, paint(Paint.Style.FILL, 0xff000000));
	}

	/** Flip bit 1 mirrors the region left to right, bit 2 top to bottom. */
	public void drawRegion(Image image, float dx, float dy, int sx, int sy, int w, int h, int flip) {
		canvas.save();
		canvas.scale((flip & 1) != 0 ? -1 : 1, (flip & 2) != 0 ? -1 : 1, originX + dx + w / 2f, originY + dy + h / 2f);
		drawRegion(image, dx, dy, sx, sy, w, h);
		canvas.restore();
	}

	/** Copies a region of the image this Graphics draws on by (dx, dy). */
	public void copyArea(int x, int y, int w, int h, int dx, int dy) {
		if (w <= 0 || h <= 0) {
			return;
		}
		Bitmap part = Bitmap.createBitmap(target, originX + x, originY + y, w, h);
		canvas.drawBitmap(part, originX + x + dx, originY + y + dy, null);
		part.recycle();
	}

	public void setClip(float x, float y, float w, float h) {
		resetClip();
		canvas.clipRect(originX + x, originY + y, originX + x + w, originY + y + h);
	}

	public void resetClip() {
		canvas.restoreToCount(saveCount);
		saveCount = canvas.save();
	}

	public void pushClip(float x, float y, float w, float h) {
		canvas.save();
		canvas.clipRect(originX + x, originY + y, originX + x + w, originY + y + h);
	}

	public void popClip() {
		canvas.restore();
	}

	/** Mode 0 draws normally; mode 1 draws with alpha src, added to the target when dst is 255. */
	public void setBlend(int mode, int src, int dst) {
		this.alpha = mode == 0 ? 255 : src;
		this.blend = mode != 0 && dst == 255 ? ADD : null;
	}

	public void setAlpha(int mode, int alpha) {
		setBlend(mode, alpha, 255 - alpha);
	}

	public void restore() {
		setBlend(0, 255, 0);
	}

	/** Sets the origin that all coordinates are relative to. */
	public void setOrigin(int x, int y) {
		this.originX = x;
		this.originY = y;
	}

	public int getTranslateX() {
		return originX;
	}

	public int getTranslateY() {
		return originY;
	}

	public Font getFont() {
		return font;
	}

	public Paint getPaint() {
		return paint;
	}

	public void dispose() {
		if (canvas != null) {
			canvas.restoreToCount(saveCount);
			canvas = null;
		}
	}
}
