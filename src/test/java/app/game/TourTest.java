package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.Game;
import app.screen.BasePanel;
import app.screen.FacilityPanel;
import app.screen.Session;
import kairo.android.ui.UiManager;

@RunWith(RobolectricTestRunner.class)
public class TourTest {
	private static final int OK = 1048576;
	private Game g;
	private Session session;

	/** A new game on the board. */
	private void start() throws Exception {
		g = Boot.start();
		session = Session.getInstance();
		answer();
	}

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

	/**
	 * A frame of play: the new customers' announcement (29) and a tour plan (38) are put away, a cabin is picked when the
	 * picker opens, what else opens over the board is answered, and otherwise the board runs a frame.
	 */
	private void play() throws Exception {
		BasePanel top = session.top();
		if (top instanceof FacilityPanel && (((FacilityPanel) top).state == 29 || ((FacilityPanel) top).state == 38)) {
			session.finish(top);
		} else if (top == g.boardScreen && g.boardScreen.mode == 7) {
			pickFreeCabin();
		} else if (top != g.boardScreen) {
			ok();
		} else {
			session.tick();
		}
	}

	/**
	 * OK in the cabin picker on a cabin that no walker holds, as a player picks one; else on one that no booked guest holds
	 * (its passenger is sent out), else on the first.
	 */
	private void pickFreeCabin() throws Exception {
		Vector<Object> cabins = g.maps[0].unitsByCategory[0], free = new Vector<>(cabins), unbooked = new Vector<>(cabins);
		for (Object o : g.activeUnits) {
			free.remove(((Unit) o).target);
			if (((Unit) o).guestId != -1) {
				unbooked.remove(((Unit) o).target);
			}
		}
		Unit2 cabin = (Unit2) (free.size() > 0 ? free : unbooked.size() > 0 ? unbooked : cabins).firstElement();
		int[] p = g.maps[0].cellToScreen(Boot.DECK, cabin.position.x, cabin.position.y);
		g.boardScreen.scrollTo(p[0] + 22, p[1] + 11);
		ok();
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
	 * In a new game, a tour desk by the front door signs a passenger up at sea, the guide takes it
	 * ashore to the bus at the next port, back from the tour the result lists the tourist with its tip, guide and tourist
	 * come aboard again, and the desk's next tour follows on a later port day. In these first months no
	 * reviewer is booked, so none comes and no review (50) opens. The ship spends the night in port at its
	 * first docking after a voyage; after the midnight sweep the port day has its bus at the stop, and the tour that sets
	 * out on that day comes back with its guide. After the second tour the ship lies in port over midnight with
	 * the guide ashore; the sweep removes it, and the desk's new guide takes a third tour. Each port's cast-off notice
	 * counts the guests who boarded in that port.
	 */
	@Test
	public void theDeskSignsGuestsUpForATourAndForTheNextOne() throws Exception {
		start();
		build(143, 12, 21);
		build(2, 8, 18);
		build(2, 12, 19);
		Vector<?> tourists = null;
		Unit guide = null, swept = null;
		Vector<?> guides = ((Unit2) g.maps[0].unitsByType[143].firstElement()).children;
		int tours = 0, night = -1, boarded = 0, port = 0, phase = 0, casts = 0;
		boolean sailed = false;
		for (int f = 0; f < 864 * 12 && tours < 3; f++) {
			BasePanel top = session.top();
			if (top instanceof FacilityPanel && ((FacilityPanel) top).state == 44) {
				if (tours++ == 0) {
					// It is the tour the guide set out on after the night in port.
					assertNotNull(guide);
					tourists = new Vector<>((Vector<?>) field(top, "entries"));
				}
				// The result is closed as its OK would (that waits for the panel's drawing).
				session.finish(top);
			} else if (top instanceof FacilityPanel && ((FacilityPanel) top).state == 29) {
				// So is the new customers' announcement.
				session.finish(top);
			} else if (top != g.boardScreen) {
				// The messages of the day are answered, as they come.
				ok();
			} else {
				session.tick();
			}
			assertFalse(top instanceof FacilityPanel && ((FacilityPanel) top).state == 50);
			for (Object o : g.activeUnits) {
				assertEquals(-1, ((Unit) o).guestId);
			}
			if (port == -1 && g.vars.ints[42] != -1) {
				boarded = g.vars.ints[21];
			}
			port = g.vars.ints[42];
			if (phase != 6 && g.vars.ints[45] == 6) {
				// The notice at cast-off (phase 6) gives ints[69]: the guests who checked in (ints[21]) since the ship made for this port.
				assertEquals(g.vars.ints[21] - boarded, g.vars.ints[69]);
				casts++;
			}
			phase = g.vars.ints[45];
			if (tours == 2 && swept == null && phase == 3) {
				// Back from the second tour, the guide is ashore; the clock is put at the day's last frame.
				swept = (Unit) guides.firstElement();
				assertEquals(1, swept.map.mapIndex);
				g.vars.ints[3] = 86400 - 100;
			}
			sailed |= g.vars.ints[42] == -1;
			if (sailed && night == -1 && g.vars.ints[45] == 3) {
				// Docked after the voyage, the ship stays in port past midnight, as while someone keeps it waiting at the
				// cast-off rule: the clock is put at the day's last frame, so the next one is midnight in port.
				night = g.vars.ints[2];
				g.vars.ints[3] = 86400 - 100;
			} else if (night != -1 && night != g.vars.ints[2] && guide == null) {
				// On the port day after it, the one bus (kind 3) waits at the stop (state 9) till the guide boards it.
				Vector<?> buses = g.maps[1].typeBuckets[2];
				assertEquals(1, buses.size());
				Unit bus = (Unit) buses.firstElement();
				assertEquals(3, bus.kind);
				assertEquals(9, bus.state);
				if (bus.children != null && !bus.children.isEmpty()) {
					guide = (Unit) bus.children.firstElement();
				}
			}
			if (tours == 1 && g.vars.ints[42] == -1) {
				// At sea again, the guide and the tourists are aboard.
				assertEquals(g.maps[0], guide.map);
				for (Object o : tourists) {
					assertEquals(0, ((Unit) o).map.mapIndex);
				}
			}
		}
		assertEquals(3, tours);
		assertTrue(casts > 2);
		assertFalse(guides.contains(swept));
		assertFalse(tourists.isEmpty());
		assertNotNull(((Unit) tourists.firstElement()).buff);
	}

	/**
	 * In October after the first October's event (199), the reviewer chosen at 09:10 (53) is booked, comes
	 * by car at ten, checks in, is given its cabin in the picker and stays; it leaves in the next month, and the month
	 * after its review (50) opens, its rows the reviewer's scores at the facilities it used.
	 * The game is saved and loaded after a restart first, and its booked-guest table comes back with it.
	 */
	@Test
	public void aReviewerChosenInOctoberComesStaysAndItsReviewOpens() throws Exception {
		start();
		build(2, 4, 5);
		g.saveGame();
		start();
		g.vars.blocks[0][199] = 1;
		g.vars.ints[1] = 9;
		g.vars.ints[3] = 9 * 3600;
		boolean chosen = false, stayed = false;
		int review = -1;
		for (int f = 0; f < 864 * 10 && review == -1; f++) {
			BasePanel top = session.top();
			for (Object o : g.activeUnits.toArray()) {
				stayed |= ((Unit) o).guestId != -1 && ((Unit) o).state == 4 && ((Unit) o).map == g.maps[0];
			}
			if (top instanceof FacilityPanel && ((FacilityPanel) top).state == 50) {
				review = g.vars.ints[1];
				// The review's rows are the reviewer's scores at the facilities it used, each under its cap; their
				// sum is the total.
				int sum = 0;
				for (int i = 0; i < 4; i++) {
					assertTrue(g.maxCounts[i] <= g.maxScores[i]);
					sum += g.maxCounts[i];
				}
				assertTrue(sum > 0);
				assertEquals(sum, ((FacilityPanel) top).amount);
				assertEquals(Game.specialChara, g.buildingIndex);
			} else {
				// October's tour plan keeps its route.
				chosen |= top instanceof FacilityPanel && ((FacilityPanel) top).state == 53;
				play();
			}
		}
		assertTrue(chosen);
		assertTrue(stayed);
		assertEquals(11, review);
	}

	/**
	 * In April (phase 1) the travel guests who came aboard in March are sent off at 08:00, and new guests
	 * take their cabins.
	 */
	@Test
	public void guestsOfMarchLeaveInAprilAndNewOnesTakeTheirCabins() throws Exception {
		start();
		build(2, 8, 18);
		build(2, 12, 19);
		g.vars.ints[1] = 2;
		Map<Unit2, Unit> march = new HashMap<>();
		Unit2 taken = null;
		for (int f = 0; f < 864 * 6 && taken == null; f++) {
			for (Object o : g.activeUnits.toArray()) {
				Unit u = (Unit) o;
				if (u.map == g.maps[0] && g.maps[0].unitsByCategory[0].contains(u.target)) {
					if (g.vars.ints[1] == 2) {
						march.put(u.target, u);
					} else if (march.containsKey(u.target) && march.get(u.target) != u) {
						taken = u.target;
					}
				}
			}
			play();
		}
		assertEquals(3, g.vars.ints[1]);
		assertNotNull(taken);
		assertTrue(march.get(taken).map != g.maps[0] || !g.activeUnits.contains(march.get(taken)));
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
