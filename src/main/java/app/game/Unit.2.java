/*
 * Unit is one game actor: its map position, a queue of pending actions stored as int arrays, a
 * leader/follower group with a ring-buffer position history, an attack log, and attack and
 * movement logic. initialize must run first, because it sets map and allocates pending, attackLog
 * and costs, which the other methods read without null checks. Movement works in two stages:
 * startMove and the queue helpers push step, wait and turn entries through queue(), and
 * steerToward turns one target point into a per-frame velocity. Attacks are resolved in attack,
 * which rolls damage from the target's stats, queues follow-up actions and records the result
 * through damageFrom. All instances share the static game reference.
 */
package app.game;

import app.battle.Game;
import java.lang.reflect.Array;
import java.util.Vector;
import kairo.android.util.math.MathUtil;
import model.BuildingType;
import model.Buildings2;

public final class Unit
{
	/**
	 * Passed as the timing argument of every queueActionTimed call in attack.
	 */
	private static final int	ROTATION          = 20;

	/**
	 * Opcode in the first slot of the entries built by queueWait and queueStepAt.
	 */
	private static final int	QUEUE_WAIT        = 2;

	/**
	 * Bit that addChild ORs into flags on every member it adds to a group.
	 */
	public static final int		TAG_FOLLOW         = 0x0040;

	/**
	 * Shared by every unit and dereferenced without checks, so it must be set before any unit is
	 * initialized.
	 */
	private static Game			game;

	public Entity				attackState;
	public Entity				owner;
	public int					cooldown;
	public int					faction;
	public Unit					leader;
	public Vector				children;
	public int[]				costs;
	public int					count;
	public int					accuracy;
	public Vector				attackLog;
	public int					state;
	public Vector				pending;
	public int					actionTime;
	public int					actionType;
	public int					tileX;
	private int					actionCount;
	private int					aimIndex;
	/**
	 * Next history row that recordHistory will overwrite.
	 */
	private int					historyHead;
	/**
	 * Number of valid history rows; it stops growing at history.length.
	 */
	private int					historyCount;
	/**
	 * Ring buffer whose rows hold map index, layer, x, y and facing. It stays null until the unit
	 * first gains a child.
	 */
	private int[][]				history;
	/**
	 * Index this unit had in its leader's children vector when it was added.
	 */
	private int					flagSet;
	public int					tileY;
	public int					actionKind;
	public int					actionArg1;
	public int					assignedSlot;
	public int					actionArg2;
	public int					cooldown3;
	public int					frameIndex;
	/**
	 * Velocity chosen by steerToward; it is only computed here, not applied to posX or posY.
	 */
	private float				velX;
	private float				velY;
	private int					fadeTimer;
	/**
	 * Per-unit id taken from game.state.counters[14] in initialize.
	 */
	public int					bonus2;
	public int					kind;
	public int					mode;
	public float				posX;
	public float				posY;
	public int					layer2;
	public int					facing;
	public int					fatigue;
	public int					flags;
	public int					height;
	public int					health;
	public int					count2;
	public int					actionState;
	public int					intellect;
	public int					attackRange;
	public int					delay;
	public int					armor;
	public int					timer;
	public int					velocity;
	public int					buffTurns;
	public int					weight;
	public Entity				target;
	private int					dirty2 = 0;
	public GameMap				map;
	private int					facingDir;
	public int					primaryTarget;
	public int					altTarget;
	private int					animId;
	private int					anchor;

	/**
	 * Writes a snapshot and then advances the head modulo the buffer length, so once the buffer is
	 * full the oldest row is overwritten. For example, with 7 rows and head 6, row 6 is written
	 * and head wraps to 0. Units without a buffer record nothing.
	 */
	private void recordHistory() {
		if (this.history == null || this.history.length == 0)
			return;
		int[] lastState = this.history[this.historyHead];

		lastState[0] = this.map.mapIndex;
		lastState[1] = this.layer2;
		lastState[2] = (int) this.posX;
		lastState[3] = (int) this.posY;
		lastState[4] = this.facing;

		this.historyHead = (this.historyHead + 1) % this.history.length;

		if (this.historyCount < this.history.length) {
			this.historyCount += 1;
		}
	}

