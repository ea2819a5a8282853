/*
 * Tracks one unit's links to other units (target, owner, leader and children), the tile it has
 * reserved and its queue of pending actions. reset sends the unit off to a new destination. It
 * clears the queue, leaves its target's child list, frees its tile, picks where to go next and
 * then breaks its follow links. release drops every reference for teardown. restoreLinks rebuilds
 * the references from saved indices. All instances share the static game, which must be set before
 * any method that reads it runs.
 */
package app.game;

import app.battle.Game;
import model.BuildingType;
import model.Frame;
import model.Witch;
import java.util.Vector;

public final class Unit
{
	private static Game game;
	public Unit2 attackState;
	public Unit2 owner;
	public Unit2 alternate;
	public int cooldown;
	public int faction;
	public Unit leader;
	/**
	 * Followers of this unit; each follower's leader field points back here, and clearFollowers
	 * and detach keep the two sides in step.
	 */
	public Vector children;
	public Unit formation;
	public int[] activeModifiers;
	public int health;
	public Vector attackLog;
	public int state;
	public Vector pending;
	public int actionTime;
	public int actionType;
	public int tileX;
	private int bonus;
	private int[][] history;
	public int tileY;
	public int actionKind;
	public int actionArg1;
	public int assignedSlot;
	public int actionArg2;
	public int cooldown3;
	public Frame frame;
	public Unit2 home;
	private int fromLayer;
	private int toLayer;
	private int[] knockback;
	public int intellect;
	// saved layer/element indices, resolved into references by restoreLinks()
	private int aMapIndex;
	private int aElemIndex;
	private int auraIndex;
	private int auraValue;
	private int bMapIndex;
	private int bElemIndex;
	private int cMapIndex;
	private int cElemIndex;
	private int aoElemIndex;
	private int critChance;
	private int counter;
	/**
	 * Indices into game.activeUnits saved for the followers, with -1 marking an empty entry;
	 * restoreLinks nulls the array, so it must be filled again before any further call.
	 */
	private int[] followerRefs;
	public int kind;
	public int mode;
	public float posX;
	public float posY;
	public int layer2;
	public int flags;
	public int accuracy;
	public int count;
	public int actionState;
	public int armor;
	public int cooldown2;
	public int delay;
	public int attackRange;
	public int count2;
	public int timer;
	public Unit2 target;
	private float[][] colorWeights = null;
	public int[][] actionData;
	public CityMap map;

	public final void reset()
	{
		// Units in state 17 are left untouched by reset.
		if (state != 17)
		{
			// The unit is removed from its target's child list before target is nulled, because
			// afterwards there is no reference left to reach that list.
			clearQueue();
			if (target != null)
			{
				target.children.removeElement(this);
			}
			cooldown3 = -1;
			releaseTile();
			target = null;
			owner = null;
			flags = kairo.android.util.BitFlags.clear(flags, 0x10);
			actionState = 0;
			// A fresh action 0 is queued only after the queue has been cleared, so it becomes the
			// only entry.
			queueAction(0);
			if (map.mapIndex == 1)
			{
				int i;
				// Picks a random type-139 unit as the destination, so that list must not be empty.
				i = Game.randomBelow(map.unitsByType[139].size());
				queueMove(((Unit2) map.unitsByType[139]
						.elementAt(i)).position.getX(), 0, 0);
				sendStop();
			}
			else
			{
				// With a faction set the unit heads for the first type-57 unit; otherwise it heads
				// for a kind-123 tile, or stops if there is none.
				if (faction != -1)
				{
					Unit2 unit2;
					unit2 = (Unit2) map.unitsByType[57].firstElement();
					selectTile(map, unit2.position.layer,
							unit2.position.x, unit2.position.y, 0);
				}
				else
				{
					Tile tile;
					tile = map.findByKind(123, 0);
					if (tile == null)
					{
						sendStop();
					}
					else
					{
						selectTile(map, tile.layer, tile.x, tile.y, 0);
					}
				}
				// Flag 4 is set just below, so this task opens at most once until something clears
				// flag 4; task 0xc2 is the default, and index 3 chooses 0xcb when cooldown is 2 or
				// more and 0xca otherwise.
				if (getTarget().hasFlag(0x100) && !hasFlag(4))
				{
					game.state.values[8] = kind;
					int n;
					n = 0xc2;
					if (game.currentIndex == 3)
					{
						if (cooldown >= 2)
						{
							n = 0xcb;
						}
						else
						{
							n = 0xca;
						}
					}
					game.openTask(n, null, null);
					game.state.values[72] = game.state.values[1] + 1;
				}
			}
			flags |= 4;
			if (leader != null)
			{
				detach(true);
			}
			// Follow links are broken last, after the destination is chosen.
			if (children != null && children.size() > 0)
			{
				clearFollowers();
			}
		}
	}

