/*
 * Represents one unit on a city map, driven by a queue of int-array commands whose first element
 * is the command code. The many queue helpers build such arrays and hand them to queue(), which
 * appends them or inserts them at cursor. runCommand advances one queued action and, on chosen
 * steps, applies hits from owner or queues follow-up commands. planRoute turns a pathfinding grid
 * into move commands. applyAttack, computeDamage and addExperience update this unit and the shared
 * static engine's stats, tasks and records.
 */
package app.game;

import model.Building2;
import model.Clue;
import model.Commander;
import app.battle.Game;
import java.util.Vector;

import kairo.android.math.Geometry;
import kairo.android.util.BitFlags;

public final class Unit {

	/**
	 * Shared by every unit; all task, stat, clue and floating-number calls go through it.
	 */
	private static Game engine;

	/**
	 * Rows keyed by their first element; findTypeRow searches them linearly.
	 */
	private static final int[][] frameTable;

	public Unit2 owner;
	/**
	 * Command queue; each element is an int[] whose element 0 selects the command.
	 */
	public Vector pending;

	/**
	 * changeMap keeps this in step with the map's mapObjects and typeBuckets lists.
	 */
	public CityMap map;

	/** x position. */
	public float posX;

	/** y position. */
	public float posY;

	public int kind;

	/**
	 * Used as the index into map.typeBuckets, so it must stay in range on every map the unit
	 * joins.
	 */
	public int mode;

	/**
	 * Raised by 5 when the level counter resets; while positive, computeDamage adds 20% to
	 * rewards.
	 */
	public int actionState;

	public int facing;

	public int timer;

	/** Insertion index into {@link #pending}, or -1 to append at the end. */
	private int cursor;

	private int[] commandArgs;

	public int flags;

	/**
	 * Lowered by applyAttack and raised by the heal in runCommand.
	 */
	public int hp;

	public int armor;

	/**
	 * Serves as the experience counter in addExperience, kept at 0..349 by the modulo there.
	 */
	public int attackRange;

	public int velocity;

	/**
	 * Serves as the level counter in addExperience; it never stays at 2, because reaching 2 resets
	 * it to 0.
	 */
	public int intellect;

	public int accuracy;

	/**
	 * Together with primaryTarget and altTarget, it decides whether floating numbers are raised by
	 * 10 more pixels.
	 */
	public int lockDelay;

	/**
	 * Counts the bonus hits already dealt while anchor is 0, from 0 to 2.
	 */
	private int bonusTimer;

	public int altTarget;

	public int primaryTarget;

	/**
	 * 0 arms the three-hit damage bonus in applyAttack, which sets it to -1 after the third hit; 1
	 * leaves the bonus off.
	 */
	private int anchor;

	private int fadeTimer;

	/**
	 * detach removes this unit from leader.children.
	 */
	public Unit leader;

	public int cooldown;

	public int targetX;

	public int targetY;

	public int health;

	public Unit2 target;

	public int delay;

	public int count;

	/**
	 * Row index into owner.queueData read by runCommand.
	 */
	public int assignedSlot;

	public int followIndex;

	public int tick;

	/**
	 * anchorX and anchorY give the screen offset for floating numbers; the y offset is anchorY-6,
	 * or anchorY-16 when a target is locked.
	 */
	public int anchorX;

	public int anchorY;

	public int layer;

	public int fatigue;

