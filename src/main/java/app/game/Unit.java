/*
 * Plans movement and building interactions for a unit on a CityMap. performAction checks that the
 * unit's target tile still holds the expected building and picks a free slot there. It then queues
 * a walk, a facing and the action's command sequence, and passes the action on to any child units.
 * tryMoveToTarget checks the formation destination and picks a route: a direct move, the cheapest
 * and least crowded path, or a floor-changing entity or exit. It then queues the step-by-step
 * commands for that route. The game and uiManager statics are shared by all units and are
 * reassigned by every constructor.
 */
package app.game;

import app.battle.Game;
import model.Building2;
import java.util.Vector;

import kairo.android.ui.UiManager;

public final class Unit {
	/**
	 * Shared by every Unit; each constructor overwrites it with the current singleton.
	 */
	private static Game game;
	private static UiManager uiManager;
	private static int[] sharedBuffer;
	/**
	 * The divisor 2.23 is the same value getMoveSpeed returns as its base speed.
	 */
	private static float stepScale = kairo.android.graphics.display.Screen.scale(605.0F) / 2.23F;
	public static final int[][] HEIGHT_MULTIPLIERS = { { 19, 14 }, { 40, 3 }, { 15, -6 } };
	private static int[][] sizeTable = new int[100][2];
	private static final int[][] ANIM_FRAME_TABLE = { { 136, 90, 100, 16, 0, 180 }, { 134, 100, 20, 20, 0, 180 },
			{ 129, 100, 100, 18, 0, 270 }, { 76, 100, 100, 14, 0, 240 }, { 16, 100, 100, 1, 150, 540 },
			{ 77, 30, 100, 1, 150, 540 }, { 56, 70, 100, 2, 150, 450 }, { 4, 100, 100, 1, 10, 450 },
			{ 133, 40, 100, 1, 300, 630 }, { 138, 20, 100, 1, 150, 630 }, { 3, 100, 100, 1, 0, 540 },
			{ 65, 100, 100, 2, 0, 540 }, { 131, 100, 100, 2, 100, 450 }, { 132, 100, 50, 1, 100, 540 },
			{ 30, 90, 100, 2, 50, 360 }, { 55, 100, 70, 1, 100, 540 }, { 53, 100, 50, 1, 200, 450 },
			{ 31, 100, 40, 1, 300, 540 }, { 54, 80, 100, 2, 200, 360 }, { 58, 40, 100, 2, 100, 360 },
			{ 59, 30, 100, 1, 150, 540 }, { 60, 20, 100, 1, 150, 540 } };

	public Entity attackState;
	public Entity owner;
	public Entity target2;
	public int attackRange;
	public int delay;
	public int faction;
	public boolean active;
	public int health;
	public Unit leader;
	public Vector children;
	public Unit partner;
	public int[] costs;
	public int hpCurrent;
	public int hpMax;
	public Vector pending;
	public int energy;
	public int cooldown;
	public int baseOffset;
	public int phase;
	public int fatigue;
	public Vector effects;
	public int actionTime;
	public int actionType;
	public int tileX;
	private int alignX;
	private int alignY;
	private int alignmentSpeed;
	private int cooldown2;
	private int timer;
	private int buffTurns;
	private int intellect;
	private int[][] history;
	private int armor;
	private int home;
	private int layer;
	private int cellZ;
	private int cellX;
	private int cellY;
	private int height;
	private int count;
	private int velocity;
	private int yOffset;
	public int tileY;
	public int actionKind;
	public int actionArg1;
	public int assignedSlot;
	public int actionArg2;
	public int formation;
	public Building2 cursor;
	public int[] attributes;
	public int actionCount;
	public int phaseLimit;
	public int stage;
	public int score;
	public int level;
	public Entity linkedEntity;
	public int[] knockback;
	private float velX;
	private float velY;
	private int moveTimer;
	private int moveStep;
	private int anchorX;
	private int anchorY;
	private int[] facingTable;
	public int unitId;
	private int aggression;
	private int bonus;
	private int auraIndex;
	private int auraValue;
	private int fadeTimer;
	private int intentMode;
	private int carryFlag;
	private int actionState;
	private int stateTimer;
	private int anchorTimer;
	private int cargo;
	private int[] commandArgs;
	public int kind;
	public int mode;
	public float posX;
	public float posY;
	public int spriteId;
	public int layer2;
	public int facing;
	public int age;
	public int flags;
	public int frameIndex;
	public int frameIndex2;
	public int lockDelay;
	public int offsetX;
	public int offsetY;
	public int drawX;
	public int drawY;
	public int width;
	public int depth;
	public int animFrame;
	public int animTimer;
	public int waitTimer;
	public int walkTimer;
	public int idleTimer;
	public Entity target;
	private int historyIndex = 0;
	private int dirty = 0;
	private float[][] pathPoints = null;
	/**
	 * Three rows of nine ints; getMoveSpeed reads row 0, column 3 whenever actionCount is
	 * positive.
	 */
	public int[][] actionData = new int[3][9];
	private int selection = -1;
	private int[] lastCell = new int[2];
	public CityMap map;
	private int formationSlot;
	public int reservedSlot;
	public int lastTarget;
	private int attackAnimPending;
	private int anchor;