	/**
	 * Each saved pair is either -1 (no link) or a layer and element index into game.layers. home
	 * always comes from layer 0, while formation, leader and children index game.activeUnits, so
	 * those collections must already be rebuilt in the same order they were saved.
	 */
	public final void restoreLinks()
	{
		attackState = null;
		target = null;
		owner = null;
		alternate = null;
		home = null;
		formation = null;
		leader = null;
		children = new Vector();
		if (aMapIndex != -1)
		{
			attackState = (Unit2) game.layers[aMapIndex].units
					.elementAt(aElemIndex);
		}
		if (auraIndex != -1)
		{
			target = (Unit2) game.layers[auraIndex].units
					.elementAt(auraValue);
		}
		if (bMapIndex != -1)
		{
			owner = (Unit2) game.layers[bMapIndex].units
					.elementAt(bElemIndex);
		}
		if (cMapIndex != -1)
		{
			alternate = (Unit2) game.layers[cMapIndex].units
					.elementAt(cElemIndex);
		}
		if (aoElemIndex != -1)
		{
			home = (Unit2) game.layers[0].units.elementAt(aoElemIndex);
		}
		if (critChance != -1)
		{
			formation = (Unit) game.activeUnits.elementAt(critChance);
		}
		if (counter != -1)
		{
			leader = (Unit) game.activeUnits.elementAt(counter);
		}
		int i;
		i = 0;
		while (i < followerRefs.length)
		{
			if (followerRefs[i] != -1)
			{
				children.addElement(game.activeUnits
						.elementAt(followerRefs[i]));
			}
			i++;
		}
		followerRefs = null;
	}

	/**
	 * Before the tile is given up, every other unit on the same floor that has no assigned slot
	 * and whose head action is 12 is checked. If it stands on the same building unit, or on the
	 * same cell, its queued arr[2] is set to its actionArg1 + 1; for example, actionArg1 3 writes
	 * 4 into the queued action in place.
	 */
	public final void releaseTile()
	{
		if (map != null && actionType != -1 && tileX != -1 &&
				tileY != -1)
		{
			Tile[][] grid;
			grid = map.floors[layer2].tiles;
			if (grid[tileY][tileX] != null)
			{
				Unit2 occupant;
				occupant = grid[tileY][tileX].getUnit();
				int i;
				i = 0;
				while (i < map.typeBuckets[1].size())
				{
					Unit candidate;
					candidate = (Unit) map.typeBuckets[1].elementAt(i);
					if (candidate != this && candidate.actionType != -1 &&
							candidate.assignedSlot == -1 &&
							candidate.layer2 == layer2)
					{
						int[] arr;
						arr = candidate.peekQueue();
						if (arr != null && arr[0] == 12 &&
								arr.length != 2)
						{
							if (grid[candidate.tileY][candidate.tileX]
									!= null)
							{
								Unit2 occ;
								occ = grid[candidate.tileY][candidate.tileX]
										.getUnit();
								boolean matches;
								matches = false;
								if (occupant != null && occupant == occ)
								{
									matches = true;
								}
								else if (candidate.tileX == tileX &&
										candidate.tileY == tileY)
								{
									matches = true;
								}
								if (matches)
								{
									arr[2] = candidate.actionArg1 + 1;
								}
							}
						}
					}
					i++;
				}
			}
		}
		// These fields are reset to -1 even when no tile was held, so releaseTile can be called
		// more than once.
		actionType = -1;
		actionTime = -1;
		tileX = -1;
		tileY = -1;
		actionKind = -1;
		actionArg1 = -1;
		assignedSlot = -1;
		actionArg2 = -1;
	}

