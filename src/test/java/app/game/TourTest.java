package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.Game;
import app.screen.BasePanel;
import app.screen.BoardScreen;
import app.screen.FacilityPanel;
import app.screen.Session;
import kairo.android.ui.UiManager;

@RunWith(RobolectricTestRunner.class)
public class TourTest {
	private static final int OK = 1048576;
	private Game g;
	private Session session;

	/** OK held for one frame of the start activity's loop, then a frame without it. */
	private void ok() throws Exception {
		UiManager.getInstance().keyDown(OK);
		session.tick();
		UiManager.getInstance().keyUp(OK);
		session.tick();
	}

	/** Answers whatever opens over the board (OK) until the board is on top again. */
	private void answer() throws Exception {
		for (int i = 0; i < 9 && session.top() != g.boardScreen; i++) {
			ok();
		}
	}

	/** As the build menu builds a facility: its placement starts, OK places it at cell (x, y) of the first deck, BACK ends it. */
	private void build(int type, int x, int y) throws Exception {
		int[] p = g.maps[0].cellToScreen(Boot.DECK, x, y);
		g.boardScreen.scrollTo(p[0] + 22, p[1] + 11);
		assertTrue(g.boardScreen.startPlacement(type, true));
		Tile cell = g.maps[0].floors[Boot.DECK].tiles[y][x];
		for (int i = 0; i < 5 && cell.getType() != type; i++) {
			ok();
		}
		assertEquals(type, cell.getType());
		answer();
		session.pressSoftKey(1);
		session.tick();
		answer();
	}

	/**
	 * Issue 20, jobs 2 and 3: in a new game with its booked guests, a tour desk by the front door signs a passenger up at
	 * sea, the guide takes it ashore to the bus at the next port, back from the tour the result lists the tourist with
	 * its tip, guide and tourist come aboard again, and the desk's next tour follows on a later port day.
	 */
	@Test
	public void theDeskSignsGuestsUpForATourAndForTheNextOne() throws Exception {
		g = Boot.start();
		session = Session.getInstance();
		answer();
		build(143, 12, 21);
		build(2, 8, 18);
		build(2, 12, 19);
		Field mode = BoardScreen.class.getDeclaredField("mode");
		mode.setAccessible(true);
		Vector<?> tourists = null;
		int tours = 0;
		for (int f = 0; f < 864 * 9 && tours < 2; f++) {
			BasePanel top = session.top();
			if (top instanceof FacilityPanel && ((FacilityPanel) top).state == 44) {
				if (tours++ == 0) {
					tourists = new Vector<>((Vector<?>) field(top, "entries"));
				}
				// The result is closed as its OK would (that waits for the panel's drawing).
				session.finish(top);
			} else if (top instanceof FacilityPanel && ((FacilityPanel) top).state == 29) {
				// So is the new customers' announcement.
				session.finish(top);
			} else if (top != g.boardScreen || mode.getInt(top) == 7) {
				// The messages of the day are answered, and a booked guest's cabin picked, as they come.
				ok();
			} else {
				session.tick();
			}
			if (tours == 1 && g.vars.ints[42] == -1) {
				// At sea again, the tourists are aboard.
				for (Object o : tourists) {
					assertEquals(0, ((Unit) o).map.mapIndex);
				}
			}
		}
		assertEquals(2, tours);
		assertEquals(4, g.guests[0].status);
		assertFalse(tourists.isEmpty());
		assertNotNull(((Unit) tourists.firstElement()).buff);
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