	/**
	 * Leaves map null and sets the slot, target and anchor markers to -1, the value the rest of
	 * the class treats as "none".
	 */
	public Unit(CityMap m) {
		game = Game.getInstance();
		uiManager = UiManager.getInstance();
		map = null;
		formationSlot = -1;
		reservedSlot = -1;
		lastTarget = -1;
		attackAnimPending = -1;
		anchor = -1;
	}

	/**
	 * All placement and state setup is delegated to initialize.
	 */
	public Unit(CityMap m, int x, int y) {
		game = Game.getInstance();
		uiManager = UiManager.getInstance();
		initialize(m, x, y);
	}

	/**
	 * Each play* helper pushes one fixed command array through queue, with the command code as the
	 * first element.
	 */
	private void playIdleAnim() {
		queue(new int[] { 27 });
	}

	private void playHurtAnim() {
		queue(new int[] { 57 });
	}

	private void playAttackAnim() {
		queue(new int[] { 41, 0, 100, 70, 40 });
	}

	private void playCounterAnim() {
		queue(new int[] { 43, 0, 100, 90, 70 });
	}

	private void playDefendAnim() {
		queue(new int[] { 77, 0, 82, 60, 30 });
	}

	private void playDeathAnim() {
		queue(new int[] { 55, 0, 0 });
	}

	private void playVictoryAnim() {
		queue(new int[] { 72 });
	}

	/**
	 * Clears queued work, the formation and the held tile. If target is set, the unit retargets
	 * itself to target's position tile; otherwise it resets fully.
	 */
	private void resetAction() {
		clearQueue();
		formation = -1;
		releaseTile();
		setState(0);
		owner = null;
		if (target == null) {
			reset();
		} else {
			owner = target;
			selectTile(map, owner.position.floor, owner.position.x, owner.position.y, 0);
		}
	}