	/**
	 * Resolves a faction task once, because faction is set to -1 at the end. Every map unit linked
	 * to the faction is unlinked and reindexed. Success means delay has reached the building's
	 * requirement; for example, a requirement of 5 and a delay of 5 succeeds and moves the bonus
	 * to stage 3, while anything less moves it to stage 1.
	 */
	public final void completeTask()
	{
		if (faction != -1 && mode != 2)
		{
			BuildingType bt;
			bt = getTarget();
			int i;
			i = 0;
			while (i < map.units.size())
			{
				Unit2 u;
				u = (Unit2) map.units.elementAt(i);
				if (u.linkId == faction)
				{
					u.linkId = -1;
					u.map.updateUnitIndex(u);
				}
				i++;
			}
			Witch enemy;
			enemy = game.bonuses[faction];
			game.state.values[8] = bt.stateCode;
			game.dragIndex = bt.name;
			if (delay >= bt.getRequired())
			{
				if (bt.hasFlag(0x200))
				{
					game.units2[bt.name].reserved = true;
				}
				game.triggerEvent(enemy.successStage, true,
						null, null, 0);
				enemy.setStage(3);
			}
			else
			{
				game.triggerEvent(enemy.failStage, true, null, null,
						0);
				enemy.setStage(1);
				// After a failure on a flag-0x200 building below level 4, task 0xd0 opens only if
				// the game does not already carry that flag.
				if (bt.hasFlag(0x200) && bt.level < 4)
				{
					if (!game.hasFlag(0xd0))
					{
						game.openTask(0xd0, null, null);
					}
				}
			}
			faction = -1;
		}
	}

	/**
	 * Starts from the pixel height of the unit's floor and adjusts it by the tile under the unit.
	 * A multi-cell building shifts the value by the cell's offset from its first cell (dx, dy) and
	 * by the unit's horizontal offset. Wall tiles get no adjustment at all, and every other tile
	 * then adds its building's value.
	 */
	public final int evaluateCost()
	{
		int baseCost;
		baseCost = CityMap.cellToPixel(layer2);
		int[] cellPos;
		map.snapToCell((int) posX, (int) posY);
		Tile tile;
		tile = map.tileAt(layer2, posX, posY, false);
		if (tile != null)
		{
			int type1;
			type1 = tile.getType();
			if (tile != null)
			{
				boolean flag;
				flag = false;
				// an empty tile may sit on top of a tile from the floor below
				if (type1 == 0)
				{
					Tile tile2;
					tile2 = map.tileAt(layer2 - 1, posX, posY, false);
					int type2;
					type2 = tile2.getType();
					if (type2 == 0x74 || type2 == 0x75 || type2 == 0x7c)
					{
						// Falling through to the floor below lowers the base by 30, and the flag
						// stops the 0x75 arrival branch from applying.
						baseCost -= 30;
						tile = tile2;
						flag = true;
					}
				}
				int type;
				type = tile.getType();
				if (!tile.isWall())
				{
					if (type == 0x74)
					{
						Unit2 ub;
						ub = tile.getUnit();
						int dx;
						dx = tile.x - ub.cells[0][0].x;
						int dy;
						dy = tile.y - ub.cells[0][0].y;
						cellPos = game.getCellInfo(tile.x, tile.y);
						int[] blockPos;
						blockPos = game.getOffsetPair(cellPos[0], cellPos[1]);
						int bx;
						bx = blockPos[0];
						int by;
						by = blockPos[1];
						cellPos = game.getOffsetPair((int) posX, (int) posY);
						int ux;
						ux = cellPos[0];
						int uy;
						uy = cellPos[1];
						if (dx == 1 && dy == 0)
						{
							baseCost += 15;
						}
						else if (dx == 1 && dy == 1)
						{
							baseCost += 15 * (by - uy + 11) / 21;
						}
						else if (dx == 0 && dy == 0)
						{
							// The end cells interpolate over a 44-pixel span centred 22 pixels
							// from the building's origin; for example, ux - bx = 44 gives 15 +
							// 15*22/44 = 22 here and also 22 at dx == 2, while ux - bx = 22 gives
							// 30 here and 15 at dx == 2.
							baseCost += 15 + 15 * (44 - (ux - bx - 22)) /
									44;
						}
						else if (dx == 2 && dy == 0)
						{
							baseCost += 15 + 15 * (ux - bx - 22) / 44;
						}
					}
					else if (type == 0x75)
					{
						// The negative offsets apply only on the floor the unit is arriving at
						// when going up (toLayer) or leaving from when going down (fromLayer).
						if (flag == false && (fromLayer < toLayer &&
								toLayer == layer2 || fromLayer >
								toLayer && fromLayer ==
								layer2))
						{
							Unit2 ub;
							ub = tile.getUnit();
							int dx;
							dx = tile.x - ub.cells[0][0].x;
							int dy;
							dy = tile.y - ub.cells[0][0].y;
							cellPos = game.getCellInfo(tile.x, tile.y);
							int bx;
							bx = game.getOffsetPair(cellPos[0], cellPos[1])[0];
							int ux;
							ux = game.getOffsetPair((int) posX, (int) posY)[0];
							if (dx == 0 && dy == 0)
							{
								baseCost += -15 + 15 * (44 - (ux - bx - 22))
										/ 44;
							}
							else if (dx == 2 && dy == 0)
							{
								baseCost += -15 + 15 * (ux - bx - 22) / 44;
							}
						}
						else
						{
							Unit2 ub;
							ub = tile.getUnit();
							int dx;
							dx = tile.x - ub.cells[0][0].x;
							int dy;
							dy = tile.y - ub.cells[0][0].y;
							cellPos = game.getCellInfo(tile.x, tile.y);
							int bx;
							bx = game.getOffsetPair(cellPos[0], cellPos[1])[0];
							int ux;
							ux = game.getOffsetPair((int) posX, (int) posY)[0];
							if (dx == 1 && (dy == 0 || dy == 1))
							{
								baseCost += 15;
							}
							else if (dx == 0 && dy == 1)
							{
								baseCost += 15 * (ux - bx - 22) / 44;
							}
							else if (dx == 2 && dy == 1)
							{
								baseCost += 15 * (44 - (ux - bx - 22)) / 44;
							}
							else if (dx == 0 && dy == 0)
							{
								baseCost += 15 + 15 * (44 - (ux - bx - 22)) /
										44;
							}
							else if (dx == 2 && dy == 0)
							{
								baseCost += 15 + 15 * (ux - bx - 22) / 44;
							}
						}
					}
					else if (type == 0x7c)
					{
						Unit2 ub;
						ub = tile.getUnit();
						if (ub != null)
						{
							cellPos = game.getCellInfo(ub.position.x,
									ub.position.y);
							int cx;
							cx = cellPos[0];
							int cy;
							cy = cellPos[1];
							int ty;
							ty = Game.centerOffset(cx, cy);
							int unitCenter;
							unitCenter = Game.centerOffset((int) posX, (int) posY);
							// The subtraction applies to the whole expression 30*(ty - unitCenter
							// + 9)/42 - 2; for example, ty - unitCenter = 33 gives 30*42/42 - 2 =
							// 28, which is taken off baseCost.
							baseCost -= 30 * (ty - unitCenter + 9) / 42 - 2;
						}
					}
					baseCost += tile.getBuilding().value;
				}
			}
		}
		return baseCost;
	}

