package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.Game;

@RunWith(RobolectricTestRunner.class)
public class WalkerTest {
	/** A guest on the ship picks a free room, walks to it cell by cell and stays there, paying for it from its money. */
	@Test
	public void aGuestPicksARoomWalksThereAndStays() throws Exception {
		Game g = Boot.start();
		CityMap ship = g.maps[0];
		Unit2 room = ship.placeTile(2, Boot.DECK, 4, 5, true).getUnit();
		Unit guest = Boot.guest(g, 3, 18);
		long money = g.vars.longs[0];
		int purse = guest.height;
		for (int t = 0; t < 300 && guest.state != 4; t++) {
			Boot.step(g);
			int[] cell = ship.pixelToCell((int) guest.posX, (int) guest.posY);
			assertTrue(ship.floors[Boot.DECK].tiles[cell[1]][cell[0]].isPassable());
		}
		assertSame(room, guest.target);
		assertTrue(room.children.contains(guest));
		int[] cell = ship.pixelToCell((int) guest.posX, (int) guest.posY);
		assertEquals(4, cell[0]);
		assertEquals(5, cell[1]);
		int[] stay = (int[]) room.layers[g.vars.ints[1]].firstElement();
		assertTrue(stay[1] > 0);
		assertEquals(money + stay[1], g.vars.longs[0]);
		assertEquals("the guest pays from its own money", purse - stay[1], guest.height);
		// a charge in the next month is booked in that month's history
		int month = (g.vars.ints[1] + 1) % 12;
		g.vars.ints[1] = month;
		room.addHit(guest, stay[1], -1);
		assertEquals(1, room.layers[month].size());
	}

	/** A guest who used a shop beside the deck's wall walks back to its room from the shop's cell. */
	@Test
	public void aGuestWalksBackToItsRoomFromAShopByTheWall() throws Exception {
		Game g = Boot.start();
		CityMap ship = g.maps[0];
		ship.placeTile(54, Boot.DECK, 2, 17, true);
		Unit2 room = ship.placeTile(2, Boot.DECK, 4, 20, true).getUnit();
		Unit guest = Boot.guest(g, 6, 18);
		for (int t = 0; t < 3000 && g.facilities[54].useCount == 0; t++) {
			Boot.step(g);
		}
		assertTrue(g.facilities[54].useCount > 0);
		for (int t = 0; t < 600 && guest.state != 4; t++) {
			Boot.step(g);
		}
		assertEquals(4, guest.state);
		assertSame(room, guest.owner);
	}
}