	/**
	 * Advances the queued action command {@code cmd} by one step. Returns {@code true} once the
	 * step count in {@code cmd[1]} has passed the limit in {@code cmd[2]}.
	 */
	private boolean runCommand(int[] cmd) {
		// Command layout: [code, step counter, step limit, hit step A, hit step B, ...]. The
		// counter is incremented first, so the first call sees step 1.
		cmd[1]++;
		int A = cmd[3];
		int queueTempB = cmd[4];

		Building2 unit2 = owner.type;

		// typeId 3 takes no special branch and goes straight to the shared hit steps.
		if (unit2.typeId == 3) {
			// only the shared hit steps below apply
		} else if (unit2.typeId == 77 || unit2.typeId == 16 || unit2.typeId == 56) {
			int[] skills = owner.queueData[assignedSlot];
			// An empty skill row, a zero in skills[1] or a -1 id makes the command report as
			// unfinished.
			if (skills.length ==0||skills[1] == 0||skills[0]==-1)
				return false;
			int u = skills[0];
			Clue proto = engine.clues[u];
			// These types queue follow-up commands and return true at once, so the shared hit
			// steps below never run for them.
			queueToggle(10, true);
			int nextState;
			if (proto.kind == 4)
			{
				queueStep(assignedSlot, 1, 0);
				int charge = proto.charge;
				// A -1 in cmd[3] picks the variant without hit steps. For example,
				// {34,0,93,63,23,c} runs to step 93 with hits at steps 63 and 23.
				if (cmd[3] != -1)
					queue(new int[] { 34, 0, 93, 63, 23, charge });
				else
					queue(new int[] { 34, 0, 73, -1, -1, charge });
				nextState = 10;
			}
			else if (proto.kind == 5)
			{
				queueStep(assignedSlot, 0, -1);
				int charge = proto.charge;
				if (cmd[3] != -1)
					queue(new int[] { 35, 0, 65, 40, 20, charge });
				else
					queue(new int[] { 35, 0, 50, -1, -1, charge });
				queueStep(assignedSlot, 0, proto.charge);
				queueStep(assignedSlot, 1, 0);
				nextState = 40;
			}
			else
			{
				if (proto.kind == 7)
				{
					queueStep(assignedSlot, 1, 0);
					queue(new int[] { 44, 0, 80, 70, 40, proto.charge });
				}
				nextState = 40;
			}
			queueStep(assignedSlot, 2, nextState);
			return true;
		}
		else if (unit2.typeId == 59)
		{
			int[] skills = owner.queueData[assignedSlot];
			if (skills.length ==0||skills[1] == 0||skills[0]==-1)
				return false;
			queueToggle(10, true);
			if (cmd[3] != -1)
				queue(new int[] { 45, 0, 35, 25, 1, 0 });
			else
				queue(new int[] { 45, 0, 25, -1, -1, 0 });
			queueStep(assignedSlot, 2, 20);
			return true;
		}
		else if (unit2.typeId == 60)
		{
			queueToggle(5, true);
			queue(new int[] { 46, 0, -1, -1, -1 });
			return true;
		}
		else if (unit2.typeId == 132)
		{
			// The queued commands run in this order because queue() advances cursor after each
			// insert: face, step 40 px right and 20 up, face again, animate, return to the current
			// spot, then command 56.
			queueFace(0);
			queueMove((int) posX + 40, (int) posY - 20, 0);
			queueFace(2);
			playHurtAnim();
			queueMove((int) posX, (int) posY, 0);
			queue(new int[] { 56 });
			return true;
		}
		else if (unit2.typeId == 136)
		{
			// At step 4, hands owner a command carrying the remaining steps plus 2. For example, a
			// limit of 20 gives 18.
			if (cmd[1] == 4)
				owner.addCommand(new int[] { 0, cmd[2]-cmd[1]+2 });
		}
		else
		{
			if (unit2.typeId == 138)
			{
				// Until the last 36 ticks of the type's duration, resets the step counter of
				// owner's first pending command to 0, which holds that command in place.
				if (tick < unit2.duration - 36)
				{
					if (owner.pending() > 0)
						((int[]) owner.pendingQueue.firstElement())[1] = 0;
				}
			}
			else if (unit2.typeId == 66)
			{
				// typeId 66 heals instead of hitting. At step A it adds 20% of the commander's
				// power, passed through Game.capValue with 5000 (power 1000 gives 200). It then
				// returns before the shared hit steps.
				if (A != -1 && cmd[1] == A)
				{
					int incr = getTarget().power() * 20 / 100;
					incr = Game.capValue(incr, 5000);
					hp += incr;
					int numbY = anchorY - 6;
					if (primaryTarget != -1 && lockDelay <= 0 || altTarget != -1)
						numbY -= 10;
					int[] cr = map.pixelToCell((int) posX, (int) posY);
					engine.showFloatingNumber(map.id, layer, cr[0], cr[1], anchorX, numbY, incr);
					// stats[81] counts heals; task 237 opens once that count reaches 5 and bit 4
					// of stats[6] is set.
					engine.state.stats[81]++;
					if (!engine.hasTask(237))
					{
						if (engine.state.stats[81] >= 5)
						{
							if (BitFlags.test(engine.state.stats[6], 4))
								engine.openTask(237, null, null);
						}
					}
				}
				if (cmd[2] != -1 && cmd[1] > cmd[2])
					return true;
				return false;
			}
		}

		// Shared hit steps: step A applies a hit from owner to this unit, and step B calls attack.
		if (A != -1 && cmd[1] == A)
			applyAttack(owner, false);
		if (queueTempB != -1 && cmd[1] == queueTempB)
			attack(owner, false);

		// For typeId 138, step A also applies an effect chosen by the clue's first parameter.
		if (A != -1 && cmd[1] == A && unit2.typeId == 138)
		{
			int difficulty = engine.clues[owner.clueIndex].params[0][0];
			if (difficulty == 2)
				addExperience(150);
			if (difficulty == 4)
				addExperience(300);
			if (difficulty == 5)
			{
				// Arms the three-hit damage bonus consumed by applyAttack.
				anchor = 0;
				bonusTimer = 0;
			}
			if (difficulty == 6)
			{
				// Sets anchor to 1, which keeps the bonus off, adds 5 to actionState, and drops
				// one level, or clears experience when already at level 0.
				anchor = 1;
				bonusTimer = 0;
				actionState += 5;
				fadeTimer = -1;
				if (intellect > 0)
					intellect -= 1;
				else
					attackRange = 0;
			}
		}

		// The command finishes on the call after the step limit, e.g. the 94th call for a limit of
		// 93. A limit of -1 never finishes here.
		if (cmd[2] != -1 && cmd[1] > cmd[2])
			return true;
		return false;
	}