	public final void resetCooldown()
	{
		cooldown3 = -1;
	}

	public final void refresh()
	{
		detach(true);
	}

	/**
	 * children is swapped for a new Vector before the loop, so the loop runs over the old list
	 * while the field already points to an empty one; history is cleared even when there are no
	 * followers.
	 */
	public final void clearFollowers()
	{
		if (children != null && children.size() > 0)
		{
			Vector oldChildren;
			oldChildren = children;
			children = new Vector();
			int i;
			i = 0;
			while (i < oldChildren.size())
			{
				Unit child;
				child = (Unit) oldChildren.elementAt(i);
				child.detach(false);
				i++;
			}
			oldChildren.removeAllElements();
		}
		history = null;
	}

	/**
	 * The unit detaches from its leader first, while its links are still set; after this, any
	 * method that reads map fails.
	 */
	public final void release()
	{
		if (leader != null)
		{
			detach(true);
		}
		map = null;
		knockback = null;
		target = null;
		attackState = null;
		owner = null;
		alternate = null;
		history = null;
		leader = null;
		formation = null;
		if (children != null)
		{
			children.removeAllElements();
		}
		children = null;
		if (attackLog != null)
		{
			attackLog.removeAllElements();
		}
		attackLog = null;
		if (pending != null)
		{
			pending.removeAllElements();
		}
		pending = null;
		colorWeights = null;
		frame = null;
		actionData = null;
		home = null;
	}

	public final void setRetreatTime()
	{
		if (game.isCurrentValid())
		{
			flags |= 0x1000;
			// random minute of the day between 23:00 and 00:59, times 60
			int t;
			// For example, 30 gives (30 + 1380) % 1440 = 1410, which is stored as 84600, while 90
			// wraps to 30 and is stored as 1800.
			t = Game.randomBelow(120);
			t = 60 * ((t + 23 * 60) % (24 * 60));
			bonus = t;
		}
	}

	/**
	 * True only when the tile under the unit's position is type 0x7b, 0x7c, 0x89 or 0x7d; with no
	 * tile there the result is false.
	 */
	public final boolean isInTransit()
	{
		boolean v;
		v = false;
		Tile tile;
		tile = map.tileAt(layer2, posX, posY);
		if (tile == null)
		{
			return false;
		}
		int type;
		type = tile.getType();
		v = type == 0x7b || type == 0x7c || type == 0x89 ||
				type == 0x7d;
		return v;
	}
}
