package app.game;

import android.app.Activity;
import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Robolectric;

import app.core.Game;
import app.screen.BasePanel;
import app.screen.BoardScreen;
import app.screen.BootForm;
import app.screen.FacilityPanel;
import app.screen.Session;
import kairo.android.resource.ResourcePool;
import kairo.android.ui.IApplication;
import kairo.android.ui.UiManager;

/** Starts the game as the start activity does, behind the licence check, up to BootForm's hand-over. */
final class Boot {
	/** The ship's first deck (CityMap.getFloorCount: the floors under it are the ground floors); DECK + 1 is the top. */
	static final int DECK = 3;

	static Game start() throws Exception {
		IApplication.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		// The singletons, and the game that Unit2 and Tile keep, start afresh.
		for (Class<?> c : new Class<?>[] {Game.class, Session.class, Unit2.class, Tile.class}) {
			field(c, c == Unit2.class || c == Tile.class ? "game" : "instance").set(null, null);
		}
		((Map<?, ?>) field(ResourcePool.class, "POOLS").get(null)).clear();
		Game g = Game.getInstance();
		g.initialize();
		g.record.ints[5] = 30;
		g.save();
		Session session = Session.getInstance();
		session.setScreen(new BootForm());
		// A loaded game stops as the board comes; a new one goes on a second while its start country's event opens.
		for (int i = 0, onBoard = 0, settle = 1; i < 400 && onBoard < settle; i++) {
			BasePanel top = session.top();
			// OK takes the new game's first start country; what its event opens over the board is put away.
			if (top instanceof FacilityPanel && ((FacilityPanel) top).state == 51) {
				settle = 30;
				UiManager.getInstance().keyDown(1048576);
				session.tick();
				UiManager.getInstance().keyUp(1048576);
			} else if (top instanceof FacilityPanel && session.getLayer(0) instanceof BoardScreen) {
				session.finish(top);
			}
			onBoard = top instanceof BoardScreen ? onBoard + 1 : 0;
			if (onBoard < settle) {
				session.tick();
			}
		}
		if (!(session.top() instanceof BoardScreen)) {
			throw new AssertionError("boot stopped at " + session.top());
		}
		return g;
	}

	/** A guest (mode 1) walking about the ship (state 19) at cell (x, y) of the first deck. */
	static Unit guest(Game g, int x, int y) {
		Unit guest = g.createUnit(g.maps[0], 1, 0);
		int[] p = g.maps[0].floors[DECK].tiles[y][x].getCoords();
		guest.setPosition(p[0], p[1], 2);
		guest.layer2 = DECK;
		guest.setState(19);
		return guest;
	}

	/** One step of the ship as the board runs it: walkers update, then think, facilities tick, queued ones refresh. */
	static void step(Game g) {
		for (int i = g.activeUnits.size() - 1; i >= 0; i--) {
			((Unit) g.activeUnits.elementAt(i)).update();
		}
		for (int i = g.activeUnits.size() - 1; i >= 0; i--) {
			((Unit) g.activeUnits.elementAt(i)).think();
		}
		CityMap ship = g.maps[0];
		for (int i = 0; i < ship.units.size(); i++) {
			((Unit2) ship.units.elementAt(i)).tick();
		}
		for (int i = ship.layerTiles.size() - 1; i >= 0; i--) {
			((Unit2) ship.layerTiles.elementAt(i)).refreshBuffs(true);
		}
		ship.layerTiles.removeAllElements();
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