	/**
	 * Finds a route to the given point and queues one move command per step.
	 *
	 * @param dstX destination pixel x
	 * @param dstY destination pixel y
	 * @param velLimit velocity limit
	 * @param d offset applied to the destination per cell it could not be reached by
	 * @param outBuf optional prior grid
	 * @return the scratch buffer
	 */
	private int[] planRoute(int dstX, int dstY, int velLimit, int d, Cell[][] outBuf)
	{
		// Both ends are clamped into the map, so out-of-map pixels still index the grid.
		CityMap e = this.map;
		Vector cells = new Vector();
		int[] xy = map.pixelToCell((int) posX, (int) posY);
		int sx = xy[0];
		int sy = xy[1];
		sx = Game.clampInt(sx, 0, e.getWidth() - 1);
		sy = Game.clampInt(sy, 0, e.getHeight() - 1);
		int[] dd = map.pixelToCell(dstX, dstY);
		int cx = dd[0];
		int cy = dd[1];
		cx = Game.clampInt(cx, 0, e.getWidth() - 1);
		cy = Game.clampInt(cy, 0, e.getHeight() - 1);
		if (outBuf == null)
			outBuf = map.buildGrid(layer, sx, sy, cx, cy, facing, true);
		Cell tile = outBuf[cy][cx];
		// Bit 1 clear means the cell is unreachable; the nearest reachable node replaces it.
		boolean blocked = (tile.flags & 1) == 0;
		if (blocked)
			tile = engine.findNearestNode(map, outBuf, layer, cx, cy, -1);
		if (tile != null)
		{
			// Shifts the destination by d per cell between the requested and the substituted cell.
			// For example, dx=1, dy=0, d=8 moves it 16 px in x and 8 px in y. For a reachable
			// target, dx=dy=0 and nothing moves.
			int dx = cx - tile.x;
			int dy = cy - tile.y;
			dstY = (dx + dy) * d + dstY;
			dstX = (dx - dy) * 2 * d + dstX;
		}
		if (tile == null)
		{
			// Fallback when no reachable node was found near the target.
			Tile t = Game.findBestTile(map, outBuf, layer, cx, cy);
			if (t != null)
			{
				tile = outBuf[t.y][t.x];
				if ((tile.flags & 1) == 0)
					tile = engine.findNearestNode(map, outBuf, t.layer, t.x, t.y, -1);
			}
		}
		// Follows parent links back from the target, inserting at the front so the list runs
		// start-first; parentX -1 marks the start cell.
		while (tile != null)
		{
			cells.insertElementAt(tile, 0);
			if (tile.parentX == -1)
				break;
			tile = outBuf[tile.parentY][tile.parentX];
		}
		// Adds the unreachable cell as an extra last point, which the loop below sets to the
		// shifted destination.
		if (blocked)
			cells.addElement(outBuf[cy][cx]);
		Vector pts = new Vector();
		for (int i = 0; i < cells.size(); i++)
		{
			Cell c = (Cell) cells.elementAt(i);
			int[] xy2 = engine.getPlacement(c.x, c.y);
			int[] copy = new int[2];
			System.arraycopy(xy2, 0, copy, 0, 2);
			// The first point becomes the exact current position and the last the destination. For
			// a one-cell path, the destination wins because it is written second.
			if (i == 0)
			{
				copy[0] = (int) posX;
				copy[1] = (int) posY;
			}
			if (i == cells.size() - 1)
			{
				copy[0] = dstX;
				copy[1] = dstY;
			}
			pts.addElement(copy);
		}
		smoothPath(pts);
		int px = (int) posX;
		int py = (int) posY;
		for (int i = 0; i < pts.size(); i++)
		{
			int[] pt = (int[]) pts.elementAt(i);
			if (i + 1 < pts.size())
			{
				int[] hh = (int[]) pts.elementAt(i + 1);
				// Drops a point where the path turns one way (negative result) while the point
				// sits in the same cell as the previous one. i-- and the unchanged px/py make the
				// next point get the same test against that previous one.
				int buf = Geometry.turnDirection(px, py, pt[0], pt[1], hh[0], hh[1]);
				if (buf < 0)
				{
					int[] c1 = map.pixelToCell(px, py);
					int[] c2 = map.pixelToCell(pt[0], pt[1]);
					if (c1[0] == c2[0] && c1[1] == c2[1])
					{
						pts.removeElementAt(i);
						i--;
						continue;
					}
				}
			}
			px = pt[0];
			py = pt[1];
		}
		if (pts.size() > 0)
		{
			int[] fp = (int[]) pts.firstElement();
			// Removes a leading point equal to the current position, so no zero-length move is
			// queued.
			if (fp[0] == (int) posX && fp[1] == (int) posY)
				pts.removeElementAt(0);
		}
		px = (int) posX;
		py = (int) posY;
		for (int i = 0; i < pts.size(); i++)
		{
			int[] pt = (int[]) pts.elementAt(i);
			int ddx = pt[0] - px;
			int ddy = pt[1] - py;
			// Segments close to the 2:1 diagonal use queueMove and all others use raw command 1.
			// For example, dx=40, dy=18 gives |20-18|=2, so queueMove is used; dx=40, dy=0 gives
			// 20, so command 1 is used.
			if (Math.abs(Math.abs(ddx / 2) - Math.abs(ddy)) <= 4)
				queueMove(pt[0], pt[1], velLimit);
			else
				queue(new int[] { 1, pt[0], pt[1], velLimit, -1 });
			px = pt[0];
			py = pt[1];
		}
		return commandArgs;
	}