	/**
	 * Scans the category-0 units of layer 0. A busy candidate with linkId -1 is kept as an
	 * alternative; any other childless candidate is available. A candidate whose linkId equals
	 * this unit's faction is returned at once. Otherwise the result is a random available
	 * candidate, then the first alternative, then null.
	 */
	private Entity pickTarget() {
		Vector candidates = game.layers[0].unitsByCategory[0];

		Vector available = new Vector();
		Vector alternative = new Vector();

		for (int n = 0; n < candidates.size(); n++) {
			Entity candidate = (Entity) candidates.elementAt(n);

			if ((candidate.isBusy()) && (candidate.linkId == -1)) {
				alternative.addElement(candidate);
			} else if (candidate.children.size() == 0) {
				available.addElement(candidate);
			}
			if ((this.faction != -1) && (this.faction == candidate.linkId)) {
				return candidate;
			}
		}
		Entity returned;
		if (available.size() == 0) {
			if (alternative.size() > 0) {
				returned = (Entity) alternative.firstElement();
			} else {
				returned = null;
			}
		} else {
			returned = (Entity) available.elementAt(Game.randomBelow(available.size()));
		}
		return returned;
	}

	/**
	 * Returns 0 for a null target or when the type has flag 32, and -1 on the flag-256 branch.
	 * Otherwise it returns the damage after threshold and softening.
	 */
	private int attack(Entity target, boolean isEnhanced) {
		if (target == null)
			return 0;
		BuildingType t1 = getTarget();
		if (t1.hasFlag(32))
			return 0;
		int damage;
		if (target == null) {
			damage = 0;
		} else {
			BuildingType t2 = getTarget();
			Buildings2 attack = target.type;
			int hp = target.getMaxY();
			int effective = target.ratingFor(getTarget());
			int rate = damageRate(attack.id);

			// Integer division at each step. For example, hp 200, effective 50 and rate 80 give
			// 200*50/100 = 100, then 100*80/100 = 80.
			int baseDmg = hp * effective / 100 * rate / 100;

			int critRoll = target.scoreFor(t2);
			int[] variance = new int[] { 70, 75, 80, 85, 90, 92, 94, 96, 98, 99, 100 };
			// The score is clamped to index 10, and 0–19 is added to the multiplier. With score 3
			// and baseDmg 80, damage falls between 85*80/100 = 68 and 104*80/100 = 83.
			damage = (variance[Game.min(critRoll, variance.length - 1)] + Game.randomBelow(20)) * baseDmg / 100;

			if ((attack.getCapacity() > 0) && (damage == 0)) {
				damage = 1;
			}
		}
		BuildingType t2 = getTarget();
		Buildings2 b = target.type;

		boolean stunHit = false;
		if ((b.id != 143) && (!t2.hasFlag(256))) {

			int critRoll = target.scoreFor(t2);
			int[] chances = new int[] { 0, 4, 14, 17, 20, 22, 24, 26, 28, 29, 30, 31, 32, 33, 34 };
			int defense = chances[Game.min(critRoll, chances.length - 1)];

			// each unit in the second bucket lowers the chance by 10%
			int debuff = game.layers[0].typeBuckets[1].size() * 10;
			// For example, defense 20 with 3 bucket units gives debuff 30, so 20 - 30*20/100 = 14.
			// Ten or more units drive it to 0.
			defense = defense > 0 ? Game.max(defense - debuff * defense / 100, 0) : defense;

			// A positive actionState makes the roll always succeed.
			int hitChance = actionState > 0 ? 100 : defense;
			stunHit = Game.randomBelow(100) < hitChance;

			// The queued action depends on the target's type id; any id not listed falls through
			// to action 3.
			if (stunHit) {
				if (b.id == 76) {
					queueActionTimed(2, ROTATION);
				} else if (b.id == 129) {
					queueActionTimed(46, ROTATION);
				} else if (b.id == 134) {
					queueActionTimed(47, ROTATION);
				} else if (b.id == 136) {
					queueActionTimed(53, ROTATION);
				} else if (b.id == 58) {
					queueActionTimed(48, ROTATION);
				} else if (b.id == 131) {
					queueActionTimed(49, ROTATION);
				} else if ((b.id == 132) || (b.id == 133)) {
					queueActionTimed(3, ROTATION);
				} else if (b.id == 16) {
					queueActionTimed(2, ROTATION);
				} else if (b.id == 77) {
					queueActionTimed(2, ROTATION);
				} else if (b.id == 56) {
					queueActionTimed(2, ROTATION);
				} else if (b.id == 138) {
					queueActionTimed(50, ROTATION);
				} else if (b.id == 3) {
					queueActionTimed(51, ROTATION);
				} else if (b.id == 65) {
					queueActionTimed(49, ROTATION);
				} else if ((b.id == 55) || (b.id == 31)) {
					queueActionTimed(3, ROTATION);
				} else if (b.id == 53) {
					queueActionTimed(52, ROTATION);
				} else if (b.id == 30) {
					queueActionTimed(53, ROTATION);
				} else if (b.id == 54) {
					queueActionTimed(3, ROTATION);
				} else if (b.id == 59) {
					queueActionTimed(48, ROTATION);
				} else if (b.id == 60) {
					queueActionTimed(48, ROTATION);
				} else if (b.id == 4) {
					queueActionTimed(7, ROTATION);
				} else {
					queueActionTimed(3, ROTATION);
				}
			}
		}
		// This applies before the threshold below, so the 1.2 factor is taken to the raw roll. The
		// experience is granted whether or not the roll hits.
		if (isEnhanced) {
			damage = damage * 120 / 100;
			addExperience(30);
		}
		String msg;
		if (!t1.hasFlag(256)) {
			int[] breakPoint = new int[] { 10, 22, 34, 38, 42, 47, 52, 57, 62, 69, 74, 79, 84, 89, 94, 99, 104, 109, 114,
					119, 124, 129, 134, 139, 144, 149 };
			// The threshold index is the type level, clamped to 25.
			int level = breakPoint[Game.min(t1.level, breakPoint.length - 1)];

			if (damage < level) {
				damage = 0;
			} else {
				// The excess over the threshold is counted in steps of 10% of the threshold, never
				// less than 1. For example, damage 83 against level 34 gives (83-34)/3 = 16, which
				// the next step then brings to 15.
				damage = (damage - level) / Game.max(level * 10 / 100, 1);
			}
			if (damage > 15) {
				damage = (damage - 15) / 2 + 15;
			}
			// soften high values step by step
			int crit = 20;
			// Each pass halves the excess and raises the knee by 5. For example, 40 becomes 30 at
			// knee 20, then 27 at knee 25, and stops at knee 30.
			while (damage > crit) {
				damage = (damage - crit) / 2 + crit;
				crit += 5;
			}
			if (damage < 0) {
				damage = 0;
			}
			if (stunHit) {
				// A hit adds 50% plus a random 1 to 3, so it is never 0 after a hit.
				damage = damage * 150 / 100 + (Game.randomBelow(3) + 1);
			}
			target.addHit(this, -1, damage);
			damageFrom(target, -1, damage);

			if (damage > 0) {
				startTimer(damage);
			}
			Buildings2 build = target.type;

			// Each of these notices is skipped once its game flag is set. The message is the first
			// state name and the type label joined by a tab.
			if ((build.id == 53) && (!game.hasFlag(232))) {
				msg = game.state.names[0] + "\t" + t1.label;
				game.openTask(232, msg, null);
			}
			if ((build.id == 60) && (!game.hasFlag(233))) {
				msg = game.state.names[0] + "\t" + t1.label;
				game.openTask(233, msg, null);
			}
			if ((build.id == 138) && (!game.hasFlag(234))) {
				msg = game.state.names[0] + "\t" + t1.label;
				game.openTask(234, msg, null);
			}
			if ((build.id == 3) && (!game.hasFlag(235))) {
				msg = game.state.names[0] + "\t" + t1.label;
				game.openTask(235, msg, null);
			}
		} else {
			// No numeric damage is dealt on this branch. Both logs get -1, and for a zoned target
			// two 15% bands queue one of two actions, chosen by whether the zone is
			// game.currentIndex.
			Buildings2 pivot = target.type;
			if (pivot.zone != -1) {
				computeDamage(pivot.id, target.getMaxY(), target.ratingFor(getTarget()));
			}
			if (pivot.zone != -1) {
				int roll = Game.randomBelow(100);
				int max = 15;
				if (pivot.zone == game.currentIndex) {
					if (roll < max) {
						queueActionTimed(41, ROTATION);
					} else if (roll < max * 2) {
						queueActionTimed(42, ROTATION);
					}
				} else if (roll < max) {
					queueActionTimed(39, ROTATION);
				} else if (roll < max * 2) {
					queueActionTimed(40, ROTATION);
				}
			}
			target.addHit(this, -1, -1);
			damageFrom(target, -1, -1);
			damage = -1;
		}
		return damage;
	}

