package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.Game;

@RunWith(RobolectricTestRunner.class)
public class FacilityTest {
	/** A facility placed on the ship builds tick by tick, then gives its power and stats, and goes again. */
	@Test
	public void aFacilityBuildsGivesPowerAndStatsAndIsRemoved() throws Exception {
		Game g = Boot.start();
		CityMap ship = g.maps[0];
		Tile tile = ship.placeTile(3, Boot.DECK, 6, 10, false);
		Unit2 shop = tile.getUnit();
		assertEquals(0, shop.computePower(false));
		int[] ticksAtStage = new int[3];
		int ticks = 1;
		for (; !shop.tick(); ticks++) {
			ticksAtStage[shop.getHealthLevel()]++;
		}
		assertEquals(g.facilities[3].buildTime, ticks);
		assertArrayEquals(new int[] {20, 20, 19}, ticksAtStage);
		assertEquals(10, shop.computePower(false));
		shop.updateStats(false);
		assertArrayEquals(g.facilities[3].stats, shop.statValues);

		ship.clearTile(tile, true);
		assertEquals(26, tile.getType());
		assertNull(tile.getUnit());
		assertFalse(ship.units.contains(shop) || ship.unitsByType[3].contains(shop));
	}

	/**
	 * Power bonuses: blocks around add their power by ring (whole beside, half diagonal, a quarter,
	 * an eighth and a tenth further out), and both facilities of a combination gain its bonus.
	 */
	@Test
	public void powerComesFromTheBlocksAroundAndFromCombinations() throws Exception {
		Game g = Boot.start();
		CityMap ship = g.maps[0];
		// The shipped combination: the theatre (power 10) and a cabin (power 20) beside it.
		Unit2 theatre = ship.placeTile(138, Boot.DECK, 6, 10, true).getUnit();
		Unit2 cabin = ship.placeTile(2, Boot.DECK, 7, 10, true).getUnit();
		int[][] cells = {{6, 9}, {5, 9}, {6, 8}, {5, 8}, {4, 8}};
		for (int[] c : cells) {
			ship.placeTile(5, Boot.DECK, c[0], c[1], true);
		}
		Boot.step(g);
		assertEquals(10 + 40 + 20 + 10 + 5 + 4 + 10, theatre.powerValue);
		assertEquals(20 + 20 + 5 + 5 + 4 + 10, cabin.powerValue);
	}
}