	/**
	 * Same as {@link #planRoute} with no prior grid.
	 *
	 * @return scratch buffer
	 */
	private int[] moveTo(int dstX, int dstY, int velLimit, boolean b0, int d)
	{
		return planRoute(dstX, dstY, velLimit, d, null);
	}

	/**
	 * Convenience alias for {@link #attack}.
	 */
	private int attackWith(Unit2 g)
	{
		return attack(g, false);
	}

	/**
	 * Applies a hit from {@code g} on this unit and returns the damage dealt;
	 * {@code extraScale} also awards experience and is passed on to the damage calculation.
	 *
	 * @return damage or 0
	 */
	private int applyAttack(Unit2 g, boolean extraScale)
	{
		if (g == null)
			return 0;
		// Health before the hit, used below to detect a drop from positive to exactly 0.
		int f = hp;
		if (extraScale)
			this.addExperience(30);
		// Damage comes from the attacker's type, getMaxX and its rate against this unit's
		// commander.
		int dmg = calcDamage(g.type, g.getMaxX(), g.rateFor(getTarget()), extraScale);
		if (anchor == 0)
		{
			// Successive hits are scaled by 150%, 130% and 110%, so 100 damage becomes 150, 130,
			// then 110; after the third hit anchor becomes -1.
			if (bonusTimer == 0)
				dmg = dmg * 150 / 100;
			else if (bonusTimer == 1)
				dmg = dmg * 130 / 100;
			else if (bonusTimer == 2)
				dmg = dmg * 110 / 100;
			if (bonusTimer == 2)
				anchor = -1;
			else
				bonusTimer++;
			dmg = Game.boundValue(dmg, hp);
		}
		// Only positive damage shows a number, adds weight and credits, and lowers hp; addHit,
		// recordAttack and stats[70] run even for 0.
		if (dmg > 0)
		{
			engine.addWeight(0, 1, dmg);
			engine.addCredits(dmg);
			int numbY = anchorY - 6;
			if (primaryTarget != -1 && lockDelay <= 0 || altTarget != -1)
				numbY -= 10;
			int[] cr = map.pixelToCell((int) posX, (int) posY);
			engine.showFloatingNumber(map.id, layer, cr[0], cr[1], anchorX, numbY, dmg);
			hp -= dmg;
		}
		g.addHit(this, dmg, -1);
		recordAttack(g, dmg, -1);
		engine.state.stats[70] += dmg;
		// Task 126 opens, with the two names joined by a tab, only when this hit took hp from
		// positive to exactly 0.
		if (f > 0 && hp == 0 && !engine.hasTask(126))
			engine.openTask(126, engine.state.names[0] + "\t" + getTarget().name, null);
		return dmg;
	}