	/**
	 * Damage is a percentage of maxHealth, scaled 1.5x on a 1-in-4 roll for attacker ids 58–60 and
	 * 1.2x each for actionState and isEnhanced. It is then softened as a percent of the target's
	 * max health, which must be nonzero. For example, 1000*50/100 = 500 against max 400 is 125%,
	 * which becomes 82, then 81; 400*81/100 = 324, and rounding gives 300.
	 */
	private int calcDamage(Buildings2 attacker, int maxHealth, int attack, boolean isEnhanced) {
		BuildingType target = getTarget();

		int damage = maxHealth * attack / 100;

		if ((attacker.id == 58) || (attacker.id == 59) || (attacker.id == 60)) {
			if (Game.randomBelow(4) == 0) {
				damage = damage * 150 / 100;
			}
		}
		if (actionState > 0) {
			damage = damage * 120 / 100;
		}
		if (isEnhanced) {
			damage = damage * 120 / 100;
		}
		damage = 100 * damage / target.getMaxHealth();
		int critLevel1 = 40;
		if (damage > critLevel1) {
			damage = critLevel1 + (damage - critLevel1) / 2;
		}
		int critLevel2 = 80;
		if (damage > critLevel2) {
			damage = critLevel2 + (damage - critLevel2) / 2;
		}
		// rounded down to a multiple of 100
		damage = target.getMaxHealth() * damage / 100 / 100 * 100;
		damage = Game.max(damage, attacker.getPower());

		// The power floor is applied before this cap, so the result never exceeds max(height, 0).
		return Game.min(damage, Game.max(this.height, 0));
	}

