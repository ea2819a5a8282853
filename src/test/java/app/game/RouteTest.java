package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {
	/** A route leaves the cabin by a door, the stairs lead to the floor above, walls in place of the doors (units) close the way. */
	@Test
	public void routesGoThroughDoorsAndUpStairsButNotThroughWalls() throws Exception {
		CityMap ship = Boot.start().maps[0];
		int deck = Boot.DECK;
		Cell[][] grid = ship.findRoute(deck, 3, 15, 3, 23, -1, false);
		boolean door = false;
		for (Cell c = goal(grid); c.parentX != -1; c = grid[c.parentY][c.parentX]) {
			Tile t = ship.floors[deck].tiles[c.y][c.x];
			assertTrue(t.isPassable());
			door |= t.getType() == 110;
		}
		assertTrue(door);
		ship.placeTile(116, deck, 8, 12, true);
		Session way = (Session) ship.findAttackPairs(ship.floors[deck].tiles[15][3], ship.floors[deck + 1].tiles[15][3]).firstElement();
		assertEquals(116, way.tile.getType());
		for (int x = 4; x <= 10; x += 6) {
			ship.clearTile(ship.floors[deck].tiles[22][x]);
			ship.placeTile(108, deck, x, 22, true);
		}
		assertNull(goal(ship.findRoute(deck, 3, 15, 3, 23, -1, true)));
	}

	/** Stairs open a hole in the floor above, with a landing on each side; taking them away closes it again. */
	@Test
	public void stairsLeadUpOnBothSidesAndTheirHoleIsWalkedAround() throws Exception {
		CityMap ship = Boot.start().maps[0];
		Floor top = ship.floors[Boot.DECK + 1];
		Tile stairs = ship.placeTile(116, Boot.DECK, 8, 12, true);
		Tile below = ship.floors[Boot.DECK].tiles[15][3];
		Tile above = top.tiles[15][3];
		Vector ways = ship.findAttackPairs(below, above);
		assertEquals(2, ways.size());
		assertEquals(1, ((Session) ways.elementAt(0)).side + ((Session) ways.elementAt(1)).side);
		assertEquals(1, top.tiles[10][5].getType());
		assertTrue(top.tiles[11][7].isVacant());
		assertTrue(goal(ship.findRoute(top.index, 7, 8, 7, 14, -1, false)).cost > 60);

		ship.clearTile(stairs, true);
		assertEquals(0, ship.findAttackPairs(below, above).size());
		assertEquals(26, top.tiles[11][7].getType());
		assertEquals(26, top.tiles[10][5].getType());
	}

	/** The goal cell a route search chose (flag 8), or null. */
	static Cell goal(Cell[][] grid) {
		for (Cell[] row : grid) {
			for (Cell c : row) {
				if ((c.flags & 8) != 0) {
					return c;
				}
			}
		}
		return null;
	}
}