	/**
	 * Always returns true, even when the action is abandoned, so a caller cannot use the result to
	 * tell success from reset.
	 */
	private boolean performAction() {
		Tile[][] tb = this.map.getFloorTiles(this.layer2);

		// The action is valid only while the tile still exists and its type id equals actionTime,
		// which also indexes game.units below.
		if ((tb[this.tileY][this.tileX] == null) || (this.actionTime != tb[this.tileY][this.tileX].getTypeId())) {
			resetAction();
			return true;
		}
		Tile t = tb[this.tileY][this.tileX];
		Entity e = t.getEntity();

		Building2 building = game.units[this.actionTime];
		if (e != null) {
			// On a multi-tile entity, slot offsets are measured from the entity's position tile
			// rather than from the tile that was clicked.
			t = e.position;
		}
		// Other units in typeBuckets[1] with an active action and a slot count as occupying it
		// when they are on the same floor and share this entity or tile. Example: with slotCount 3
		// and others holding 0 and 2, the only free slot is 1. If every slot is taken, actionArg1
		// keeps its incoming value.
		if ((this.mode == 1) && (building.slotCount > 1)) {
			// pick a slot that no other unit at the same building already holds
			boolean[] occ = new boolean[building.slotCount];
			for (int i = 0; i < this.map.typeBuckets[1].size(); i++) {
				Unit p = (Unit) this.map.typeBuckets[1].elementAt(i);
				if ((p != this) && (p.actionType != -1) && (p.assignedSlot != -1) && (p.layer2 == this.layer2)) {
					Entity pe = tb[p.tileY][p.tileX].getEntity();
					if (((e != null) && (e == pe)) || ((p.tileX == this.tileX) && (p.tileY == this.tileY))) {
						occ[p.assignedSlot] = true;
					}
				}
			}
			Vector av = new Vector();
			for (int j = 0; j < occ.length; j++) {
				if (!occ[j]) {
					av.addElement(new Integer(j));
				}
			}
			if (av.size() > 0) {
				this.actionArg1 = ((Integer) av.elementAt(Game.randomBelow(av.size()))).intValue();
			}
		}
		// Action type 7 at building 143 ignores the chosen slot and uses the building's override
		// entry.
		if ((this.actionType == 7) && (building.typeId == 143)) {
			this.actionArg1 = building.slotOverrides[1][0][0];
		}
		// Commits the slot. actionArg1 is zeroed so it can serve as a counter for the queued
		// commands.
		this.assignedSlot = this.actionArg1;
		this.actionArg2 = this.actionArg1;
		this.actionArg1 = 0;
		// The destination is the tile's screen point plus the slot's offsets in columns 2 and 3.
		// Column 4 is the facing, and -1 means no facing is queued.
		int nx = Game.cellOffset(t.x, t.y) + building.slots[this.assignedSlot][2];
		int ny = Game.scaleEleven(t.x, t.y) + building.slots[this.assignedSlot][3];
		int face = building.slots[this.assignedSlot][4];
		if (this.actionType == 5) {
			// Type 5 uses a fixed point: 11*2-6-2 = 14 right and 11+4 = 15 down, facing direction
			// 2.
			nx = Game.cellOffset(t.x, t.y) + 11 * 2 - 6 - 2;
			ny = Game.scaleEleven(t.x, t.y) + 11 + 4;
			face = 2;
		}
		if (this.actionType == 6) {
			face = 1;
		}
		// The horizontal gap is halved before the squared distance is taken, and the unit walks
		// only when the result is at least 4. Example: dx 4, dy 0 gives 2*2 = 4, so it walks; dx
		// 3, dy 1 gives 1+1 = 2, so it stays.
		int x = (nx - (int) this.posX) / 2;
		int y = ny - (int) this.posY;
		if (x * x + y * y >= 4)
			walkTo(nx, ny, 0, 0);
		if (face != -1) {
			queueFace(face);
		}
		if (this.actionType == 1) {
			// nothing more to queue for this action type
		} else if (this.actionType == 4) {
			// For type 4, the owner's building type takes priority over the tile's building.
			if (this.owner != null) {
				building = this.owner.type;
			}
			if ((building != null) && (building.typeId == 57)) {
				int[] p = game.getPlacement(t.x, t.y);
				// Building 57 spawns a helper unit on layer 0 with flag bit 0x200, floor 14 and
				// this unit's faction. The helper is placed at the tile and queued to pause,
				// toggle and signal, while this unit faces 3 and queues action 17.
				Unit d = game.addUnit(game.layers[0], 2, 9);
				d.flags = d.flags | 0x200;
				d.layer2 = 14;
				d.faction = this.faction;
				d.setPosition(p[0], p[1], 2);
				d.setState(15);
				d.sendPause(t.floor + 3);
				d.queueToggle(20, false);
				d.queueSignal(90, 9);
				this.facing = 3;
				queueAction(17);
			} else {
				queueToggle(2, true);
				queueSkill(this.assignedSlot);
				queueAction(3);
			}
		} else if (this.actionType == 0) {
			queueToggle(4, true);
			queueAction(4);
			rest();
		} else if (this.actionType == 5) {
			playDeathAnim();
		} else if (this.actionType == 6) {
			for (int i = 0; i < this.children.size(); i++) {
				Unit target = (Unit) this.children.elementAt(i);
				target.facing = 1;
				target.age = 0;
			}
			queueAction(8);
		} else if (this.actionType == 7) {
			queueSkill(this.assignedSlot);
			queueAction(2);

			releaseTile();
		}
		// Action types 4 and 0 disband the group. Each child is cleared and given the same action
		// and tile, with its own index in actionArg1. Its slot and owner link are reset and flag
		// bit 64 is cleared. The children list is then emptied and history dropped.
		if ((this.children != null) && ((this.actionType == 4) || (this.actionType == 0))) {
			for (int i = 0; i < this.children.size(); i++) {
				Unit p = (Unit) this.children.elementAt(i);
				p.releaseTile();
				p.clearQueue();
				p.formation = -1;

				p.actionKind = this.actionKind;
				p.actionType = this.actionType;
				p.actionTime = this.actionTime;
				p.tileX = this.tileX;
				p.tileY = this.tileY;
				p.actionArg1 = i;
				p.assignedSlot = -1;
				p.actionArg2 = -1;
				p.owner = this.owner;
				p.setState(0);
				p.queueTurn(-1);
				p.flags = kairo.android.util.BitFlags.clear(p.flags, 64);
				p.leader = null;
			}
			this.children.removeAllElements();
			this.history = null;
		}
		return true;
	}