	/**
	 * Only x and y go into the five-slot entry; i2 and delay are not stored.
	 */
	private final void queueWait(int x, int y, int i2, int delay) {
		queue(new int[] { QUEUE_WAIT, x, y, 0, 0 });
	}

	/**
	 * Builds an eight-slot opcode-59 entry; extra is not stored.
	 */
	private void queueMoveSlot(int x, int y, int arg, int extra, int delay) {
		queue(new int[] { 59, x, y, arg, 0, delay, -1, -1 });
	}
 
	/**
	 * Routes to a destination and sets the action fields. Type 5 skips routing and steps to the
	 * tile at x+1, which must exist in that row. Otherwise the route's destination may be replaced
	 * by findBestTile, and actionKind records which side of the destination the nearest node lies
	 * on (0, 2, 3, 1); a later match overrides an earlier one.
	 */
	private final void startMove(int unit, int x, int y, int type, int type2, int sx, int sy) {
		Tile[][] terrain = this.map.getFloor(this.layer2);
		// A type2 of 0 is turned into -1 before it reaches queueTurn.
		if (type2 == 0) {
			type2 = -1;
		}
		Cell cell = null;
		release();
		
		Cell[][] mesh = null;

		if (unit == 5) {
			this.actionKind = 1;
		} else {
			if ((sx == x) && (sy == y)) {
				mesh = this.map.computeRoute(this.layer2, sx, sy, x, y, this.facing, false);
			} else {
				mesh = this.map.computeRoute(this.layer2, sx, sy, x, y, this.facing, true);
			}
			Tile t = Game.findBestTile(this.map, mesh, this.layer2, x, y);
			if (t != null) {
				x = t.col;
				y = t.row;
			}
			this.actionKind = 0;

			cell = game.findNearestNode(this.map, mesh, this.layer2, x, y, -1);
			if (cell != null) {
				if (cell.row == y - 1)
					this.actionKind = 0;
				if (cell.row == y + 1)
					this.actionKind = 2;
				if (cell.col == x - 1)
					this.actionKind = 3;
				if (cell.col == x + 1)
					this.actionKind = 1;
			}
		}
		Tile c = terrain[y][x];
		
		// Returning here keeps the release and actionKind changes made above.
		if (c == null)
			return;
		
		this.actionType = unit;
		this.actionTime = c.getTileType();
		this.tileX = x; //dest_x
		this.tileY = y; //dest_y
		this.actionArg1 = -1;
		this.assignedSlot = -1;
		this.actionArg2 = -1;

		// When the unit already stands on the destination and no slot position is found, it acts
		// immediately instead of queuing movement.
		if ((sx == x) && (sy == y) && (game.computeSlotPositionDefault(this.map, this.layer2, x, y, this.mode) < 0)) {
			clearQueue();

			this.actionArg1 = 0;
			setState(0);
			performAction();
		} else {
			queueAction(0);

			if (unit == 5) {
				int[] point = terrain[y][x + 1].getCoords();
				queueStepAt(point, 0, 0);
			} else if ((cell != null) && (cell.step != -1)) {
				int[] after = terrain[cell.row][cell.col].getCoords();
				planRoute(after[0], after[1], 0, type, mesh);
			}
			queueTurn(type2);
		}
	}

