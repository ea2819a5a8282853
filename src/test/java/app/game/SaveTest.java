package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.Game;
import kairo.android.resource.ResourcePool;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
	/**
	 * The whole game is saved and, after a restart, loaded back to the same maps, facilities, walkers
	 * and tables, and saves the same again; a tour desk's guide is tied to the loaded desk; the theatre keeps its
	 * programme and the year's book is kept.
	 */
	@Test
	public void theGameLoadsBackToTheSameMapsFacilitiesAndWalkers() throws Exception {
		Game g = Boot.start();
		CityMap ship = g.maps[0];
		ship.placeTile(2, Boot.DECK, 4, 5, true);
		ship.placeTile(116, Boot.DECK, 8, 12, true);
		ship.placeTile(138, Boot.DECK, 10, 15, true);
		Unit guide = (Unit) ship.placeTile(143, Boot.DECK, 12, 21, true).getUnit().children.firstElement();
		Unit guest = Boot.guest(g, 3, 18);
		for (int t = 0; t < 300 && guest.state != 4; t++) {
			Boot.step(g);
		}
		Boot.guest(g, 5, 18);
		for (int t = 0; t < 40; t++) {
			Boot.step(g);
		}
		ship.placeTile(3, Boot.DECK + 1, 6, 6, false).getUnit().tick();
		g.clues[0].stock = 3;
		g.tourRoute[1] = 0;
		int at = g.activeUnits.indexOf(guest), guideAt = g.activeUnits.indexOf(guide);
		g.saveGame();
		byte[] saved = ResourcePool.get(0).read(1);

		// A restart: a fresh Game boots from the record and the save; what the game changed in its tables comes back.
		Game h = Boot.start();
		assertNotSame(g, h);
		CityMap loaded = h.maps[0];
		// So do the theatre's programme and the year's book.
		assertEquals("3 0 2 1 4 " + g.ledger[1][0][1], h.clues[0].stock + " " + h.tourRoute[1] + " " + h.cards[0].status + " " + h.facilities[2].status
				+ " " + loaded.floors[Boot.DECK].tiles[15][10].getUnit().owner + " " + h.ledger[1][0][1]);
		assertNotSame(ship, loaded);
		for (int f = 0; f < ship.floors.length; f++) {
			for (int y = 0; y < ship.getRows(); y++) {
				for (int x = 0; x < ship.getColumns(); x++) {
					Tile a = ship.floors[f].tiles[y][x], b = loaded.floors[f].tiles[y][x];
					assertEquals(a == null ? -1 : a.getType() * 100 + a.getVariant(), b == null ? -1 : b.getType() * 100 + b.getVariant());
				}
			}
		}
		assertEquals(ship.units.size(), loaded.units.size());
		Unit back = (Unit) h.activeUnits.elementAt(at);
		Tile at0 = guest.target.tiles[0][0];
		assertSame(loaded.floors[at0.floor].tiles[at0.y][at0.x].getUnit(), back.target);
		assertTrue(back.target.children.contains(back));
		assertEquals(guest.posX + "," + guest.posY + "," + guest.state, back.posX + "," + back.posY + "," + back.state);
		Unit guideBack = (Unit) h.activeUnits.elementAt(guideAt);
		assertSame(loaded.floors[Boot.DECK].tiles[21][12].getUnit(), guideBack.attackState);
		assertTrue(guideBack.attackState.children.contains(guideBack));
		h.saveGame();
		assertArrayEquals(saved, ResourcePool.get(0).read(1));
	}
}
