// Stands in for the engine library kairo: a box of wrapped text that can appear a character at a time.
package kairo.android.ui;

import java.util.List;

public final class TextBox extends Widget {
	private final boolean animated;
	private final Font font = Font.get("");
	private String text = "";
	private float width, height;
	private int limit = Integer.MAX_VALUE;
	private int color = 0xff000000;
	private int lineGap, margin;
	private int shown, length;
	private List<List<Object[]>> lines;

	public TextBox() {
		this(true);
	}

	/** An animated box shows one more character each time it is drawn, whether or not its owner updates it. */
	public TextBox(boolean animated) {
		this.animated = animated;
	}

	public void setSize(float width, float height) {
		this.width = width;
		this.height = height;
		this.lines = null;
	}

	/** The most characters that setText keeps. */
	public void setLimit(int maxChars) {
		this.limit = maxChars;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setLineGap(int px) {
		this.lineGap = px;
	}

	public void setMargin(int px) {
		this.margin = px;
		this.lines = null;
	}

	public void setText(String text) {
		this.text = text.length() > limit ? text.substring(0, limit) : text;
		this.lines = null;
		this.shown = animated ? 0 : Integer.MAX_VALUE;
	}

	public String getText() {
		return text;
	}

	@Override
	public void layout() {
		lines = Graphics.lines(font, text, width - 2 * margin);
		length = 0;
		for (List<Object[]> line : lines) {
			for (Object[] run : line) {
				length += ((String) run[0]).length();
			}
		}
	}

	/** Height of the laid-out text. */
	public int getHeight() {
		if (lines == null) {
			layout();
		}
		return lines.size() * (font.size + lineGap) - lineGap;
	}

	public void draw(Graphics g, float x, float y) {
		draw(g, x, y, 0);
	}

	/** Draws the text scrolled up by scrollY, clipped to the box when it has a height. */
	public void draw(Graphics g, float x, float y, int scrollY) {
		if (lines == null) {
			layout();
		}
		if (height > 0) {
			g.pushClip(x, y, width, height);
		}
		g.drawLines(font, lines, x + margin, y + margin - scrollY, width - 2 * margin, 0, color, lineGap, 0, shown);
		if (height > 0) {
			g.popClip();
		}
		if (shown < length) {
			shown++;
		}
	}

	/** The text appears as the box is drawn; an update has nothing more to do. */
	public void update() {
	}

	public boolean isComplete() {
		if (lines == null) {
			layout();
		}
		return shown >= length;
	}

	public void skip() {
		shown = Integer.MAX_VALUE;
	}

	public static void draw(Graphics g, String s, float x, float y, float w, float h, int color, int lineGap) {
		g.drawText(g.getFont(), s, x, y, w, h, color, lineGap, 0);
	}

	public static void draw(Graphics g, String s, float x, float y, float w, float h, int color, int lineGap, int anchor) {
		g.drawText(g.getFont(), s, x, y, w, h, color, lineGap, anchor);
	}

	public static void draw(Font font, Graphics g, String s, float x, float y, float w, float h, int color, int lineGap) {
		g.drawText(font, s, x, y, w, h, color, lineGap, 0);
	}
}