	/**
	 * Starts a move from the cell this unit stands on.
	 */
	private void queueMoveTo(int dstX, int dstY, int velLimit, int b0, int d)
	{
		CityMap e = map;
		int[] ss = e.pixelToCell((int) posX, (int) posY);
		startMove(dstX, dstY, velLimit, b0, d, ss[0], ss[1]);
	}

	/**
	 * Queues command {@code 64}.
	 */
	private void queueWait(int y, int dur, int speed, boolean run)
	{
		queue(new int[] { 64, y, dur, speed, run ? 1 : 0 });
	}

	/**
	 * Queues command {@code 5}.
	 */
	private void queueDelay(int velLimit, boolean run)
	{
		queue(new int[] { 5, velLimit, 0 });
	}

	/**
	 * Moves this unit onto another map, adjusting its coordinates by the difference in map origins so
	 * it keeps the same spot on screen.
	 *
	 * @param to destination map
	 */
	private void changeMap(CityMap to) {
		// Removal from the old map's lists must happen before map is reassigned, using the same
		// mode bucket on both maps.
		int[] oldO = map.getScrollBounds();
		map.mapObjects.removeElement(this);
		map.typeBuckets[mode].removeElement(this);
		map = to;
		map.mapObjects.addElement(this);
		map.typeBuckets[mode].addElement(this);
		// Converts from old map-local to global by adding the old origin, then back by subtracting
		// the new one. For example, posX 50 with origins 100 and 300 becomes -150.
		posX = posX + oldO[0];
		posY = posY + oldO[1];
		int[] newO = map.getScrollBounds();
		posX = posX - newO[0];
		posY = posY - newO[1];
		historyIndex = 0;
		refreshPath();
	}

	/**
	 * Leaves the leader's group; when {@code b1} is set and the group is now empty,
	 * the leader clears its followers.
	 */
	private void detach(boolean b1)
	{
		// No-op without a leader. Otherwise clears flag 64, releases the tile, empties the queue
		// and resets the state.
		if (leader != null)
		{
			flags = BitFlags.remove(flags, 64);
			leader.children.removeElement(this);
			if (leader.children.size() == 0 && b1)
				leader.clearFollowers();
			leader = null;
			releaseTile();
			clearQueue();
			followIndex = -1;
			setState(0);
		}
	}