	/**
	 * Base speed is 2.23. Mode 2 doubles it to 4.46, and kind 13 uses 2.23*1.44 = 3.2112.
	 * Otherwise the speed halves to 1.115 when the first queued command's field 3 lies in 17..20.
	 * Anchor 1 then multiplies the result by 1.44, so 1.115 becomes 1.6056.
	 */
	private float getMoveSpeed() {
		float res = 2.23F;
		if (this.mode == 2) {
			res = 4.46F;
		} else {
			if (this.kind == 13) {
				res = 3.2112002F;
			} else {
				if (this.actionCount > 0) {
					if ((17 <= this.actionData[0][3]) && (this.actionData[0][3] <= 20)) {
						res = 1.115F;
					}
				}
				if (this.anchor == 1) {
					res *= 1.44F;
				}
			}
		}
		return res;
	}

	/**
	 * Returns false, with formation set to -1, whenever the destination is missing or unreachable.
	 * Returns true only after a full command sequence has been queued.
	 */
	private boolean tryMoveToTarget() {
		boolean okFormation = (this.formation != -1);
		if (okFormation) {
			// A layer-1 destination needs game.layers[1] to exist. When mode is nonzero, it also
			// needs game state value 45 to equal 3.
			if ((this.layer == 1) && ((game.layers[1] == null)
					|| ((this.mode != 0) && (game.state.values[45] != 3)))) {
				this.formation = -1;
			}
			if (this.formation != -1) {
				Tile ft = ((this.layer == 0) ? game.layers[0] : game.layers[1]).floors[this.cellZ].cells[this.cellY][this.cellX];
				if (ft == null) {
					this.formation = -1;
				} else if ((this.formation == 0) && (ft.getBuilding() != this.cursor)) {
					this.formation = -1;
				}
			}
			if (this.formation != -1) {
				okFormation = true;
			} else {
				okFormation = false;
			}
		}
		if (!okFormation) {
			return false;
		}

		Session session = null;
		CityMap map;
		if (this.layer == 0) {
			map = game.layers[0];
		} else {
			map = game.layers[1];
		}
		// The current cell comes from the pixel position. tileFrom is on the unit's floor
		// (layer2), and tileTo is on the destination floor (cellZ).
		int[] cc = this.map.cellAt((int) this.posX, (int) this.posY);

		Tile tileFrom = map.floors[this.layer2].cells[cc[1]][cc[0]];
		Tile tileTo = map.floors[this.cellZ].cells[this.cellY][this.cellX];
		if ((tileFrom == null) || (tileTo == null)) {
			this.formation = -1;
			return false;
		}

		int teleported = 0;
		boolean entered = false;
		Tile nt;
		// On the same floor, the best tile near the destination is tried first, falling back to
		// tileTo itself. A direct session is used only when a node is reachable from the grid
		// around the unit.
		if (tileTo.floor == this.layer2) {
			Cell[][] c = this.map.gridAround(this.layer2, tileFrom.x, tileFrom.y);
			nt = Game.findBestTile(this.map, c, tileTo.floor, tileTo.x, tileTo.y);
			if (nt == null) {
				nt = tileTo;
			}
			if (game.findNearestNode(map, c, nt.floor, nt.x, nt.y, 0) != null) {
				session = new Session(nt, 0, 0);
			}
		} else {
			nt = tileTo;
		}
		if (session == null) {
			// Each route's weight is its cost plus 20 for every unit already heading to the same
			// entity. Example: costs 5 and 3 with crowding 0 and 1 give weights 5 and 23, so the
			// first route wins. All routes tied at the minimum weight are kept and one is chosen
			// at random.
			Vector paths = this.map.findPaths(tileFrom, nt);
			if (paths.size() > 0) {
				// weight each route by its cost plus how crowded its target is
				int[] ws = new int[paths.size()];
				for (int i = 0; i < paths.size(); i++) {
					Session p = (Session) paths.elementAt(i);
					Entity unit = p.tile.getEntity();
					ws[i] = p.cost;
					ws[i] += game.countSameTargets(map, unit.position.floor, unit.position.x, unit.position.y, 1) * 10 * 2;
				}
				// Starts at Integer.MAX_VALUE so that the first weight always becomes the minimum.
				int minW = 2147483647;
				for (int i = 0; i < ws.length; i++) {
					if (ws[i] < minW) {
						minW = ws[i];
					}
				}
				Vector c2 = new Vector();
				for (int i = 0; i < ws.length; i++) {
					if (ws[i] <= minW) {
						c2.addElement(paths.elementAt(i));
					}
				}
				if (paths.size() > 0) {
					session = (Session) c2.elementAt(Game.randomBelow(c2.size()));
				}
			}
		}
		if (session == null) {
			// The fallback applies only to destinations carrying this tile attribute. On the same
			// floor, the unit goes straight there.
			if (nt.hasAttribute(134217728)) {
				if (nt.floor == this.layer2) {
					session = new Session(nt, 0, 0);
				} else {
					int[] v2;
					if (this.layer2 < nt.floor) {
						// Going up, the first unblocked entity of type 116, then 117, on the
						// current floor is chosen. Failing that, a random column of exitUp's row
						// is drawn (start v2[0], width v2[2]) and redrawn while that cell's type
						// is 110.
						int[] tyTry = { 116, 117 };
						for (int type : tyTry) {
							if (session != null) {
								break;
							}
							Vector v = map.entitiesByType[type];
							for (int i = 0; (i < v.size()) && (session == null); i++) {
								Entity e = (Entity) v.elementAt(i);
								if ((!e.isBlocked()) && (e.position.floor == this.layer2)) {
									session = new Session(e.position, 0, 0);
									break;
								}
							}
						}
						if ((session == null) && ((v2 = this.map.exitUp(this.layer2)) != null)) {
							int tx, ty;
							do {
								tx = v2[0] + Game.randomBelow(v2[2]);
								ty = v2[1];
							} while (this.map.floors[this.layer2].cells[ty][tx].getTypeId() == 110);
							session = new Session(this.map.floors[this.layer2].cells[ty][tx], 0, 0);
							teleported = 1;
						}
					} else if (nt.floor < this.layer2) {
						// Going down, the first unblocked type-1 entity on this floor is chosen.
						// Failing that, an exitDown column is drawn, and redrawn while the cell on
						// the floor below is empty or of type 110.
						Vector v = map.entitiesByType[1];
						for (int i = 0; (i < v.size()) && (session == null); i++) {
							Entity e = (Entity) v.elementAt(i);
							if ((!e.isBlocked()) && (e.position.floor == this.layer2)) {
								session = new Session(e.position, 0, 0);
							}
						}
						if ((session == null) && ((v2 = this.map.exitDown(this.layer2)) != null)) {
							int tx, ty;
							do {
								tx = v2[0] + Game.randomBelow(v2[2]);
								ty = v2[1];
							} while ((this.map.floors[(this.layer2 - 1)].cells[ty][tx] == null)
									|| (this.map.floors[(this.layer2 - 1)].cells[ty][tx].getTypeId() == 110));
							session = new Session(this.map.floors[this.layer2].cells[ty][tx], 0, 0);
							entered = true;
						}
					}
				}
			}
			if (session == null) {
				this.formation = -1;
				return false;
			}
		}
		// The building on the chosen tile decides which movement script is queued below.
		Building2 building = session.tile.getBuilding();

		int[] sv;
		Tile[][] ts;
		// Exit climb: walk to the tile, climb one floor between commands 16 and 0, then make two
		// diagonal moves to (+11,-5) and (+22,-11) pixels.
		if (teleported != 0) {
			setState(0);
			sv = session.tile.getScreenPosition();
			walkTo(sv[0], sv[1], 0, 0);
			queueAction(16);
			queueClimb(this.layer2 + 1);
			queueAction(0);

			queueMove(sv[0] + 11, sv[1] - 5, -1);
			queueMove(sv[0] + 22, sv[1] - 11, 0);
			playIdleAnim();
		} else if (entered) {
			setState(0);
			sv = session.tile.getScreenPosition();
			walkTo(sv[0], sv[1], 0, 0);
			queueAction(16);
			queueDescend(this.layer2 - 1);
			queueAction(0);

			playIdleAnim();
		} else if (building.typeId == 116) {
			ts = session.tile.getEntity().tiles;
			setState(0);
			this.anchorX = this.layer2;
			this.anchorY = (this.layer2 + 1);
			queueStepAt(game.getPlacement(ts[2][1].x, ts[2][1].y), 0, 0);
			queueStep(game.getPlacement(ts[0][1].x, ts[0][1].y), 0);
			if (session.side == 0) {
				queueStep(game.getPlacement(ts[0][0].x, ts[0][0].y), 0);
			} else {
				queueStep(game.getPlacement(ts[0][2].x, ts[0][2].y), 0);
			}
			queueGuard(this.layer2 + 1);
			if (session.side == 0) {
				queueStep(game.getPlacement(ts[0][0].x - 1, ts[0][0].y), 0);
			} else {
				queueStep(game.getPlacement(ts[0][2].x + 1, ts[0][2].y), 0);
			}
			playIdleAnim();
		} else if (building.typeId == 117) {
			ts = session.tile.getEntity().tiles;
			setState(0);

			this.anchorX = this.layer2;
			this.anchorY = (this.layer2 + 1);
			queueStepAt(game.getPlacement(ts[1][1].x, ts[1][1].y), 0, 0);
			queueStep(game.getPlacement(ts[0][1].x, ts[0][1].y), 0);
			if (session.side == 0) {
				queueStep(game.getPlacement(ts[0][0].x, ts[0][0].y), 0);
			} else {
				queueStep(game.getPlacement(ts[0][2].x, ts[0][2].y), 0);
			}
			queueGuard(this.layer2 + 1);
			if (session.side == 0) {
				queueStep(game.getPlacement(ts[0][0].x - 1, ts[0][0].y), 0);
			} else {
				queueStep(game.getPlacement(ts[0][2].x + 1, ts[0][2].y), 0);
			}
			playIdleAnim();
		} else if (building.typeId == 1) {
			// An even orientation leads down on the +x side and an odd one on the -x side. The
			// pixel nudge is 4 and 2 in that direction.
			int side = 0;
			if (session.tile.getOrientation() % 2 == 0) {
				side = 1;
			} else {
				side = -1;
			}
			setState(0);
			this.anchorX = this.layer2;
			this.anchorY = (this.layer2 - 1);
			queueStepAt(game.getPlacement(session.tile.x, session.tile.y), 0, 0);
			sv = game.getPlacement(session.tile.x + side, session.tile.y);
			queueMove(sv[0] + side * 4, sv[1] + side * 2, 0);
			queueGuard(this.layer2 - 1);

			// The path continues through the entity on the floor below at the neighbouring cell.
			// For 116 it ends at row 2. For 117 it ends at row 1 and then steps out past column 0
			// or 2 at random.
			Entity csd = this.map.floors[(this.layer2 - 1)].cells[session.tile.y][side + session.tile.x].getEntity();
			ts = csd.tiles;
			queueStep(game.getPlacement(ts[0][1].x, ts[0][1].y), 0);
			if (csd.type.typeId == 116) {
				queueStep(game.getPlacement(ts[2][1].x, ts[2][1].y), 0);
			} else if (csd.type.typeId == 117) {
				queueStep(game.getPlacement(ts[1][1].x, ts[1][1].y), 0);
				if (Game.randomBelow(2) == 0) {
					queueStep(game.getPlacement(ts[1][0].x - 1, ts[1][0].y), 0);
				} else {
					queueStep(game.getPlacement(ts[1][2].x + 1, ts[1][2].y), 0);
				}
			}
			playIdleAnim();
		} else if (building.typeId == 123) {
			setState(0);
			int x = session.tile.x;
			int y = session.tile.y;
			queueStepAt(game.getPlacement(x - 1, y), 0, 0);

			// With flag 128, an extra command fires with chance 1/fav. fav grows with game state
			// value 75 in steps of four: below 4 gives 2, and 16 or more gives 6. Example: a value
			// of 9 gives fav 4, a 1-in-4 chance. The code is chosen uniformly from six values.
			if (hasFlag(128)) {
				int f = game.state.values[75];
				int fav = 0;
				if (f < 4) {
					fav = 2;
				} else if (f < 8) {
					fav = 3;
				} else if (f < 12) {
					fav = 4;
				} else if (f < 16) {
					fav = 5;
				} else {
					fav = 6;
				}
				if ((fav > 0) && (Game.randomBelow(fav) == 0)) {
					int tu = -1;
					int q = Game.randomBelow(6);
					if (q == 0) {
						tu = 5;
					} else if (q == 1) {
						tu = 44;
					} else if (q == 2) {
						tu = 30;
					} else if (q == 3) {
						tu = 21;
					} else if (q == 4) {
						tu = 26;
					} else if (q == 5) {
						tu = 28;
					}

					queue(new int[] { 73, tu, 20, Game.randomBelow(20) });
				}
			}
			queueStep(game.getPlacement(x, y), 0);
			queueSpecial(game.layers[1]);

			// The linked 123 entity on layers[1] is looked up by linkId, and the climb starts from
			// its position.
			Entity tw = game.layers[1].findEntity(123, session.tile.getEntity().linkId);

			x = tw.position.x;
			y = tw.position.y;

			int n = this.map.getMapCount();
			// Each of getMapCount segments moves y back by two cells and guards onto the next
			// floor down from layer2. Only the last segment uses the (+8,-4) offset.
			for (int i = 0; i < n; i++) {
				y--;
				queueStep(game.getPlacement(x, y), 0);
				y--;
				sv = game.getPlacement(x, y);
				if (i == n - 1) {
					queueMove(sv[0] + 11 - 3, sv[1] - 4, 0);
				} else {
					queueMove(sv[0] + 11 - 1, sv[1] - 5, 0);
				}
				queueGuard(this.layer2 - i - 1);
			}

			queueStep(game.getPlacement(x, y - 2), 0);
			queueStep(game.getPlacement(x + 1, y - 2), 0);
		} else if (building.typeId == 137) {
			setState(0);
			int x = session.tile.x;
			int y = session.tile.y;
			queueStepAt(game.getPlacement(x, y), 0, 0);

			Entity pe = session.tile.getEntity();
			x = pe.position.x;
			y = pe.position.y;
			if ((x != session.tile.x) || (y != session.tile.y)) {
				queueStepAt(game.getPlacement(x, y), 0, 0);
			}
			int n = this.map.getMapCount();
			// Mirror of the 123 script: y grows by two per segment, the guards run upward from
			// layer2+1, and the first segment uses the (+8,-4) offset.
			for (int i = 0; i < n; i++) {
				y++;
				sv = game.getPlacement(x, y);
				if (i == 0) {
					queueMove(sv[0] + 11 - 3, sv[1] - 4, 0);
				} else {
					queueMove(sv[0] + 11 - 1, sv[1] - 5, 0);
				}
				queueGuard(this.layer2 + i + 1);
				y++;
				sv = game.getPlacement(x, y);
				queueMove(sv[0], sv[1], 0);
			}

			y++;
			queueStep(game.getPlacement(x, y), 0);
			queueSpecial(game.layers[0]);
		} else {
			setState(0);
			// Default move kind: 7 when the tile's entity is attackState, otherwise 0 for
			// category-0 buildings and 4 for any other building.
			if ((this.attackState == null) || (session.tile.getEntity() != this.attackState)) {
				if (session.tile.getBuilding().category == 0) {
					queueMoveTo(0, session.tile.x, session.tile.y, 0, -1);
				} else {
					queueMoveTo(4, session.tile.x, session.tile.y, 0, -1);
				}
			} else {
				queueMoveTo(7, session.tile.x, session.tile.y, 0, -1);
			}
		}
		return true;
	}

}
