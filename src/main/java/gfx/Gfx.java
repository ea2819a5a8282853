package gfx;

import java.util.ArrayList;

import app.core.Game;
import app.screen.BasePanel;
import app.screen.Session;
import kairo.android.input.Hotspot;
import kairo.android.input.TouchOption;
import kairo.android.paint.PaintParams;
import kairo.android.ui.Graphics;
import kairo.android.ui.Sprite;
import kairo.android.ui.UiManager;

/**
 * The touch areas that the screens register while they draw (kind, id, rectangle relative to the
 * origin of the Graphics, options), kept until the next paint. Session hands a touch to the top
 * panel with the area it hit as the event's hotspot; a tap that the panel lets through does the
 * area's action, given by its id: below 32, or 0x10000 | n, presses key 1 << n (16 left, 17 up,
 * 18 right, 19 down), 21 and 22 the left and right soft key; 0x20000 | row selects the row, and a tap on the row
 * already selected presses OK; any other id sets the panel's value (id & ~0xffff) to its low 16
 * bits. An option's link is done first; an area with no action and the option value 2, or a button
 * (kind 2) with no action and no option, presses OK.
 * Areas added with no rectangle (setMode, addKey, addKeys) take the taps that hit no other area.
 */
public final class Gfx {
	private static final int OK = 1048576;
	private static final ArrayList<Area> areas = new ArrayList<>();
	private static BasePanel owner;

	public static final class Area {
		public final BasePanel owner;
		public final int kind;
		final int id, x, y, w, h;
		final TouchOption option;
		final boolean anywhere;

		Area(int kind, int id, int x, int y, int w, int h, TouchOption option, boolean anywhere) {
			this.owner = Gfx.owner;
			this.kind = kind;
			this.id = id;
			this.option = option;
			this.anywhere = anywhere;
			int[] m = option != null ? option.margins : new int[4];
			this.x = x - m[0];
			this.y = y - m[2];
			this.w = w + m[0] + m[1];
			this.h = h + m[2] + m[3];
		}

		public boolean contains(int px, int py) {
			return anywhere || px >= x && py >= y && px < x + w && py < y + h;
		}

		public Hotspot hotspot() {
			return new Hotspot(kind, id, x + w / 2, y + h / 2);
		}

		public void perform() {
			boolean linked = option != null && option.link != -1;
			if (linked) {
				apply(option.link, false);
			}
			if (option != null && option.values.length > 1) {
				return;
			}
			boolean confirms = option == null ? kind == 2 : option.values.length == 1 && option.values[0] == 2;
			if (!apply(id, !linked) && confirms) {
				press(OK);
			}
		}

		private boolean apply(int code, boolean confirm) {
			int key = code & ~0xffff;
			int n = (short) code;
			if ((key == 0 || key == 0x10000) && (n == 21 || n == 22)) {
				Session.getInstance().pressSoftKey(n - 21);
			} else if (key == 0 && n > 0 && n < 32 || key == 0x10000) {
				press(1 << n);
			} else if (key == 0x20000 && confirm && owner.getValue(key, -1) == n) {
				press(OK);
			} else if (key != 0) {
				owner.setValue(key, n);
			} else {
				return false;
			}
			return true;
		}
	}

	private static void press(int code) {
		UiManager.getInstance().keyDown(code);
		UiManager.getInstance().keyUp(code);
	}

	/** Forgets the areas of the last paint. */
	public static void clear() {
		areas.clear();
	}

	/** The areas added from now on are the panel's. */
	public static void begin(BasePanel panel) {
		owner = panel;
	}

	/** The last area of the panel at the point, else its last area with no rectangle, else null. */
	public static Area find(BasePanel panel, int x, int y) {
		Area anywhere = null;
		for (int i = areas.size() - 1; i >= 0; i--) {
			Area a = areas.get(i);
			if (a.owner == panel && a.contains(x, y)) {
				if (!a.anywhere) {
					return a;
				}
				if (anywhere == null) {
					anywhere = a;
				}
			}
		}
		return anywhere;
	}

	/** The area of the last paint with that kind and id, or null. */
	public static Hotspot find(int kind, int id) {
		for (int i = areas.size() - 1; i >= 0; i--) {
			Area a = areas.get(i);
			if (a.kind == kind && a.id == id) {
				return a.hotspot();
			}
		}
		return null;
	}

	public static void addArea(Graphics g, int kind, int x, int y, int w, int h) {
		addArea(g, kind, x, y, w, h, 0, null);
	}

	public static void addArea(Graphics g, int kind, int x, int y, int w, int h, int id) {
		addArea(g, kind, x, y, w, h, id, null);
	}

	public static void addArea(Graphics g, int kind, int x, int y, int w, int h, int id, TouchOption option) {
		areas.add(new Area(kind, id, g.getTranslateX() + x, g.getTranslateY() + y, w, h, option, false));
	}

	public static void drawWindow(Graphics g, int kind, int x, int y, int w, int h, int id) {
		addArea(g, kind, x, y, w, h, id, null);
	}

	/** The paint parameters are for the look of the window, which is not drawn here. */
	public static void drawWindow(Graphics g, int kind, int x, int y, int w, int h, int id, PaintParams params) {
		addArea(g, kind, x, y, w, h, id, null);
	}

	/** Draws the frame of an arrow sprite of the UI set and makes it an area. */
	public static void addArrow(Graphics g, int kind, int x, int y, Sprite sprite, int frame, int id) {
		addArrow(g, kind, x, y, sprite, frame, id, null);
	}

	public static void addArrow(Graphics g, int kind, int x, int y, Sprite sprite, int frame, int id, TouchOption option) {
		sprite.draw(g, x, y, Game.getInstance().sprites.images, frame);
		short[] b = sprite.getBounds(frame);
		addArea(g, kind, x + b[0], y + b[1], b[2], b[3], id, option);
	}

	/** A tap on no other area confirms (presses OK). */
	public static void setMode(int kind) {
		addKeys(kind, TouchOption.of(2));
	}

	public static void addKeys(int kind, TouchOption option) {
		addKey(kind, 0, option);
	}

	public static void addKey(int kind, int id, TouchOption option) {
		areas.add(new Area(kind, id, 0, 0, 0, 0, option, true));
	}
}