	/**
	 * Queues an arbitrary command at the current cursor or at the tail.
	 */
	private void queue(int[] item)
	{
		// With cursor at 2, queuing X then Y puts X at 2 and Y at 3, so successive calls keep
		// their order.
		if (cursor == -1)
			pending.addElement(item);
		else
		{
			pending.insertElementAt(item, cursor);
			cursor++;
		}
	}

	/**
	 * Queues command {@code 47}.
	 */
	private void queueAction(int a, int b, int c)
	{
		queue(new int[] { 47, 0, c, a, b });
	}

	/**
	 * Queues command {@code 9}.
	 */
	private void queueHold(int speed, int run)
	{
		queue(new int[] { 9, speed, 20, 0 });
	}

	/**
	 * Queues command {@code 50}.
	 */
	private void queueStep(int itemId, int unused, int velLimit)
	{
		queue(new int[] { 50, itemId, unused, velLimit });
	}

	/**
	 * Score for a map cell as computed by {@link Game#scoreTile}.
	 *
	 * @param tx target cell x
	 * @param ty target cell y
	 */
	private int scoreTile(int velLimit, int tx, int ty)
	{
		return Game.scoreTile(map, layer, velLimit, tx, ty, this);
	}

	/**
	 * Queues command {@code 47} with the owner's type duration, or {@code -1} without an owner.
	 */
	private void queueTarget(int speed, int run)
	{
		queueAction(speed, run, owner != null ? owner.type.duration : -1);
	}

	/**
	 * Computes the reward for building {@code a0}, updates the game's totals and best records,
	 * and returns it (0 for buildings without a category).
	 */
	private int computeDamage(int a0, int a1, int a2)
	{
		Building2 h = engine.buildings[a0];
		// Buildings without a category return before bonuses2 is counted, so they leave no trace.
		if (h.category == -1)
			return 0;
		int cnt = engine.bonuses2[a0];
		int type = h.category;
		int s = 0;
		// Base reward per category is a1 times 7, 4, 2 or 10, scaled by a2's excess over 100
		// halved. For example, a1=10 and a2=140 in category 0 gives 70*120/100=84. Category 3 also
		// halves a2 beforehand, so 140 becomes a factor of 110.
		if (type == 0)
			s = a1 * 7;
		else if (type == 1)
			s = a1 * 4;
		else if (type == 2)
			s = a1 * 2;
		else if (type == 3)
		{
			a2 = (a2 - 100) / 2 + 100;
			s = a1 * 10;
			s = (engine.units2[engine.state.stats[42]].rate + 100) * s / 100;
		}
		s = s * ((a2 - 100) / 2 + 100) / 100;
		if (actionState > 0)
			s = s * 120 / 100;
		// Each earlier reward for the same building divides the new one further: cnt=1 turns 84
		// into 42. The result is clamped to 1..2000, and the running total per category is capped
		// at cargoCounts[type].
		s = s / (cnt + 1);
		s = Game.clampInt(s, 1, 2000);
		engine.bonusValues[type] = Game.clampInt(engine.bonusValues[type] + s, 0, engine.cargoCounts[type]);
		engine.aiStates[0].value = s;
		if (h.typeId == 143)
			engine.aiStates[0].data = new int[] { engine.state.stats[42] };
		else
		if (engine.currentIndex == 0 && type == 0 && target != null)
		{
			boolean b = false;
			Tile a[][] = map.floors[target.originTile.layer].tiles;
			if (map.contains(target.originTile.layer, target.originTile.x + 1, target.originTile.y))
			{
				Tile c = a[target.originTile.y][target.originTile.x + 1];
				if (c != null)
				{
					if (c.kind() == 115)
						b = true;
				}
			}
			if (map.contains(target.tiles[0][0].layer, target.tiles[0][0].x - 1, target.tiles[0][0].y))
			{
				Tile c = a[target.tiles[0][0].y][target.tiles[0][0].x - 1];
				if (c != null)
				{
					if (c.kind() == 115)
						b = true;
				}
			}
			if (b)
			{
				engine.aiStates[0].data = new int[] { 0 };
			}
		}
		// When the new record beats the stored one for the current category, it is kept and slot 0
		// gets a fresh Slot, so later calls do not change the kept object.
		boolean bu = false;
		if (type == engine.currentIndex && engine.aiStates[1].value < engine.aiStates[0].value)
		{
			bu = true;
			engine.aiStates[1] = engine.aiStates[0];
		}
		if (engine.aiStates[2].score() < engine.aiStates[2].score())
		{
			bu = true;
			engine.aiStates[2] = engine.aiStates[0];
		}
		if (bu)
			engine.aiStates[0] = new Slot();
		// Counted after use, so the next reward for this building is divided by one more.
		engine.bonuses2[a0]++;
		return s;
	}