	/**
	 * Moves via the intermediate point from computeBoxPositions. Each leg is queued only when it
	 * actually moves, so nothing is queued if both points coincide.
	 */
	private final void moveAlongPath(int sx, int sy, int dx, int dy, int speed, boolean side) {
		int[] computed = game.computeBoxPositions(sx, sy, dx, dy, side);
		if ((computed[0] != sx) || (computed[1] != sy)) {
			queueMove(computed[0], computed[1], speed);
		}
		if ((computed[0] != dx) || (computed[1] != dy)) {
			queueMove(dx, dy, speed);
		}
	}


/**
 * The mode argument is not stored; b is encoded as 1 or 0.
 */
private void queueFacing(int from, int to, int mode, boolean b) {
	queue(new int[]{1, from, to, 0, b ? 1 : 0});
}

	/**
	 * The member's own followers are re-added directly under this unit, so a group stays one level
	 * deep.
	 */
	private final void addChild(Unit member) {
		if (this.children == null) {
			this.children = new Vector();
		}
		this.children.addElement(member);

		
		member.leader = this;
		member.flagSet = (this.children.size() - 1);
		
		member.flags |= TAG_FOLLOW;

		// followers of the new member follow this unit directly
		if ((member.children != null) && (member.children.size() > 0)) {
			int n = 0;
			while (n < member.children.size()) {
				addChild((Unit) member.children.elementAt(n));
				n++;
			}
			clearFollowers();
		}
		// The history is allocated only once, by the first call that reaches this check; later
		// growth does not resize it. With one childless member it gets 1*6+1 = 7 rows of 5, and
		// recordHistory seeds the first row.
		if (this.history == null) {
			int[] def = new int[] { this.children.size() * 6 + 1, 5 };

			this.history = ((int[][]) Array.newInstance(Integer.TYPE, def));

			this.historyHead = 0;
			this.historyCount = 0;

			recordHistory();
		}
	}

	private final void queueSpecial(GameMap map) {
		queue(new int[] { 31, map.mapIndex });
	}

