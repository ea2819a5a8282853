package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.Game;
import app.data.Guest;
import app.screen.BasePanel;
import app.screen.BoardScreen;
import app.screen.FacilityPanel;
import app.screen.Session;

@RunWith(RobolectricTestRunner.class)
public class TourTest {
	/**
	 * Issue 16, job 6: a passenger signs up at the tour desk at sea, the guide takes the passenger
	 * ashore to the bus at the next port, and back from the tour the result lists the tourist,
	 * who carries a tip.
	 */
	@Test
	public void aDeskPassengerGoesOnATourWhoseResultListsTheTourist() throws Exception {
		Game g = Boot.start();
		// No guests are booked: their cars would wait for a cabin to be picked.
		g.guests = new Guest[0];
		CityMap ship = g.maps[0];
		ship.placeTile(2, Boot.DECK, 12, 19, true);
		ship.placeTile(2, Boot.DECK, 12, 18, true);
		Unit2 desk = ship.placeTile(143, Boot.DECK, 12, 21, true).getUnit();
		Method frame = BoardScreen.class.getDeclaredMethod("tick", int.class);
		frame.setAccessible(true);
		Session session = Session.getInstance();
		boolean signedUp = false;
		for (int f = 0; f < 864 * 3 && !(session.top() instanceof FacilityPanel && ((FacilityPanel) session.top()).state == 44); f++) {
			frame.invoke(g.boardScreen, 0);
			for (int i = 0; i < ship.typeBuckets[1].size(); i++) {
				signedUp |= ((Unit) ship.typeBuckets[1].elementAt(i)).owner == desk && g.vars.ints[42] == -1;
			}
			// The messages of the day are closed as they come.
			if (session.top() != g.boardScreen && !(session.top() instanceof FacilityPanel && ((FacilityPanel) session.top()).state == 44)) {
				session.finish((BasePanel) session.top());
			}
		}
		assertTrue("a passenger waits at the desk at sea", signedUp);
		FacilityPanel result = (FacilityPanel) session.top();
		assertEquals(44, result.state);
		Vector<?> tourists = (Vector<?>) field(result, "entries");
		assertFalse(tourists.isEmpty());
		assertNotNull(((Unit) tourists.firstElement()).buff);
		assertEquals(1, ((Unit) tourists.firstElement()).map.mapIndex);
	}

	private static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