	/**
	 * Queues command {@code 65}.
	 */
	private void queueSpawn(int dstX, int dstY)
	{
		queue(new int[] { 65, dstX, dstY });
	}

	/**
	 * Queues command {@code 4}.
	 */
	private void queueFace(int witeUnit)
	{
		queue(new int[] { 4, witeUnit, 0 });
	}

	/**
	 * Queues command {@code 12}.
	 */
	private void queueTurn(int d0)
	{
		queue(new int[] { 12, d0, 0 });
	}

	/**
	 * Queues command {@code 17}.
	 */
	private void queueRest(int dir)
	{
		queue(new int[] { 17, dir });
	}

	/**
	 * Queues command {@code 30}.
	 */
	private void queueGuard(int brk)
	{
		queue(new int[] { 30, brk });
	}

	/**
	 * Queues command {@code 79}.
	 */
	private void queueBuild(int brk)
	{
		queue(new int[] { 79, 0, 80, 60, 30, 36 });
	}

	/**
	 * Queues command {@code 48} with {@code t}.
	 */
	private void queueSkill(int t)
	{
		queue(new int[] { 48, t });
	}

	/**
	 * Queues command {@code 49} with {@code u}.
	 */
	private void queueUse(int u)
	{
		queue(new int[] { 49, u });
	}

	/**
	 * Queues command {@code 54}.
	 */
	private void queueRepeat(int s)
	{
		queue(new int[] { 54, s });
	}

	/**
	 * Queues command {@code 69}.
	 */
	private void queueSpecial(int a)
	{
		queue(new int[] { 69, a, 0, 0 });
	}

	/**
	 * Queues command {@code 70}.
	 */
	private void queueEffect(int a)
	{
		queue(new int[] { 70, a, 0, 0 });
	}

	/**
	 * Index of the first command {@code 63} in {@link #pending}, or {@code -1}.
	 */
	private int indexOfCommand(int k)
	{
		for (int i = 0; i < pending.size(); i++)
		{
			if (((int[]) pending.elementAt(i))[0] == 63)
				return i;
		}
		return -1;
	}

	/**
	 * Unless the commander has flag {@code 288}, records the timer state and advances the
	 * commander's gauge by {@code deadline}, wrapping to 0 at its maximum.
	 */
	private void startTimer(int deadline)
	{
		// Commanders with flag 288 are left alone. Otherwise the old gauge and its maximum are
		// stored, then the gauge advances. For example, 80 of 100 plus 30 reaches 110, so it wraps
		// to 0.
		Commander commander = getTarget();
		if (!commander.hasFlag(288))
		{
			timer = deadline;
			accuracy = 1;
			velocity = commander.gauge;
			fatigue = commander.gaugeMax();
			commander.gauge += deadline;
			if (commander.gauge >= commander.gaugeMax())
				commander.gauge = 0;
		}
	}