	/**
	 * bonus2 takes the current counter value. The counter is then advanced until no active unit's
	 * bonus2 equals it, and the modulo wraps MAX_VALUE back to 0.
	 */
	private void initialize(GameMap map, int player, int id) {
		this.bonus2 = game.state.counters[14];
		int salt;
		// advance the counter until no active unit uses its value
		do {
			game.state.counters[14] = ((game.state.counters[14] + 1) % Integer.MAX_VALUE);

			int n = 0; for (salt = 1; n < game.activeUnits.size(); n++) {
				if (salt == 0)
					break;
				Unit test = (Unit) game.activeUnits.elementAt(n);
				if (test.bonus2 == game.state.counters[14]) {
					salt = 0;
				}
			}
		} while (salt == 0);
		BuildingType t = game.heroes[id];
		this.map = map;

		this.kind = id;
		this.primaryTarget = -1;
		this.altTarget = -1;
		this.mode = player;
		this.facingDir = -1;

		this.facing = 2;
		this.pending = new Vector();
		this.animId = -1;
		this.actionCount = 0;
		this.cooldown = 0;
		this.faction = -1;
		this.aimIndex = -1;
		this.health = -1;
		this.count2 = -1;
		this.actionState = 0;
		this.fadeTimer = -1;
		this.intellect = 0;
		this.attackRange = 0;
		this.delay = 0;
		// Initial height is the hero type's max health, which calcDamage later uses as its cap.
		this.height = t.getMaxHealth();
		this.armor = 0;
		this.anchor = -1;
		release();
		this.cooldown3 = -1;
		setState(0);
		this.attackLog = new Vector();
		// One cost slot per entry in game.counts2.
		this.costs = new int[game.counts2.length];

		resetPath();
	}

	/**
	 * Each log entry is {display name, int[]{type id, largest damage, largest given}}. Consecutive
	 * hits from the same type merge into the last entry and keep the maxima, while a different
	 * type appends a new entry. The name is source.name only when source.reversed is set.
	 */
	private void damageFrom(Entity source, int damage, int given) {
		int type = source.type.id;
		String msg = source.name;
		if (!source.reversed) {
			msg = source.type.name;
		}
		// reuse the last entry when it is for the same type
		Object[] data = (this.attackLog.size() <= 0)
				|| (((int[]) ((Object[]) this.attackLog.lastElement())[1])[0] != type) ? null
						: (Object[]) this.attackLog.lastElement();

		if (data == null) {
			data = new Object[2];

			this.attackLog.addElement(data);
		}
		data[0] = msg;
		int[] level = (int[]) null;
		if (data[1] == null) {
			level = new int[3];
			level[1] = damage;
			level[2] = given;

			data[1] = level;
		} else {
			level = (int[]) data[1];
		}
		level[0] = type;
		if (damage > level[1]) {
			level[1] = damage;
		}
		if (given > level[2]) {
			level[2] = given;
		}
	}

