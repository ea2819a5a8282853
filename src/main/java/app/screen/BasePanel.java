package app.screen;

import java.io.IOException;
import java.util.Locale;

import app.core.Game;
import gfx.Gfx;
import kairo.android.input.TouchEvent;
import kairo.android.ui.Font;
import kairo.android.ui.Graphics;
import kairo.android.util.Lang;
import kairo.android.util.StringUtil;

/**
 * Every screen: a type (0 boot, 1 menu base screen, 2 board, 3 ending, 4 panel), the life cycle
 * that Session drives (enter when it comes, update and render each frame, onTouch for each touch,
 * exit when it leaves), its two soft-key commands, the settings behind getValue/setValue, and the
 * helpers the screens share: opening and closing panels, the text formats, the window frame and
 * the font getter.
 */
public abstract class BasePanel {
	/**
	 * Settings by key >> 16 (keys 0x60000 to 0xF0000); 0xA0000 is the money unit (0 yuan, 1 dollars).
	 * Game.save writes them with the record, and the boot reads them back.
	 */
	public static final int[] settings = new int[16];
	private final int type;
	/** The commands of the left and right soft keys (Session.isFired). */
	int softLeft, softRight;

	public BasePanel(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public boolean enter() {
		return true;
	}

	public boolean update() throws IOException, InterruptedException {
		return true;
	}

	public void render(Graphics g) {
	}

	public boolean exit() {
		return true;
	}

	/** True lets the touched area do its own action too (Gfx). */
	public boolean onTouch(TouchEvent event) {
		return true;
	}

	public int getValue(int key, int def) {
		int slot = key >>> 16;
		// The speed (0x70000) is the board's double speed.
		if (slot == 7) {
			return Game.getInstance().vars.ints[11];
		}
		return slot >= 6 && slot < settings.length ? settings[slot] : def;
	}

	public void setValue(int key, int value) {
		int slot = key >>> 16;
		if (slot == 7) {
			Game.getInstance().vars.ints[11] = value;
		} else if (slot >= 6 && slot < settings.length) {
			settings[slot] = value;
		}
	}

	/** The area id that sets the setting key to value when tapped. */
	public int optionCommand(int key, int value) {
		return key | value & 0xffff;
	}

	public void setSoftKeys(int left, int right) {
		this.softLeft = left;
		this.softRight = right;
	}

	public boolean open(BasePanel panel) {
		return Session.getInstance().show(panel);
	}

	public boolean close() {
		Session.getInstance().finish(this);
		return true;
	}

	public void showMessage(String text) {
		open(FacilityPanel.create(text));
	}

	public RuntimeException rethrow(Throwable thrown) {
		return thrown instanceof RuntimeException ? (RuntimeException) thrown : new RuntimeException(thrown);
	}

	/** Puts the tab-separated args in place of "<0>", "<1>", … */
	public static String formatLabel(String template, String args) {
		return StringUtil.format(template, args);
	}

	public static String formatText(String template, int n) {
		return StringUtil.format(template, String.valueOf(n));
	}

	public static String localize(String text) {
		return Lang.localize(text);
	}

	/** 1234567 gives "1,234,567". */
	public static String formatNumber(long n) {
		return String.format(Locale.US, "%,d", n);
	}

	/** In the money unit that setting 0xA0000 chooses. */
	public static String formatMoney(long amount) {
		return settings[10] == 1 ? formatAmount("$", amount) : formatNumber(amount) + "元";
	}

	public static String formatAmount(String prefix, long amount) {
		return prefix + formatNumber(amount);
	}

	public static String highlight(String text) {
		return "<co=c80000>" + text + "</co>";
	}

	public static Font fontSpec(String spec) {
		return Font.get(spec);
	}

	public boolean isWideLayout() {
		return Lang.isDefault();
	}

	/**
	 * Draws a w × h window centred in the 240 × 240 panel area, the title on a tab of at least
	 * tabWidth above it, and page arrows (touch keys left and right) for flags 1 and 2. Returns
	 * {left, top, bottom, right, w, h, inner top, inner right, inner bottom, inner left}; the inner
	 * edges are side, top and bottom px inside the window.
	 */
	public int[] measurePanel(Graphics g, int w, int h, String title, int side, int top, int bottom, int tabWidth, int flags) {
		int x = (240 - w) / 2;
		int y = (240 - h) / 2;
		drawFrame(g, x, y, w, h);
		if (title.trim().length() > 0) {
			int tab = Math.max(tabWidth, fontSpec("").stringWidth(title) + 16);
			drawFrame(g, x + 4, y - 16, tab, 18);
			g.setColor(Graphics.rgb(17, 36, 115));
			g.drawString(title, x + 4 + tab / 2, y - 13, 2);
		}
		drawArrows(g, x, y, w, h, flags);
		return new int[] {x, y, y + h, x + w, w, h, y + top, x + w - side, y + h - bottom, x + side};
	}

	/** measurePanel with the title on a bar across the top of the window instead of a tab. */
	public int[] measurePanelAlt(Graphics g, int w, int h, String title, int side, int top, int bottom, int tabWidth, int flags) {
		int x = (240 - w) / 2;
		int y = (240 - h) / 2;
		drawFrame(g, x, y - 18, w, h + 18);
		g.setColor(Graphics.rgb(60, 100, 200));
		g.fillRect(x + 2, y - 16, w - 4, 14);
		g.setColor(Graphics.rgb(255, 255, 255));
		g.drawString(title, x + w / 2, y - 15, 2);
		drawArrows(g, x, y, w, h, flags);
		return new int[] {x, y, y + h, x + w, w, h, y + top, x + w - side, y + h - bottom, x + side};
	}

	private static void drawFrame(Graphics g, int x, int y, int w, int h) {
		g.setColor(Graphics.rgb(17, 36, 115));
		g.fillRect(x, y, w, h);
		g.setColor(Graphics.rgb(255, 250, 235));
		g.fillRect(x + 2, y + 2, w - 4, h - 4);
	}

	private static void drawArrows(Graphics g, int x, int y, int w, int h, int flags) {
		if ((flags & 1) != 0) {
			Gfx.addArrow(g, 1, x - 12, y + h / 2 - 8, Game.getInstance().sprites.frames[9], 3, 16);
		}
		if ((flags & 2) != 0) {
			Gfx.addArrow(g, 1, x + w - 4, y + h / 2 - 8, Game.getInstance().sprites.frames[9], 1, 18);
		}
	}
}