	/**
	 * Awards experience; every 350 points raise the level, and reaching level 2
	 * resets it and grants a bonus.
	 */
	private void addExperience(int amount) {
		int oldLevel = intellect;
		int oldXp = attackRange;
		attackRange += amount;
		// For example, 300 xp plus 150 gives one level with 100 left over.
		int levelsGained = attackRange / 350;
		if (levelsGained > 0) {
			intellect = levelsGained + intellect;
			attackRange %= 350;
			if (intellect > 2) {
				intellect = 2;
				attackRange = 349;
			}
			// Level 2 converts at once into +5 actionState and a reset to 0, so the level-up
			// branch below sees no gain.
			if (intellect == 2) {
				actionState += 5;
				fadeTimer = -1;
				intellect = 0;
				attackRange = 0;
			}
		}
		if (oldLevel < intellect) {
			engine.refreshExperience(this);
			engine.announceLevelUp(this);
			// Task 189 names the highest-level neighbouring tile carrying flag 262144, or the
			// unit's own tile when none does.
			if (!engine.hasTask(189) && (engine.state.stats[0] > 0 || 6 <= engine.state.stats[1] + 1)) {
				Tile t0 = map.tileAt(layer, posX, posY);
				Tile t = null;
				for (int dir = 0; dir < Game.neighborOffsets.length; dir++) {
					int nx = t0.x + Game.neighborOffsets[dir][0];
					int ny = t0.y + Game.neighborOffsets[dir][1];
					if (t0.map.contains(t0.layer, nx, ny)) {
						Tile neighbor = t0.map.floors[t0.layer].tiles[ny][nx];
						if (neighbor.hasFlag(262144)) {
							if (t == null || t.level < neighbor.level)
								t = neighbor;
						}
					}
				}
				if (t == null)
					t = t0;
				engine.openTask(189, getTarget().name + "\t" + t.getArea().label, null);
			}
		} else if (oldLevel == intellect) {
			// Without a level change, the display refreshes only when a quarter of the bar is
			// crossed. For example, 80 to 100 xp moves the bar from 22 to 28, crossing 25.
			int oldBar = oldXp * 100 / 350;
			int newBar = attackRange * 100 / 350;
			if (oldBar / 25 < newBar / 25) {
				engine.refreshExperience(this);
			}
		}
	}

	/**
	 * Allocated as 4x2 by resetPath.
	 */
	private float[][] colorWeights = null;

	private int pathIndex = 0;

	/**
	 * Reset to 0 by both changeMap and resetPath.
	 */
	private int historyIndex = 0;

	private void resetPath()
	{
		colorWeights = new float[4][2];
		pathIndex = 0;
		historyIndex = 0;
		refreshPath();
	}

	private static int[] findTypeRow(int type) {
		for (int i = 0; i < frameTable.length; i++)
			if (frameTable[i][0] == type)
				return frameTable[i];
		return null;
	}

	/**
	 * Returns a percentage: 100 when the commander lacks flag 4608 or no pair matches, above 100
	 * for favoured kinds and below for others, e.g. kind 8 against 131 gives 50.
	 */
	private int bonusFor(int targetKind) {
		Commander c = getTarget();
		if (!c.hasFlag(4608))
			return 100;
		switch (c.kind) {
		case 0:
			if (targetKind == 131)
				return 140;
			if (targetKind == 129)
				return 140;
			break;
		case 1:
			if (targetKind == 133)
				return 120;
			break;
		case 2:
			if (targetKind == 136)
				return 140;
			if (targetKind == 54)
				return 140;
			if (targetKind == 60)
				return 120;
			break;
		case 3:
			if (targetKind == 133)
				return 140;
			if (targetKind == 3)
				return 140;
			break;
		case 4:
			if (targetKind == 134)
				return 140;
			break;
		case 6:
			if (targetKind == 16)
				return 140;
			if (targetKind == 77)
				return 140;
			break;
		case 7:
			if (targetKind == 55)
				return 140;
			if (targetKind == 31)
				return 140;
			if (targetKind == 132)
				return 140;
			break;
		case 8:
			if (targetKind == 131)
				return 50;
			break;
		case 9:
			if (targetKind == 16)
				return 120;
			if (targetKind == 59)
				return 120;
			break;
		case 10:
			if (targetKind == 133)
				return 120;
			if (targetKind == 131)
				return 60;
			if (targetKind == 132)
				return 80;
			break;
		}
		return 100;
	}
}