	/**
	 * Path points are int arrays edited in place. The first pass steps by two, replacing each
	 * middle point with one of the two computeOffsets points between its neighbours. It keeps
	 * route[0] when that point converts to the same map cell as the old middle point.
	 */
	private void smoothPath(Vector path) {
		int i = 0;
		while (i + 2 < path.size()) {
			int[] c = (int[]) path.elementAt(i + 0);
			int[] d = (int[]) path.elementAt(i + 1);
			int[] e = (int[]) path.elementAt(i + 2);
			int[][] route = game.computeOffsets(c[0], c[1], e[0], e[1]);

			int[] p = this.map.convertCoords(d[0], d[1]);
			int x1 = p[0];
			int y1 = p[1];

			p = this.map.convertCoords(route[0][0], route[0][1]);
			int x2 = p[0];
			int y2 = p[1];

			if ((x1 == x2) && (y1 == y2)) {
				d[0] = route[0][0];

				d[1] = route[0][1];
			} else {
				d[0] = route[1][0];

				d[1] = route[1][1];
			}
			i += 2;
		}
		for (i = 0; i < path.size() - 1; i++) {
			int[] c = (int[]) path.elementAt(i + 0);
			int[] d = (int[]) path.elementAt(i + 1);
			if ((c[0] == d[0]) && (c[1] == d[1])) {
				path.removeElementAt(i);
				i--;
			}
		}
		// drop middle points that lie on a straight line
		int[] vec1 = (int[]) null;
		int[] vec2 = (int[]) null;
		for (i = 0; i < path.size(); i++) {
			int[] next = (int[]) path.elementAt(i);
			if (vec2 == null) {
				vec2 = next;
			} else {
				if (vec1 != null) {
					if ((vec1[0] - vec2[0] == next[0] - vec1[0]) && (vec1[1] - vec2[1] == next[1] - vec1[1])) {
						path.removeElementAt(i - 1);

						i--;

						vec1 = vec2;
					}
				} else {
					vec1 = vec2;
				}
				vec2 = vec1;
				vec1 = next;
			}
		}
		i = 0;
		while (i < path.size() - 1) {
			int[] a = (int[]) path.elementAt(i + 0);
			int[] b = (int[]) path.elementAt(i + 1);
			int dx = b[0] - a[0];
			int dy = b[1] - a[1];

			// Drops any point within squared distance 2 of its predecessor, diagonals included.
			// The i-- cancels i++, so the next point is compared against the same anchor. For
			// example, (0,0),(1,0),(1,1),(3,1) becomes (0,0),(3,1).
			if (dx * dx + dy * dy <= 2) {
				path.removeElementAt(i + 1);

				i--;
			}
			i++;
		}
	}

	/**
	 * Does nothing in state 17. Otherwise it detaches from attackState, then takes one of three
	 * paths: a full reset on map 1, state 19 with no target, or following the target by moving to
	 * its position.
	 */
	private void reset(boolean free) {
		if (this.state == 17)
			return;
		this.owner = null;

		this.cooldown3 = -1;
		release();
		if (free) {
			clearQueue();
		}
		if (this.attackState != null) {
			this.attackState.children.removeElement(this);
			this.attackState = null;
		}
		if (this.map.mapIndex == 1) {
			clearQueue();
			reset();
		} else if (this.target == null) {
			clearQueue();
			if (this.map.mapIndex == 1) {
				reset();
			} else {
				setState(19);
			}
		} else {
			setState(0);
			this.owner = this.target;
			Entity e = this.owner;
			startMoveTo(this.map, e.position.x, e.position.y, e.position.z, 0);
		}
	}

	/**
	 * The index argument is not stored.
	 */
	private final void queueStep(int[] pt, int i) {
		queue(new int[] { 0, pt[0], pt[1], 0 });
	}

	/**
	 * Builds the same QUEUE_WAIT entry as queueWait; i and j are not stored.
	 */
	private final void queueStepAt(int[] pt, int i, int j) {
		queue(new int[] { QUEUE_WAIT, pt[0], pt[1], 0, 0 });
	}

	/**
	 * Returns true when the target is reached. A negative speed snaps the unit to the target; a
	 * target within 0.5 units leaves the velocity unchanged. Speeds in [0, 0.1) are replaced by
	 * getMoveSpeed.
	 */
	private final boolean steerToward(float dx, float dy, float speed) {
		if ((0.0F <= speed) && (speed < 0.1F)) {
			speed = getMoveSpeed();
		}
		float ex = dx - this.posX;
		float ey = dy - this.posY;
		if (speed < 0.0F) {
			this.posX = dx;
			this.posY = dy;

			this.dirty2 = 0;

			smooth();
			return true;
		}
		float distSq = ex * ex + ey * ey;
		if (distSq < 0.25F)
			return true;
		float dist = MathUtil.sqrt(distSq);

		if (dist < speed) {
			// distSq is positive here, so speed is always clamped to dist and the step cannot
			// overshoot.
			int type = MathUtil.sign(distSq);

			if (type >= 0) {
				speed = dist;
			}
		}
		// The velocity has length speed along the line to the target. For example, from (0,0) to
		// (3,4) at speed 2, the distance is 5 and the velocity is (1.2, 1.6).
		this.velX = (speed * ex / dist);
		this.velY = (speed * ey / dist);

		return false;
	}

}
