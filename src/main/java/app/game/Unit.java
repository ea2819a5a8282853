/*
 * Plans movement and building interactions for a unit on a CityMap. performAction checks that the
 * unit's target tile still holds the expected building and picks a free slot there. It then queues
 * a walk, a facing and the action's command sequence, and passes the action on to any child units.
 * tryMoveToTarget checks the selected destination and picks a route: a direct move, the cheapest
 * and least crowded path, or a floor-changing entity or exit. It then queues the step-by-step
 * commands for that route. The game and uiManager statics are shared by all units and are
 * reassigned by every constructor.
 */
package app.game;

import app.core.Game;
import app.data.Building;
import app.data.Building2;
import app.data.BuildingType;
import app.data.Card;
import app.data.Clue;
import app.data.Frame;
import app.screen.FacilityPanel;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Vector;

import kairo.android.math.geom.Vector3;
import kairo.android.ui.UiManager;
import kairo.android.ui.SpriteSet;
import kairo.android.util.Bits;
import kairo.android.util.Geometry;
import kairo.android.util.StreamIO;
import kairo.android.util.math.MathUtil;

public final class Unit {

	/**
	 * Shared by every Unit; each constructor overwrites it with the current singleton.
	 * Shared by every Unit; load and save read layers, units, activeUnits and extraRecords through
	 * it, so it must be set before either is called.
	 * Shared by every unit and dereferenced without checks, so it must be set before any unit is
	 * initialized.
	 * Shared by every unit; all task, stat, clue and floating-number calls go through it.
	 * Shared by every unit. Commands read panels, layers, units and state.values through it, so it
	 * must be set before any such command runs.
	 * Shared by every unit; all game-wide tables read here (buildings, clues, events, save values,
	 * cargo and bonus counts) come through it.
	 * Shared by every Unit. layoutItems reads its menuBottom, bodyFont and iconDrawer sprite sets,
	 * its clock and its state values, so it must be set before any layout call.
	 * Shared by every unit and read by update() in several branches, so it must be set before
	 * units are updated.
	 * Shared by every Unit. think, isVisible, the sprite helpers, setPose and getTarget all read
	 * the clock, state values and tables from it without a null check.
	 */
	private static Game			game;
	private static UiManager uiManager;
	private static int[] sharedBuffer;
	/**
	 * The divisor 2.23 is the same value getMoveSpeed returns as its base speed.
	 */
	private static float stepScale = kairo.android.graphics.layout.DisplayScale.scale(605.0F) / 2.23F;
	public static final int[][] HEIGHT_MULTIPLIERS = { { 19, 14 }, { 40, 3 }, { 15, -6 } };
	public static int[][] sizeTable = new int[100][2];
	/**
	 * Rows keyed by their first element; findTypeRow searches them linearly.
	 */
	private static final int[][] frameTable = { { 136, 90, 100, 16, 0, 180 }, { 134, 100, 20, 20, 0, 180 },
			{ 129, 100, 100, 18, 0, 270 }, { 76, 100, 100, 14, 0, 240 }, { 16, 100, 100, 1, 150, 540 },
			{ 77, 30, 100, 1, 150, 540 }, { 56, 70, 100, 2, 150, 450 }, { 4, 100, 100, 1, 10, 450 },
			{ 133, 40, 100, 1, 300, 630 }, { 138, 20, 100, 1, 150, 630 }, { 3, 100, 100, 1, 0, 540 },
			{ 65, 100, 100, 2, 0, 540 }, { 131, 100, 100, 2, 100, 450 }, { 132, 100, 50, 1, 100, 540 },
			{ 30, 90, 100, 2, 50, 360 }, { 55, 100, 70, 1, 100, 540 }, { 53, 100, 50, 1, 200, 450 },
			{ 31, 100, 40, 1, 300, 540 }, { 54, 80, 100, 2, 200, 360 }, { 58, 40, 100, 2, 100, 360 },
			{ 59, 30, 100, 1, 150, 540 }, { 60, 20, 100, 1, 150, 540 } };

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
     * Scratch array shared by all units, allocated on first scoring pass with one entry per engine
     * building and fully overwritten on each pass, so nothing in it survives between calls.
     */
    private static int[] scores;
    /**
     * Read only in state 2, both in think and isVisible, where its type decides the branch and
     * visibility.
     */
    public Unit2 attackState;
    /**
     * Its type.frames supplies the per-action offset row: slots 5 to 7 are added to x, y and the
     * ordering value, and slot 8 is a base sprite. A null owner means no offset and skips the
     * state-3 branch.
     * Plot the unit is at or heading to; takeTurn acts on its building and decideMove replaces it
     * with the plot of the chosen destination tile.
     * Compared against target and home to decide resets. In states 4 and 5 it is forced to equal
     * target whenever it is set and differs.
     */
    public Unit2 owner;
	public Unit2 target2;

	/**
	 * Serves as the experience counter in addExperience, kept at 0..349 by the modulo there.
	 */
	public int attackRange;
	public int					delay;
	public int faction;
	public boolean active;
    /**
     * Overwritten from slot 5 of the current action in cases 34, 35, 36, 44 and 79.
     */
    public int health;

	/**
	 * detach removes this unit from leader.children.
	 */
	public Unit leader;
	/**
	 * Followers led by this unit. Codes 32 and 61 fill it, and codes 33, 69, 70 and 67 position or
	 * move its members. Several branches clear it once the followers have been handed their own
	 * queued orders.
	 * A non-empty vector, with target kind 2, adds 25 to the body sprite id.
	 * Vector of Unit. The formation-building branches replace it with a new Vector rather than
	 * appending, so any earlier members are dropped from the list.
	 * Followers of this unit; each follower's leader field points back here, and clearFollowers
	 * and detach keep the two sides in step.
	 */
	public Vector				children;
	public Unit partner;

	/**
	 * One byte per entry on the stream, so only values from -128 to 127 are kept through save and
	 * load.
	 * Indexed by engine.getSlotValue of a building id; a positive entry removes that building from
	 * scoring unless the unit has followers.
	 */
	public int[] costs;
	public int hpCurrent;
    /**
     * layoutItems stores its screenY here and its screenX in hpCurrent below.
     */
    public int hpMax;
    /**
     * Queue of int[] commands; only index 0 is ever run or removed by runOrders. Timed commands
     * count inside their own array, so a single array object must not be queued in two places or
     * its counters would advance twice.
     * Command queue; each element is an int[] whose element 0 selects the command.
     * With state 17, an empty vector picks sprite 22.
     * Order queue. Its size being zero is the "idle" test used throughout think, and peekQueue
     * reads its head without removing it.
     */
    public Vector pending;
	public int energy;
	public int					cooldown;

    /**
     * Subtracted from the y of row 0 and of the kind-9 top-floor row.
     */
    public int baseOffset;
	public int phase;
	public int fatigue;
	public Vector effects;
	/**
	 * A time of day in the same seconds as the engine clock. It is kept inside 0..86399 by the
	 * modulo when state 4 sets it, and read by state 5 to decide when to leave.
	 */
	public int actionTime;
	public int actionType;
	public int tileX;

    /**
     * With alignY, gates the type-117 ordering bump: the bump applies unless layer2 equals the
     * strictly larger of the two.
     */
    private int alignX;
	private int alignY;
	private int alignmentSpeed;
	public int cooldown2;
	public int					timer;
	public int buffTurns;

	/**
	 * Serves as the level counter in addExperience; it never stays at 2, because reaching 2 resets
	 * it to 0.
	 * Summed with a partner's value; a combined action needs a total of at least 2.
	 */
	public int intellect;

	/**
	 * Rows of five values, stored on the stream as byte, byte, int, int, byte; historyHead and
	 * historyCount travel beside it as single bytes.
	 * Ring buffer whose rows hold map index, layer, x, y and facing. It stays null until the unit
	 * first gains a child.
	 * Rows of five ints. Code 32 reallocates it with children.size()*6+1 rows and resets
	 * historyHead and historyCount before recordHistory runs.
	 */
	private int[][] history;
	public int armor;
    /**
     * When set, decideMove sends the unit back to this plot before any scoring and then clears it.
     */
    public Unit2 home;
	private int layer;
	private int cellX;
	private int cellY;
	private int cellZ;
	/**
	 * The walker's money: lowered by applyAttack (what a facility charges, booked as the ship's
	 * income) and raised by the heal in runCommand; decideMove only picks a facility that costs
	 * less.
	 */
	public int					height;

	/** Passenger type: 0 a travel guest, 1 a mover (the guest list, event 175 at the reception). */
	public int					count;
	public int velocity;
	/**
	 * Base vertical pixel offset. With frameIndex2 below as the horizontal one, it places row 0
	 * relative to the screen origin passed to layoutItems.
	 */
	public int yOffset;
	public int tileY;
	public int actionKind;
	public int actionArg1;
    /**
     * Row index into building.table[0] and owner.queueData; set to -1 when a scripted exit is
     * recorded.
     * Row index into owner.queueData read by runCommand.
     * A value of 1 delays the action-43 animation by 12 more ticks.
     */
    public int assignedSlot;
	public int actionArg2;
	public int cooldown3;

	public Building2 building;

	/**
	 * Null when the unit has no attributes; load also yields null for a zero length, so an empty
	 * array does not survive a round trip.
	 */
	public int attributes[];
	/**
	 * Set by layoutItems to the number of leading actionData rows filled. It is 0 when the unit
	 * has no tile and nothing is drawn.
	 */
	public int actionCount;
	public int phaseLimit;
	public int stage;
	public int score;
	public int level;
	public Unit2 linkedEntity;
	public int[] knockback;
	/**
	 * Velocity chosen by steerToward; it is only computed here, not applied to posX or posY.
	 */
	private float				velX;
	private float velY;
	private int moveTimer;
	private int moveStep;
	private int[] facingTable;
	public int unitId;
    /**
     * Mapped to a score threshold of 0, 20, 40, 90 or 100 for levels 0 to 3 and anything else; at
     * 100 the unit never picks a new building.
     */
    private int aggression;
	/**
	 * Holds a time of day, not an animation id: states 4 and 5 compare it with sec and actionTime
	 * to form a possibly day-wrapping window.
	 */
	private int bonus;
	/**
	 * Raw indices kept from load; each element index is read only when its map index is not -1,
	 * otherwise it keeps its earlier value.
	 */
	private int auraIndex;
	private int auraValue;
	private int fadeTimer;
	private int intentMode;
	private int carryFlag;

	/**
	 * Raised by 5 when the level counter resets; while positive, computeDamage adds 20% to
	 * rewards.
	 */
	public int actionState;
	private int stateTimer;
	private int anchorTimer;
	private int cargo;
	private int[] commandArgs;
	public int					kind;
	/**
	 * Used as the index into map.typeBuckets, so it must stay in range on every map the unit
	 * joins.
	 * 2 selects the building-sprite path with no anchor update. In state 12, 1 selects the
	 * sprite-43 timing.
	 */
	public int					mode;
    /**
     * Used with posY for tile lookups on each floor and, cast to int, for the distance tests
     * against tiles of type 131 and 132.
     */
    /** x position. */
    public float posX;

	/** y position. */
	public float posY;
	public int spriteId;
    /**
     * Floor index of the unit. CityMap.cellToPixel turns it into a pixel height, and it selects
     * which floor's tile is looked up.
     * Floor index used to pick map.floors[layer2]. setPose overwrites it with the floor of the
     * tile it steers toward.
     */
    public int layer2;
	/**
	 * Direction 0 to 3, added to sprite bases. Action 40 rotates it modulo 4, so facing+5 stays
	 * within sprites 5 to 8.
	 */
	public int					facing;
    /**
     * Tick counter used directly or divided into frames by most sprites, and for the state-12
     * timing windows.
     */
    public int age;
    /**
     * Bit set tested through BitFlags. Bits 8, 64, 128, 512 and 4096 and the mask 260 are read or
     * changed in this class.
     */
    public int					flags;
	public int frameIndex;
	public int frameIndex2;

	/**
	 * Together with primaryTarget and altTarget, it decides whether floating numbers are raised by
	 * 10 more pixels.
	 */
	public int lockDelay;
	public int offsetX;
	public int offsetY;
	public int drawX;
	public int drawY;
	public int width;
	public int depth;
	public int animFrame;
    /**
     * Compared with the other slot index (0 or 1) when deciding whether an opposing unit can join
     * a shared animation.
     * Index into owner.type.frames. When it is at or past that array's length, no offset row is
     * used and every action case skips its position and ordering adjustment.
     */
    public int animTimer;
	public int waitTimer;
	public int walkTimer;
	public int idleTimer;

    /**
     * In state 4, its type.layouts[0][0] supplies the sprite base and offsets. Null leaves the
     * walking sprite.
     */
    public Unit2 target;
    private int historyIndex = 0;                 // 写哪个地址
    /**
     * Reset to 0 by both changeMap and resetPath.
     */
    private int dirty2 = 0;                    // 有效记录数

	/**
	 * Allocated as 4x2 by resetPath.
	 * smooth needs this non-null, with at least one row of two floats (x then y) per remembered
	 * position.
	 */
	private float weights[][] = null;
	/**
	 * Five rows of nine ints; getMoveSpeed reads row 0, column 3 whenever actionCount is
	 * positive.
	 * Output rows. Slot 2 is an ordering value, slot 3 the sprite id, slot 4 the frame, slots 5
	 * and 6 x and y, and slot 8 a 0 to 255 value set only by the top-floor row. Overlays are
	 * copies of row 0 then edited, so there must be rows for every overlay plus the two buff rows.
	 * Only row 0 is read, by getSpriteFrame, whose entry 3 selects the frame and entries 4 to 6
	 * are passed through.
	 */
	public int[][] actionData = new int[5][9];
	private int selection = -1;
	private int[] lastCell = new int[2];
    /**
     * Gives tile lookups per floor, the floor count, mapIndex and the scroll offset added to every
     * row.
     * changeMap keeps this in step with the map's mapObjects and typeBuckets lists.
     */
    public CityMap map;
    /**
     * -1 lets the action and state logic pick the sprite. Any other value becomes the sprite id
     * directly, and the frame stays age wrapped by that sprite's frame count.
     */
    private int facingDir;
	public int					primaryTarget;
	public int altTarget;
    /**
     * Holds 1 while a command is being run and is put back to -1 by the finally block, so it tells
     * whether execution is inside a command step.
     * A value of -1 survives clearQueue; any other value is reset to 0 there.
     */
    /** Insertion index into {@link #pending}, or -1 to append at the end. */
    private int animId;

	/**
	 * 0 arms the three-hit damage bonus in applyAttack, which sets it to -1 after the third hit; 1
	 * leaves the bonus off.
	 */
	private int anchor;
	public int accuracy;

	public Vector attackLog;


    /**
     * Selects the draw path: 16 has its own branch, while 0, 3, 4, 5, 7, 12, 13, 14, 17 and 19 are
     * tested in the default action case.
     */
    public int state;
    /**
     * Id of the building last used, which the next scoring pass gives -1 so the unit does not pick
     * the same type twice in a row; -1 means nothing is excluded.
     */
    private int aimIndex;
	/**
	 * Next history row that recordHistory will overwrite.
	 */
	// ring buffer of positions recorded for followers
	private int					historyHead;
	/**
	 * Number of valid history rows; it stops growing at history.length.
	 */
	private int					historyCount;
	/**
	 * Index this unit had in its leader's children vector when it was added.
	 */
	private int flagSet;
	/**
	 * Per-unit id taken from game.state.counters[14] in initialize.
	 */
	public int					bonus2;
	public int					count2;
	public int					weight;

	/**
	 * Counts the bonus hits already dealt while anchor is 0, from 0 to 2.
	 */
	private int bonusTimer;

	public int targetX;

	public int targetY;
    /**
     * takeTurn only works the building when this equals 1; the fallback search also tests it
     * modulo 180.
     * Tick counter for states 3, 5 and 19 when the current action is not 47.
     * Tick counter advanced in states 3, 4, 5 and 19. The phase tests such as % 60 == 10 and % 200
     * == 0 depend on it growing by one per call.
     */
    public int cursor;

	/**
	 * anchorX and anchorY give the screen offset for floating numbers; the y offset is anchorY-6,
	 * or anchorY-16 when a target is locked.
	 * Point relative to the screen origin where the buff rows are drawn. It is left unchanged in
	 * mode 2, in the kind-13 branch, when no tile exists, or when no layout part qualifies.
	 */
	public int anchorX;

	public int anchorY;
    public boolean locked;

    /**
     * With flag 1024 in state 16, this unit's action 67 shifts our y by the same amount and in the
     * same direction.
     */
    public Unit formation;
    public int[] route;
    public int order;
    public int speed;
    /**
     * Written only together with cursor, by code 28.
     * Only incremented, alongside cursor, in states 3 and 4.
     */
    private int alpha;

    /**
     * When non-null and slot 1 is not -1, two extra rows (sprites 105 and 106) are appended at the
     * anchor.
     * Either null or exactly four ints, because load reads four values after a flag byte of 1.
     */
    public int[] buff;
    public int serial;
    public int reach;
    public int tick;
    public int variant;
    public int value;
    public Unit2 alternate;
    public int direction;
    private int lastStep;
    private int holdTime;
    private int waitTime;
    public int anim;
    public int handle;
    public int poseIndex;
    private int effectLeft;
    private int lastRow;
	// saved layer/element indices, resolved into references by restoreLinks()
	private int aMapIndex;
	private int aElemIndex;
	private int bMapIndex;
	private int bElemIndex;
	private int cMapIndex;
	private int cElemIndex;
	private int aoElemIndex;
	/**
	 * Indices into game.activeUnits saved for the followers, with -1 marking an empty entry;
	 * restoreLinks nulls the array, so it must be filled again before any further call.
	 */
	private int[] followerRefs;
	
	private int counter;
	private int critChance;
	private int limit;
	
	public Unit2 assigned;
	public int cellTrackMode; // -1 disables cell tracking
	private int actionTimer;
    public int stopType;
    public int stopCol;
    public int stopRow;
    public int grade;
    public int acceleration;
	public int[] activeModifiers;
	public Frame frame;
	// Kept for the board (BoardScreen): drawn this frame, the in-need marker's countdown, the
	// second of the day it came aboard, passenger category (0 travel, 1 move) and booked guest id
	// (-1 none).
	public boolean visible;
	public int damageTimer;
	public int arrivalTime;
	public int category;
	public int guestId = -1;

	/**
	 * Leaves map null and sets the slot, target and anchor markers to -1, the value the rest of
	 * the class treats as "none".
	 */
	public Unit(CityMap m) {
		game = Game.getInstance();
		uiManager = UiManager.getInstance();
		map = null;
		facingDir = -1;
		primaryTarget = -1;
		altTarget = -1;
		animId = -1;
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
	 * Clears queued work, the selection and the held tile. If target is set, the unit retargets
	 * itself to target's position tile; otherwise it resets fully.
	 */
	private void resetAction() {
		clearQueue();
		cooldown3 = -1;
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
		Tile[][] tb = this.map.getTiles(this.layer2);

		// The action is valid only while the tile still exists and its type id equals actionTime,
		// which also indexes game.units below.
		if ((tb[this.tileY][this.tileX] == null) || (this.actionTime != tb[this.tileY][this.tileX].getType())) {
			resetAction();
			return true;
		}
		Tile t = tb[this.tileY][this.tileX];
		Unit2 e = t.getUnit();

		Building2 building = game.facilities[this.actionTime];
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
					Unit2 pe = tb[p.tileY][p.tileX].getUnit();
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
			this.actionArg1 = building.table[1][0][0];
		}
		// Commits the slot. actionArg1 is zeroed so it can serve as a counter for the queued
		// commands.
		this.assignedSlot = this.actionArg1;
		this.actionArg2 = this.actionArg1;
		this.actionArg1 = 0;
		// The destination is the tile's screen point plus the slot's offsets in columns 2 and 3.
		// Column 4 is the facing, and -1 means no facing is queued.
		int nx = Game.toScreenX(t.x, t.y) + building.table[0][this.assignedSlot][2];
		int ny = Game.toScreenY(t.x, t.y) + building.table[0][this.assignedSlot][3];
		int face = building.table[0][this.assignedSlot][4];
		if (this.actionType == 5) {
			// Type 5 uses a fixed point: 11*2-6-2 = 14 right and 11+4 = 15 down, facing direction
			// 2.
			nx = Game.toScreenX(t.x, t.y) + 11 * 2 - 6 - 2;
			ny = Game.toScreenY(t.x, t.y) + 11 + 4;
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
			queueWait(nx, ny, 0, 0);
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
				Unit d = game.createUnit(game.maps[0], 2, 9);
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
				p.cooldown3 = -1;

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
				p.flags = kairo.android.util.Bits.clear(p.flags, TAG_FOLLOW);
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
	 * Returns false, with cooldown3 set to -1, whenever the destination is missing or unreachable.
	 * Returns true only after a full command sequence has been queued.
	 */
	private boolean tryMoveToTarget() {
		boolean okFormation = (this.cooldown3 != -1);
		if (okFormation) {
			// A layer-1 destination needs game.layers[1] to exist. When mode is nonzero, it also
			// needs game state value 45 to equal 3.
			if ((this.layer == 1) && ((game.maps[1] == null)
					|| ((this.mode != 0) && (game.vars.ints[45] != 3)))) {
				this.cooldown3 = -1;
			}
			if (this.cooldown3 != -1) {
				Tile ft = ((this.layer == 0) ? game.maps[0] : game.maps[1]).floors[this.cellX].tiles[this.cellZ][this.cellY];
				if (ft == null) {
					this.cooldown3 = -1;
				} else if ((this.cooldown3 == 0) && (ft.getBuilding() != this.building)) {
					this.cooldown3 = -1;
				}
			}
			if (this.cooldown3 != -1) {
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
			map = game.maps[0];
		} else {
			map = game.maps[1];
		}
		// The current cell comes from the pixel position. tileFrom is on the unit's floor
		// (layer2), and tileTo is on the destination floor (cellX).
		int[] cc = this.map.pixelToCell((int) this.posX, (int) this.posY);

		Tile tileFrom = map.floors[this.layer2].tiles[cc[1]][cc[0]];
		Tile tileTo = map.floors[this.cellX].tiles[this.cellZ][this.cellY];
		if ((tileFrom == null) || (tileTo == null)) {
			this.cooldown3 = -1;
			return false;
		}

		int teleported = 0;
		boolean entered = false;
		Tile nt;
		// On the same floor, the best tile near the destination is tried first, falling back to
		// tileTo itself. A direct session is used only when a node is reachable from the grid
		// around the unit.
		if (tileTo.floor == this.layer2) {
			Cell[][] c = this.map.computeReach(this.layer2, tileFrom.x, tileFrom.y);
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
			Vector paths = this.map.findAttackPairs(tileFrom, nt);
			if (paths.size() > 0) {
				// weight each route by its cost plus how crowded its target is
				int[] ws = new int[paths.size()];
				for (int i = 0; i < paths.size(); i++) {
					Session p = (Session) paths.elementAt(i);
					Unit2 unit = p.tile.getUnit();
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
			if (nt.hasFlag(134217728)) {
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
							Vector v = map.unitsByType[type];
							for (int i = 0; (i < v.size()) && (session == null); i++) {
								Unit2 e = (Unit2) v.elementAt(i);
								if ((!e.isBusy()) && (e.position.floor == this.layer2)) {
									session = new Session(e.position, 0, 0);
									break;
								}
							}
						}
						if ((session == null) && ((v2 = this.map.wallArea(this.layer2)) != null)) {
							int tx, ty;
							do {
								tx = v2[0] + Game.randomBelow(v2[2]);
								ty = v2[1];
							} while (this.map.floors[this.layer2].tiles[ty][tx].getType() == 110);
							session = new Session(this.map.floors[this.layer2].tiles[ty][tx], 0, 0);
							teleported = 1;
						}
					} else if (nt.floor < this.layer2) {
						// Going down, the first unblocked type-1 entity on this floor is chosen.
						// Failing that, an exitDown column is drawn, and redrawn while the cell on
						// the floor below is empty or of type 110.
						Vector v = map.unitsByType[1];
						for (int i = 0; (i < v.size()) && (session == null); i++) {
							Unit2 e = (Unit2) v.elementAt(i);
							if ((!e.isBusy()) && (e.position.floor == this.layer2)) {
								session = new Session(e.position, 0, 0);
							}
						}
						if ((session == null) && ((v2 = this.map.getFloorRow(this.layer2)) != null)) {
							int tx, ty;
							do {
								tx = v2[0] + Game.randomBelow(v2[2]);
								ty = v2[1];
							} while ((this.map.floors[(this.layer2 - 1)].tiles[ty][tx] == null)
									|| (this.map.floors[(this.layer2 - 1)].tiles[ty][tx].getType() == 110));
							session = new Session(this.map.floors[this.layer2].tiles[ty][tx], 0, 0);
							entered = true;
						}
					}
				}
			}
			if (session == null) {
				this.cooldown3 = -1;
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
			sv = session.tile.getCoords();
			queueWait(sv[0], sv[1], 0, 0);
			queueAction(16);
			queueSpecial(this.layer2 + 1);
			queueAction(0);

			queueMove(sv[0] + 11, sv[1] - 5, -1);
			queueMove(sv[0] + 22, sv[1] - 11, 0);
			playIdleAnim();
		} else if (entered) {
			setState(0);
			sv = session.tile.getCoords();
			queueWait(sv[0], sv[1], 0, 0);
			queueAction(16);
			queueEffect(this.layer2 - 1);
			queueAction(0);

			playIdleAnim();
		} else if (building.typeId == 116) {
			ts = session.tile.getUnit().tiles;
			setState(0);
			this.alignX = this.layer2;
			this.alignY = (this.layer2 + 1);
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
			ts = session.tile.getUnit().tiles;
			setState(0);

			this.alignX = this.layer2;
			this.alignY = (this.layer2 + 1);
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
			if (session.tile.getVariant() % 2 == 0) {
				side = 1;
			} else {
				side = -1;
			}
			setState(0);
			this.alignX = this.layer2;
			this.alignY = (this.layer2 - 1);
			queueStepAt(game.getPlacement(session.tile.x, session.tile.y), 0, 0);
			sv = game.getPlacement(session.tile.x + side, session.tile.y);
			queueMove(sv[0] + side * 4, sv[1] + side * 2, 0);
			queueGuard(this.layer2 - 1);

			// The path continues through the entity on the floor below at the neighbouring cell.
			// For 116 it ends at row 2. For 117 it ends at row 1 and then steps out past column 0
			// or 2 at random.
			Unit2 csd = this.map.floors[(this.layer2 - 1)].tiles[session.tile.y][side + session.tile.x].getUnit();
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
				int f = game.vars.ints[75];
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
			queueSpecial(game.maps[1]);

			// The linked 123 entity on layers[1] is the one of the same number (dir), and the climb starts from
			// its position.
			Unit2 tw = game.maps[1].findUnit(123, session.tile.getUnit().dir);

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

			Unit2 pe = session.tile.getUnit();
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
			queueSpecial(game.maps[0]);
		} else {
			setState(0);
			// Default move kind: 7 when the tile's entity is attackState, otherwise 0 for
			// category-0 buildings and 4 for any other building.
			if ((this.attackState == null) || (session.tile.getUnit() != this.attackState)) {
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

	/*
	 * Unit is one game actor: its map position, a queue of pending actions stored as int arrays, a
	 * leader/follower group with a ring-buffer position history, an attack log, and attack and
	 * movement logic. initialize must run first, because it sets map and allocates pending, attackLog
	 * and costs, which the other methods read without null checks. Movement works in two stages:
	 * startMove and the queue helpers push step, wait and turn entries through queue(), and
	 * steerToward turns one target point into a per-frame velocity. Attacks are resolved in attack,
	 * which rolls damage from the target's stats, queues follow-up actions and records the result
	 * through recordAttack. All instances share the static game reference.
	 */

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
	private Unit2 pickTarget() {
		Vector candidates = game.maps[0].unitsByCategory[0];

		Vector available = new Vector();
		Vector alternative = new Vector();

		for (int n = 0; n < candidates.size(); n++) {
			Unit2 candidate = (Unit2) candidates.elementAt(n);

			if ((candidate.isBusy()) && (candidate.linkId == -1)) {
				alternative.addElement(candidate);
			} else if (candidate.children.size() == 0) {
				available.addElement(candidate);
			}
			if ((this.faction != -1) && (this.faction == candidate.linkId)) {
				return candidate;
			}
		}
		Unit2 returned;
		if (available.size() == 0) {
			if (alternative.size() > 0) {
				returned = (Unit2) alternative.firstElement();
			} else {
				returned = null;
			}
		} else {
			returned = (Unit2) available.elementAt(Game.randomBelow(available.size()));
		}
		return returned;
	}

	/**
	 * Returns 0 for a null target or when the type has flag 32, and -1 on the flag-256 branch.
	 * Otherwise it returns the damage after threshold and softening.
	 */
	private int attack(Unit2 target, boolean isEnhanced) {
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
			Building2 attack = target.type;
			int hp = target.getMaxY();
			int effective = target.buildCost(getTarget());
			int rate = bonusFor(attack.typeId);

			// Integer division at each step. For example, hp 200, effective 50 and rate 80 give
			// 200*50/100 = 100, then 100*80/100 = 80.
			int baseDmg = hp * effective / 100 * rate / 100;

			int critRoll = target.baseCost(t2);
			int[] variance = new int[] { 70, 75, 80, 85, 90, 92, 94, 96, 98, 99, 100 };
			// The score is clamped to index 10, and 0–19 is added to the multiplier. With score 3
			// and baseDmg 80, damage falls between 85*80/100 = 68 and 104*80/100 = 83.
			damage = (variance[Game.min(critRoll, variance.length - 1)] + Game.randomBelow(20)) * baseDmg / 100;

			if ((attack.getCapacity() > 0) && (damage == 0)) {
				damage = 1;
			}
		}
		BuildingType t2 = getTarget();
		Building2 b = target.type;

		boolean stunHit = false;
		if ((b.typeId != 143) && (!t2.hasFlag(256))) {

			int critRoll = target.baseCost(t2);
			int[] chances = new int[] { 0, 4, 14, 17, 20, 22, 24, 26, 28, 29, 30, 31, 32, 33, 34 };
			int defense = chances[Game.min(critRoll, chances.length - 1)];

			// each unit in the second bucket lowers the chance by 10%
			int debuff = game.maps[0].typeBuckets[1].size() * 10;
			// For example, defense 20 with 3 bucket units gives debuff 30, so 20 - 30*20/100 = 14.
			// Ten or more units drive it to 0.
			defense = defense > 0 ? Game.max(defense - debuff * defense / 100, 0) : defense;

			// A positive actionState makes the roll always succeed.
			int hitChance = actionState > 0 ? 100 : defense;
			stunHit = Game.randomBelow(100) < hitChance;

			// The queued action depends on the target's type id; any id not listed falls through
			// to action 3.
			if (stunHit) {
				if (b.typeId == 76) {
					queueActionTimed(2, ROTATION);
				} else if (b.typeId == 129) {
					queueActionTimed(46, ROTATION);
				} else if (b.typeId == 134) {
					queueActionTimed(47, ROTATION);
				} else if (b.typeId == 136) {
					queueActionTimed(53, ROTATION);
				} else if (b.typeId == 58) {
					queueActionTimed(48, ROTATION);
				} else if (b.typeId == 131) {
					queueActionTimed(49, ROTATION);
				} else if ((b.typeId == 132) || (b.typeId == 133)) {
					queueActionTimed(3, ROTATION);
				} else if (b.typeId == 16) {
					queueActionTimed(2, ROTATION);
				} else if (b.typeId == 77) {
					queueActionTimed(2, ROTATION);
				} else if (b.typeId == 56) {
					queueActionTimed(2, ROTATION);
				} else if (b.typeId == 138) {
					queueActionTimed(50, ROTATION);
				} else if (b.typeId == 3) {
					queueActionTimed(51, ROTATION);
				} else if (b.typeId == 65) {
					queueActionTimed(49, ROTATION);
				} else if ((b.typeId == 55) || (b.typeId == 31)) {
					queueActionTimed(3, ROTATION);
				} else if (b.typeId == 53) {
					queueActionTimed(52, ROTATION);
				} else if (b.typeId == 30) {
					queueActionTimed(53, ROTATION);
				} else if (b.typeId == 54) {
					queueActionTimed(3, ROTATION);
				} else if (b.typeId == 59) {
					queueActionTimed(48, ROTATION);
				} else if (b.typeId == 60) {
					queueActionTimed(48, ROTATION);
				} else if (b.typeId == 4) {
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
			recordAttack(target, -1, damage);

			if (damage > 0) {
				startTimer(damage);
			}
			Building2 build = target.type;

			// Each of these notices is skipped once its game flag is set. The message is the first
			// state name and the type label joined by a tab.
			if ((build.typeId == 53) && (!game.hasFlag(232))) {
				msg = game.vars.strings[0] + "\t" + t1.name;
				game.triggerEvent(232, msg, null);
			}
			if ((build.typeId == 60) && (!game.hasFlag(233))) {
				msg = game.vars.strings[0] + "\t" + t1.name;
				game.triggerEvent(233, msg, null);
			}
			if ((build.typeId == 138) && (!game.hasFlag(234))) {
				msg = game.vars.strings[0] + "\t" + t1.name;
				game.triggerEvent(234, msg, null);
			}
			if ((build.typeId == 3) && (!game.hasFlag(235))) {
				msg = game.vars.strings[0] + "\t" + t1.name;
				game.triggerEvent(235, msg, null);
			}
		} else {
			// No numeric damage is dealt on this branch. Both logs get -1, and for a zoned target
			// two 15% bands queue one of two actions, chosen by whether the zone is
			// game.activeSlot.
			Building2 pivot = target.type;
			if (pivot.category != -1) {
				computeDamage(pivot.typeId, target.getMaxY(), target.buildCost(getTarget()));
			}
			if (pivot.category != -1) {
				int roll = Game.randomBelow(100);
				int max = 15;
				if (pivot.category == game.activeSlot) {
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
			recordAttack(target, -1, -1);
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
	private int calcDamage(Building2 attacker, int maxHealth, int attack, boolean isEnhanced) {
		BuildingType target = getTarget();

		int damage = maxHealth * attack / 100;

		if ((attacker.typeId == 58) || (attacker.typeId == 59) || (attacker.typeId == 60)) {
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
	private void queueOrder(int x, int y, int arg, int extra, int delay) {
		queue(new int[] { 59, x, y, arg, 0, delay, -1, -1 });
	}
 
	/**
	 * Routes to a destination and sets the action fields. Type 5 skips routing and steps to the
	 * tile at x+1, which must exist in that row. Otherwise the route's destination may be replaced
	 * by findBestTile, and actionKind records which side of the destination the nearest node lies
	 * on (0, 2, 3, 1); a later match overrides an earlier one.
	 */
	private final void startMove(int unit, int x, int y, int type, int type2, int sx, int sy) {
		Tile[][] terrain = this.map.getTiles(this.layer2);
		// A type2 of 0 is turned into -1 before it reaches queueTurn.
		if (type2 == 0) {
			type2 = -1;
		}
		Cell cell = null;
		releaseTile();
		
		Cell[][] mesh = null;

		if (unit == 5) {
			this.actionKind = 1;
		} else {
			if ((sx == x) && (sy == y)) {
				mesh = this.map.findRoute(this.layer2, sx, sy, x, y, this.facing, false);
			} else {
				mesh = this.map.findRoute(this.layer2, sx, sy, x, y, this.facing, true);
			}
			Tile t = Game.findBestTile(this.map, mesh, this.layer2, x, y);
			if (t != null) {
				x = t.x;
				y = t.y;
			}
			this.actionKind = 0;

			cell = game.findNearestNode(this.map, mesh, this.layer2, x, y, -1);
			if (cell != null) {
				if (cell.y == y - 1)
					this.actionKind = 0;
				if (cell.y == y + 1)
					this.actionKind = 2;
				if (cell.x == x - 1)
					this.actionKind = 3;
				if (cell.x == x + 1)
					this.actionKind = 1;
			}
		}
		Tile c = terrain[y][x];
		
		// Returning here keeps the release and actionKind changes made above.
		if (c == null)
			return;
		
		this.actionType = unit;
		this.actionTime = c.getType();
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
			} else if ((cell != null) && (cell.parentX != -1)) {
				int[] after = terrain[cell.y][cell.x].getCoords();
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
			member.children.removeAllElements();
			member.history = null;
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

	private final void queueSpecial(CityMap map) {
		queue(new int[] { 31, map.mapIndex });
	}

	/**
	 * bonus2 takes the current counter value. The counter is then advanced until no active unit's
	 * bonus2 equals it, and the modulo wraps MAX_VALUE back to 0.
	 */
	private void initialize(CityMap map, int player, int id) {
		this.bonus2 = game.vars.ints[14];
		int salt;
		// advance the counter until no active unit uses its value
		do {
			game.vars.ints[14] = ((game.vars.ints[14] + 1) % Integer.MAX_VALUE);

			int n = 0; for (salt = 1; n < game.activeUnits.size(); n++) {
				if (salt == 0)
					break;
				Unit test = (Unit) game.activeUnits.elementAt(n);
				if (test.bonus2 == game.vars.ints[14]) {
					salt = 0;
				}
			}
		} while (salt == 0);
		BuildingType t = game.buildingTypes[id];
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
		releaseTile();
		this.cooldown3 = -1;
		setState(0);
		this.attackLog = new Vector();
		// One cost slot per entry in game.counts2.
		this.costs = new int[game.affinities.length];

		resetPath();
	}

	/**
	 * Each log entry is {display name, int[]{type id, largest damage, largest given}}. Consecutive
	 * hits from the same type merge into the last entry and keep the maxima, while a different
	 * type appends a new entry. The name is source.name only when source.reversed is set.
	 */
	private void recordAttack(Unit2 source, int damage, int given) {
		int type = source.type.typeId;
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
		int[] level = null;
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

			int[] p = this.map.pixelToCell(d[0], d[1]);
			int x1 = p[0];
			int y1 = p[1];

			p = this.map.pixelToCell(route[0][0], route[0][1]);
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
		int[] last = null;
		int[] beforeLast = null;
		for (i = 0; i < path.size(); i++) {
			int[] next = (int[]) path.elementAt(i);
			if (beforeLast == null) {
				beforeLast = next;
			} else {
				if (last != null) {
					if ((last[0] - beforeLast[0] == next[0] - last[0]) && (last[1] - beforeLast[1] == next[1] - last[1])) {
						path.removeElementAt(i - 1);

						i--;

						last = beforeLast;
					}
				} else {
					last = beforeLast;
				}
				beforeLast = last;
				last = next;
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
		releaseTile();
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
			Unit2 e = this.owner;
			selectTile(this.map, e.position.floor, e.position.x, e.position.y, 0);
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

	/*
	 * Represents one unit on a city map, driven by a queue of int-array commands whose first element
	 * is the command code. The many queue helpers build such arrays and hand them to queue(), which
	 * appends them or inserts them at animId. runCommand advances one queued action and, on chosen
	 * steps, applies hits from owner or queues follow-up commands. planRoute turns a pathfinding grid
	 * into move commands. applyAttack, computeDamage and addExperience update this unit and the shared
	 * static engine's stats, tasks and records.
	 */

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
			Clue proto = game.clues[u];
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
			// The queued commands run in this order because queue() advances animId after each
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
				owner.addTask(new int[] { 0, cmd[2]-cmd[1]+2 });
		}
		else
		{
			if (unit2.typeId == 138)
			{
				// Until the last 36 ticks of the type's duration, resets the step counter of
				// owner's first pending command to 0, which holds that command in place.
				if (cursor < unit2.duration - 36)
				{
					if (owner.getQueueSize() > 0)
						((int[]) owner.taskQueue.firstElement())[1] = 0;
				}
			}
			else if (unit2.typeId == 66)
			{
				// typeId 66 heals instead of hitting. At step A it adds 20% of the commander's
				// power, passed through Game.capValue with 5000 (power 1000 gives 200). It then
				// returns before the shared hit steps.
				if (A != -1 && cmd[1] == A)
				{
					int incr = getTarget().getMaxHealth() * 20 / 100;
					incr = Game.min(incr, 5000);
					height += incr;
					int numbY = anchorY - 6;
					if (primaryTarget != -1 && lockDelay <= 0 || altTarget != -1)
						numbY -= 10;
					int[] cr = map.pixelToCell((int) posX, (int) posY);
					game.showFloatingNumber(map.mapIndex, layer2, cr[0], cr[1], anchorX, numbY, incr);
					// stats[81] counts heals; task 237 opens once that count reaches 5 and bit 4
					// of stats[6] is set.
					game.vars.ints[81]++;
					if (!game.hasFlag(237))
					{
						if (game.vars.ints[81] >= 5)
						{
							if (Bits.has(game.vars.ints[6], 4))
								game.triggerEvent(237, null, null);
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
			int difficulty = game.clues[owner.owner].params[0];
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
		sx = Game.clamp(sx, 0, e.getColumns() - 1);
		sy = Game.clamp(sy, 0, e.getRows() - 1);
		int[] dd = map.pixelToCell(dstX, dstY);
		int cx = dd[0];
		int cy = dd[1];
		cx = Game.clamp(cx, 0, e.getColumns() - 1);
		cy = Game.clamp(cy, 0, e.getRows() - 1);
		if (outBuf == null)
			outBuf = map.findRoute(layer2, sx, sy, cx, cy, facing, true);
		Cell tile = outBuf[cy][cx];
		// Bit 1 clear means the cell is unreachable; the nearest reachable node replaces it.
		boolean blocked = (tile.flags & 1) == 0;
		if (blocked)
			tile = game.findNearestNode(map, outBuf, layer2, cx, cy, -1);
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
			Tile t = Game.findBestTile(map, outBuf, layer2, cx, cy);
			if (t != null)
			{
				tile = outBuf[t.y][t.x];
				if ((tile.flags & 1) == 0)
					tile = game.findNearestNode(map, outBuf, t.floor, t.x, t.y, -1);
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
			int[] xy2 = game.getPlacement(c.x, c.y);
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
		int f = height;
		if (extraScale)
			this.addExperience(30);
		// Damage comes from the attacker's type, getMaxX and its rate against this unit's
		// commander.
		int dmg = calcDamage(g.type, g.getMaxX(), g.buildCost(getTarget()), extraScale);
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
			dmg = Game.min(dmg, height);
		}
		// Only positive damage shows a number, adds weight and credits, and lowers hp; addHit,
		// recordAttack and stats[70] run even for 0.
		if (dmg > 0)
		{
			game.addWeight(0, 1, dmg);
			game.addCredits(dmg);
			int numbY = anchorY - 6;
			if (primaryTarget != -1 && lockDelay <= 0 || altTarget != -1)
				numbY -= 10;
			int[] cr = map.pixelToCell((int) posX, (int) posY);
			game.showFloatingNumber(map.mapIndex, layer2, cr[0], cr[1], anchorX, numbY, dmg);
			height -= dmg;
		}
		g.addHit(this, dmg, -1);
		recordAttack(g, dmg, -1);
		game.vars.ints[70] += dmg;
		// Task 126 opens, with the two names joined by a tab, only when this hit took hp from
		// positive to exactly 0.
		if (f > 0 && height == 0 && !game.hasFlag(126))
			game.triggerEvent(126, game.vars.strings[0] + "\t" + getTarget().name, null);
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
		dirty2 = 0;
		smooth();
	}

	/**
	 * Leaves the leader's group; when {@code b1} is set and the group is now empty,
	 * the leader clears its followers.
	 */
	private void detach(boolean b1)
	{
		// No-op without a leader. Otherwise clears TAG_FOLLOW, releases the tile, empties the queue
		// and resets the state.
		if (leader != null)
		{
			flags = Bits.clear(flags, TAG_FOLLOW);
			leader.children.removeElement(this);
			if (leader.children.size() == 0 && b1)
				leader.clearFollowers();
			leader = null;
			releaseTile();
			clearQueue();
			flagSet = -1;
			setState(0);
		}
	}

	/**
	 * Queues an arbitrary command at the current animId or at the tail.
	 */
	private void queue(int[] item)
	{
		// With animId at 2, queuing X then Y puts X at 2 and Y at 3, so successive calls keep
		// their order.
		if (animId == -1)
			pending.addElement(item);
		else
		{
			pending.insertElementAt(item, animId);
			animId++;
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
		return Game.scoreTile(map, layer2, velLimit, tx, ty, this);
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
		Building2 h = game.facilities[a0];
		// Buildings without a category return before bonuses2 is counted, so they leave no trace.
		if (h.category == -1)
			return 0;
		int cnt = game.bonusCounts[a0];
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
			s = (game.cards[game.vars.ints[42]].rate + 100) * s / 100;
		}
		s = s * ((a2 - 100) / 2 + 100) / 100;
		if (actionState > 0)
			s = s * 120 / 100;
		// Each earlier reward for the same building divides the new one further: cnt=1 turns 84
		// into 42. The result is clamped to 1..2000, and the running total per category is capped
		// at maxScores[type].
		s = s / (cnt + 1);
		s = Game.clamp(s, 1, 2000);
		game.maxCounts[type] = Game.clamp(game.maxCounts[type] + s, 0, game.maxScores[type]);
		game.aiStates[0].value = s;
		if (h.typeId == 143)
			game.aiStates[0].data = new int[] { game.vars.ints[42] };
		else
		if (game.activeSlot == 0 && type == 0 && target != null)
		{
			boolean b = false;
			Tile a[][] = map.floors[target.position.floor].tiles;
			if (map.inBounds(target.position.floor, target.position.x + 1, target.position.y))
			{
				Tile c = a[target.position.y][target.position.x + 1];
				if (c != null)
				{
					if (c.getType() == 115)
						b = true;
				}
			}
			if (map.inBounds(target.tiles[0][0].floor, target.tiles[0][0].x - 1, target.tiles[0][0].y))
			{
				Tile c = a[target.tiles[0][0].y][target.tiles[0][0].x - 1];
				if (c != null)
				{
					if (c.getType() == 115)
						b = true;
				}
			}
			if (b)
			{
				game.aiStates[0].data = new int[] { 0 };
			}
		}
		// When the new record beats the stored one for the current category, it is kept and slot 0
		// gets a fresh Slot, so later calls do not change the kept object.
		boolean bu = false;
		if (type == game.activeSlot && game.aiStates[1].value < game.aiStates[0].value)
		{
			bu = true;
			game.aiStates[1] = game.aiStates[0];
		}
		if (game.aiStates[2].score() < game.aiStates[0].score())
		{
			bu = true;
			game.aiStates[2] = game.aiStates[0];
		}
		if (bu)
			game.aiStates[0] = new Slot();
		// Counted after use, so the next reward for this building is divided by one more.
		game.bonusCounts[a0]++;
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
		BuildingType commander = getTarget();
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
			game.refreshExperience(this);
			game.announceLevelUp(this);
			// Task 189 names the highest-level neighbouring tile carrying flag 262144, or the
			// unit's own tile when none does.
			if (!game.hasFlag(189) && (game.vars.ints[0] > 0 || 6 <= game.vars.ints[1] + 1)) {
				Tile t0 = map.tileAt(layer2, posX, posY);
				Tile t = null;
				for (int dir = 0; dir < Game.dirOffsets.length; dir++) {
					int nx = t0.x + Game.dirOffsets[dir][0];
					int ny = t0.y + Game.dirOffsets[dir][1];
					if (t0.map.inBounds(t0.floor, nx, ny)) {
						Tile neighbor = t0.map.floors[t0.floor].tiles[ny][nx];
						if (neighbor != null && neighbor.hasFlag(262144)) {
							if (t == null || t.level < neighbor.level)
								t = neighbor;
						}
					}
				}
				if (t == null)
					t = t0;
				game.triggerEvent(189, getTarget().name + "\t" + t.getName(), null);
			}
		} else if (oldLevel == intellect) {
			// Without a level change, the display refreshes only when a quarter of the bar is
			// crossed. For example, 80 to 100 xp moves the bar from 22 to 28, crossing 25.
			int oldBar = oldXp * 100 / 350;
			int newBar = attackRange * 100 / 350;
			if (oldBar / 25 < newBar / 25) {
				game.refreshExperience(this);
			}
		}
	}

	public final void resetPath()
	{
		weights = new float[4][2];
		historyIndex = 0;
		dirty2 = 0;
		smooth();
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
		BuildingType c = getTarget();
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

	/*
	 * Runs a unit's behaviour from a queue of int-array commands held in pending: element 0 of each
	 * array picks the action, and the rest are its arguments plus counters that the action updates in
	 * place. Each call to runOrders works through the queue from the front. A command that finishes is
	 * removed, and the loop goes straight on to the next one in the same call. A command that still
	 * needs time saves its progress in its own array and returns true, so it picks up again on the
	 * next call. Many commands also change the owner's task queue and queueData, the map's type
	 * buckets, the children of this unit and the static game state, so the order in which commands are
	 * queued decides how those shared structures change.
	 */
	// Command-queue runner of a unit: reads the next queued order and carries it out across game ticks.

    /**
     * Returns true when the unit is still busy or the queue is empty. It returns false only for
     * code 6 and for code 8 while that command has repeats left. Instant commands are removed and
     * the loop continues with the next one, so one call can run several commands in sequence but
     * stops at the first one that needs more ticks.
     */
    private boolean runOrders()
    {
        // Fetched once per call for the layer current at entry. Codes that change layer2 mid-loop
        // (30, 67, 69, 70) do not refresh it, so code 12 in the same call still indexes the old
        // layer's grid.
        Tile[][] grid = map.getTiles(layer2);
        while (pending.size() > 0) {
            animId = 1;
            try {
                int[] cmd = peekQueue();
                switch (cmd[0])
                {
                    // Frame-count pattern shared with codes 75, 77, 78, 79, 34, 35, 44 and 74.
                    // cmd[1] counts calls, cmd[3] is the frame for damageFrom, cmd[4] the frame
                    // for attackWith, and cmd[2] the last frame. Starting from cmd[1]=0 with
                    // cmd[2]=10, the command stays for 11 calls and is removed when the counter
                    // reaches 11. A hook frame of 0 never fires, because the count is raised
                    // before it is compared.
                    case 76:
                        cmd[1]++;
                        if (cmd[1] == cmd[3]) damageFrom(owner);
                        if (cmd[1] == cmd[4]) attackWith(owner);
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 0:
                        // steerToward reports arrival. Until the unit arrives, the command stays
                        // and the rest of the queue waits behind it.
                        if (steerToward(cmd[1], cmd[2], cmd[3]))
                        {
                            pending.removeElementAt(0);
                        }
                        else return true;
                        break;
                    case 1: {
                        // cmd[1..3] and the current integer position go to moveAlongPath in a
                        // single call. The flip flag is true for cmd[4]==1, follows the facing for
                        // -1, and is false for any other value.
                        boolean forward = cmd[4] == 1;
                        // -1: направление берётся из текущего поворота
                        boolean flip = cmd[4] == -1 ? facing == 3 || facing == 1 : forward;
                        moveAlongPath((int) posX, (int) posY, cmd[1], cmd[2], cmd[3], flip);
                        pending.removeElementAt(0);
                        break;
                    }
                    case 66:
                        completeTask();
                        pending.removeElementAt(0);
                        break;
                    case 27:
                        // decideMove and restart may rewrite pending. The front is therefore
                        // removed only if it still carries this command's code, so a command that
                        // was just queued is not thrown away.
                        if (!decideMove()) reset(false);
                        if (pending.size() > 0 && ((int[]) pending.firstElement())[0] == cmd[0]) {
                            pending.removeElementAt(0);
                        }
                        break;
                    // The command is left in place, so every later call stops here again and
                    // returns false until other code changes the queue.
                    case 6: return false;
                    case 4:
                        // cmd[2] is a wait counter. Each call with a positive value only
                        // decrements it and yields.
                        if (cmd[2] > 0) { cmd[2]--; return true; }
                        // При развороте на 180 градусов сначала поворачиваемся боком
                        if (Math.abs(facing - cmd[1]) == 2) {
                            if (facing == 0 || facing == 2) facing = 1;
                            else facing = 2;
                            // Worked turn from facing 0 to facing 2. The first call sets facing 1
                            // and a one-call wait. The second call only clears the wait. The third
                            // call finds the facings one step apart, sets facing 2 and removes the
                            // command.
                            cmd[2] = 1;
                            return true;
                        }
                        facing = cmd[1];
                        pending.removeElementAt(0);
                        break;
                    // Codes 22, 23, 29, 11, 19, 10 and 25 are consumed without any effect, so they
                    // act only as spacers in the queue.
                    case 22: pending.removeElementAt(0); break;
                    case 23: pending.removeElementAt(0); break;
                    case 65: {
                        FacilityPanel fb = new FacilityPanel(23);
                        // cmd[2] indexes game.bonuses and cmd[1] indexes game.heroes for the
                        // panel's two fields.
                        fb.currentProject = game.buildings[cmd[2]];
                        fb.building = game.buildingTypes[cmd[1]];
                        Game.openPanel(fb);
                        pending.removeElementAt(0);
                        break;
                    }
                    case 71: {
                        // Holds the queue until no unit in type bucket 2 is in state 11, checking
                        // again on every call.
                        boolean all_wait = true;
                        for (int i = 0; i < map.typeBuckets[2].size(); i++) {
                            if (((Unit)map.typeBuckets[2].elementAt(i)).state == 11) {
                                all_wait = false;
                            }
                        }
                        if (all_wait) {
                            pending.removeElementAt(0);
                        } else return true;
                        break;
                    }
                    case 72:
                        Game.openPanel(new FacilityPanel(44)); pending.removeElementAt(0);
                        break;
                    case 47:
                        // runCommand decides completion. A false result keeps code 47 at the front
                        // for the next call.
                        if (!runCommand(cmd)) return true;
                        pending.removeElementAt(0);
                        break;
                    // Writes cmd[3] into the owner's queueData at row cmd[1] and column cmd[2].
                    // The command is removed even when there is no owner.
                    case 50: if (owner != null) owner.queueData[cmd[1]][cmd[2]] = cmd[3];
                        pending.removeElementAt(0); break;
                    // Codes 79, 78, 77 and 75 repeat the frame-count pattern of code 76 with the
                    // same argument layout.
                    case 79: cmd[1]++;
                        if (cmd[1] == cmd[3]) damageFrom(owner); if (cmd[1] == cmd[4]) attackWith(owner);
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 78: cmd[1]++;
                        if (cmd[1] == cmd[3]) damageFrom(owner); if (cmd[1] == cmd[4]) attackWith(owner);
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 77: cmd[1]++;
                        if (cmd[1] == cmd[3]) damageFrom(owner); if (cmd[1] == cmd[4]) attackWith(owner);
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 75: cmd[1]++;
                        if (cmd[1] == cmd[3]) damageFrom(owner); if (cmd[1] == cmd[4]) attackWith(owner);
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 45: cmd[1]++;
                        if (cmd[1] == cmd[3]) damageFrom(owner); if (cmd[1] == cmd[4]) attackWith(owner);
                        // Code 45 also edits this unit's queueData row on two fixed frames: entry
                        // 0 becomes -1 at frame 5, and entries 0 and 1 become 0 at frame 35.
                        if (owner != null) {
                            if (cmd[1] == 5) owner.queueData[assignedSlot][0] = -1;
                            else if (cmd[1] == 25 + 10) { owner.queueData[assignedSlot][0] = 0;
                                owner.queueData[assignedSlot][1] = 0;
                            }
                        }
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 43: cmd[1]++;
                        // Code 43 uses applyAttack and attack with a true argument at its hook
                        // frames instead of damageFrom and attackWith.
                        if (cmd[1] == cmd[3]) applyAttack(owner, true);
                        if (cmd[1] == cmd[4]) attack(owner, true);
                        { int m = cmd[1]-8; if (assignedSlot == 1) m -= 12; if (m >= 0) { int j = m % 24;
                        if (owner != null && (j == 6 || (assignedSlot == 0 && cmd[1]==13))) {
                            // Both slots write into queueData row 0, and data[6] records which
                            // slot did it. Only slot 0 resizes the row to seven entries first.
                            if (assignedSlot == 0 && owner.queueData[0].length != 7) owner.queueData[0] = new int[7];
                            int[] data = owner.queueData[0];
                            data[0] = 2*1000; data[1] = 12*1000; data[2] = 2*1000; data[3] = -1000; data[4] = -1000; data[5] = 2*1000; data[6] = assignedSlot;
                            // Runs backwards so that removing an entry does not skip the one after
                            // it. It drops the owner tasks tagged with slot 0 in element 2, then
                            // adds one fresh {0,60,0} task.
                            for (int ii = owner.getQueueSize()-1; ii >= 0; ii--) {
                                if (((int[]) owner.taskQueue.elementAt(ii))[2] == 0) owner.taskQueue.removeElementAt(ii);
                            }
                            owner.addTask(new int[] { 0, 60, 0 });
                        }} }
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 40:
                        // Runs on the first frame only. If the owner already has tasks, the front
                        // task's element 1 is set to its element 0 plus cmd[2], otherwise a task
                        // with that length is added. Code 46 reads element 1 minus element 0 as
                        // the time left.
                        if (cmd[1] == 0 && owner != null) {
                            if (owner.getQueueSize() > 0) ((int[])owner.taskQueue.firstElement())[1] = ((int[])owner.taskQueue.firstElement())[0] + cmd[2];
                            else owner.addTask(new int[] { 0, cmd[2],

                                    assignedSlot });
                        }
                        cmd[1]++; if (cmd[1] == cmd[3]) damageFrom(owner);
                        if (cmd[1] == cmd[4]) attackWith(owner);
                        // Дрожание по горизонтали
                        { int dx = cmd[1] % 12; if (dx == 0) posX--; if (dx == 6) posX++; }
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 33: {
                        // These lookups need non-empty buckets 145 and 147 on layer 1, because
                        // firstElement throws NoSuchElementException on an empty Vector.
                        Unit2 mother   = (Unit2) game.maps[1].unitsByType[145].firstElement();
                        Unit2 transfer = (Unit2) game.maps[1].unitsByType[147].firstElement();
                        Unit2 mother2  = game.maps[1].findUnit(137, 0);
                        int[] xy = game.getPlacement(transfer.position.x, transfer.position.y);
                        // Chooses the first branch if any follower's target type has flag 256
                        // while the follower's stance is 0.
                        boolean matrix_casts = false; for (int j = 0; j < children.size(); j++) {
                            Unit ch = ((Unit)children.elementAt(j)); if (ch.getTarget().hasFlag(256) && ch.cooldown == 0) matrix_casts = true; }
                        if (matrix_casts) {
                            // Staggers the followers' start delays by 10 ticks each. With two
                            // followers they wait 20 and 30. fidx then ends at 40, and the extra
                            // 20 makes the leader wait 60.
                            int fidx = 20;
                            Unit2 cpar = map.findUnit(137, 1);
                            if (cpar != null) {
                                for (int j = 0; j < children.size(); j++) {
                                    Unit ch = ((Unit)children.elementAt(j));
                                    ch.layer2 = this.layer2; ch.setPosition(this.posX-4, this.posY-2, 3); ch.setState(1);
                                    ch.queueAction2(fidx); ch.queueAction(0);
                                    Tile tmp = cpar.position;
                                    ch.queueEvent(5, tmp.x+1, tmp.y-1);
                                    fidx += 10;
                                }
                            }
                            // The follower list is cleared even when no unit 137 at index 1 was
                            // found and nobody was repositioned.
                            children.removeAllElements(); fidx += 20;
                            queueAction2(fidx);
                            queueStep(game.getPlacement(mother.position.x, mother.position.y), 0);
                            sendStop();
                        } else
                        if (faction != -1) {
                            Unit2 cpar = map.findUnit(137, 1);
                            if (cpar != null)
                            for (int j = 0; j < children.size(); j++) {
                                Unit ch = ((Unit)children.elementAt(j)); ch.layer2 = this.layer2;
                                ch.setPosition(this.posX, this.posY, 3); ch.setState(1);
                                ch.flags |= 512; ch.queueAction2(0); ch.queueAction(16);
                                Tile tmp = cpar.position;
                                ch.queueEffect(map.pickEffect()); ch.queueAction(0);
                                ch.sendDirective(512); ch.queueAction2(10);
                                ch.queueSpawn(kind, faction);
                                ch.queueAction2(10);
                                ch.queueOrder(5, tmp.x+1, tmp.y-1, 0, -1); ch.formation = null;
                            }
                            faction = -1; children.removeAllElements();
                        } else
                        if (kind == 3 ) {
                            if (mother2 != null) {
                            int timedelta = 25;
                            boolean opt = true;
                            // opt stays true only if no other unit in bucket 2 still has
                            // followers. In that case the last mode-0 follower plays the victory
                            // animation.
                            for (int j = 0; j < map.typeBuckets[2].size(); j++) {
                                Unit parent = (Unit) map.typeBuckets[2].elementAt(j);
                                if (parent != this) {
                                    if (parent.children != null && parent.children.size() > 0) opt = false;
                                }
                            }
                            Unit ch2 = null;
                            for (int j = 0; j < children.size(); j++) {
                                Unit ch = ((Unit)children.elementAt(j));
                                if (ch.getTarget().hasFlag(256)) ch.computeDamage(143, ch.attributes[0], ch.attributes[2]);
                                ch.setPosition(this.posX-2, this.posY-1, 3);
                                // Mode-0 followers walk to the placement, step 8 right and 4 up
                                // and turn. The others are released from the formation and leave
                                // at staggered delays of 25, 35 and so on. A follower with a buff
                                // holds first, and code 64 decides which hold it gets.
                                if (ch.mode == 0) {
                                    ch.children.removeAllElements();
                                    ch.queueAction(0);
                                    ch.queueMove(xy[0], xy[1], 0);
                                    ch.queueMove(xy[0]+8, xy[1]-4, 0);
                                    ch.queueFace(1);
                                    ch.queueAction2(1);
                                    ch.queueFace(2);
                                    ch2 = ch;
                                } else {
                                    ch.leader = null;
                                    ch.carryFlag = 1;
                                    ch.queueAction2(timedelta);
                                    ch.queueAction(0);
                                    ch.queueMove(xy[0], xy[1], 0);
                                    if (ch.buff != null) {
                                        if (ch.buff[1] != -1) ch.queueHold(8, 20); else
                                        if (ch.buff[0] == 1) ch.queueHold(21, 20);
                                    }
                                    ch.selectTile(map, mother2.position.floor, mother2.position.x, mother2.position.y, 0);
                                    timedelta += 10;
                                }
                                ch.formation = null;
                            }
                            // Последний из членов с mode == 0 садится последним
                            if (ch2 != null) {
                                // Example: two non-mode-0 followers leave at 25 and 35, which
                                // brings timedelta to 45. The mode-0 follower then waits 40 and
                                // this unit waits 45, so the mode-0 follower leaves 5 ticks before
                                // the leader.
                                ch2.queueAction2(timedelta - 5);
                                if (opt) ch2.playVictoryAnim();
                                ch2.queueAction(0);
                                ch2.queueMove(xy[0], xy[1], 0);
                                ch2.queueFace(3);
                                ch2.selectTile(map, mother2.position.floor, mother2.position.x, mother2.position.y, 0);
                            }
                            if (faction != -1) {
                                queueAction2(timedelta);
                                queueSpawn(kind, faction);
                                queueAction2(10*2);
                            } else {
                                queueAction2(timedelta + 10*2);
                            }
                            }
                            // Runs for kind 3 whether or not unit 137 at index 0 exists. For other
                            // kinds with no faction and no flagged follower, code 33 is removed
                            // and nothing else happens.
                            faction = -1; children.removeAllElements();
                            queueStep(game.getPlacement(mother.position.x, mother.position.y), 0);
                            sendStop();
                        }
                        pending.removeElementAt(0); }
                        break;
                    case 34: cmd[1]++;
                        if (cmd[1] == cmd[3]) damageFrom(owner);
                        if (cmd[1] == cmd[4]) attackWith(owner);
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 35: cmd[1]++;
                        if (cmd[1] == cmd[3]) damageFrom(owner);
                        if (cmd[1] == cmd[4]) attackWith(owner);
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    // Codes 36 and 37 set health to cmd[5] on every call before counting frames.
                    case 36: health = cmd[5]; cmd[1]++;
                        if (cmd[1] == cmd[3]) damageFrom(owner);
                        if (cmd[1] == cmd[4]) attackWith(owner);
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 37: health = cmd[5]; cmd[1]++;
                        if (cmd[1] == cmd[3]) damageFrom(owner);
                        if (cmd[1] == cmd[4]) attackWith(owner);
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 38:
                        // On the first frame, every owner task is dropped and replaced by one
                        // whose length is cmd[2]-13.
                        if (cmd[1] == 0 && owner != null) {
                            if (owner.taskQueue != null) owner.taskQueue.removeAllElements();
                            owner.addTask(new int[] { 0, cmd[2] -13,  0 });
                        }
                        cmd[1]++; if (cmd[1] == cmd[3]) damageFrom(owner);
                        if (cmd[1] == cmd[4]) attackWith(owner);
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    // Before starting, code 46 waits while the owner's front task has fewer than
                    // 60 units left. cmd[4] is set to the smaller of 40% of the time left and the
                    // time left minus 50. With no task, 150 gives 60. With 200 left it gives 80.
                    case 46: if (cmd[1] == 0) { int[] ch = null;
                            if (owner.taskQueue != null && owner.getQueueSize() > 0) ch = ((int[])owner.taskQueue.firstElement());
                            if (ch != null && ch[0] >= ch[1] -60) return true;
                            int timelimit = (ch != null) ? (ch[1] - ch[0]) : 150;
                            cmd[4] = Game.min(timelimit*40/100, timelimit-50);
                        }
                        cmd[1]++; if (cmd[1] == cmd[3]) damageFrom(owner);
                        if (cmd[1] == cmd[4]) attackWith(owner);
                        if (owner != null) { if (cmd[1] == 5) {
                                owner.queueData[assignedSlot] = new int[3]; owner.queueData[assignedSlot][0] = 0; owner.queueData[assignedSlot][1] = 1; owner.queueData[assignedSlot][2] = -1; }
                            // At frame 10, if the owner has no tasks, one is added with a length
                            // of 150 to 159.
                            if (cmd[1] == 3+3+4) { if (owner.getQueueSize() == 0) owner.addTask(new int[] { 0, Game.randomBelow(10)+150, 0,0,0 }); }
                        }
                        // Команда не снимается с очереди сама
                        return true;
                    case 44: cmd[1]++;
                    if (cmd[1] == cmd[3]) damageFrom(owner);
                        if (cmd[1] == cmd[4]) attackWith(owner);
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 42: cmd[1]++;
                        if (cmd[1] == cmd[3]) damageFrom(owner);
                        if (cmd[1] == cmd[4]) attackWith(owner);
                        { int m = cmd[1]-5;
                        if (m >= 0 && m % 30 == 5) { if (owner != null) {
                        owner.queueData[assignedSlot] = new int[7];
                        int[] data = owner.queueData[assignedSlot];
                        data[0] = 2*1000; data[1] = 12*1000; data[2] = 2*1000; data[3] = -500; data[4] = -1000; data[5] = 2*1000; data[6] = assignedSlot;
                        for (int ii = owner.getQueueSize()-1; ii >= 0; ii--) {
                            if (((int[]) owner.taskQueue.elementAt(ii))[2] == assignedSlot) owner.taskQueue.removeElementAt(ii);
                        }
                        owner.addTask(new int[] { 0, 60, assignedSlot });
                        }}
                        }
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    // On the first frame, the slot row is replaced by four zeroed entries. At
                    // frame 70, the slot's owner tasks are replaced by a single {0,100,slot} task.
                    case 39: if (cmd[1] == 0 && owner != null) owner.queueData[assignedSlot] = new int[4];
                        cmd[1]++; if (cmd[1] == cmd[3]) damageFrom(owner);
                        if (cmd[1] == cmd[4]) attackWith(owner);
                        if (cmd[1] == 35*2) { if (owner != null) {
                                for (int ii = owner.getQueueSize()-1; ii >= 0; ii--) {
                                    if (((int[]) owner.taskQueue.elementAt(ii))[2] == assignedSlot) owner.taskQueue.removeElementAt(ii);
                                }
                                owner.addTask(new int[] { 0, 100, assignedSlot });
                            }
                        }
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 69:
                        // On the first call (cmd[3]==0), each follower is queued to wait at this
                        // unit's position, act and rest. queueSpecial(cmd[1]) runs on this unit
                        // once per follower.
                        if (cmd[3] == 0 && children != null && children.size() > 0)
                        for (int i = 0; i < children.size(); i++) {
                            Unit m = (Unit)children.elementAt(i);
                            m.sendDirective(1 << 6);
                            m.queueWait((int)posX, (int)posY, 0, 0);
                            m.queueAction(16);
                            queueSpecial(cmd[1]);
                            m.queueAction(0);
                            m.queueRest(1 << 6);
                        }
                        facing = 0;
                        cmd[3]++;
                        // cmd[3] counts calls and cmd[2] is the climb progress. Progress gains 2
                        // on three calls out of every six (counts 1–2, then 6–8, and so on). Once
                        // it passes 30, it wraps and layer2 moves one step toward cmd[1]. The
                        // command ends when layer2 reaches cmd[1].
                        if ((cmd[3]/3) % 2 == 0) cmd[2]+=2;
                        if (cmd[2] > 30) { cmd[2] %= 30;
                            if (layer2 < cmd[1]) { layer2++; }
                             else layer2--;
                            if (layer2 == cmd[1]) { pending.removeElementAt(0); break; }
                        }
                        return true;
                    case 70:
                        if (cmd[3] == 0 && children != null && children.size() > 0)
                        for (int i = 0; i < children.size(); i++) {
                            Unit m = (Unit)children.elementAt(i);
                            // Code 70 clears the followers' flag bit that code 69 sets through
                            // sendDirective, then queues the same wait, act and rest sequence.
                            m.flags = kairo.android.util.Bits.clear(m.flags, 1 << 6);
                            m.queueWait((int)posX, (int)posY, 0, 0);
                            m.queueAction(16);
                            m.queueEffect(cmd[1]);
                            m.queueAction(0);
                            m.queueRest(1 << 6);
                        }
                        facing = 0;
                        // Accelerating climb: cmd[3] grows by 25 each call and progress gains
                        // cmd[3]/100. The first four calls add 0, the next four add 1 each, then 2
                        // each, and so on, so every later layer step comes sooner.
                        cmd[2] += cmd[3]/100; cmd[3] += 50/2;
                        if (cmd[2] > 30) { cmd[2] %= 30;
                            if (layer2 < cmd[1]) { layer2++; }
                             else layer2--;
                            if (layer2 == cmd[1]) { pending.removeElementAt(0); break; }
                        }
                        return true;
                    case 48: setPose(cmd[1]); pending.removeElementAt(0); break;
                    case 28: cursor = cmd[1]; alpha = cmd[1]; pending.removeElementAt(0); break;
                    case 29: pending.removeElementAt(0); break;
                    case 30: layer2 = cmd[1]; pending.removeElementAt(0); break;
                    case 11: pending.removeElementAt(0); break;
                    // Code 16 replaces all flags, 17 sets the bits in cmd[1] and 18 clears them.
                    case 16: flags = cmd[1]; pending.removeElementAt(0); break;
                    case 17: flags = kairo.android.util.Bits.set(flags, cmd[1]); pending.removeElementAt(0); break;
                    case 18: flags = kairo.android.util.Bits.clear(flags, cmd[1]); pending.removeElementAt(0); break;
                    case 19: pending.removeElementAt(0); break;
                    // cmd[2]==1 goes through setState. Any other value writes state directly
                    // without the side effects of setState.
                    case 5: if (cmd[2] == 1) setState(cmd[1]); else state = cmd[1];
                        // setState may already have emptied the queue, so the size is checked
                        // before the front is removed.
                        if (pending.size() > 0) {
                            pending.removeElementAt(0);
                        }
                        break;
                    case 31:
                             // cmd[1] 0 and 1 choose game layer 0 or 1. Any other value just drops
                             // the command.
                             if (cmd[1] == 0) changeMap(game.maps[0]);
                        else if (cmd[1] == 1) changeMap(game.maps[1]);
                        pending.removeElementAt(0);
                        break;
                    case 32: {
                        // Gathers as formation members the units in bucket 1 that are in state 3
                        // and whose owner is this unit's attackState. With no members, this unit
                        // resets, waits 20 and goes to state 2.
                        Unit2 mothertmp = map.findUnit(123, 0);
                        Vector fmembers = new Vector();
                        for (int j = 0; j < map.typeBuckets[1].size(); j++) {
                            Unit m = (Unit) map.typeBuckets[1].elementAt(j);
                            if (m.state == 3 && m.owner == this.attackState) {
                              fmembers.addElement(m);
                            }
                        }
                        if (fmembers.size() == 0) {
                            resetCooldown(); releaseTile(); clearQueue(); queueActionTimed(20, 20);
                            this.setState(2);
                        }
                        else {
                            children = fmembers;
                            for (int i = 0; i < children.size(); i++) {
                                Unit m = ((Unit)children.elementAt(i));
                                // flagSet holds the member's index in the formation. Owner is
                                // cleared because the member now follows leader.
                                m.leader = this; m.flagSet = i; m.flags |= 64; m.owner = null;
                                m.resetCooldown(); m.releaseTile(); m.clearQueue();
                                m.attributes = new int[3];
                                if (this.attackState != null) {
                                // attributes holds two size values and a rate. They come from
                                // attackState when present, otherwise from building 143, and code
                                // 33 passes them back to computeDamage.
                                m.attributes[0] = this.attackState.getMaxY();
                                m.attributes[1] = this.attackState.getMaxX();
                                m.attributes[2] = this.attackState.buildCost(m.getTarget());
                                } else {
                                    Building2 stay = game.facilities[143];
                                    m.attributes[0] = stay.baseY();
                                    m.attributes[1] = stay.baseX();
                                    m.attributes[2] = Unit2.levelValue(m.getTarget(), stay.typeId);
                                }
                                m.setState(0);
                            }
                        }
                        // Example: three members give 19 history rows. recordHistory stores the
                        // starting entry before the unit goes to state 0 and heads for unit 123's
                        // tile.
                        this.history = new int[children.size()*6+1][5];
                        this.historyHead = this.historyCount = 0;
                        recordHistory();
                        setState(0);
                        selectTile(map, mothertmp.position.floor, mothertmp.position.x, mothertmp.position.y, 0);
                        pending.removeElementAt(0);
                        break;
                    }
                    case 10: pending.removeElementAt(0); break;
                    case 9: queueActionOffset(cmd[1], cmd[2], cmd[3]); pending.removeElementAt(0); break;
                    case 8:
                        // Sets facingDir, raises age by one per call, writes that age back into
                        // cmd[2] and uses cmd[3] as the repeat count. With cmd[2]=0 and cmd[3]=3,
                        // age goes 1, 2, 3 before removal. While repeats remain, the method
                        // returns false instead of true.
                        facingDir = cmd[1]; int gg; age = gg = cmd[2]+1; cmd[2] = gg; cmd[3]--;
                        if (cmd[3] <= 0) { pending.removeElementAt(0); } else return false;
                        break;
                    // cmd[1] is a tick countdown. With cmd[2]==1, age is held at 0 on every tick
                    // of the wait.
                    case 7: if (cmd[2] == 1) age = 0;
                        cmd[1]--; if (cmd[1] <= 0) pending.removeElementAt(0); else return true;
                        break;
                    case 20: releaseTile(); pending.removeElementAt(0); break;
                    // Leaves the current tile and drops attackState as well as changing state to
                    // 0.
                    case 21: releaseTile(); attackState = null; setState(0); pending.removeElementAt(0); break;
                    case 24: startTimer(cmd[1]); pending.removeElementAt(0); break;
                    case 2: moveTo(cmd[1], cmd[2], cmd[3], false, cmd[4]); pending.removeElementAt(0); break;
                    case 51: if (cmd[1] == 1) attackWith(owner);
                        // The pre-increment means that with a start of 0, attackWith fires on the
                        // second call. With cmd[2]=5, removal comes on the sixth call, and that is
                        // also when health takes cmd[3].
                        if (++cmd[1] > cmd[2]) { health = cmd[3]; pending.removeElementAt(0); } else return true;
                        break;
                    case 62:
                    // Pairs this unit with the unit found for order cmd[1]. At tick 5 the partner
                    // is told to act. At tick 30 the two are linked as leader and child. From tick
                    // 50 both sides are cleaned up. A missing partner or one not in state 3 sets
                    // the tick to 100, so cleanup runs in the same call.
                    cmd[3]++; if (cmd[3] == 5) count2 = cmd[2];
                    if (cmd[3] == 5) {
                        Unit fmember = Game.getChild(this.owner, cmd[1]);
                        if (fmember != null && fmember.state == 3) {
                            fmember.queueActionTimed(23, 20);
                        } else { cmd[3] = 100; }
                    }
                    if (cmd[3] == 30) {
                        Unit fmember = Game.getChild(this.owner, cmd[1]);
                        if (fmember != null && fmember.state == 3) {
                            // With cmd[2]=1, this unit's count2 is 1 and the partner's becomes 3,
                            // two steps apart in a cycle of four.
                            fmember.count2 = (cmd[2]+2) % 4;
                            fmember.queueActionTimed(25, 20);
                            actionState += 5; fadeTimer = -1;
                            fmember.actionState += 5; fmember.fadeTimer = -1;
                            this.addChild(fmember);
                            game.addEntry(this); game.addEntry(fmember);
                            // For this unit, an intellect of 0 zeroes attackRange, and any other
                            // value lowers intellect by one with a floor of 0.
                            if (this.intellect == 0) this.attackRange = 0; else
                                              this.intellect = Game.max(this.intellect-1, 0);
                            if (fmember.intellect == 0) fmember.attackRange = 0; else
                                              fmember.intellect = Game.max(fmember.intellect-1, 0);
                        } else {
                            cmd[3] = 100;
                        }
                    }
                    if (cmd[3] >= 50) {
                        Unit fmember = Game.getChild(this.owner, cmd[1]);
                        if (fmember != null) {
                        fmember.count2 = -1;
                        // Cleanup also removes the partner's pending code 63, wherever it sits in
                        // the partner's queue.
                        int queued63 = fmember.indexOfCommand(63);
                        if (queued63 != -1) fmember.pending.removeElementAt(queued63);
                        }
                        count2 = -1;
                        pending.removeElementAt(0);
                        break;
                    }
                    return true;
                    case 73:
                        // state.values[76] acts as a shared gate: the offset action runs only when
                        // it is at or below zero, and then it is set to 60. The command is removed
                        // either way.
                        if (game.vars.ints[76] <= 0) { queueActionOffset(cmd[1], cmd[2], cmd[3]);
                                game.vars.ints[76] = 60;
                        }
                        pending.removeElementAt(0); break;
                    case 74:
                        cmd[1]++; if (cmd[1] == cmd[3]) damageFrom(owner);
                        if (cmd[1] == cmd[4]) attackWith(owner);
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 53:
                        // Codes 53 and 54 need an owner. Without one, resetAction runs and the
                        // method yields.
                        if (owner == null) { resetAction(); return true; }
                        actionArg2 = cmd[1];
                        // The new position in line at slot actionArg2 is one past the highest taken
                        // there. The unit then steps toward the computed offset and queues a
                        // repeat that leads to code 54.
                        actionArg1 = Game.maxPriorityOnSlot(owner, actionArg2, this) + 1;
                        queueStepAt(game.computeOffset(owner, actionArg2, actionArg1, this), 0, 0);
                        queueRepeat(actionArg2);
                        pending.removeElementAt(0);
                        break;
                    case 54: {
                        if (owner == null) { resetAction(); return true; }
                        int[] slotdata = owner.type.table[0][actionArg2];
                        int[] xy = game.computeOffset(owner, actionArg2, actionArg1, this);
                        if (steerToward(xy[0], xy[1], 0)) {
                            // On arriving, the unit faces opposite slotdata[9]. Position 0 is the
                            // head of the line: it turns to slotdata[4] and ends the command.
                            this.facing = (slotdata[9]+2) % 4;
                            this.age = 0;

                            if (actionArg1 <= 0) {
                                facing = slotdata[4];
                                if (pending.size() > 0) pending.removeElementAt(0);
                                break;
                            }
                            // Свободен ли предыдущий слот?
                            int isvacanted = actionArg1-1;
                            for (int j = 0; j < map.typeBuckets[1].size(); j++) {
                                Unit m = (Unit) map.typeBuckets[1].elementAt(j);
                                if (m != this && m.owner == owner && m.actionArg2 == actionArg2) {
                                    if (m.actionArg1 == actionArg1-1) { isvacanted = -1; break; }
                                }
                            }
                            // Moves up when nobody holds the position ahead. Example: this unit is
                            // at 3 and nobody holds 2, so units at 4 and 5 become 3 and 4 and this
                            // unit takes 2. The command always yields afterwards, so the line
                            // advances at most one place per call.
                            if (isvacanted != -1) {
                                for (int j = 0; j < map.typeBuckets[1].size(); j++) {
                                    Unit m = (Unit) map.typeBuckets[1].elementAt(j);
                                    if (m != this && m.owner == owner && m.actionArg2 == actionArg2 && m.actionArg1 > actionArg1)
                                    m.actionArg1--;
                                }
                                actionArg1 = isvacanted;
                            }
                        }
                        }
                        return true;
                    case 56: {
                        Unit2 other;
                        // In state 4 the hit goes to target, otherwise to owner. The damage is
                        // recorded on both sides as the first hit value.
                        if (state == 4) other = this.target; else other = owner;
                        if (other != null) {
                            int hit = damageFrom(other);
                            other.addHit(this, hit, -1);
                            recordAttack(other, hit, -1);
                        }
                        pending.removeElementAt(0);
                        break;
                    }
                    case 57: {
                        Unit2 other = null;
                        // If the command carries an argument, the victim is the attackState of the
                        // unit with id cmd[1], otherwise the same state-based choice as code 56
                        // applies.
                        if (1 < cmd.length) {
                            Unit u = Game.unitById(map, cmd[1]);
                            if (u != null) other = u.attackState;
                        } else if (state == 4) other = this.target;
                        else other = owner;
                        if (other != null) {
                            int hit = attackWith(other);
                            // Shown once per game: the first positive hit opens task 140 with a
                            // tab-separated type name and hit value, after which flag 140 blocks
                            // it.
                            if (!game.hasFlag(140) && hit > 0) {
                                game.triggerEvent(140, other.type.name + "\t" + hit, null);
                            }
                            other.addHit(this, -1, hit);
                            recordAttack(other, -1, hit);
                        }
                        pending.removeElementAt(0);
                        break;
                    }
                    case 58: count2 = cmd[1]; pending.removeElementAt(0); break;
                    case 59:
                        // cmd[6] of -1 picks the five-argument queued move, and any other value
                        // picks startMove with seven arguments.
                        if (cmd[6] == -1) queueMoveTo(cmd[1], cmd[2], cmd[3], cmd[4], cmd[5]);
                        else startMove(cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6], cmd[7]);
                        pending.removeElementAt(0);
                        break;
                    // Sets the display state and fade timer directly. Codes 61 and 62 raise
                    // actionState by 5 and set fadeTimer to -1 for paired units.
                    case 60: actionState = cmd[1]; fadeTimer = cmd[2]; pending.removeElementAt(0); break;
                    case 61:
                        if (owner != null) {
                            for (int j = 0; j < map.typeBuckets[1].size(); j++) {
                                Unit m = (Unit) map.typeBuckets[1].elementAt(j);
                                // Links only the first match: another unit of the same owner, in
                                // state 3, holding a tile and a slot. Both units are then
                                // registered through addEntry.
                                if (m.tileX != -1 && m.assignedSlot != -1 && m.owner == owner && m.state == 3 && m != this) {
                                    actionState += 5; fadeTimer = -1;
                                    m.actionState += 5; m.fadeTimer = -1;
                                    addChild(m);
                                    game.addEntry(this); game.addEntry(m);
                                    break;
                                }
                            }
                        }
                        pending.removeElementAt(0);
                        break;
                    case 64: {
                        // Waits while state.values[62] is positive. A cmd[3] of -1 drops the
                        // command once that gate opens.
                        if (game.vars.ints[62] > 0) return true;
                        if (cmd[3] == -1) { pending.removeElementAt(0); break; }
                        game.vars.ints[62] = cmd[2]*100;
                        game.vars.ints[63] = 0;
                        game.vars.ints[64] = 0;
                        game.vars.ints[61] = cmd[3];
                        game.queueEvent(cmd[2]);
                        // Card index comes from state.values[42]. The chosen follower cmd[3] gets
                        // a buff array: [1] item id or -1, [2] card id, [3] 40 when an item
                        // applies, and [0] set from cmd[4]. Code 33 turns these into holds.
                        Card c = game.cards[game.vars.ints[42]];

                        Unit m = (Unit)children.elementAt(cmd[3]);
                        m.buff = new int[4]; m.buff[2] = c.id;
                        m.buff[0] = 0; m.buff[1] = -1; m.buff[3] = 0;
                        if (c.slot != -1) {
                        Clue item = game.clues[c.items[c.slot]];
                        // Example: cost 200 at 50 percent needs 100. A card value of 80 plus
                        // cmd[2]=20 reaches 100, so the item is granted.
                        if (item.price*c.percent/100 <= c.development + cmd[2]) { m.buff[1] = item.itemId; m.buff[3] = 40;
                            queueAction2(16);
                        } }
                        if (m.buff[1] == -1) {
                        if (cmd[4] > 0) {           m.buff[0] = cmd[4]; }
                        }
                        game.clock.counter = 0;
                        pending.removeElementAt(0);
                        break;
                    }
                    case 41: {
                        // Same first-frame owner task handling as code 40. Attack hooks use
                        // applyAttack and attack with a true argument.
                        if (cmd[1] == 0 && owner != null) {
                            if (owner.getQueueSize() > 0) ((int[])owner.taskQueue.firstElement())[1] = ((int[])owner.taskQueue.firstElement())[0] + cmd[2];
                            else owner.addTask(new int[] { 0, cmd[2],
                                assignedSlot });
                        }
                        cmd[1]++; if (cmd[1] == cmd[3]) applyAttack(owner, true);
                        if (cmd[1] == cmd[4]) attack(owner, true);
                        int[] xy = owner.position.getCenter();
                        if (cmd[1] < 20) {
                            if (assignedSlot == 0) {
                                // For the first 20 frames the unit moves to a spot beside the
                                // owner's centre that depends on its slot, and faces that slot's
                                // direction on arrival.
                                if (steerToward(xy[0]-8, xy[1]-4-2, 1)) facing = 1;
                            }
                            if (assignedSlot == 1) {
                                if (steerToward(xy[0]+3, xy[1]+1-5, 1)) facing = 3;
                            }
                            // Поворачиваемся по направлению движения
                            if (velX == 0 && velY == 0) {
                                age = 0;
                            } else
                            if (velX != 0 || velY != 0) {
                                // Velocity is projected onto skewed axes at a 2:1 ratio. For
                                // velX=1 and velY=0, dx=1 and dy=-0.5, so facing becomes 1. When
                                // the two sizes are equal, facing stays as it was.
                                float dx = velX + velY * 22.0F / 11.0F; float dy = velY - velX * 11.0F / 22.0F;
                                if (Math.abs(dx) > Math.abs(dy)) {
                                    if (dx < 0) facing = 3; else facing = 1;
                                } else if (Math.abs(dx) < Math.abs(dy)) {
                                    if (dy < 0) facing = 0; else facing = 2;
                                }
                            }
                        } else {
                        // Цикл из 60 кадров: шаги вперёд и назад
                        int m = (cmd[1]-20)%60;
                        // Six forward steps (+2,+1) at frames 0–2 and 45–47 match six backward
                        // steps at 15–17 and 30–32, so each cycle returns to its start. age 3
                        // marks forward frames and 9 backward frames.
                        if (m == 0 || m == 1 || m == 2 || m == 45 || m == 46 || m == 47) {
                            posX += 2; posY += 1; age = 1*3;
                        } else
                        if (m == 15 || m == 16 || m == 17 || m == 30 || m == 31 || m == 32) {
                            posX -= 2; posY -= 1; age = 3*3;
                        } else {
                            age = 0;
                        }
                        }
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break; }
                    case 67:
                        // Progress gains 2 per call, so each 15 calls layer2 moves one step toward
                        // cmd[1]. Followers carrying flag 1024 move with it. Going from layer 1 to
                        // layer 3 takes 30 calls.
                        cmd[2] += 2;
                        if (cmd[2] >= 30) {
                            int step = (cmd[1] - layer2 > 0) ? 1 : -1;
                            cmd[2] = 0;
                            layer2 += step;
                            if (children != null) {
                                for (int i = 0; i < children.size(); i++) {
                                    Unit m = (Unit)children.elementAt(i);
                                    if (m.hasFlag(1024)) m.layer2 += step;
                                }
                            }
                            if (layer2 == cmd[1]) { pending.removeElementAt(0); break; }
                        }
                        return true;
                    case 68:
                        // Moves armor toward cmd[1] by cmd[2] per call and clamps at the goal.
                        // From 5 toward 12 at rate 3, it goes 8, 11, 12, and the command ends.
                        if (this.armor < cmd[1]) this.armor = Game.min(this.armor + cmd[2], cmd[1]);
                        else                     this.armor = Game.max(this.armor - cmd[2], cmd[1]);
                        if (this.armor == cmd[1]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 13:
                        // Code 13 is not removed here. After requestIdle or resetAction, the loop
                        // reads the front of pending again.
                        if (mode == 0) {          requestIdle();
                        } else
                        if (mode == 1) { if (this.target == null) resetAction(); else requestIdle();
                        }
                        break;
                    case 14: getTarget().addBonus(cmd[1]); pending.removeElementAt(0); break;
                    // The task text is state.labels[0] and this unit's target type name, separated
                    // by a tab.
                    case 15: game.triggerEvent(cmd[1], game.vars.strings[0] + "\t" + getTarget().name, null);
                        pending.removeElementAt(0); break;
                    case 26: {
                        // Puts this unit's kind in state.values[8] for the script. Then it passes
                        // the command without its code, so {26,a,b} runs {a,b}.
                        game.vars.ints[8] = this.kind;
                        int[] q = new int[cmd.length-1];
                        System.arraycopy(cmd, 1, q, 0, q.length);
                        game.runScript(q, false, null, null);
                        pending.removeElementAt(0);
                        break;
                    }
                    case 25: pending.removeElementAt(0); break;
                    case 12: {
                        // The action tile must still exist and carry the same time stamp recorded
                        // in actionTime. Otherwise the action is dropped.
                        Tile t = grid[tileY][tileX];
                        if (t == null || t.getType() != actionTime) { resetAction(); return true; }
                        Building2 building = t.getBuilding();
                        if (actionArg1 == -1) {
                            // actionArg1 of -1 means no place in line yet, so the value comes from
                            // scoreTile plus one. A type-5 action with a faction or a flagged
                            // target jumps to place 0 and pushes every waiting unit at this tile
                            // back by one.
                            actionArg1 = scoreTile(tileX, tileY, mode)+1;
                            if (actionType == 5 && (faction != -1 || getTarget().hasFlag(256))) { actionArg1 = 0;
                                for (int i = 0; i < map.typeBuckets[1].size(); i++) {
                                    Unit parent = (Unit) map.typeBuckets[1].elementAt(i);
                                    if (parent != this && parent.actionType != -1) {
                                        if (parent.assignedSlot == -1 && parent.layer2 == this.layer2 &&
                                                  parent.tileX == tileX && parent.tileY == tileY) {
                                            if (parent.actionArg1 >= actionArg1) {
                                                parent.actionArg1++;
                                            }
                                        }
                                    }
                                }
                            }
                            // At building type 66, followers are cleared first. If another unit
                            // already holds a slot there, the search below tries to move this unit
                            // to the nearest other type-66 building.
                            if (building.typeId == 66) { if (children != null && children.size() > 0) clearFollowers(); }
                            if (building.typeId == 66) { Unit2 pos = grid[tileY][tileX].getUnit(); boolean isvacant = false;
                                for (int i = 0; i < map.typeBuckets[1].size(); i++) {
                                    Unit parent = (Unit) map.typeBuckets[1].elementAt(i);
                                    if (parent != this && parent.actionType != -1) {
                                        if (parent.layer2 == this.layer2) {
                                            Unit2 tmt = grid[parent.tileY][parent.tileX].getUnit();
                                            if (((pos != null && pos == tmt) || (parent.tileX == tileX && parent.tileY == tileY)) && parent.assignedSlot != -1) {
                                                isvacant = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (isvacant) {
                                int[] xythis = map.pixelToCell((int)this.posX, (int)this.posY);
                                // Ищем ближайшую свободную позицию того же вида
                                Tile besttmp = null; Cell[][] rsst = null; int cbest = Integer.MAX_VALUE;
                                for (int i = 0; i < map.unitsByType[66].size(); i++) {
                                    Tile cand = ((Unit2) map.unitsByType[66].elementAt(i)).position;
                                    if (cand.floor == this.layer2 &&
                                             game.countSameTargets(map, cand.floor, cand.x, cand.y, 1) <= 0) {
                                        // The path map from this unit's cell is built lazily,
                                        // once, and only if a candidate building passes the
                                        // filter. Candidates are ranked by node cost divided by
                                        // 10.
                                        if (rsst == null) rsst = map.computeReachLimited(this.layer2, xythis[0], xythis[1], 8, null);
                                        Tile near = Game.findBestTile(map, rsst, cand.floor, cand.x, cand.y);
                                        if (near != null && near != t) {
                                            Cell pmb = game.findNearestNode(map, rsst, near.floor, near.x, near.y, 0);
                                            if (pmb != null && pmb.cost/10 < cbest) {
                                                cbest = pmb.cost / 10;
                                                besttmp = near;
                                            }
                                        }
                                    }
                                }
                                if (besttmp != null) {
                                    // Switching buildings clears the queue and selects the new
                                    // tile, so the method returns at once instead of touching the
                                    // replaced command.
                                    this.releaseTile(); this.resetCooldown(); this.clearQueue();
                                    this.owner = besttmp.getUnit();
                                    selectTile(map, besttmp.floor, besttmp.x, besttmp.y, 0);
                                    return true;
                                }
                                }
                            }
                        }
                        int[] xy = game.computeSlotPosition(map, this.layer2, tileX, tileY, actionKind, actionArg1, this);
                        if (steerToward(xy[0], xy[1], 0)) {
                            // On reaching its slot position the unit faces opposite actionKind,
                            // unless the slot gives its own facing in xy[2].
                            facing = (actionKind+2)%4; if (xy[2] != -1) facing = xy[2]; age = 0;
                            int[] cs = cmd;
                            // cmd[2] is a re-check delay, reset to a random 5 to 24 calls. A
                            // two-element command is first grown by one slot and stored back in
                            // the queue. cs then refers to the grown array, which code 901 uses.
                            if (2 < cmd.length) {
                                cmd[2]--;
                                if (cmd[2] > 0) return true;
                                cmd[2] = Game.randomBelow(20)+5;
                            } else {
                                cs = new int[cmd.length+1];
                                System.arraycopy(cmd, 0, cs, 0, cmd.length);
                                pending.setElementAt(cs, 0);
                            }

                            if (actionArg1 <= 0) {
                            // Отмечаем занятые слоты
                            Unit2 pos = grid[tileY][tileX].getUnit(); boolean[] isvacant = new boolean[building.table[0].length]; Unit prev = null;
                            for (int j = 0; j < map.typeBuckets[1].size(); j++) {
                                Unit m = (Unit) map.typeBuckets[1].elementAt(j);
                                if (m != this && m.actionType != -1) {
                                    if (m.layer2 == this.layer2) {
                                        if (grid[m.tileY][m.tileX] != null) {
                                        Unit2 tmt = grid[m.tileY][m.tileX].getUnit();
                                        if (((pos != null && pos == tmt) || (m.tileX == tileX && m.tileY == tileY)) && m.assignedSlot != -1) {
                                            isvacant[m.assignedSlot] = true; prev = m;
                                        }
                                        }
                                    }
                                }
                            }
                            // mx counts free slots. avaslot is the number the group needs, this
                            // unit plus its followers, capped at the slot count. Example: 4 slots
                            // with 1 held leave mx=3, and 2 followers need 3, so the action
                            // starts.
                            int mx = 0;
                            for (int k = 0; k < isvacant.length; k++) if (!isvacant[k]) mx++;
                            int avaslot = (this.children != null) ? Game.min(this.children.size()+1, isvacant.length) : 1;
                            // Передаём своё место другому воину
                            if (actionType == 5 && (faction != -1 || getTarget().hasFlag(256))) {
                                Unit mother = map.findIdleUnit(0);
                                if (mother != null && mother.state == 6) {
                                    // The last slot holder found takes over this unit's action
                                    // fields and slot and restarts, if it is a plain unit. mx is
                                    // then forced to 1, so this unit proceeds only if it needs a
                                    // single slot.
                                    if (prev != null && prev.target == null && prev.faction == -1 && !prev.getTarget().hasFlag(256)) {
                                    prev.actionType = this.actionType;
                                    prev.actionTime = this.actionTime;
                                    prev.tileX = this.tileX; prev.tileY = this.tileY;
                                    prev.actionKind = this.actionKind; prev.actionArg1 = this.actionArg1;
                                    prev.assignedSlot = assignedSlot; prev.actionArg2 = actionArg2;
                                    prev.setState(0);
                                    prev.clearQueue();
                                    prev.queueTurn(-1);
                                    mx = 1;
                                    }
                                }
                            }
                            if (mx >= avaslot) {
                                performAction();
                                if (pending.size() > 0) pending.removeElementAt(0);
                                break;
                            }
                            } else {
                            // Свободна ли позиция впереди в очереди?
                            Unit2 pos = grid[tileY][tileX].getUnit(); int tryindex = actionArg1-1;
                            for (int j = 0; j < map.typeBuckets[1].size(); j++) {
                                Unit m = (Unit) map.typeBuckets[1].elementAt(j);
                                if (m != this && m.actionType != -1 && m.assignedSlot == -1) {
                                    if (m.layer2 == this.layer2) {
                                        int mf = 1; if (m.children != null) mf = m.children.size()+1;
                                        Unit2 tmt = grid[m.tileY][m.tileX].getUnit();
                                        // A unit with mf members fills places actionArg1 through
                                        // actionArg1+mf-1. Example: a unit at 2 with two followers
                                        // covers 2 to 4, so this unit at 5 finds 4 taken and
                                        // stays.
                                        if (((pos != null && pos == tmt) || (m.tileX == tileX && m.tileY == tileY)) && (m.actionArg1 <= actionArg1-1 && actionArg1-1 < m.actionArg1+mf)) {
                                            tryindex = -1; break;
                                        }
                                    }
                                }
                            }
                            if (tryindex != -1) {
                                // Moves up into the freed place, and every unit further back at
                                // this building shifts up by one.
                                for (int j = 0; j < map.typeBuckets[1].size(); j++) {
                                    Unit m = (Unit) map.typeBuckets[1].elementAt(j);
                                    if (m != this && m.actionType != -1 && m.assignedSlot == -1) {
                                        if (m.layer2 == this.layer2) {
                                            Unit2 tmt = grid[m.tileY][m.tileX].getUnit();
                                            if (((pos != null && pos == tmt) || (m.tileX == tileX && m.tileY == tileY)) && m.actionArg1 > actionArg1) {
                                                m.actionArg1--;
                                            }
                                        }
                                    }
                                }
                                actionArg1 = tryindex;
                            } else {
                                // Ожидание в очереди ограничено cs[1] попытками
                                if (cs[1] != -1) { cs[1]--;
                                    if (cs[1] <= 0) {
                                    resetAction(); }
                                }
                            }
                            }
                        }
                        }
                        return true;
                    case 55: {
                        BuildingType type = getTarget();
                        // cmd[1] cycles through 0 to 199. Checks run when it is 5 past a multiple
                        // of 20, or on every call once a target is held.
                        cmd[1] = (cmd[1]+1)%200;
                        if ((cmd[1] % 20) == 5 || this.target != null) {
                            Unit mother = map.findIdleUnit(0);
                            if (mother != null && (mother.state == 12 || mother.state == 6)) { facing = 2;
                                if (!game.hasFlag(175) && count == 1) { game.vars.ints[8] = kind; game.triggerEvent(175, game.vars.strings[0]+"\t"+getTarget().name, null); }
                            } else facing = 3;
                            if (mother != null) if (mother.state == 6) {
                            // A flagged target type triggers this once per command, since cmd[2]
                            // becomes 1. If any layer-0 party member is idle, the unit joins the
                            // clock queue, otherwise it is reset.
                            if (type.hasFlag(256) && cmd[2] == 0) {
                                game.vars.ints[8] = this.kind;
                                Unit2[] party = game.maps[0].unitsInCategory(0); int idles = 0;
                                for (int i = 0; i < party.length; i++) {
                                    if (!party[i].isBusy()) idles++;
                                }if (idles != 0) { game.triggerEvent(192, null, null); game.clock.enqueue(this); cmd[2] = 1; }
                                else
                                {
                                    game.triggerEvent(214, game.buildingTypes[this.kind].name, null);
                                    reset();
                                }
                            } else {
                            if (this.target == null) {
                                Unit2 target = pickTarget();
                                if (target == null) {
                                    // With no target, checks run only at counts 5, 25, and so on.
                                    // The mother's timed action therefore comes once per 200-call
                                    // cycle, at count 45, and task 144 first appears at count 105.
                                    if (cmd[1] / 20 == 2) {
                                        mother.queueActionTimed(15, 20);
                                    }
                                    if (cmd[1] >= 100 && !game.hasFlag(144)) {
                                        game.triggerEvent(144, null, null);
                                    }
                                } else if (!target.isBusy()) {
                                    this.target = target;
                                }
                            }
                            if (this.target != null) {
                                type = getTarget();
                                // The type's boardings are capped at 9999. If the target itself holds this unit's
                                // faction link, only that link is cleared, otherwise every map
                                // unit with that link is cleared.
                                type.builtCount = Game.min(type.builtCount+1, 9999);
                                game.vars.ints[21]++; game.addWeight(0, 7, 1);
                                if (this.faction != -1) {
                                    if (this.target != null && this.target.linkId == this.faction) {
                                        this.target.linkId = -1;
                                        this.target.map.updateUnitIndex(this.target);
                                    } else for (int i = 0; i < map.units.size(); i++) {
                                            Unit2 unitX = (Unit2) map.units.elementAt(i);
                                            if (unitX.linkId == this.faction) {
                                                unitX.linkId = -1;
                                                unitX.map.updateUnitIndex(unitX);
                                            }
                                        }
                                }
                                mother.setState(12); setState(12);
                                // Earlier claimants lose this target and go idle if they were in
                                // state 4 or 5. This unit becomes the target's only child.
                                for (int j = 0; j < this.target.children.size(); j++) {
                                    Unit parent = (Unit) this.target.children.elementAt(j);
                                    parent.target = null;
                                    if (parent.state == 4 || parent.state == 5) parent.requestIdle();
                                }
                                this.target.children.removeAllElements();
                                this.target.children.addElement(this); this.target.flagQ = false;
                                if (this.faction == this.target.linkId) {
                                    this.target.linkId = -1;
                                    this.target.map.updateUnitIndex(this.target);
                                }
                                game.vars.ints[69]++;
                                pending.removeElementAt(0);
                                break;
                            }}
                            }
                        }
                        return true;
                    }
                    case 49: {
                        if (owner != null) {
                        // The owner's building type and the bonus kind choose the length of the
                        // owner task added for this slot, with bonus.itemId in element 3. Type 59
                        // always gets a {-5,15,slot,0} task and leaves health unchanged. Every
                        // other type sets health to bonus.itemId.
                        Building2 typer = owner.type; Clue bonus = game.clues[cmd[1]];
                        if (typer.typeId == 77) {
                        if (bonus.kind == 4) owner.addTask(new int[] { 0, 8, assignedSlot, bonus.itemId });
                        if (bonus.kind == 5) owner.addTask(new int[] { 0, 26, assignedSlot, bonus.itemId });
                        }
                        if (typer.typeId == 16) {
                        if (bonus.kind == 4) owner.addTask(new int[] { 0, 25, assignedSlot, bonus.itemId });
                        if (bonus.kind == 5) owner.addTask(new int[] { 0, 25, assignedSlot, bonus.itemId });
                        }
                        if (typer.typeId == 56) { if (bonus.kind == 7) owner.addTask(new int[] { 0, 20, assignedSlot, bonus.itemId }); }
                        if (typer.typeId == 59) { owner.addTask(new int[] { -5, 15, assignedSlot, 0 }); }
                        if (typer.typeId != 59) { health = bonus.itemId; }
                        }
                        pending.removeElementAt(0); }
                        break;
                    case 52:
                        // On the first frame the command waits for the owner's queue to empty,
                        // then adds a two-element task. damageFrom fires at the fixed frame 36,
                        // not at cmd[3].
                        if (cmd[1] == 0 && owner != null) {
                            if (owner.getQueueSize() > 0) return true;
                            owner.addTask(new int[] { 0, 54 });
                        }
                        cmd[1]++;
                        if (cmd[1] == 36) damageFrom(owner);
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    // Unknown codes stay at the front and return true, so everything queued behind
                    // them waits.
                    default: return true;
                }
                } finally {
                    // Runs on every exit path, including the early returns inside cases.
                    animId = -1;
                }
        }
        // Reached only once the queue is empty. A command that breaks out of the switch sends the
        // loop back to the next front entry.
        return true;
    }

	/*
	 * Runs one actor's turn-by-turn behaviour: takeTurn acts on the building of the plot in owner when
	 * cursor is 1, and otherwise hands over to decideMove to choose where to go next. Acting means
	 * picking an action sequence by building id and pushing it through the queue helpers, sometimes
	 * paired with a partner or opposing unit and sometimes recorded in engine.events[0]. decideMove
	 * either follows scripted routes keyed on mode, frameIndex, map index and save value 45, returns
	 * the unit to home, or scores every building, weighs the matching plots into candidates and picks
	 * one. A chosen plot is committed the same way everywhere: release the tile, clear the queue, set
	 * owner, selectTile, then tryMoveToTarget.
	 */

    /**
     * Acts once on the current owner's building: when cursor is 1 it looks for a partner combo,
     * records the event when the target type has flag 256, and queues the building-specific
     * sequence; otherwise it counts down actionState and asks decideMove for a new destination,
     * resetting when none is found.
     */
    private void takeTurn() {
        Building2 building = owner.type;
        // Building 143 clears aimIndex so the next scoring pass excludes no building, and nothing
        // else runs this turn.
        if (building.typeId == 143) {
            aimIndex = -1;
        } else {
            if (cursor == 1) {
                building.useCount++;
                aimIndex = building.typeId;
            }
            int handled;
            if (cursor == 1) {
                int capacity = building.capacity;
                // Default target bounds used by several branches; for capacity 50 this gives high
                // 40 and low 15.
                int high = capacity * 80 / 100;
                int low = capacity * 30 / 100;
                // Drops any data still queued for this unit's slot so the new sequence starts from
                // an empty entry.
                if (assignedSlot < owner.queueData.length && owner.queueData[assignedSlot].length > 0) {
                    owner.queueData[assignedSlot] = new int[0];
                }
                Building2 current = owner.type;
                int[] row = current.table[0][assignedSlot];
                Unit partner;
                findPartner: {
                    // Only rows longer than 10 carry key/action pairs, so shorter rows skip the
                    // partner search and leave partner null.
                    if (row.length > 10) {
                        for (int i = 0; i < map.typeBuckets[1].size(); i++) {
                            partner = (Unit) map.typeBuckets[1].elementAt(i);
                            // A partner must be another unit of bucket 1 placed at the same owner
                            // in state 3 with a slot; for buildings 53, 55 and 31 neither unit's
                            // target may be primary or secondary.
                            if (partner.tileX != -1 && partner.assignedSlot != -1 && partner.owner == owner && partner.state == 3
                                    && partner != this && (current.typeId != 53 && current.typeId != 55 && current.typeId != 31
                                    || !getTarget().isPrimary() && !partner.getTarget().isPrimary()
                                    && !getTarget().isSecondary() && !partner.getTarget().isSecondary())) {
                                int[] partnerRow = current.table[0][partner.assignedSlot];
                                // pairs after index 10 map a partner's key to a combined action
                                int j = 10;
                                int combo;
                                while (true) {
                                    if (j >= row.length) {
                                        combo = -1;
                                        break;
                                    }
                                    // Example: row entries from 10 are 7, 12, 9, 15 and
                                    // partnerRow[0] is 9; the key 7 at 10 misses, the key 9 at 12
                                    // matches, so combo becomes 15.
                                    int key = row[j + 0];
                                    if (partnerRow[0] == key) {
                                        combo = row[j + 1];
                                        break;
                                    }
                                    j += 2;
                                }
                                int total = intellect + partner.intellect;
                                // Both units get an action: this one queues action 62 with the
                                // partner's slot and the combo, the partner queues 63.
                                if (combo != -1 && total >= 2 && Game.randomBelow(1) == 0) {
                                    queue(new int[]{62, partner.assignedSlot, combo, 0});
                                    partner.queue(new int[]{63});
                                }
                                // Leaves after the first qualifying partner whether or not a combo
                                // was queued, so partner stays set and its kind is still recorded
                                // below.
                                break findPartner;
                            }
                        }
                    }
                    partner = null;
                }
                BuildingType type = getTarget();
                if (type.hasFlag(256)) {
                    // Must come before the branches below, which fill values or partnerKind on the
                    // same event under the same flag check.
                    game.aiStates[0].onAttack(owner, this, 0, null, partner == null ? -1 : partner.kind);
                }
                // Picks the sequence by building id; ids 77 and 16 share the category-split item
                // logic at the end, every unlisted id just queues the default target bounds.
                if (building.typeId == 3) {
                    owner.addTask(new int[]{0, 100, assignedSlot});
                    queueAction(103, 46, 115);
                } else if (building.typeId == 65) {
                    owner.addTask(new int[]{0, 72, assignedSlot});
                    queueAction(78, 26, 92);
                } else if (building.typeId != 77 && building.typeId != 16) {
                    if (building.typeId == 56) {
                        Vector available = new Vector();
                        for (int i = 0; i < building.itemIds.length; i++) {
                            int item = building.itemIds[i];
                            if (building.itemCounts[item] > 0) {
                                available.addElement(new Integer(item));
                            }
                        }
                        // Uniform pick among item ids whose count is above zero.
                        int itemId = (Integer) available.elementAt(Game.randomBelow(available.size()));
                        queueToggle(5, true);
                        queueUse(itemId);
                        queueTarget(Integer.MAX_VALUE, Integer.MAX_VALUE);
                        if (type.hasFlag(256)) {
                            game.aiStates[0].data = new int[]{itemId};
                        }
                    } else if (building.typeId == 59) {
                        // Bit 2048 is cleared first so the queued rest and the directive below
                        // work from a cleared bit.
                        flags = kairo.android.util.Bits.clear(flags, 2048);
                        queueToggle(5, true);
                        queueUse(0);
                        queueTarget(-1, -1);
                        queueRest(2048);
                        queueUse(0);
                        queueTarget(Integer.MAX_VALUE, Integer.MAX_VALUE);
                        sendDirective(2048);
                    } else if (building.typeId == 60) {
                        queueToggle(5, true);
                        queueTarget(-1, -1);
                    } else if (building.typeId == 4) {
                        queueToggle(5, true);
                        queue(new int[]{51, 0, 50, 0});
                        // Only the first entry of the first row in table[1] is used, as the
                        // argument of action 53.
                        int[] first = building.table[1][0];
                        queueDelay(0, false);
                        queue(new int[]{53, first[0]});
                        queueDelay(3, false);
                        queue(new int[]{52, 0, 47});
                        rest();
                    } else if (building.typeId == 76) {
                        Vector available = new Vector();
                        for (int i = 0; i < building.itemIds.length; i++) {
                            int item = building.itemIds[i];
                            if (building.itemCounts[item] > 0) {
                                available.addElement(new Integer(item));
                            }
                        }
                        int itemId = (Integer) available.elementAt(Game.randomBelow(available.size()));
                        queue(new int[]{36, 0, 50, 40, 20, itemId});
                        if (type.hasFlag(256)) {
                            game.aiStates[0].data = new int[]{itemId};
                        }
                    } else if (building.typeId == 30) {
                        Vector available = new Vector();
                        for (int i = 0; i < building.itemIds.length; i++) {
                            int item = building.itemIds[i];
                            if (building.itemCounts[item] > 0) {
                                available.addElement(new Integer(item));
                            }
                        }
                        int itemId = (Integer) available.elementAt(Game.randomBelow(available.size()));
                        queue(new int[]{37, 0, 60, 50, 30, itemId});
                        if (type.hasFlag(256)) {
                            game.aiStates[0].data = new int[]{itemId};
                        }
                    } else if (building.typeId == 58) {
                        queue(new int[]{38, 0, 85, 65, 32});
                    } else if (building.typeId == 53) {
                        if (type.isPrimary()) {
                            queue(new int[]{74, 0, 140, 120, 90});
                        } else if (type.isSecondary()) {
                            playDefendAnim();
                        } else {
                            queue(new int[]{39, 0, 100, 90, 70});
                        }
                    } else if (building.typeId == 133) {
                        // The other slot of a pair: slot 0 gives 1 and slot 1 gives 0.
                        int otherSlot = (assignedSlot + 1) % 2;
                        Unit opponent = Game.getChild(owner, otherSlot);
                        // If the opposing unit already waits with action 40 at the front of its
                        // queue and its animTimer matches, both play the attack together and its
                        // queued 40 is dropped; otherwise this unit queues 40 itself so the
                        // opponent can match it later.
                        if (opponent != null && opponent.animTimer == otherSlot && opponent.peekQueue() != null
                                && opponent.peekQueue()[0] == 40) {
                            playAttackAnim();
                            opponent.clearQueue();
                            opponent.playAttackAnim();
                            if (type.hasFlag(256)) {
                                game.aiStates[0].partnerKind = opponent.kind;
                            }
                        } else {
                            queue(new int[]{40, 0, 100, 90, 70});
                        }
                    } else if (building.typeId == 31) {
                        if (type.isPrimary()) {
                            queue(new int[]{76, 0, 80, 60, 30});
                        } else if (type.isSecondary()) {
                            playDefendAnim();
                        } else {
                            int otherSlot = (assignedSlot + 1) % 2;
                            Unit opponent = Game.getChild(owner, otherSlot);
                            // Same pairing as for building 133, but keyed on action 42 and the
                            // counter animation.
                            if (opponent != null && opponent.animTimer == otherSlot && opponent.peekQueue() != null
                                    && opponent.peekQueue()[0] == 42) {
                                playCounterAnim();
                                opponent.clearQueue();
                                opponent.playCounterAnim();
                                if (type.hasFlag(256)) {
                                    game.aiStates[0].partnerKind = opponent.kind;
                                }
                            } else {
                                queue(new int[]{42, 0, 100, 90, 70});
                            }
                        }
                    } else if (building.typeId == 66) {
                        // Upper bound 10 below capacity with the lower bound -1.
                        queueTarget(building.capacity - 10, -1);
                    } else if (building.typeId == 138) {
                        if (type.hasFlag(256)) {
                            game.aiStates[0].data = new int[]{owner.owner};
                        }
                        queueTarget(high, low);
                    } else if (building.typeId == 55 && type.isPrimary()) {
                        queue(new int[]{75, 0, 80, 60, 30});
                    } else if (building.typeId == 55 && type.isSecondary()) {
                        queue(new int[]{78, 0, 82, 60, 30});
                    } else if (building.typeId == 134) {
                        // With exactly one of item 36 the unit builds another with a 1 in 4
                        // chance, with two or more a 1 in 2 chance; otherwise it falls back to the
                        // default bounds.
                        if (building.itemCounts[36] == 1 && Game.randomBelow(4) == 0) {
                            queueBuild(36);
                        } else if (building.itemCounts[36] >= 2 && Game.randomBelow(2) == 0) {
                            queueBuild(36);
                        } else {
                            queueTarget(high, low);
                        }
                    } else {
                        queueTarget(high, low);
                    }
                } else {
                    // Items in stock are split by clue category: category 4 goes to special, all
                    // others to regular.
                    Vector special = new Vector();
                    Vector regular = new Vector();
                    for (int i = 0; i < building.itemIds.length; i++) {
                        int item = building.itemIds[i];
                        Clue clue = game.clues[item];
                        if (building.itemCounts[item] > 0) {
                            if (clue.kind == 4) {
                                special.addElement(new Integer(item));
                            } else {
                                regular.addElement(new Integer(item));
                            }
                        }
                    }
                    if (building.typeId == 77) {
                        int itemId = (Integer) regular.elementAt(Game.randomBelow(regular.size()));
                        queueToggle(5, true);
                        queueUse(itemId);
                        queueTarget(Integer.MAX_VALUE, Integer.MAX_VALUE);
                        if (type.hasFlag(256)) {
                            game.aiStates[0].data = new int[]{itemId};
                        }
                    }
                    // Building 16 uses one special and then one regular item, each with its own
                    // toggle, use and target steps.
                    if (building.typeId == 16) {
                        int itemId = (Integer) special.elementAt(Game.randomBelow(special.size()));
                        int secondId = (Integer) regular.elementAt(Game.randomBelow(regular.size()));
                        queueToggle(5, true);
                        queueUse(itemId);
                        queueTarget(-1, -1);
                        queueToggle(5, true);
                        queueUse(secondId);
                        queueTarget(Integer.MAX_VALUE, Integer.MAX_VALUE);
                        if (type.hasFlag(256)) {
                            game.aiStates[0].data = new int[]{itemId, secondId};
                        }
                    }
                }
                handled = 1;
            } else {
                handled = 0;
            }
            // A turn without cursor 1 counts actionState down; at 1 it sets fade to 20 and stays
            // at 1 instead of reaching 0.
            if (handled == 0) {
                if (this.actionState > 0) {
                    if (this.actionState == 1) {
                        fadeTimer = 20;
                    } else {
                        this.actionState--;
                    }
                }
                if (!decideMove()) {
                    reset(true);
                }
            }
        }
    }

    /**
     * Returns whether the unit now has a destination it is moving to. States 0 and 7 with cooldown3
     * not -1 only retry the current target; otherwise scripted mode 0 routes, flag 128 and 256
     * cases and the home return are checked in that order before the general building search.
     */
    private boolean decideMove() {
        boolean moved;
        // Entered unless the unit is in state 0 or 7 with a cooldown3 other than -1; those cases go
        // to the short retry path at the end.
        if (state != 0 && state != 7 || cooldown3 == -1) {
            // Mode 0 follows fixed scripts chosen by frameIndex and map index and always reports a
            // move, even when nothing was queued.
            if (mode == 0) {
                if (frameIndex == 0) {
                    if (map.mapIndex == 0) {
                        // At save value 45 equal to 4, the unit walks two fixed cells of info
                        // table 13, rests on bit 8192, walks to the exit cell of table 12 and
                        // stops.
                        if (game.vars.ints[45] == 4) {
                            int[] cell = map.pixelToCell((int) posX, (int) posY);
                            int[] first = game.getCellInfo(13, cell[1]);
                            queueMove(first[0] + 22, first[1] + 11, 0);
                            int[] second = game.getCellInfo(13, 1);
                            queueMove(second[0] + 22, second[1] + 11, 0);
                            int[] exit = game.getCellInfo(12, 1);
                            queueRest(8192);
                            queueMove(exit[0], exit[1], 0);
                            sendStop();
                        } else {
                            int[] marker = map.resourceCounts[1];
                            Tile tile = map.tileAt(layer2, posX, posY);
                            // Reached the tile just left of marker 1; at progress 3 the unit is
                            // sent to plot type 123, otherwise it faces direction 1 and waits.
                            if (tile != null && tile.x == marker[1] - 1 && tile.y == marker[2]) {
                                if (game.vars.ints[45] == 3) {
                                    Unit2 plot = map.findUnit(123, 1);
                                    if (plot != null) {
                                        owner = plot;
                                        selectTile(map, plot.position.floor, plot.position.x, plot.position.y, 0);
                                    }
                                } else {
                                    facing = 1;
                                    // The guard keeps the state change and the timed action from
                                    // being queued again on every turn spent standing there.
                                    if (state != 7) {
                                        setState(7);
                                        queueActionTimed(0, 20);
                                    }
                                }
                            } else {
                                queueStepAt(map.floors[layer2].tiles[marker[2]][marker[1] - 1].getCoords(), 0, 0);
                            }
                        }
                    } else if (map.mapIndex == 1) {
                        Tile tile = map.findTileOfUnit(137, 1);
                        queueStepAt(game.getPlacement(tile.x + 1, tile.y), 0, 0);
                        queueAction(0);
                        queueDelay(6, false);
                    }
                } else if (frameIndex == 1) {
                    if (map.mapIndex == 0) {
                        if (attackState == null) {
                            flags |= 4;
                            sendStop();
                        } else {
                            Tile position = attackState.position;
                            selectTile(map, position.floor, position.x, position.y, 0);
                        }
                    } else if (map.mapIndex == 1) {
                        Tile exit;
                        Tile above;
                        // climb upward from the exit plot until a free tile is found
                        for (exit = ((Unit2) map.unitsByType[147].firstElement()).position;
                                game.countSameTargets(map, exit.floor, exit.x, exit.y, 0) != 0; exit = above) {
                            // If no cell exists above, the loop stops with exit still on the
                            // occupied tile.
                            above = map.floors[exit.floor].tiles[exit.y - 1][exit.x];
                            if (above == null) {
                                break;
                            }
                        }
                        int[] cell = map.pixelToCell((int) posX, (int) posY);
                        // Moves two cells sideways first, then to the exit row in that column,
                        // then orders action 6 at the exit.
                        queueStep(game.getPlacement(cell[0] + 2, cell[1]), 0);
                        queueStep(game.getPlacement(cell[0] + 2, exit.y), 0);
                        queueOrder(6, exit.x, exit.y, 0, 0);
                        // The action fields are recorded directly and the slot fields cleared to
                        // -1 before the engine refresh reads them.
                        actionType = 6;
                        tileX = exit.x;
                        tileY = exit.y;
                        actionTime = exit.getType();
                        actionKind = 3;
                        actionArg1 = -1;
                        assignedSlot = -1;
                        actionArg2 = -1;
                        game.refresh();
                    }
                }
                moved = true;
            } else if (hasFlag(128)) {
                int progress = game.vars.ints[45];
                if (state == 4) {
                    if (progress == 3) {
                        flags |= 0x100;
                        reset();
                        moved = true;
                    } else {
                        moved = false;
                    }
                } else {
                    moved = false;
                }
            } else if (hasFlag(256)) {
                moved = false;
            } else if (home != null) {
                releaseTile();
                clearQueue();
                owner = home;
                home = null;
                if (leader != null) {
                    detach(true);
                }
                if (children != null && children.size() > 0) {
                    clearFollowers();
                }
                selectTile(map, owner.position.floor, owner.position.x, owner.position.y, 0);
                if (tryMoveToTarget()) {
                    moved = true;
                } else {
                    owner = null;
                    moved = false;
                }
            } else if (this.target == null) {
                moved = false;
            } else {
                // Allocated once with the engine's building count; the array is shared, so both
                // loops below must run within this call before another unit overwrites it.
                if (Unit.scores == null) {
                    Unit.scores = new int[game.facilities.length];
                }
                int[] scores = Unit.scores;
                // score every building type; -1 marks a type that is not a candidate
                for (int i = 0; i < scores.length; i++) {
                    Building2 building = game.facilities[i];
                    int score;
                    // Only buildings with flag 16384 are scored; the last-used building and id 143
                    // are always excluded.
                    if (building != null && building.hasFlag(16384)) {
                        if (building.typeId == aimIndex) {
                            score = -1;
                        } else if (building.typeId == 143) {
                            score = -1;
                        } else {
                            BuildingType type = getTarget();
                            int[] row = findTypeRow(building.typeId);
                            if (row == null) {
                                score = -1;
                            } else {
                                int slot = game.getSlotValue(building.typeId);
                                int following;
                                if (children != null && children.size() > 0) {
                                    following = 1;
                                } else {
                                    following = 0;
                                }
                                // Units with followers ignore the costs gate and use the follower
                                // base below.
                                if (following == 0 && costs[slot] > 0) {
                                    score = -1;
                                } else {
                                    int base;
                                    // Base comes from row index 2 when the engine's current entry
                                    // is valid and index 1 otherwise; with followers it becomes
                                    // row[4] percent of it, at least 1, so 50 percent of 30 gives
                                    // 15.
                                    if (game.isCurrentValid()) {
                                        base = row[2];
                                    } else {
                                        base = row[1];
                                    }
                                    if (following != 0) {
                                        base = Game.max(row[4] * base / 100, 1);
                                    }
                                    // Example with maxScores 10, maxCounts 4, another current
                                    // index and bonusCounts 0: base 20 becomes 20*300/100 = 60, no
                                    // times five, then (10-4)*60/10/1 = 36.
                                    if (type.hasFlag(256) && building.category != -1) {
                                        int ownerIndex = building.category;
                                        if (game.maxScores[ownerIndex] > 0) {
                                            base = base * (500 - game.maxCounts[ownerIndex] * 500
                                                    / game.maxScores[ownerIndex]) / 100;
                                        }
                                        if (game.maxCounts[ownerIndex] == 0 || game.activeSlot == ownerIndex) {
                                            base *= 5;
                                        }
                                        base = (game.maxScores[ownerIndex] - game.maxCounts[ownerIndex]) * base / 10
                                                / (game.bonusCounts[building.typeId] + 1);
                                    }
                                    int bonus = bonusFor(building.typeId);
                                    if (bonus != 100) {
                                        // Doubles the deviation from 100, so a bonus of 120
                                        // becomes 140 and 80 becomes 60.
                                        bonus = (bonus - 100) * 2 + 100;
                                    }
                                    int weighted = bonus * base / 100;
                                    // Low weights often score zero: at weighted 40 the check is 20
                                    // <= randomBelow(100), true for 80 of the 100 rolls. Otherwise
                                    // the score falls between half the weight and the weight, 40
                                    // to 79 for weighted 80.
                                    if (weighted <= 50 && weighted / 2 <= Game.randomBelow(100)) {
                                        score = 0;
                                    } else {
                                        int minimum = weighted * 50 / 100;
                                        int spread = weighted - minimum;
                                        score = spread > 0 ? Game.randomBelow(spread) + minimum : minimum;
                                    }
                                }
                            }
                        }
                    } else {
                        score = -1;
                    }
                    scores[i] = score;
                }
                // Followers reset the threshold to 0 so a group leader always searches.
                int threshold = aggression == 0 ? 0 : aggression == 1 ? 20 : aggression == 2 ? 40 : aggression == 3 ? 90 : 100;
                if (children != null && children.size() > 0) {
                    threshold = 0;
                }
                if (threshold >= 100) {
                    moved = false;
                } else {
                    int limit = 100 - threshold;
                    Vector candidates = new Vector();
                    int[] cell = map.pixelToCell((int) posX, (int) posY);
                    int cellX = cell[0];
                    int cellY = cell[1];
                    boolean currentValid = game.isCurrentValid();
                    Cell[][] grid = map.computeReach(layer2, cellX, cellY);
                    for (int i = 0; i < scores.length; i++) {
                        if (scores[i] != -1) {
                            Building2 building = game.facilities[i];
                            // A building is kept only if it has plots on this map, is affordable,
                            // has stock and scores at least half the threshold; scores between
                            // half and the full threshold pass on half the rolls.
                            if (map.unitsByType[building.typeId].size() != 0 && height > building.price() && building.stock != 0
                                    && scores[i] >= threshold / 2
                                    && (scores[i] >= threshold || Game.randomBelow(2) != 0)) {
                                Unit2[] plots = Game.toUnitArray(map.unitsByType[building.typeId]);
                                for (int j = 0; j < plots.length; j++) {
                                    Tile tile = plots[j].position;
                                    if (tile.floor == layer2) {
                                        tile = Game.findBestTile(map, grid, tile.floor, tile.x, tile.y);
                                    }
                                    if (tile == null) {
                                        tile = plots[j].position;
                                    }
                                    int score = scores[i];
                                    // Halves the score when the engine's current entry is valid
                                    // and the tile is open without flag 8192, which raises the
                                    // cost of that tile below.
                                    int adjusted = currentValid && !tile.hasFlag(8192) && tile.isOpen() ? score / 2 : score;
                                    int floorGap = Math.abs(tile.floor - layer2);
                                    int crowd = game.countSameTargets(map, tile.floor, tile.x, tile.y, 1);
                                    int distance;
                                    if (tile.floor == layer2) {
                                        Cell node = game.findNearestNode(map, grid, tile.floor, tile.x, tile.y, 0);
                                        if (node == null) {
                                            // A same-floor tile with no reachable node is skipped;
                                            // tiles on other floors get distance 0 and only pay
                                            // the floor gap.
                                            continue;
                                        }
                                        distance = node.cost / 10;
                                    } else {
                                        distance = 0;
                                    }
                                    int excess = Game.max(crowd - building.reach, 0);
                                    int gapCost = Game.min(floorGap, 2) * 50 / 2;
                                    // Lower is better. Example: distance 15 gives 25, a floor gap
                                    // of 1 gives 25, adjusted 80 gives 120, one unit over reach
                                    // gives 25, for a cost of 195.
                                    int cost = Game.min(distance, 30) * 50 / 30 + gapCost + (200 - adjusted)
                                            + Game.min(excess, 1) * 50 / 2;
                                    int rate = plots[j].buildCost(getTarget());
                                    int rating = plots[j].powerValue;
                                    // Rate above 0 lowers the weight and a rate of 200 or more
                                    // makes it 0; a rating of 0 or less doubles it and 100 or more
                                    // leaves it unchanged. Cost 195 with rate 100 and rating 50
                                    // gives 195*100/100*150/100 = 292.
                                    int weight = Game.max(cost * Game.clamp(200 - rate, 0, 200) / 100
                                            * Game.clamp(200 - rating, 100, 200) / 100, 0);
                                    candidates.addElement(new Object[]{new Integer(weight), tile});
                                }
                            }
                        }
                    }
                    int fallback;
                    // With no candidates and funds under 5000, the plots of type 66 on the main
                    // layer are tried instead; each occupant adds 1000 to the cost, so any free
                    // plot ranks first.
                    if (candidates.size() == 0 && height < 5000) {
                        CityMap mainMap = game.maps[0];
                        for (int i = 0; i < mainMap.unitsByType[66].size(); i++) {
                            Unit2 plot = (Unit2) mainMap.unitsByType[66].elementAt(i);
                            Tile position = plot.position;
                            Tile tile = Game.findBestTile(map, grid, position.floor, position.x, position.y);
                            if (tile == null) {
                                tile = plot.position;
                            }
                            int floorGap = Math.abs(tile.floor - layer2);
                            int crowd = game.countSameTargets(map, tile.floor, tile.x, tile.y, 1);
                            int distance;
                            if (tile.floor == layer2) {
                                Cell node = game.findNearestNode(map, grid, tile.floor, tile.x, tile.y, 0);
                                if (node == null) {
                                    continue;
                                }
                                distance = node.cost / 10;
                            } else {
                                distance = 0;
                            }
                            int crowdCost = Game.max(crowd, 0);
                            int gapCost = Game.min(floorGap, 2) * 30 / 2;
                            int cost = Game.min(distance, 30) * 30 / 30 + gapCost + crowdCost * 1000;
                            // A nonzero threshold also caps fallback costs at 100 minus the
                            // threshold, 80 at aggression 1.
                            if (threshold == 0 || cost <= limit) {
                                candidates.addElement(new Object[]{new Integer(cost), tile});
                            }
                        }
                        // Still empty in state 4 during the first 30 of every 180 cursor steps
                        // while building 66 has status 1, so the unit queues timed action 45;
                        // decideMove clears a pending 45 once a later move succeeds.
                        if (candidates.size() == 0 && state == 4 && cursor % 180 < 30 && game.facilities[66].status == 1) {
                            queueActionTimed(45, 40);
                        }
                        fallback = 1;
                    } else {
                        fallback = 0;
                    }
                    Tile chosen;
                    pick: {
                        if (candidates.size() > 0) {
                            // sort by ascending cost
                            for (int i = 0; i < candidates.size() - 1; i++) {
                                for (int j = candidates.size() - 1; j > i; j--) {
                                    if (((Integer) ((Object[]) candidates.elementAt(j - 1))[0]).intValue()
                                            > ((Integer) ((Object[]) candidates.elementAt(j))[0]).intValue()) {
                                        Object swap = candidates.elementAt(j);
                                        candidates.setElementAt(candidates.elementAt(j - 1), j);
                                        candidates.setElementAt(swap, j - 1);
                                    }
                                }
                            }
                            // The fallback always takes the cheapest plot, with no random pick.
                            if (fallback != 0) {
                                chosen = (Tile) ((Object[]) candidates.elementAt(0))[1];
                            } else {
                                // weighted random pick among the cheapest candidates
                                int top = candidates.size() * 30 / 100;
                                if (top <= 3) {
                                    top = Game.min(3, candidates.size());
                                }
                                int[] weights = new int[top];
                                int total = 0;
                                for (int i = 0; i < top; i++) {
                                    // Costs are clamped to 0 to 100, so weights run from 101 down
                                    // to 1 and every kept candidate has some chance; costs 10 and
                                    // 100 give weights 91 and 1.
                                    weights[i] = 101 - Game.clamp(((Integer) ((Object[]) candidates.elementAt(i))[0]).intValue(),
                                            0, 100);
                                    total = weights[i] + total;
                                }
                                int roll = Game.randomBelow(total);
                                int sum = 0;
                                for (int i = 0; i < top; i++) {
                                    sum += weights[i];
                                    if (roll < sum) {
                                        chosen = (Tile) ((Object[]) candidates.elementAt(i))[1];
                                        break pick;
                                    }
                                }
                                chosen = null;
                            }
                        } else {
                            chosen = null;
                        }
                    }
                    // Commits the choice only if the move can start; on failure the owner keeps
                    // the new plot but the unit reports no move.
                    if (chosen != null) {
                        releaseTile();
                        clearQueue();
                        owner = chosen.getUnit();
                        selectTile(map, owner.position.floor, owner.position.x, owner.position.y, 0);
                        if (tryMoveToTarget()) {
                            setState(0);
                            if (primaryTarget == 45) {
                                primaryTarget = -1;
                            }
                            moved = true;
                        } else {
                            moved = false;
                        }
                    } else {
                        moved = false;
                    }
                }
            }
        } else {
            // States 0 and 7 with cooldown3 set only drop the tile and queue and retry moving to
            // the current target.
            releaseTile();
            clearQueue();
            moved = tryMoveToTarget();
        }
        return moved;
    }

    private void rest() {
        // Queues action 20 alone, used to end the sequence for building 4.
        queue(new int[]{20});
    }

    /**
     * Shorthand for rate with the flag false.
     */
    public final int damageFrom(Unit2 plot) {
        return applyAttack(plot, false);
    }

    /**
     * Shorthand for calcDamage with the flag false.
     */
    public final int calcDamage(Building2 building, int x, int y) {
        return calcDamage(building, x, y, false);
    }

	/*
	 * Keeps one unit's position, state and combat counters. setPosition resets a ring buffer of recent
	 * positions and calls smooth, which averages the buffer into rounded integer draw coordinates in
	 * frameIndex2 and yOffset. setState resets per-state counters and sends a targetless state 4 or 5
	 * to state 19. In mode 1, entering state 4 applies one attack, guarded by flag bit 2. The static
	 * game supplies shared values, slots and AI handlers.
	 */

    // 对最近的位置取平均，得到取整后的坐标
    public final void smooth() {
        // The newest position is stored first, so the average always includes it; the count is
        // capped at the buffer length and the index wraps.
        weights[historyIndex][0] = posX;
        weights[historyIndex][1] = posY;
        dirty2++;
        if (dirty2 > weights.length) {
            dirty2 = weights.length;
        }
        historyIndex = ((historyIndex + 1) % weights.length);

        float sumX = 0;
        float sumY = 0;

        // Walks back from the newest entry: with length 4 and historyIndex now 1, i=0 reads
        // (1+4-0-1)%4=0, the slot just written.
        for (int i = 0; i < dirty2; ++i) {
            sumX += weights[(historyIndex + weights.length - i - 1) % weights.length][0];
            sumY += weights[(historyIndex + weights.length - i - 1) % weights.length][1];
        }

        if (dirty2 > 0) {
            sumX /= dirty2;
            sumY /= dirty2;
        }

        float maxDiff = 6;
        if (mode == 2) {
            maxDiff = 100;
        }

        // If the average lags the raw x by more than maxDiff (6, or 100 in mode 2), the raw x is
        // used; y gets half that limit, 3 normally.
        if (sumX - posX < -maxDiff || maxDiff < sumX - posX) {
            sumX = posX;
        }

        if (sumY - posY < -maxDiff / 2 || maxDiff / 2 < sumY - posY) {
            sumY = posY;
        }

        // (int) truncates toward zero, so this rounds half away from zero: 2.6 becomes 3.6 then 3,
        // and -2.5 becomes -3.5 then -3.
        float decSumX = sumX - (int) sumX;
        if (0.5f <= decSumX) {
            sumX += 1;
        }

        if (decSumX <= -0.5f) {
            sumX -= 1;
        }

        float decSumY = sumY - (int) sumY;
        if (0.5f <= decSumY) {
            sumY += 1;
        }

        if (decSumY <= -0.5f) {
            sumY -= 1;
        }

        frameIndex2 = (int) sumX;
        yOffset = (int) sumY;
    }

    public final void setPosition(float x, float y, int direction) {
        posX = x;
        posY = y;
        facing = direction;
        // Clearing the count drops old history, so the first average equals the new point exactly.
        historyIndex = 0;
        dirty2 = 0;
        smooth();
    }

    public final void setState(int newState) {
        age = 0;
        count2 = -1;
        if (newState == 3 || newState == 4 || newState == 5 || newState == 19) {
            cursor = 0;
            alpha = 0;
            lastStep = -1;
            lastRow = -1;
        }
        // Returns before state is assigned; state 19 never enters this branch, so the recursion
        // stops after one call.
        if ((newState == 4 || newState == 5) && target == null) {
            clearQueue();
            cooldown3 = -1;
            releaseTile();
            // 没有目标时改为状态19
            setState(19);
            return;
        }
        if (newState == 11) {
            game.vars.ints[61] = 0;
        }
        // For owner type 138, an empty queue gets a zero task, and a first task within 30 of the
        // type limit is zeroed. The cost slot is refreshed from row[5].
        if (newState == 3 && owner != null) {
            if (owner.type.typeId == 138) {
                if (owner.getQueueSize() == 0) {
                    owner.addTask(new int[]{0, 0});
                } else {
                    int task[] = (int[]) owner.taskQueue.firstElement();
                    Building2 ownerType = owner.type;
                    if (task[0] >= ownerType.duration - 30 && owner.owner != -1) {
                        task[1] = 0;
                        task[0] = 0;
                    }
                }
            }
            int slot;
            if (owner != this.target) {
                aggression++;
            }
            slot = game.getSlotValue(owner.type.typeId);
            if (slot != -1) {
                int row[] = findTypeRow(owner.type.typeId);
                if (row != null) {
                    costs[slot] = row[5];
                }
            }
        }
        if (newState == 4 || newState == 5) {
            aimIndex = -1;
            aggression = 0;
        }
        if (newState == 5) {
            clearQueue();
        }
        // Bit 2 stops the attack repeating until it is cleared; hasFlag(256) chooses -1 or 0 as
        // the hit's last argument.
        if (newState == 4 && mode == 1 && !kairo.android.util.Bits.has(flags, 2)) {
            Unit2 attacked = target;
            flags |= 2;
            flags = kairo.android.util.Bits.clear(flags, 256);
            if (attacked != null) {
                BuildingType targetType = getTarget();
                if (targetType.hasFlag(256)) {
                    game.aiStates[0].onAttack(attacked, this, 0, null, -1);
                }
                int power = applyAttack(attacked, false);
                queueToggle(20, true);
                playHurtAnim();
                queueToggle(20, true);
                if (targetType.hasFlag(256)) {
                    attacked.addHit(this, power, -1);
                    recordAttack(attacked, power, -1);
                } else {
                    attacked.addHit(this, power, 0);
                    recordAttack(attacked, power, 0);
                }
                attacked.type.timesAttacked++;
            }
        }
        // Assigned last, so all checks above still see the previous state.
        state = newState;
    }

	/*
	 * Builds the draw rows for one unit each frame. layoutItems writes sprite id, frame, ordering
	 * value and screen position into the rows of actionData, then stores the number of filled rows in
	 * actionCount. The route is chosen in this order: target kind 13, target kind 9, state 16, then a
	 * tile-based path. That last path either draws the building sprite (mode 2) or picks a sprite from
	 * the current action id and then from state. The static engine supplies sprite sets, item tables,
	 * clock and global values, and map supplies tiles, floors and the scroll offset. After the rows
	 * are built, the scroll is added, an anchor point is taken from the sprite layout, and an optional
	 * buff pair is placed at that anchor.
	 */
	/**
	 * layoutItems reads these public fields and writes actionData, anchorX/anchorY, health,
	 * hpCurrent/hpMax and actionCount from them.
	 */

    /**
     * getTarget() and map must be non-null, since both are read before any check. The result is
     * left in actionData rows 0 to actionCount-1.
     */
    public final void layoutItems(int screenX, int screenY) {
        BuildingType building = getTarget();
        // The origin is only recorded here; the rest of the method uses the parameters directly.
        this.hpCurrent = screenX;
        this.hpMax = screenY;

        // Kind 13 fills a fixed two-row set and returns early. Neither the map scroll, the anchor
        // nor the buff rows are applied on this path.
        if (building.kind == 13) {
            int[] entry = this.actionData[0];
            entry[1] = -1;
            entry[0] = 1;
            // Row 0 is lifted by layer2's pixel height, while the second row uses floor 0, so that
            // row stays at ground level however high the unit is.
            entry[5] = this.frameIndex2 + screenX;
            entry[6] = this.yOffset + screenY - CityMap.cellToPixel(this.layer2);
            entry[3] = 49;
            // The frame loops with age over menuBottom sprite 49's frame count.
            entry[4] = this.age % game.menuSprites.frames[49].getFrameCount();
            // The maximum int keeps this row at the top of the ordering values; the second row
            // uses a fixed 50000001.
            entry[2] = Integer.MAX_VALUE;
            for (int i = this.map.floors.length - 1; i > 0; i--) {
                Tile t2 = this.map.tileAt(i, this.posX, this.posY);
                if (t2 != null && !t2.isVacant() && t2.getType() != 10 && (!t2.hasOverlay() || t2.overlayId != -1)) {
                    break;
                }
            }
            // Row 1 starts as a copy of row 0, so slots not rewritten (such as slot 1) carry over.
            System.arraycopy(this.actionData[0], 0, this.actionData[1], 0,
                    this.actionData[0].length);
            int[] shadow = this.actionData[1];
            shadow[0] = 4;
            shadow[5] = this.frameIndex2 + screenX;
            shadow[6] = this.yOffset + screenY - CityMap.cellToPixel(0);
            shadow[3] = 96;
            shadow[4] = 0;
            shadow[2] = 50000001;
            // Exactly two rows are drawn for this kind.
            this.actionCount = 2;
            return;
        }

        int unitX = this.frameIndex2;
        int offsetY = this.yOffset;
        // buildingY is yOffset less evaluateCost(). It feeds row 0's y and the height passed to
        // the tile distance that becomes the ordering value.
        int buildingY = offsetY - evaluateCost();
        int[] entry = this.actionData[0];
        entry[1] = -1;
        entry[5] = unitX + screenX;
        entry[6] = buildingY + screenY - this.baseOffset;
        // Slot 0 is 1 on map 0 and 2 on every other map; the overlays below overwrite it with 4 or
        // 16.
        if (this.map.mapIndex == 0) {
            entry[0] = 1;
        } else {
            entry[0] = 2;
        }

        int drawIdx;

        // Kind 9 uses bodyFont sprite 10 in state 0 or 11 otherwise, with a near-maximum ordering
        // value. It adds a top-floor row when the highest floor has a tile at the unit's position.
        if (building.kind == 9) {
            int hpBlockY = CityMap.cellToPixel(this.layer2);
            int[] currentAction = peekQueue();
            // For action 67, slot 1 is compared with layer2 and slot 2 is a pixel amount. Below
            // slot 1, y decreases by the amount and hpBlockY grows; at or above it, the reverse.
            // For example, layer2 1 with {67, 2, 8} gives entry[6] minus 8.
            if (currentAction != null && currentAction[0] == 67) {
                if (this.layer2 < currentAction[1]) {
                    hpBlockY += currentAction[2];
                    entry[6] -= currentAction[2];
                } else {
                    hpBlockY -= currentAction[2];
                    entry[6] += currentAction[2];
                }
            }
            entry[2] = 2147483646;
            if (this.state == 0) {
                entry[3] = 10;
            } else {
                entry[3] = 11;
            }
            entry[4] = this.age % game.menuSprites.frames[entry[3]].getFrameCount();

            int topFloor = this.map.getHighestFloor();
            if (this.map.tileAt(topFloor, this.posX, this.posY) != null) {
                // The top-floor row copies row 0 before overriding slots, so its sprite set is
                // still decided by the copied slot 3 being replaced with 12.
                System.arraycopy(this.actionData[0], 0, this.actionData[1], 0,
                        this.actionData[0].length);
                this.actionData[1][1] = 0;
                this.actionData[1][0] = 16;
                this.actionData[1][5] = unitX + screenX;
                this.actionData[1][6] = offsetY - CityMap.cellToPixel(topFloor) + screenY - this.baseOffset;
                // 2147483646 minus one gives 2147483645, one below the body row.
                this.actionData[1][2]--;
                this.actionData[1][4] = 0;
                this.actionData[1][3] = 12;
                // Slot 8 falls by one for each pixel hpBlockY exceeds the top floor's height,
                // clamped to 0..255. A gap of 100 gives 155, a gap of 255 or more gives 0, and a
                // negative gap clamps to 255.
                this.actionData[1][8] = Game.clamp(255 - (hpBlockY - CityMap.cellToPixel(topFloor)) * 1, 0, 255);
                drawIdx = 2;
            } else {
                drawIdx = 1;
            }

        } else if (this.state == 16) {
            int[] currentAction = peekQueue();
            Tile t = this.map.tileAt(this.layer2, this.posX, this.posY);
            int anchorId = 1000000000 * this.map.mapIndex + 50000000 * this.layer2;
            if (t != null) {
                anchorId = t.getDistance(buildingY + CityMap.cellToPixel(this.layer2));
            }
            // With flag 1024, the formation unit's floor-change action moves this unit's y exactly
            // as action 67 moves its own.
            if (hasFlag(1024) && this.formation != null) {
                int[] groundAction = this.formation.peekQueue();
                if (groundAction != null && groundAction[0] == 67) {
                    if (this.formation.layer2 < groundAction[1]) {
                        entry[6] -= groundAction[2];
                    } else {
                        entry[6] += groundAction[2];
                    }
                }
            }
            // Action 69 moves y up by slot 2 and action 70 moves it down by slot 2.
            if (currentAction != null && (currentAction[0] == 69 || currentAction[0] == 70)) {
                boolean up = currentAction[0] == 69;
                if (up) {
                    entry[6] -= currentAction[2];
                } else {
                    entry[6] += currentAction[2];
                }
                // Without flag 512, going up with a floor above takes that tile's elevation plus
                // one. Going down, or going up from the top floor, adds one 50,000,000 band. Going
                // up with no tile above leaves the value unchanged.
                if (!hasFlag(512)) {
                    if (currentAction[0] == 69 && this.layer2 + 1 < this.map.floors.length) {
                        Tile above = this.map.tileAt(this.layer2 + 1, this.posX, this.posY);
                        if (above != null) {
                            anchorId = above.height + 1;
                        }
                    } else {
                        anchorId += 50000000;
                    }
                }
                entry[2] = anchorId;
                entry[3] = 58;
                // The frame advances only while going up: slot 3 is divided by itemTable[58][1],
                // then wrapped. For example, slot 3 of 12 with divisor 4 gives frame 3. Going down
                // shows frame 0.
                if (up) {
                    entry[4] = currentAction[3] / Game.itemTable[58][1]
                            % game.menuSprites.frames[58].getFrameCount();
                } else {
                    entry[4] = 0;
                }
                drawIdx = 1;
            } else {
                // With no climb action, the bare map-and-floor band is used without tile distance,
                // showing sprite 58 at frame 0.
                entry[2] = 1000000000 * this.map.mapIndex + 50000000 * this.layer2;
                entry[3] = 58;
                entry[4] = 0;
                drawIdx = 1;
            }

        } else {
            // No tile at the unit's floor and position means nothing is drawn this frame
            // (actionCount 0), and the anchor keeps its last value.
            Tile t = this.map.tileAt(this.layer2, this.posX, this.posY);
            if (t == null) {
                this.actionCount = 0;
                return;
            }
            entry[2] = t.getDistance(CityMap.cellToPixel(this.layer2) + buildingY);
            // Defaults are the walking sprite facing+5 with frame age; both may be replaced below,
            // and the frame is wrapped later.
            entry[3] = this.facing + 5;
            entry[4] = this.age;
            // For example, alignX 1, alignY 3 and layer2 3 give no bump, because layer2 equals the
            // larger value. With layer2 1, the ordering value rises by 25,000,000.
            if (t.getType() == 117 && !t.isUnitPart()
                    && (this.alignX >= this.alignY || this.alignY != this.layer2)
                    && (this.alignX <= this.alignY || this.alignX != this.layer2)) {
                entry[2] += 25000000;
            }

            // Mode 2 draws the building's spriteId from bodyFont at one frame per ten ticks, 100
            // above the tile value. A second row sits one below it, at frame 0, with its sprite
            // set by building.kind: 3 gives 1, 4 or 5 gives 4, 6 or 7 gives 7, 8 gives 9, and
            // other kinds keep spriteId. This path skips the later frame wrap.
            if (this.mode == 2) {
                entry[3] = building.spriteId;
                entry[4] = this.age / 10 % game.menuSprites.frames[entry[3]].getFrameCount();
                entry[2] += 100;
                System.arraycopy(this.actionData[0], 0, this.actionData[1], 0,
                        this.actionData[0].length);
                this.actionData[1][2] = entry[2] - 1;
                this.actionData[1][4] = 0;
                if (building.kind == 3) {
                    this.actionData[1][3] = 1;
                }
                if (building.kind == 4 || building.kind == 5) {
                    this.actionData[1][3] = 4;
                }
                if (building.kind == 6 || building.kind == 7) {
                    this.actionData[1][3] = 7;
                }
                if (building.kind == 8) {
                    this.actionData[1][3] = 9;
                }
                drawIdx = 2;
            } else {
                drawIdx = 1;
                // Any exception inside, such as an index outside a sprite or item table, is caught
                // below. Rows and drawIdx keep whatever was written before it.
                try {
                    if (this.facingDir != -1) {
                        entry[3] = this.facingDir;
                    } else {
                        int[] offset = null;
                        // The offset row comes from the owner's type.frames at animTimer. Every
                        // action case below adds its slots 5, 6 and 7 when it exists.
                        if (this.owner != null) {
                            Building2 type = this.owner.type;
                            if (this.animTimer < type.table[0].length) {
                                offset = type.table[0][this.animTimer];
                            }
                        }

                        int[] currentAction = peekQueue();
                        int actionId = -1;
                        int actionArg = 0;
                        if (currentAction != null) {
                            actionId = currentAction[0];
                            // An action with only one slot leaves actionArg at 0. actionArg is the
                            // tick counter most cases turn into a frame.
                            if (1 < currentAction.length) {
                                actionArg = currentAction[1];
                            }
                        }

                        // Each case sets sprite and frame from actionArg. Ids without a case fall
                        // through to the state checks in default, with actionId -1 when there is
                        // no current action.
                        switch (actionId) {
                            // Frame 1 for ticks 0 to 9 and frame 2 for 10 to 13, then alternating
                            // 4 and 5 every five ticks. actionArg 24 gives (10/5)%2+4 = 4, and 29
                            // gives 5.
                            case 34 -> {
                                entry[3] = this.facing + 13;
                                if (actionArg < 10) {
                                    entry[4] = 1;
                                } else if (actionArg < 14) {
                                    entry[4] = 2;
                                } else {
                                    entry[4] = (actionArg - 14) / 5 % 2 + 4;
                                }
                                // Cases 35, 36, 44 and 79 also copy slot 5 of the action into
                                // health.
                                this.health = currentAction[5];
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            // Frames 0, 1 and 2 change at ticks 15 and 40 on the facing-based set
                            // starting at 35.
                            case 35 -> {
                                entry[3] = this.facing + 35;
                                if (actionArg < 15) {
                                    entry[4] = 0;
                                } else if (actionArg < 40) {
                                    entry[4] = 1;
                                } else {
                                    entry[4] = 2;
                                }
                                this.health = currentAction[5];
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            // Fixed sprite 40 steps through frames 0 to 4 at ticks 5, 10, 20 and
                            // 40, then returns to 0 from tick 50.
                            case 36 -> {
                                entry[3] = 40;
                                if (actionArg < 5) {
                                    entry[4] = 0;
                                } else if (actionArg < 10) {
                                    entry[4] = 1;
                                } else if (actionArg < 20) {
                                    entry[4] = 2;
                                } else if (actionArg < 40) {
                                    entry[4] = 3;
                                } else if (actionArg < 50) {
                                    entry[4] = 4;
                                } else {
                                    entry[4] = 0;
                                }
                                this.health = currentAction[5];
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            case 37 -> {
                                entry[3] = 45;
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            // Frame 0, then 2 for ticks 6 to 9, 1 for 10 and 11, 2 again for 12 to
                            // 19, and 0 afterwards.
                            case 38 -> {
                                entry[3] = this.facing + 61;
                                if (actionArg < 6) {
                                    entry[4] = 0;
                                } else if (actionArg < 10) {
                                    entry[4] = 2;
                                } else if (actionArg < 12) {
                                    entry[4] = 1;
                                } else if (actionArg < 20) {
                                    entry[4] = 2;
                                } else {
                                    entry[4] = 0;
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            // Frames 5, 6 and 7 last one tick each, at ticks 70, 71 and 72; from
                            // tick 73 frame 8 holds.
                            case 39 -> {
                                entry[3] = 57;
                                if (actionArg < 10) {
                                    entry[4] = 0;
                                } else if (actionArg < 20) {
                                    entry[4] = 1;
                                } else if (actionArg < 35) {
                                    entry[4] = 0;
                                } else if (actionArg < 40) {
                                    entry[4] = 2;
                                } else if (actionArg < 45) {
                                    entry[4] = 3;
                                } else if (actionArg < 70) {
                                    entry[4] = 4;
                                } else if (actionArg < 71) {
                                    entry[4] = 5;
                                } else if (actionArg < 72) {
                                    entry[4] = 6;
                                } else if (actionArg < 73) {
                                    entry[4] = 7;
                                } else {
                                    entry[4] = 8;
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            // The frame tested here is age, from slot 4 above, not actionArg.
                            // During ages 30 to 35 the sprite turns forward one quarter every two
                            // ticks; during 66 to 71 it turns back; the frame becomes 0. For
                            // example, facing 3 at age 32 gives step 2 and (3+2)%4+5 = 6.
                            case 40 -> {
                                entry[3] = this.facing + 5;
                                int frame = entry[4];
                                if (30 <= frame && frame < 36) {
                                    int step = frame - 30;
                                    if (step < 2) {
                                        entry[3] = (this.facing + 1) % 4 + 5;
                                    } else if (step < 4) {
                                        entry[3] = (this.facing + 2) % 4 + 5;
                                    } else if (step < 6) {
                                        entry[3] = (this.facing + 3) % 4 + 5;
                                    }
                                    entry[4] = 0;
                                }
                                if (66 <= frame && frame < 72) {
                                    int step = frame - 66;
                                    if (step < 2) {
                                        entry[3] = (this.facing + 3) % 4 + 5;
                                    } else if (step < 4) {
                                        entry[3] = (this.facing + 2) % 4 + 5;
                                    } else if (step < 6) {
                                        entry[3] = (this.facing + 1) % 4 + 5;
                                    }
                                    entry[4] = 0;
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            case 41 -> {
                                entry[3] = this.facing + 5;
                                // Counts from tick 20 in cycles of 60. Three-tick windows at
                                // phases 0, 15, 30 and 45 keep the walking sprite; all other ticks
                                // show facing+21 frame 1. Slot 1 of 36 gives phase 16 (walking),
                                // and 40 gives phase 20.
                                int elapsed = currentAction[1] - 20;
                                int phase = elapsed % 60;
                                if (elapsed >= 0
                                        && phase != 0
                                        && phase != 1
                                        && phase != 2
                                        && phase != 45
                                        && phase != 46
                                        && phase != 47
                                        && phase != 15
                                        && phase != 16
                                        && phase != 17
                                        && phase != 30
                                        && phase != 31
                                        && phase != 32) {
                                    entry[3] = this.facing + 21;
                                    entry[4] = 1;
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            case 42 -> {
                                // Facings 0 and 1 use sprite 46, others 47. From tick 5, a 30-tick
                                // cycle shows frames 0 to 3 for two ticks each, frame 4 for phases
                                // 8 to 12, and 0 for the rest. Slot 1 of 12 gives phase 7, frame
                                // 3.
                                if (this.facing != 1 && this.facing != 0) {
                                    entry[3] = 47;
                                } else {
                                    entry[3] = 46;
                                }
                                int elapsed = currentAction[1] - 5;
                                entry[4] = 0;
                                if (elapsed >= 0) {
                                    int phase = elapsed % 30;
                                    if (phase < 2) {
                                        entry[4] = 0;
                                    } else if (phase < 4) {
                                        entry[4] = 1;
                                    } else if (phase < 6) {
                                        entry[4] = 2;
                                    } else if (phase < 8) {
                                        entry[4] = 3;
                                    } else if (phase < 13) {
                                        entry[4] = 4;
                                    } else {
                                        entry[4] = 0;
                                    }
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            case 43 -> {
                                if (this.facing != 1 && this.facing != 0) {
                                    entry[3] = 47;
                                } else {
                                    entry[3] = 46;
                                }
                                // Same frames over a 24-tick cycle starting at tick 8, or tick 20
                                // when workMode is 1. With workMode 1, actionArg 30 gives phase 10
                                // and frame 4. Before the start, the frame stays 0.
                                int elapsed = actionArg - 8;
                                if (this.assignedSlot == 1) {
                                    elapsed -= 12;
                                }
                                entry[4] = 0;
                                if (elapsed >= 0) {
                                    int phase = elapsed % 24;
                                    if (phase < 2) {
                                        entry[4] = 0;
                                    } else if (phase < 4) {
                                        entry[4] = 1;
                                    } else if (phase < 6) {
                                        entry[4] = 2;
                                    } else if (phase < 8) {
                                        entry[4] = 3;
                                    } else if (phase < 13) {
                                        entry[4] = 4;
                                    } else {
                                        entry[4] = 0;
                                    }
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            // Sprite 67 holds frame 2 to tick 17 and 3 to tick 35. It then steps 4
                            // to 9 every two ticks, holds 3 from tick 50, and ends on 2 from tick
                            // 60.
                            case 44 -> {
                                entry[3] = 67;
                                if (actionArg < 18) {
                                    entry[4] = 2;
                                } else if (actionArg < 36) {
                                    entry[4] = 3;
                                } else if (actionArg < 40) {
                                    entry[4] = 4;
                                } else if (actionArg < 42) {
                                    entry[4] = 5;
                                } else if (actionArg < 44) {
                                    entry[4] = 6;
                                } else if (actionArg < 46) {
                                    entry[4] = 7;
                                } else if (actionArg < 48) {
                                    entry[4] = 8;
                                } else if (actionArg < 50) {
                                    entry[4] = 9;
                                } else if (actionArg < 60) {
                                    entry[4] = 3;
                                } else {
                                    entry[4] = 2;
                                }
                                this.health = currentAction[5];
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            // Sprite 68 shows 1, then 2 from tick 5, back to 1 from 35, and 0 from
                            // 40.
                            case 45 -> {
                                entry[3] = 68;
                                if (actionArg < 5) {
                                    entry[4] = 1;
                                } else if (actionArg < 35) {
                                    entry[4] = 2;
                                } else if (actionArg < 40) {
                                    entry[4] = 1;
                                } else {
                                    entry[4] = 0;
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            case 46 -> {
                                entry[3] = 69;
                                // A non-positive actionArg stays on frame 0.
                                if (actionArg > 0) {
                                    if (actionArg < 5) {
                                        entry[4] = 1;
                                    } else if (actionArg < 10) {
                                        entry[4] = 2;
                                    } else {
                                        entry[4] = 0;
                                    }
                                } else {
                                    entry[4] = 0;
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            case 51 -> {
                                // Ticks 15 to 24 show facing+41 frame 1; all other ticks show
                                // facing+1 frame 0.
                                if (15 <= actionArg && actionArg < 25) {
                                    entry[3] = this.facing + 41;
                                    entry[4] = 1;
                                } else {
                                    entry[3] = this.facing + 1;
                                    entry[4] = 0;
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            case 52 -> {
                                // Ticks 1 to 7 and 35 to 44 show facing+41 frame 1; otherwise the
                                // walking sprite stays, at frame 0.
                                if (actionArg > 0 && actionArg < 8
                                        || 35 <= actionArg && actionArg < 45) {
                                    entry[3] = this.facing + 41;
                                    entry[4] = 1;
                                } else {
                                    entry[4] = 0;
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            // Uses the case-39 timing with sprite 71 up to tick 80. It then
                            // switches to sprite 73 with frames 0 and 1, and from tick 91
                            // alternates 2 and 3 every four ticks: tick 95 gives (4/4)%2+2 = 3.
                            case 74 -> {
                                entry[3] = 71;
                                if (actionArg < 10) {
                                    entry[4] = 0;
                                } else if (actionArg < 20) {
                                    entry[4] = 1;
                                } else if (actionArg < 35) {
                                    entry[4] = 0;
                                } else if (actionArg < 40) {
                                    entry[4] = 2;
                                } else if (actionArg < 45) {
                                    entry[4] = 3;
                                } else if (actionArg < 70) {
                                    entry[4] = 4;
                                } else if (actionArg < 71) {
                                    entry[4] = 5;
                                } else if (actionArg < 81) {
                                    entry[4] = 6;
                                } else {
                                    entry[3] = 73;
                                    if (actionArg < 86) {
                                        entry[4] = 0;
                                    } else if (actionArg < 91) {
                                        entry[4] = 1;
                                    } else {
                                        entry[4] = (actionArg - 91) / 4 % 2 + 2;
                                    }
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            case 75 -> {
                                entry[3] = 72;
                                if (actionArg < 5) {
                                    entry[4] = 0;
                                } else if (actionArg < 10) {
                                    entry[4] = 1;
                                } else {
                                    entry[4] = (actionArg - 10) / 4 % 2 + 2;
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    // Unlike other cases, the offset's y is applied three pixels
                                    // higher; case 78 does the same.
                                    entry[6] += offset[6] - 3;
                                    entry[2] += offset[7];
                                }
                            }
                            case 76 -> {
                                entry[3] = 73;
                                if (actionArg < 5) {
                                    entry[4] = 0;
                                } else if (actionArg < 10) {
                                    entry[4] = 1;
                                } else {
                                    entry[4] = (actionArg - 10) / 4 % 2 + 2;
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            // Slot 2 of the action bounds the end. Frame 0 shows for ticks below
                            // 10 and frame 3 from slot 2 minus 10 on; between, frames 1 and 2
                            // alternate every eight ticks. With slot 2 of 60, tick 26 gives
                            // (16/8)%2+1 = 1, and tick 55 gives 3.
                            case 77 -> {
                                entry[3] = 74;
                                if (actionArg < 10) {
                                    entry[4] = 0;
                                } else if (currentAction[2] - 10 <= actionArg) {
                                    entry[4] = 3;
                                } else {
                                    entry[4] = (actionArg - 10) / 8 % 2 + 1;
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            // Same timing as case 77 with sprite 75, plus the three-pixel lift.
                            case 78 -> {
                                entry[3] = 75;
                                if (actionArg < 10) {
                                    entry[4] = 0;
                                } else if (currentAction[2] - 10 <= actionArg) {
                                    entry[4] = 3;
                                } else {
                                    entry[4] = (actionArg - 10) / 8 % 2 + 1;
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6] - 3;
                                    entry[2] += offset[7];
                                }
                            }
                            case 79 -> {
                                entry[3] = 76;
                                if (actionArg < 10) {
                                    entry[4] = 0;
                                } else if (actionArg < 25) {
                                    entry[4] = 2;
                                } else if (actionArg < 45) {
                                    entry[4] = 3;
                                } else if (actionArg < 60) {
                                    entry[4] = 4;
                                } else if (actionArg < 75) {
                                    entry[4] = 5;
                                } else {
                                    entry[4] = 0;
                                }
                                this.health = currentAction[5];
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                                // A target building with frameId other than -1 adds a sprite-77
                                // row showing that frame, ordered one above the body.
                                if (building.frameId != -1) {
                                    System.arraycopy(this.actionData[0], 0, this.actionData[1], 0,
                                            this.actionData[0].length);
                                    this.actionData[1][0] = 4;
                                    this.actionData[1][2] = entry[2] + 1;
                                    this.actionData[1][3] = 77;
                                    this.actionData[1][4] = building.frameId;
                                    drawIdx = 2;
                                }
                            }
                            default -> {
                                // State 17 with nothing pending plays sprite 22 at age /
                                // itemTable[22][1].
                                if (this.state == 17 && this.pending.size() == 0) {
                                    entry[3] = 22;
                                    entry[4] = this.age / Game.itemTable[22][1]
                                            % game.menuSprites.frames[22].getFrameCount();
                                } else if (this.state == 13) {
                                    entry[3] = 24;
                                    entry[4] = this.age / Game.itemTable[24][1]
                                            % game.menuSprites.frames[24].getFrameCount();
                                } else if (this.state == 14) {
                                    entry[4] = 0;
                                    // State 14 shows sprite 24 only when global value 45 is 5, 6
                                    // or 7; otherwise the walking sprite stays at frame 0.
                                    int targetId = game.vars.ints[45];
                                    if (targetId == 7 || targetId == 5 || targetId == 6) {
                                        entry[3] = 24;
                                        entry[4] = this.age / Game.itemTable[24][1]
                                                % game.menuSprites.frames[24].getFrameCount();
                                    }
                                } else if (this.state == 12) {
                                    entry[4] = 0;
                                    // In mode 1, ages 0 to 9 and 30 to 39 flash sprite 43 frame 1.
                                    // Other modes flash sprite 41 frame 2 at ages 5 to 14 and 25
                                    // to 34, and switch to sprite 54 from age 43.
                                    if (this.mode == 1) {
                                        if (this.age >= 0 && this.age < 10) {
                                            entry[3] = 43;
                                            entry[4] = 1;
                                        }
                                        if (30 <= this.age && this.age < 40) {
                                            entry[3] = 43;
                                            entry[4] = 1;
                                        }
                                    } else {
                                        if (5 <= this.age && this.age < 15) {
                                            entry[3] = 41;
                                            entry[4] = 2;
                                        }
                                        if (25 <= this.age && this.age < 35) {
                                            entry[3] = 41;
                                            entry[4] = 2;
                                        }
                                        if (43 <= this.age) {
                                            entry[3] = 54;
                                            entry[4] = 0;
                                        }
                                        // Two windows add a sprite-86 row 6 pixels right and 12
                                        // up: ages 1 to 14 with frame 1, and 26 to 39 with frame
                                        // 0. They never overlap, so at most one row is added. Ages
                                        // 1 to 6 and 32 to 39 nudge it one pixel further right and
                                        // up.
                                        if (this.age > 0 && this.age < 15) {
                                            System.arraycopy(this.actionData[0], 0, this.actionData[1], 0,
                                                    this.actionData[0].length);
                                            this.actionData[1][0] = 4;
                                            this.actionData[1][5] += 6;
                                            this.actionData[1][6] -= 12;
                                            this.actionData[1][2] = entry[2] - 1;
                                            this.actionData[1][3] = 86;
                                            this.actionData[1][4] = 1;
                                            if (this.age < 7) {
                                                this.actionData[1][5]++;
                                                this.actionData[1][6]--;
                                            }
                                            drawIdx = 2;
                                        }
                                        if (25 < this.age && this.age < 40) {
                                            System.arraycopy(this.actionData[0], 0, this.actionData[drawIdx], 0,
                                                    this.actionData[0].length);
                                            this.actionData[drawIdx][0] = 4;
                                            this.actionData[drawIdx][5] += 6;
                                            this.actionData[drawIdx][6] -= 12;
                                            this.actionData[drawIdx][2] = entry[2] - 1;
                                            this.actionData[drawIdx][3] = 86;
                                            this.actionData[drawIdx][4] = 0;
                                            if (32 <= this.age) {
                                                this.actionData[drawIdx][5]++;
                                                this.actionData[drawIdx][6]--;
                                            }
                                            drawIdx++;
                                        }
                                    }
                                } else if (this.state == 4) {
                                    // The sprite base is slot 8 of the target layout. When
                                    // itemTable[base][2] is not -1, facing is added to it: 20 with
                                    // facing 2 gives 22. The frame is 0.
                                    if (this.target != null) {
                                        int[] targetFrame = this.target.type.table[0][0];
                                        int baseFrame = targetFrame[8];
                                        entry[3] = Game.itemTable[baseFrame][2] != -1
                                                ? Game.itemTable[baseFrame][2] + this.facing
                                                : baseFrame;
                                        entry[5] += targetFrame[5];
                                        entry[6] += targetFrame[6];
                                        entry[2] += targetFrame[7];
                                        entry[4] = 0;
                                    }
                                } else if ((this.state == 3 || actionId == 47) && this.owner != null) {
                                    Building2 type = this.owner.type;
                                    // The counter is cursor, or actionArg under action 47. The
                                    // kind overrides below are chosen before the division at the
                                    // frame line, so the divisor matches the final sprite.
                                    if (actionId != 47) {
                                        actionArg = this.cursor;
                                    }
                                    if (offset != null) {
                                        int baseFrame = offset[8];
                                        if (Game.itemTable[baseFrame][2] != -1) {
                                            baseFrame = Game.itemTable[baseFrame][2] + this.facing;
                                        }
                                        if (type.typeId == 136 && actionArg >= 8) {
                                            baseFrame = 39;
                                        }
                                        // For example, kind 66 with capacity 50 shows sprite 70
                                        // for counter values 5 to 39.
                                        if (type.typeId == 66 && 5 <= actionArg && actionArg < type.capacity - 10) {
                                            baseFrame = 70;
                                        }
                                        if (type.typeId == 55 && !building.isLocked() && !building.hasArmor()) {
                                            baseFrame = 55;
                                        }
                                        entry[3] = baseFrame;
                                        entry[5] += offset[5];
                                        entry[6] += offset[6];
                                        entry[2] += offset[7];
                                        entry[4] = actionArg / Game.itemTable[baseFrame][1];
                                        // These overrides come after the division and set their
                                        // own frame.
                                        if (type.typeId == 59 && hasFlag(2048)) {
                                            entry[3] = 68;
                                            entry[4] = 2;
                                        }
                                        // Counter 48 gives 48/6 = 8, even, so sprite 61 frame 2
                                        // shows; counter 54 gives 9, odd, and keeps the computed
                                        // sprite.
                                        if (type.typeId == 138 && 43 <= actionArg && actionArg < 180
                                                && actionArg / 6 % 2 == 0) {
                                            entry[3] = 61;
                                            entry[4] = 2;
                                        }
                                    }
                                    // Sprite 25 with a building frameId adds the same sprite-77
                                    // row as case 79.
                                    if (entry[3] == 25 && building.frameId != -1) {
                                        System.arraycopy(this.actionData[0], 0, this.actionData[1], 0,
                                                this.actionData[0].length);
                                        this.actionData[1][0] = 4;
                                        this.actionData[1][2] = entry[2] + 1;
                                        this.actionData[1][3] = 77;
                                        this.actionData[1][4] = building.frameId;
                                        drawIdx = 2;
                                    }
                                } else if (this.state == 5) {
                                    // Same base lookup as state 3, with no kind overrides. The
                                    // frame is cursor, or actionArg under action 47, divided by
                                    // the base's itemTable slot 1.
                                    int frame = this.cursor;
                                    if (actionId == 47) {
                                        frame = actionArg;
                                    }
                                    if (offset != null) {
                                        int baseFrame = offset[8];
                                        if (Game.itemTable[baseFrame][2] != -1) {
                                            baseFrame = Game.itemTable[baseFrame][2] + this.facing;
                                        }
                                        entry[3] = baseFrame;
                                        entry[5] += offset[5];
                                        entry[6] += offset[6];
                                        entry[2] += offset[7];
                                        entry[4] = frame / Game.itemTable[baseFrame][1];
                                    }
                                } else if (this.state == 19) {
                                    // From cursor 40, the unit freezes on sprite 10 for facings 0
                                    // and 1, or 11 otherwise, at frame 0.
                                    if (this.cursor >= 40) {
                                        entry[3] = 11;
                                        if (this.facing == 0 || this.facing == 1) {
                                            entry[3] = 10;
                                        }
                                        entry[4] = 0;
                                    }
                                } else if (this.state == 7) {
                                    entry[3] = 22;
                                    entry[4] = this.age / Game.itemTable[entry[3]][1];
                                } else if (this.state == 0 && !t.isUnitPart()) {
                                    int tileType = t.getType();
                                    if (tileType == 132) {
                                        Building2 building2 = t.getBuilding();
                                        // Both points go through engine.getOffsetPair. The box
                                        // spans width×44 by height×21 pixels ending at the tile
                                        // point, inset 15 pixels on each side horizontally, 4
                                        // pixels at the top and 8 at the bottom.
                                        int[] unitCoords = game.getOffsetPair((int) this.posX, (int) this.posY);
                                        int ux = unitCoords[0];
                                        int uy = unitCoords[1];

                                        int[] refCoord = game.getCellInfo(t.x, t.y);
                                        int[] tileBounds = game.getOffsetPair(refCoord[0] + 22, refCoord[1] + 21);

                                        int hx = building2.width * 44;
                                        int hy = building2.height * 21;

                                        if (Geometry.pointInRect(ux, uy, tileBounds[0] - hx + 15, tileBounds[1] - hy + 4,
                                                hx - 30, hy - 12)) {
                                            entry[3] = this.facing + 17;
                                            entry[4] = this.age / Game.itemTable[entry[3]][1];
                                        }
                                    } else if (tileType == 131) {
                                        int[] refCoord = game.getCellInfo(t.x, t.y);
                                        // The test is a radius of 12 around the point 22 right and
                                        // 1 up from the tile reference. dx 20 and dy 5 give
                                        // scaledDx 8 and 25+64 = 89 < 144, so the unit counts as
                                        // near.
                                        int dx = refCoord[0] + 22 - (int) this.posX;
                                        int dy = refCoord[1] - 1 - (int) this.posY;
                                        // squash the horizontal distance to the tile's aspect ratio
                                        int scaledDx = dx * 21 / 47;
                                        if (dy * dy + scaledDx * scaledDx < 144) {
                                            entry[3] = this.facing + 17;
                                            entry[4] = this.age / Game.itemTable[entry[3]][1];
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Every sprite picked above has its frame wrapped by menuBottom's frame count,
                    // so tick-derived frames past the end loop back.
                    entry[4] %= game.menuSprites.frames[entry[3]].getFrameCount();

                    // Only sprite 3 gets a copy of the body in the next row, ordered two higher,
                    // with the same sprite id.
                    if (3 <= entry[3] && entry[3] <= 3) {
                        System.arraycopy(this.actionData[0], 0, this.actionData[drawIdx], 0,
                                this.actionData[0].length);
                        this.actionData[drawIdx][2] = entry[2] + 2;
                        this.actionData[drawIdx][3] = entry[3] - 3 + 3;
                        drawIdx++;
                    }

                    // With flag 256, sprites 5 to 8 and 1 to 4 map to direction 0 to 3, which
                    // picks overlay sprite 67 to 70. Directions 2 and 3 are ordered two above the
                    // body, and 0 and 1 two below; other sprites get no overlay.
                    if (hasFlag(256)) {
                        int wpDir = -1;
                        if (5 <= entry[3] && entry[3] <= 8) {
                            wpDir = entry[3] - 5;
                        }
                        if (1 <= entry[3] && entry[3] <= 4) {
                            wpDir = entry[3] - 1;
                        }
                        if (wpDir != -1) {
                            System.arraycopy(this.actionData[0], 0, this.actionData[drawIdx], 0,
                                    this.actionData[0].length);
                            this.actionData[drawIdx][0] = 4;
                            if (wpDir != 2 && wpDir != 3) {
                                this.actionData[drawIdx][2] = entry[2] - 2;
                            } else {
                                this.actionData[drawIdx][2] = entry[2] + 2;
                            }
                            this.actionData[drawIdx][3] = wpDir + 67;
                            drawIdx++;
                        }
                    }

                    // This runs after every copy above, so overlay rows keep the unshifted id, and
                    // the frame was wrapped against the unshifted sprite's count.
                    if (building.kind == 2 && this.children != null && this.children.size() > 0) {
                        entry[3] += 25;
                    }
                } catch (Exception e) {
                    // Logs the target name, state and current action id (or -1) instead of
                    // propagating.
                    System.out.println(new StringBuilder().append(getTarget().name).append(":").append(this.state)
                            .append(",").append(peekQueue() != null ? peekQueue()[0] : -1).toString());
                }
            }
        }

        // The map's scroll offset applies to every row filled so far. Buff rows come later from
        // the anchor, which already includes it because it is derived from row 0.
        int[] scroll = this.map.getScrollBounds();
        for (int i = 0; i < drawIdx; i++) {
            this.actionData[i][5] += scroll[0];
            this.actionData[i][6] += scroll[1];
        }

        if (this.mode != 2) {
            // The anchor is the centre of the first layout part whose slot 1 is 0 or 1, relative
            // to the screen origin, then lifted by 6 and by the target's baseShift. entry[5] of
            // 120 with screenX 100, part x 4 and width 10 gives 120-100+4+5 = 29.
            int[][] layout = game.menuSprites.frames[entry[3]].getParts(entry[4]);
            for (int l = 0; l < layout.length; l++) {
                int[] part = layout[l];
                int partKind = part[1];
                if (partKind == 0 || partKind == 1) {
                    this.anchorX = entry[5] - screenX + part[6] + part[4] / 2;
                    this.anchorY = entry[6] - screenY + part[7] + part[5] / 2 - 6 - getTarget().baseShift;
                    break;
                }
            }
        }

        // The buff pair is placed from the anchor, 3 pixels lower, not from row 0. Its first row
        // shows sprite 105 with frame equal to facing, ordered one above the body.
        if (this.buff != null && this.buff[1] != -1) {
            System.arraycopy(this.actionData[0], 0, this.actionData[drawIdx], 0,
                    this.actionData[0].length);
            this.actionData[drawIdx][0] = 4;
            this.actionData[drawIdx][2] = entry[2] + 1;
            this.actionData[drawIdx][3] = 105;
            this.actionData[drawIdx][4] = this.facing;
            this.actionData[drawIdx][5] = this.anchorX + screenX;
            this.actionData[drawIdx][6] = this.anchorY + screenY + 3;
            drawIdx++;
            // The second row copies the first, orders one higher, and shows sprite 106 at
            // clock.seed wrapped by iconDrawer's frame count, so all buffed units share that
            // frame.
            System.arraycopy(this.actionData[drawIdx - 1], 0, this.actionData[drawIdx], 0,
                    this.actionData[drawIdx].length);
            this.actionData[drawIdx][2]++;
            this.actionData[drawIdx][3] = 106;
            this.actionData[drawIdx][4] = game.clock.seed
                    % game.menuSprites.frames[106].getFrameCount();
            drawIdx++;
        }
        // The final count of filled rows, including any overlay and buff rows.
        this.actionCount = drawIdx;
    }

	/*
	 * Holds the mutable state of one game unit: position, timers, combat values, references to other
	 * entities and a queue of pending commands, and turns that state to and from a binary stream. The
	 * queue helpers pack small int arrays and pass them to queue, while requestTarget keeps two target
	 * slots that expire when their counters reach their limits. save writes every value in a fixed
	 * order and width, and load reads the same sequence back. load resolves indices through the shared
	 * engine and ends by calling resetPath and setPosition, so those run only after every field is
	 * restored.
	 */

	/**
	 * The record is 0 followed by the three coordinates.
	 */
	public final void queueMove(int x, int y, int z) {
		queue(new int[] { 0, x, y, z });
	}
	// Expired requests are cleared before a new one is compared against them.
	public final void requestTarget(int id, int lim, boolean level) {
		// phase and phaseLimit govern altTarget, and cooldown2 and limit govern secondTarget; for
		// example phase 5 with phaseLimit 5 resets altTarget to -1, so whatever compareLevels
		// accepts against -1 takes the slot.
		if(phase >= phaseLimit) {
			altTarget = -1;
		}
		if (cooldown2 >= limit) {
			primaryTarget = -1;
		}
		// level picks the slot; a winning id restarts that slot's counter at 0 with lim as its new
		// limit, and the second slot also zeroes lockDelay.
		if (level) {
			if (game.compareLevels(id, altTarget)) {
				altTarget = id;
				phaseLimit = lim;
				phase = 0;
			}
		} else {
			if (game.compareLevels(id, primaryTarget)) {
				primaryTarget = id;
				limit = lim;
				cooldown2 = 0;
				lockDelay = 0;
			}
		}
	}
	/**
	 * The record is 5, the action, then a fixed 1.
	 */
	public final void queueAction(int action) {
		queue(new int[]{5, action, 1});
	}
	public final void queueSignal(int signal, int delay) {
		queue(new int[]{68, signal, 9});
	}
	public final void queueEvent(int eventid, int flagkey, int flagvalue) {
		queueMoveTo(5, flagkey, flagvalue, 0, -1);
	}
	public final void queueToggle(int state, boolean recurse) {
		// recurse is stored as 1 or 0 in the third element.
		queue(new int[] {7, state, recurse ? 1 : 0});
	}
	public final void selectTile(CityMap map, int x, int y, int z, int dir) {
		// The first index picks the floor, then z and y pick the tile, in that order.
		Tile tile = map.floors[x].tiles[z][y];
		// A missing tile leaves the whole previous selection, including cooldown3 and building,
		// untouched.
		if (tile != null) {
			this.cooldown3 = 0;
			this.layer = map.mapIndex;
			this.cellX = x;
			this.cellY = y;
			this.cellZ = z;
			this.building = tile.getBuilding();
		}
	}
	
	public final void load(InputStream in) {
		// The map is chosen by a byte index into engine.layers, so that array must already be
		// filled.
		map = game.maps[StreamIO.readByte(in)];
		bonus2 = StreamIO.readInt(in);
		kind = StreamIO.readShort(in);
		mode = StreamIO.readByte(in);
		frameIndex = StreamIO.readByte(in);
		count = StreamIO.readByte(in);
		posX = StreamIO.readFloat(in);
		posY = StreamIO.readFloat(in);
		baseOffset = StreamIO.readByte(in);
		layer2 = StreamIO.readByte(in);
		velX = StreamIO.readFloat(in);
		velY = StreamIO.readFloat(in);
		facing = StreamIO.readByte(in);
		age = StreamIO.readInt(in);
		flags = StreamIO.readInt(in);
		aimIndex = StreamIO.readInt(in);
		count2 = StreamIO.readInt(in);
		actionState = StreamIO.readInt(in);
		fadeTimer = StreamIO.readInt(in);
		intellect = StreamIO.readInt(in);
		attackRange = StreamIO.readInt(in);
		delay = StreamIO.readInt(in);
		armor = StreamIO.readShort(in);
		alignX = StreamIO.readByte(in);
		alignY = StreamIO.readByte(in);
		aggression = StreamIO.readByte(in);
		timer = StreamIO.readByte(in);

		accuracy = StreamIO.readByte(in);
		velocity = StreamIO.readShort(in);
		fatigue = StreamIO.readShort(in);
		animTimer = StreamIO.readInt(in);

		health = StreamIO.readInt(in);
		anchor = StreamIO.readInt(in);
		bonusTimer = StreamIO.readInt(in);
		// Entity references: map index, then element index when present
		auraIndex = StreamIO.readByte(in);
		if (auraIndex != -1) {
			auraValue = StreamIO.readShort(in);
		}
		aMapIndex = StreamIO.readByte(in);
		if (aMapIndex != -1) {
			aElemIndex = StreamIO.readShort(in);
		}
		bMapIndex = StreamIO.readByte(in);
		if (bMapIndex != -1) {
			bElemIndex = StreamIO.readShort(in);
		}
		cMapIndex = StreamIO.readByte(in);
		if (cMapIndex != -1) {
			cElemIndex = StreamIO.readShort(in);
		}
		alpha = StreamIO.readShort(in);
		cursor = StreamIO.readShort(in);
		state = StreamIO.readByte(in);
		actionType = StreamIO.readByte(in);
		tileX = StreamIO.readByte(in);
		tileY = StreamIO.readByte(in);
		actionTime = StreamIO.readShort(in);
		actionKind = StreamIO.readByte(in);
		actionArg1 = StreamIO.readByte(in);
		assignedSlot = StreamIO.readByte(in);
		actionArg2 = StreamIO.readByte(in);
		actionCount = StreamIO.readByte(in);
		cooldown = StreamIO.readByte(in);

		energy = StreamIO.readInt(in);
		bonus = StreamIO.readInt(in);
		faction = StreamIO.readShort(in);
		height = StreamIO.readInt(in);
		
		cooldown3 = StreamIO.readByte(in);
		
		layer = StreamIO.readByte(in);
		cellX = StreamIO.readByte(in);
		cellY = StreamIO.readByte(in);
		cellZ = StreamIO.readByte(in);
		// -1 stands for no building; any other value indexes engine.units directly, matching the
		// building id that save writes.
		short line = StreamIO.readShort(in);
		if (line == -1) {
			building = null;
		} else {
			building = game.facilities[line];
		}
		
		// This int slot is the one save fills with home's index in layer 0, and the next int holds
		// formation's index in activeUnits.
		aoElemIndex = StreamIO.readInt(in);
		
		critChance = StreamIO.readInt(in);
		
		historyHead = StreamIO.readByte(in);
		historyCount = StreamIO.readByte(in);
		// The row count comes from one signed byte, so at most 127 rows can be restored.
		history = new int[StreamIO.readByte(in)][5];
		for (int i = 0; i < history.length; i++) {
			history[i][0] = StreamIO.readByte(in);
			history[i][1] = StreamIO.readByte(in);
			history[i][2] = StreamIO.readInt(in);
			history[i][3] = StreamIO.readInt(in);
			history[i][4] = StreamIO.readByte(in);
		}
		
		// This slot carries the leader index that save writes.
		counter = StreamIO.readInt(in);
		
		flagSet = StreamIO.readByte(in);
		
		// The count and ints here are the children count and their activeUnits indices written by
		// save.
		followerRefs = new int[StreamIO.readByte(in)];
		for (int i = 0; i < followerRefs.length; i++) {
			followerRefs[i] = StreamIO.readInt(in);
		}
		
		attributes = null;
		// A length of 0 or less leaves attributes null.
		int attrLength = StreamIO.readByte(in);
		if (attrLength > 0) {
			attributes = new int[attrLength];
			for (int i = 0; i < attributes.length; i++) {
				attributes[i] = StreamIO.readInt(in);
			}
		}
		buff = null;
		if (StreamIO.readByte(in) == 1) {
			buff = new int[4];
			for (int i = 0; i < buff.length; i++) {
				buff[i] = StreamIO.readInt(in);
			}
		}
		
		// The log is rebuilt from scratch, discarding any entries already held.
		this.attackLog = new Vector();
		int count = StreamIO.readInt(in);
		for (int i = 0; i < count; i++) {
			Object[] entry = new Object[2];
			int index = StreamIO.readShort(in);
			// Names are stored as indices into engine.extraRecords, so that vector must hold the
			// same strings in the same order as when the data was saved.
			entry[0] = (String) game.extraRecords.elementAt(index);
			// Exactly three ints are read per entry, so every saved entry must carry three values.
			int[] values = new int[3];
			for (int j = 0; j < values.length; j++) {
				values[j] = StreamIO.readInt(in);
			}
			entry[1] = values;
			attackLog.addElement(entry);
		}
		
		byte passive = StreamIO.readByte(in);
		costs = new int[passive];
		for (int i = 0; i < costs.length && i < passive; i++) {
			costs[i] = StreamIO.readByte(in);
		}

		// pending is read by Game.readIntArrays, the counterpart of writeIntArrays at the end of
		// save.
		pending = Game.readIntArrays(in);
		// Path and position are reset last, so they see the fully restored posX, posY and facing.
		resetPath();
		setPosition(posX, posY, facing);
	}

	public final void save(OutputStream out) throws IOException {
		// map must be non-null, and its mapIndex must fit in a byte.
		StreamIO.writeByte(out, (byte)map.mapIndex);
		StreamIO.writeInt(out, bonus2);
		StreamIO.writeShort(out, (short)kind);
		StreamIO.writeByte(out, (byte)mode);
		StreamIO.writeByte(out, (byte)frameIndex);
		StreamIO.writeByte(out, (byte)count);
		StreamIO.writeFloat(out, posX);
		StreamIO.writeFloat(out, posY);
		StreamIO.writeByte(out, (byte)baseOffset);
		StreamIO.writeByte(out, (byte)layer2);
		StreamIO.writeFloat(out, velX);
		StreamIO.writeFloat(out, velY);
		StreamIO.writeByte(out, (byte)facing);
		StreamIO.writeInt(out, age);
		StreamIO.writeInt(out, flags);
		StreamIO.writeInt(out, aimIndex);
		StreamIO.writeInt(out, count2);
		StreamIO.writeInt(out, actionState);
		StreamIO.writeInt(out, fadeTimer);
		StreamIO.writeInt(out, intellect);
		StreamIO.writeInt(out, attackRange);
		StreamIO.writeInt(out, delay);
		StreamIO.writeShort(out, (short)armor);
		StreamIO.writeByte(out, (byte)alignX);
		StreamIO.writeByte(out, (byte)alignY);
		StreamIO.writeByte(out, (byte)aggression);
		StreamIO.writeByte(out, (byte)timer);

		StreamIO.writeByte(out, (byte)accuracy);
		StreamIO.writeShort(out, (short)this.velocity);
		StreamIO.writeShort(out, (short)this.fatigue);
		StreamIO.writeInt(out, animTimer);
		StreamIO.writeInt(out, health);
		StreamIO.writeInt(out, anchor);
		StreamIO.writeInt(out, bonusTimer);
		
		// Entity references: map index, then element index when present
		StreamIO.writeByte(out, (byte)(target == null ? -1 : target.map.mapIndex));
		if (target != null) {
			StreamIO.writeShort(out, (short)target.map.units.indexOf(target));
		}
		StreamIO.writeByte(out, (byte)(attackState == null ? -1 : attackState.map.mapIndex));
		if (attackState != null) {
			StreamIO.writeShort(out, (short)attackState.map.units.indexOf(attackState));
		}
		StreamIO.writeByte(out, (byte)(owner == null ? -1 : owner.map.mapIndex));
		if (owner != null) {
			StreamIO.writeShort(out, (short)owner.map.units.indexOf(owner));
		}
		StreamIO.writeByte(out, (byte)(alternate == null ? -1 : alternate.map.mapIndex));
		if (alternate != null) {
			StreamIO.writeShort(out, (short)alternate.map.units.indexOf(alternate));
		}
		
		StreamIO.writeShort(out, (short)alpha);
		StreamIO.writeShort(out, (short)cursor);
		StreamIO.writeByte(out, (byte)state);
		StreamIO.writeByte(out, (byte)actionType);
		StreamIO.writeByte(out, (byte)tileX);
		StreamIO.writeByte(out, (byte)tileY);
		StreamIO.writeShort(out, (short)actionTime);
		StreamIO.writeByte(out, (byte)actionKind);
		StreamIO.writeByte(out, (byte)actionArg1);
		StreamIO.writeByte(out, (byte)assignedSlot);
		StreamIO.writeByte(out, (byte)actionArg2);
		StreamIO.writeByte(out, (byte)actionCount);
		StreamIO.writeByte(out, (byte)cooldown);
		StreamIO.writeInt(out, energy);
		StreamIO.writeInt(out, bonus);
		StreamIO.writeShort(out, (short)faction);
		StreamIO.writeInt(out, height);
		
		StreamIO.writeByte(out, (byte)cooldown3);
		StreamIO.writeByte(out, (byte)layer);
		StreamIO.writeByte(out, (byte)cellX);
		StreamIO.writeByte(out, (byte)cellY);
		StreamIO.writeByte(out, (byte)cellZ);
		// building.id is written so that load can look it up as an index into engine.units.
		StreamIO.writeShort(out, (short)((building == null) ? -1 : building.typeId));
		// Home is looked up in layer 0 only, whatever map it belongs to.
		StreamIO.writeInt(out, game.maps[0].units.indexOf(home));
		StreamIO.writeInt(out, game.activeUnits.indexOf(formation));
		StreamIO.writeByte(out, (byte)this.historyHead);
		StreamIO.writeByte(out, (byte)this.historyCount);
		// A null history is written as a zero count, which load turns into an empty array rather
		// than null.
		StreamIO.writeByte(out, (byte)(history == null ? 0 : history.length));
		if (history != null) {
			for (int i = 0; i < history.length; i++) {
				StreamIO.writeByte(out, (byte)history[i][0]);
				StreamIO.writeByte(out, (byte)history[i][1]);
				StreamIO.writeInt(out, history[i][2]);
				StreamIO.writeInt(out, history[i][3]);
				StreamIO.writeByte(out, (byte)history[i][4]);
			}
		}
		
		StreamIO.writeInt(out, game.activeUnits.indexOf(leader));
		StreamIO.writeByte(out, (byte)flagSet);
		// A null children vector writes a count of 0; the count is one byte, so more than 127
		// children cannot be read back.
		StreamIO.writeByte(out, (byte)(children == null ? 0 : children.size()));
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				Unit child = (Unit)children.elementAt(i);
				StreamIO.writeInt(out, game.activeUnits.indexOf(child));
			}
		}
	
		if (attributes == null) {
			StreamIO.writeByte(out, (byte)0);
		} else {
			StreamIO.writeByte(out, (byte)attributes.length);
			for (int i = 0; i < attributes.length; i++) {
				StreamIO.writeInt(out, attributes[i]);
			}
		}
		StreamIO.writeByte(out, (byte)(buff == null ? 0 : 1));
		if (buff != null) {
			for (int i = 0; i < buff.length; i++) {
				StreamIO.writeInt(out, buff[i]);
			}
		}
		
		// attackLog must be non-null; load always leaves it as a vector.
		StreamIO.writeInt(out, attackLog.size());
		for (int i = 0; i < attackLog.size(); i++) {
			Object[] entry = (Object[]) attackLog.elementAt(i);
			int[] values = (int[]) entry[1];
			String name = (String) entry[0];
			// An unknown name is appended to extraRecords and takes the last index, e.g. a size of
			// 4 after appending gives index 3.
			int index = game.extraRecords.indexOf(name);
			if (index == -1) {
				game.extraRecords.addElement(name);
				index = game.extraRecords.size() - 1;
			}
			StreamIO.writeShort(out, (short) index);
			for (int j = 0; j < values.length; j++) {
				StreamIO.writeInt(out, values[j]);
			}
		}
		
		// costs must be non-null, and its length must fit in one signed byte.
		StreamIO.writeByte(out, (byte)costs.length);
		for (int i = 0; i < costs.length; i++) {
			StreamIO.writeByte(out, (byte)costs[i]);
		}
		
		Game.writeIntArrays(out, pending);
	}

	/*
	 * Advances one map unit by one tick. update() runs timers, prunes followers and stops a step that
	 * would close in on another unit. It then moves along the leader's trail, advances the animation
	 * age by state, picks a facing from the step, applies it and pays out a pending timer amount. The
	 * static engine and the current map are shared by all units, and their object lists must change
	 * together whenever a unit changes maps. The velocity is used up and zeroed on every call, so
	 * callers set it before update().
	 */
	
	public final boolean update() {
		
		facingDir = -1;
		
		// drop children that no longer follow this unit
		if (mode == 1) {
			if (children != null && children.size() > 0) {
				// Walks backwards so that removing an entry does not skip the next one. The size
				// is checked again because removals shrink the vector.
				for (int j = children.size() - 1 ; j >= 0 ; j--) {
					if (j < children.size()) {
						Unit s = (Unit)children.elementAt(j);
						if (s.leader != this) {
							children.removeElement(s);
						}
					}
				}
				// With no followers left, the recorded trail is dropped.
				if (children.size() == 0) {
					history = null;
				}
			}
		}
		
		// While anchor is 1, bonusTimer counts up to 600 ticks. Setting anchor to -1 then stops
		// the count.
		if (anchor == 1) {
			bonusTimer++;
			if (bonusTimer >= 10 * 60) {
				anchor = -1;
			}
		}
		
		BuildingType b = getTarget();
		
		// lockDelay is used up first, then lockCount rises once per tick until it reaches limit.
		// For example, lockDelay 3, limit 2 and lockCount 0 give three waiting ticks and then
		// clear lockTarget on the fifth tick.
		if (primaryTarget != -1) {
			if (lockDelay-- > 0) {
			} else {
				if (++cooldown2 >= limit) {
					primaryTarget = -1;
				}
			}
		}
		
		// A fadeTimer of -1 means actionState never fades by itself.
		if (actionState != 0 && fadeTimer != -1) {
			if (--fadeTimer <= 0) {
				actionState = 0;
				fadeTimer = -1;
			}
		}
		
		if (b.hasFlag(256) && game.phase == 3) {
			if (cooldown > 0) {
				if (map.mapIndex == 0) {
					if (leader == null) {
						// The divisor is 3600, so this holds only once getCurrentIndex() is at
						// least 28800.
						if (7 < game.getGameSeconds() / (5 * 60 * 12)) {
							if (home == null) {
								if (leader == null) {
									if (owner == null || owner.type.typeId != 143) {
										flags |= 1 << 7;
									}
								}
							}
						}
					}
				}
			}
		}
		
		if (state == 13) {
			age++;
		}
		
		// When runOrders() fails, movement, age, facing and timer payout are all skipped for this
		// tick.
		if (!runOrders()) {
			return false;
		}
		
		// While in state 3 with one of these owner types, bit 0 is set again every tick. After
		// that, it lasts until actionTimer runs down from 20.
		if (state == 3) {
			if (owner != null) {
				Unit2 u = owner;
				if (u != null) {
					int ability = u.type.typeId;
					flags = Bits.clear(flags, 1);
					
					actionTimer = 0;
					
					if (ability == 134 || ability == 132 || ability == 131) {
						flags |= 1 << 0;
						actionTimer = 20;
					}
				}
			}
		}
		if (--actionTimer <= 0) {
			flags = Bits.clear(flags, 1);
			actionTimer = 0;
		}
		
		// cancel a move that would walk into another unit
		if (mode == 2 && (velX != 0 || velY != 0)) {
			int[] v = game.getOffsetPair((int)posX, (int)posY);
			int x = v[0];
			int y = v[1];
			int[] v2 = game.getOffsetPair((int)velX, (int)velY);
			int vX = v2[0];
			int vY = v2[1];
			int layer = map.currentFloorIndex();
			for (int i = 0 ; i < map.typeBuckets[2].size() ; i++) {
				Unit s = (Unit)map.typeBuckets[2].elementAt(i);
				if (s != this) {
					boolean yes = s.state != 11;
					
					if (s.state == 1 || s.state == 18) {
						yes = false;
					}
					
					if ((layer2 != layer && s.layer2 != layer) || layer2 == s.layer2) {
						if (yes) {
							
							int[] w = game.getOffsetPair((int)s.posX, (int)s.posY);
							int xx = w[0];
							int yy = w[1];
							
							if (x + vX <= xx + 44 && y + vY <= yy + 52 && x + vX + 44 >= xx && y + vY + 52 >= yy) {
								if ((y + vY - yy) * (y + vY - yy) + (x + vX - xx) * (x + vX - xx)< (x - xx) * (x - xx) + (y - yy) * (y - yy)) {
									velX = 0;
									velY = 0;
									break;
								}
							}
						}
					}
				}
			}
			
		}
		// follow the leader's recorded trail
		if (leader != null && hasFlag(1 << 6)) {
			if (leader.history != null && leader.history.length > 0) {
				// The follower reads the entry n steps behind the leader. With flagSet 1, n is 12.
				// A head of 2 and a length of 32 give offset (2-12+32)%32 = 22.
				int n = (flagSet + 1) * 6;
				if (n < leader.historyCount) {
					int offset = (leader.historyHead - n + leader.history.length) % leader.history.length;
					int []v = leader.history[offset];
					// A map or layer change makes the follower jump. A map change also moves it
					// between the mapObjects and typeBuckets[mode] lists.
					if (map.mapIndex != v[0] || layer2 != v[1]) {
						layer2 = v[1];
						posX = v[2];
						posY = v[3];
						if (map.mapIndex != v[0]) {
							map.mapObjects.removeElement(this);
							map.typeBuckets[mode].removeElement(this);
							map = game.maps[v[0]];
							map.mapObjects.addElement(this);
							map.typeBuckets[mode].addElement(this);
							dirty2 = 0;
							smooth();
						}
					} else {
						// The step is clamped to 1.5 times getMoveSpeed(). For example, a gap of
						// (6,8) with a clamped speed of 3 becomes (1.8, 2.4).
						velX = v[2] - (int)posX;
						velY = v[3] - (int)posY;
						float speed = getMoveSpeed() * (3f / 2f);
						if (speed * speed < velX * velX + velY * velY) {
							Vector3 v2 = new Vector3(velX, 0, velY);
							if (v2.x == 0 && v2.y == 0 && v2.z == 0) {
								throw new ArithmeticException();
							}
							float length = MathUtil.sqrt(v2.x * v2.x + v2.y * v2.y + v2.z * v2.z);
							if (length != 0) {
								v2.x /= length;
								v2.y /= length;
								v2.z /= length;
							}
							velX = speed * v2.x;
							velY = speed * v2.z;	
						}
					}
				}
			}
		}
		
		if (state == 0) {
			if (kind == 9) {
				// Age wraps at 2^30-1 instead of overflowing.
				age = (age + 1) % 1073741823;
			} else {
				if (velX != 0  || velY != 0) {
					age = (age + 1) % 1073741823;
				}
			}
		} else if (state == 15) {
			age = (age + 1) % 1073741823;
		} else if (state == 2) {
			age = 0;
		} else if (state == 12) {
			age++;
			
			// The target is released when age reaches exactly 30. With progress.values[80] > 0,
			// age can rise twice per tick, so the check repeats after the second step.
			if (mode == 1) {
				if (age == 30) {
					if (target != null) {
						target.ageTicks = 0;
						target.map.updateUnitIndex(target);
					}
				}
			}
			
			if (game.vars.ints[80] > 0) {
				age++;
				if (mode == 1) {
					if (age == 30) {
						if (target != null) {
							target.ageTicks = 0;
							target.map.updateUnitIndex(target);
						}
					}
				}
			}
			if (game.vars.ints[80] >= 2) {
				if (20 <= age && age < 40) {
					age += 20;
				}
			}
		} else if (state == 3) {
			if (owner != null) {
				age++;
			} else {
				age = 0;
			}
		} else if (state == 13) {
			// already advanced above
		} else if (state == 14) {
			age++;
		} else if (state == 7) {
			age++;
		} else if (state == 17) {
			age++;
		} else {
			age = 0;
		}
		
		// pick the facing from the movement on the isometric grid
		if (velX != 0  || velY != 0) {
			// Turns the step into grid axes. For example, (1,0) gives fx=1 and fy=-0.5, so facing
			// is 1. A tie keeps the old facing.
			float fx = velX + velY * 22.0F / 11.0F;
			float fy = velY - velX * 11.0F / 22.0F;
			
			float afx = (fx >= 0) ? (fx) : (-fx);
			float afy = (fy >= 0) ? (fy) : (-fy);
			if (afx > afy) {
				if (fx < 0) {
					facing = 3;
				} else {
					facing = 1;
				}
			} else if (afx < afy) {
				if (fy < 0) {
					facing = 0;
				} else {
					facing = 2;
				}
			}
		}
		
		Tile t1 = map.tileAt(layer2, posX, posY);
		posX += velX;
		posY += velY;
		// The drawn point follows the step, averaged over the last positions.
		smooth();
		// Kind 9 carries children that have bit 10 set by the same step.
		if (kind == 9) {
			if (children != null) {
				for (int i = 0 ; i < children.size() ; i++) {
					Unit s = (Unit)children.elementAt(i);
					if (s.hasFlag(1 << 10)) {
						s.posX += velX;
						s.posY += velY;
					}
				}
			}
		}
		if (children != null) {
			if (velX != 0 || velY != 0) {
				recordHistory();
			}
		}
		Tile t2 = map.tileAt(layer2, posX, posY);
		
		// In mode 1, stepping into a different tile of type 1 grants that tile's value.
		if (mode == 1 && t2 != t1 && t2 != null && t2.getType() == 1) {
			addExperience(t2.getBuilding().value);
		}
		
		velX = 0;
		velY = 0;
		
		// pay out the pending timer amount in steps
		if (accuracy > 0) {
			accuracy++;
			if (accuracy >= 21) {
				if (timer != 0) {
					int n = timer / 5;
					if (n == 0) {
						if (timer > 0) {
							n = Game.min(1, timer);
						}
						if (timer < 0) {
							n = Game.max(-1, timer);
						}
					}
					timer -= n;
					
					accuracy = 20;
					delay = Game.max(delay + n, 0);
					
					// If the level is 100 or more, velocity is capped. Otherwise reaching
					// maxVelocity triggers the flash and the reward and drops the rest of the
					// timer.
					if (b.hasGauge()) {
						velocity = Game.max(n + velocity, 0);
						if (b.level >= 100) {
							velocity = Game.min(velocity, fatigue);
						} else {
							if (velocity >= fatigue) {
								game.queueFlash(this);
								game.grantReward(this);
								timer = 0;
							}
						}
					}
				}
			}
			if (accuracy >= 40) {
				accuracy = 0;
			}
		}
		
		if (cellTrackMode != -1) {
			int x = (int)posX;
			int y = (int)posY;
			
			int []c = map.pixelToCell(x, y);
			
			if (knockback == null) {
				knockback = new int[]{c[0], c[1]};
			}
			
			// Only one coordinate changes per tick, the column before the row.
			if (c[0] != knockback[0]) {
				knockback[0] = c[0];
			} else{
				if (c[1] != knockback[1]) {
					knockback[1] = c[1];
				}
			}
		}
		
		return true;
	}

	/*
	 * Runs one map unit's per-tick decision logic. think reads the engine clock in seconds and first
	 * defers to a leader if one is set. Otherwise it branches on mode and then state, building order
	 * sequences through the queue* helpers. Most branches first check the shared pending vector and
	 * act only when it is empty. Units link to each other through leader, formation and children, and
	 * to Unit2 objects through owner, target, home and attackState, whose types supply offsets, spawn
	 * flags and reload times. The remaining methods are small wrappers that pass fixed int arrays to
	 * queue, plus visibility, sprite and queue-inspection helpers.
	 */
	/**
	 * A unit that lives on a map and works through a queue of orders.
	 */

    // -------------------------------------------------------------------------
    // think -- decide what to do next.
    // -------------------------------------------------------------------------
    public final void think() {
        // Whole seconds on the engine clock. gtHourVal is its whole hours, so sec 25200 is the
        // first second at which gtHourVal reaches 7.
        int sec = this.game.getGameSeconds();
        int gtHourVal = sec / 3600;

        // Units under a leader follow the leader's state.
        if (this.leader != null) {
            // Only a leader in mode 1 can release its followers: this happens under flag 128, or
            // when a home is set and the hour is at least 7.
            if (this.leader.mode == 1) {
                if (this.hasFlag(128)) {
                    this.detach(true);
                } else if (this.home != null && 7 <= gtHourVal) {
                    this.detach(true);
                }
            }

            // Checked again after the block above. A unit that is still led mirrors the leader's
            // state, or detaches for states 4, 5 and 19, and then returns without running any of
            // its own logic.
            if (this.leader != null) {
                if (this.leader.mode == 1 && this.state != this.leader.state) {
                    if (this.leader.state == 4 || this.leader.state == 5 || this.leader.state == 19) {
                        this.detach(true);
                    } else {
                        this.releaseTile();
                        this.setState(this.leader.state);
                    }
                }
                return;
            }
        }

        // State 10 units never act on their own here. The mode 2 branch below waits for all
        // children to reach this state.
        if (this.state == 10) {
            return;
        }

        if (this.mode == 2) {
            // Mode 2 acts only for kind 3 in state 9 with at least one child. It plans the whole
            // sequence at once, when every child is in state 10.
            if (this.kind == 3 && this.state == 9 && this.children != null && this.children.size() > 0) {
                boolean allIdle = true;
                for (int si = 0; si < this.children.size(); si++) {
                    allIdle = allIdle && ((Unit) this.children.elementAt(si)).state == 10;
                }
                if (allIdle) {
                    // Assumes at least one Unit2 in unitsByType[145]; Vector.firstElement throws
                    // on an empty vector.
                    Tile dstTile = ((Unit2) this.map.unitsByType[145].firstElement()).position;
                    this.setState(0);
                    this.queueToggle(20, true);
                    this.queueStep(this.game.getPlacement(dstTile.x, dstTile.y), 0);
                    this.queueAction(1);
                    this.queue(new int[]{71});
                    this.queueAction(11);

                    // level_idx and wait_ticks are local copies of the card's slot and progress.
                    // The loop advances them per child to simulate progress without writing back
                    // to the card.
                    Card bt = this.game.cards[this.game.vars.ints[42]];
                    int level_idx = bt.slot;
                    int wait_ticks = bt.development;
                    // Children in mode 0 keep a score of 0 and are skipped in the loop below.
                    int[] score_table = new int[this.children.size()];
                    for (int si = 0; si < this.children.size(); si++) {
                        Unit child = (Unit) this.children.elementAt(si);
                        if (child.mode != 0) {
                            score_table[si] = child.attributes[2];
                        }
                    }
                    // The result is compared with child indices, so it is treated as the index of
                    // the favoured child.
                    int best_child_score = this.game.samplePower(score_table);

                    for (int si = 0; si < this.children.size(); si++) {
                        Unit child = (Unit) this.children.elementAt(si);
                        if (child.mode == 0) {
                            continue;
                        }
                        // Every queued child except the one at index 0 is preceded by
                        // queueToggle(22, true).
                        if (si != 0) {
                            this.queueToggle(22, true);
                        }
                        // A child counts as best if samplePower chose its index, or if its own
                        // boost is positive, so several children can be best.
                        boolean is_best = best_child_score == si || child.actionState > 0;

                        int addDelay = Game.randomBelow(2) + 7;
                        int productivity = child.attributes[0];
                        // Worked example: attributes[2]=50 and attributes[0]=90 give wear
                        // 45. With addDelay 7, added is 7+2=9 and rem is 5, so a roll of
                        // randomBelow(20) below 5 makes it 10.
                        int wear = (child.attributes[2] * productivity) / 100;
                        int added = addDelay + wear / 20;
                        int rem = wear % 20;
                        if (Game.randomBelow(20) < rem) added += 1;

                        if (is_best) {
                            // Integer scaling by 150/100. For example, 9 becomes 13, not 13.5,
                            // before doubling into time_span.
                            added = ((added * 150) / 100);
                        }
                        int time_span = added * 2;

                        // level_idx of -1 means no level to track, so time_span is used uncapped.
                        if (level_idx != -1) {
                            if (level_idx + 1 < bt.items.length) {
                                // Caps the span so progress stops one tick short of the next
                                // level's threshold (staminaMax * strength / 100 minus current
                                // progress, minus 1). For example, a threshold of 100 with
                                // wait_ticks 80 caps it at 19.
                                time_span = Game.min(time_span,
                                        ((((this.game.clues[bt.items[level_idx + 1]].price * bt.percent) / 100))
                                                - wait_ticks) - 1);
                            }
                            wait_ticks += time_span;
                            // Advances at most one level per child, checked against the current
                            // level's threshold. Passing the last level sets level_idx to -1,
                            // which turns off capping for later children.
                            if (((this.game.clues[bt.items[level_idx]].price * bt.percent) / 100) <= wait_ticks) {
                                level_idx++;
                                if (level_idx >= bt.items.length) {
                                    level_idx = -1;
                                }
                            }
                        }
                        this.queueWait(this.game.vars.ints[42], time_span, si, is_best);
                    }
                    // A zero-length wait for index -1 follows the per-child waits and is queued
                    // even when every child was in mode 0.
                    this.queueWait(this.game.vars.ints[42], 0, -1, false);
                    this.queueToggle(40, true);
                }
            }
            return;
        }

        // Flag 8 is set once the clock reaches 25200 seconds. Nothing in this class clears it.
        if (!Bits.has(this.flags, 8) && 25200 <= sec) {
            this.flags |= 8;
        }

        // Setting cooldown3 to -1 here, and in the next block, makes the tryMoveToTarget step
        // below skip on the same tick.
        if (this.hasFlag(128) && this.state == 0
                && this.owner != this.target
                && (this.owner == null || this.owner.type.typeId != 57)) {
            this.releaseTile();
            this.clearQueue();
            this.cooldown3 = -1;
            this.reset(true);
        }

        // Applies only to idle units away from home once the hour is at least 7. The 260 mask
        // additionally drops home.
        if (this.home != null && 7 <= gtHourVal && this.state == 0 && this.owner != this.home) {
            if (this.hasFlag(260)) {
                this.home = null;
            }
            this.releaseTile();
            this.clearQueue();
            this.cooldown3 = -1;
        }

        // A successful tryMoveToTarget ends the tick; it is tried only while idle (state 0 or 7)
        // with an empty queue.
        if ((this.state == 0 || this.state == 7)
                && this.pending.size() == 0
                && this.cooldown3 != -1
                && this.tryMoveToTarget()) {
            return;
        }

        // State 3 counters advance here even when orders are pending, because the pending-queue
        // return comes next.
        if (this.state == 3) {
            if (this.owner == null) {
                this.resetAction();
                return;
            }
            this.cursor++;
            this.alpha++;
        }

        // Everything below plans new orders, so nothing is planned while any order is still
        // queued.
        if (this.pending.size() > 0) {
            return;
        }

        if (this.mode == 1) {

            // After age 45 the unit either takes the Unit2 found on layers[1] as its owner and
            // walks 22 left and 11 up, or, with no target or no match, runs playDeathAnim.
            if (this.state == 12) {
                if (this.age >= 45) {
                    Unit2 valid2 = this.game.maps[1].findUnit(137, 1);
                    this.setState(0);
                    if (this.target != null && valid2 != null) {
                        this.owner = valid2;
                        this.selectTile(this.map, this.owner.position.floor, this.owner.position.x, this.owner.position.y, 0);
                        // randomBelow(2) == 0 adds the {9, 0, 20, 20} order on about half of these
                        // calls.
                        if (Game.randomBelow(2) == 0) {
                            this.queue(new int[]{9, 0, 20, 20});
                        }
                        this.rest();
                        this.queueMove((int) this.posX - 22, (((int) this.posY) - 11), 0);
                    } else {
                        this.playDeathAnim();
                    }
                }

            } else if (this.state == 0 || this.state == 7) {
                // A failed decideMove resets the unit, unlike in mode 0 where the result is
                // ignored.
                if (!this.decideMove()) {
                    this.reset(true);
                }

            } else if (this.state == 4) {
                if (this.owner != null && this.owner != this.target) {
                    this.owner = this.target;
                }
                if (this.target == null) {
                    // A lost target moves the unit to the wandering state 19.
                    this.setState(19);
                } else {
                    this.cursor++;
                    this.alpha++;
                    int reloadThreshold = this.target.type.reloadTime;

                    // Acts first when cursor equals reloadTime and then on every multiple of 30
                    // beyond it. For example, reloadTime 45 fires at 45, 60, 90, 120.
                    if (this.cursor == reloadThreshold
                            || ((this.cursor > reloadThreshold)
                            && ((((this.cursor % 30)) == 0)))) {

                        boolean compress;

                        if (this.hasFlag(4096)) {
                            // Leave once the start time has passed: if it lies after noon,
                            // until 8:00 the next morning, otherwise until 10:00.
                            boolean beforeWindow = (0x0000A8C0 < this.bonus)
                                    ? (this.bonus <= sec || sec < 0x00007080)
                                    : (this.bonus <= sec && sec < 0x00008CA0);

                            // Flag 128, or a home and a late enough hour, cancels leaving.
                            boolean notInside = (this.hasFlag(128)
                                    || (this.home != null && 7 <= gtHourVal));
                            if (notInside) {
                                this.flags = Bits.clear(this.flags, 4096);
                                beforeWindow = false;
                            }

                            compress = beforeWindow;
                        } else {
                            compress = false;
                        }

                        // Leaving queues a fixed action, skill and toggle sequence, then schedules
                        // the next leave time.
                        if (compress) {
                            int[] tCfg = this.game.getCellInfo(
                                    this.target.position.x, this.target.position.y);
                            int[] pipeDef = this.target.type.table[0][1];
                            // A nonzero spawnFlags[0] adds a facing step toward the target cell
                            // plus entries 2 and 3 of offsets[1], after resetting state to 0.
                            if (this.target.type.spawnFlags[0] != 0) {
                                this.setState(0);
                                this.queueFacing(tCfg[0] + pipeDef[2], tCfg[1] + pipeDef[3], 0, true);
                            }
                            this.queueAction(4);
                            this.queueSkill(2);
                            this.queueToggle(10, true);
                            this.queueSkill(1);
                            this.queueAction(5);
                            // sec is changed only to compute actionTime and is not read again in
                            // this call.
                            sec += 7200;
                            // Worked example: sec 80000 gives 87200 plus up to 3599, and modulo
                            // 86400 wraps that to 800..4399 on the next day's clock.
                            this.actionTime = (sec + Game.randomBelow(3600)) % 86400;

                        } else {
                            this.decideMove();
                        }
                    }
                }

            } else if (this.state == 5) {
                if (this.owner != null && this.owner != this.target) {
                    this.owner = this.target;
                }
                if (this.target == null) {
                    this.setState(19);
                } else {
                    this.cursor++;

                    boolean ok;
                    // When bonus < actionTime, it is ok from actionTime onward. Otherwise the
                    // window is actionTime <= sec < bonus; for example, bonus 1000 and
                    // actionTime 800 allow sec 800..999.
                    if (this.bonus < this.actionTime) {
                        ok = this.actionTime <= sec;
                    } else {
                        ok = (sec < this.bonus)
                                && this.actionTime <= sec;
                    }

                    // The exit sequence uses offsets[0], where state 4's entry used offsets[1]. It
                    // also clears flag 4096 so the state 4 leave check is off until the flag is
                    // set again.
                    if ((this.home != null && 7 <= gtHourVal) || ok) {
                        int[] tCfg = this.game
                                .getCellInfo(this.target.position.x, this.target.position.y);
                        int[] pipeDef = this.target.type.table[0][0];
                        this.queueAction(4);
                        this.queueSkill(2);
                        this.queueToggle(20, true);

                        if (this.target.type.spawnFlags[0] != 0) {
                            this.queueAction(0);
                            this.queueFacing(tCfg[0] + pipeDef[2], tCfg[1] + pipeDef[3], 0, false);
                        }
                        this.queueSkill(0);
                        this.queueAction(4);
                        this.flags = Bits.clear(this.flags, 4096);

                    }
                }
            } else if (this.state == 3) {
                if (this.owner == null) {
                    this.resetAction();
                } else if (this.mode == 1) {
                    this.takeTurn();
                }

            } else if (this.state == 13) {
                boolean outside;
                CityMap floorMap = this.game.maps[0];
                int[] region = floorMap.resourceCounts[1];
                // minY is a screen-space y limit built from region 1 of floor layer 0 plus that
                // map's scroll offset. The unit's own y is converted the same way with its map's
                // scroll.
                int minY = Game.toScreenY(region[1], region[2]) - CityMap.cellToPixel(region[0]);
                minY += floorMap.getScrollBounds()[1];
                outside =
                        (int) this.posY - CityMap.cellToPixel(this.layer2)
                            + this.map.getScrollBounds()[1] < minY + 110;

                if (outside) {
                    int[] cCfg = this.map.pixelToCell((int) this.posX, (int) this.posY);
                    // pathIndex is the unit's cell row relative to startSlots[1]. pathBase grows 6
                    // per row plus 20 per full group of 4 rows; for example, row 5 gives 30+20=50
                    // before the random term.
                    int pathIndex = (cCfg[1] - this.map.startSlots[1]);
                    int pathBase = (pathIndex * 6 + Game.randomBelow(1));
                    pathBase += ((pathIndex / 4) * 20);

                    this.queueToggle(pathBase, false);
                    // Rolls 0 to 2 of randomBelow(6) each queue one extra action, with a delay
                    // within 40 of pathBase-10. Other rolls add nothing.
                    int roll1 = Game.randomBelow(6);
                    if (roll1 == 0) {
                        this.queueActionOffset(17, 20, pathBase - 10 + Game.randomBelow(40));
                    }
                    if (roll1 == 1) {
                        this.queueActionOffset(18, 20, pathBase - 10 + Game.randomBelow(40));
                    }
                    if (roll1 == 2) {
                        this.queueActionOffset(9, 20, pathBase - 10 + Game.randomBelow(40));
                    }

                    Unit2 leadUnit = this.map.findUnit(137, 1);
                    if (leadUnit != null) {
                        Tile leadTile = leadUnit.position;
                        // Even pathIndex starts at 22, odd at 44. Each probed tile with col >= 5
                        // steps the offset back by 22, so 44 can fall to 0.
                        int offset = ((pathIndex % 2) * 22) + 22;
                        if (this.map
                                .tileAt(this.layer2, (float) (((int) this.posX + offset)),
                                        (float) (((int) this.posY + (offset / 2)))).x
                                >= 5) {
                            offset -= 22;

                            if (this.map
                                    .tileAt(this.layer2, (float) (((int) this.posX + offset)),
                                            (float) (((int) this.posY + (offset / 2)))).x
                                    >= 5) {
                                offset -= 22;
                            }
                        }
                        this.queueAction(0);
                        this.queueMove((int) this.posX + offset, ((int) this.posY + (offset / 2)), 0);
                        // After the diagonal step, order 5 targets the tile one column right and
                        // one row up from the leading unit's tile.
                        this.queueOrder(5, (leadTile.x + 1), (leadTile.y - 1), 0, -1);

                    }
                }
            } else if (this.state == 17) {
                Unit bestVictim = null;
                // Keeps the last typeBuckets[2] entry of the same faction, not the first.
                for (int i = 0; i < this.map.typeBuckets[2].size(); i++) {
                    Unit entry = (Unit) this.map.typeBuckets[2].elementAt(i);
                    if ((entry).faction == this.faction) {
                        bestVictim = entry;
                    }
                }
                // The pairing happens only when that unit has no queued orders. Its children list
                // is replaced with one holding just this unit.
                if (bestVictim != null && bestVictim.pending.size() == 0) {
                    this.formation = bestVictim;
                    bestVictim.children = new Vector();
                    bestVictim.children.addElement(this);
                    this.facing = 1;

                    this.queueToggle(10, true);
                    this.queue(new int[]{66});
                    this.queueRest(512);

                    this.queueAction(16);
                    this.queueSpecial(this.layer2 + 1);
                    this.rest();

                    this.queueRest(1024);
                    this.queueToggle(5, true);
                    this.queue(new int[]{58, 1});
                    this.queueToggle(40, true);
                    this.queueHold(27, 20);

                    this.queueToggle(2000, true);
                    // The paired unit gets its own sequence, ending in a move 330 left and 165
                    // down and then sendStop.
                    bestVictim.queueToggle(60, false);
                    bestVictim.sendPause(bestVictim.layer2 + 1);
                    bestVictim.queueToggle(5, false);
                    bestVictim.queueAction(0);
                    bestVictim.queueToggle(5, false);
                    bestVictim.queueAction(0);
                    bestVictim.queueMove((int) bestVictim.posX - 330, (int) bestVictim.posY + 165, 0);
                    bestVictim.sendStop();
                }
            } else if (this.state == 19 && this.hasFlag(128)) {
                // Counting happens only while engine.state.values[45] is 3. Despawn then runs at
                // cursor 10, 70, 130 and so on.
                if (3 == this.game.vars.ints[45]) {
                    this.cursor++;
                    if ((this.cursor % 60 == 10)) {
                        this.despawn();
                    }
                }
            } else if (this.state == 19) {
                // On map index 1, state 19 units despawn on their first tick.
                if (this.map.mapIndex == 1) {
                    this.despawn();
                } else {
                    this.cursor++;

                    if ((this.cursor % 60 == 10)) {
                        // Every 60 ticks, at phase 10, a candidate is claimed only if it is not
                        // busy and its cooldown is -1. The claim links both sides, marks the
                        // candidate unavailable, zeroes its age and reindexes it on its map.
                        Unit2 localTarget = this.pickTarget();
                        if (localTarget != null
                                && !localTarget.isBusy()
                                && localTarget.cooldown == -1) {
                            if (this.primaryTarget == 35) {
                                this.primaryTarget = -1;
                            }

                            this.target = localTarget;
                            localTarget.children.addElement(this);
                            localTarget.flagQ = false;
                            localTarget.ageTicks = 0;
                            this.reset(true);
                            localTarget.map.updateUnitIndex(localTarget);
                        }
                    }

                    // A unit with no target queues this timed action every 120 ticks, at phase 20.
                    if ((this.cursor % 120 == 20) && this.target == null) {
                        this.queueActionTimed(35, 40);
                    }

                    if (this.target == null && (this.cursor % 60 == 10) && this.pending.size() == 0) {
                        Tile leadingTargetTile;
                        leadingTargetTile = this.map.tileAt(this.layer2, (float) (int) this.posX, (float) (int) this.posY);
                        // Because && binds tighter than ||, this reads: no tile, or (impassable
                        // and not the top floor), or level other than 1. The top floor accepts
                        // impassable tiles.
                        if (leadingTargetTile == null
                                || !leadingTargetTile.isPassable() && this.layer2 != this.map.floors.length - 1
                                || leadingTargetTile.getLevel() != 1) {
                            Floor floor = this.map.floors[this.layer2];
                            Vector levelOneTiles = new Vector();
                            Vector leadList = new Vector();
                            Vector flaggedTiles = new Vector();
                            Vector otherTiles = new Vector();

                            for (int j = 0; j < floor.tiles.length; j++) {
                                for (int k = 0; k < floor.tiles[j].length; k++) {
                                    Tile candidate = floor.tiles[j][k];
                                    if (candidate != null
                                            && (candidate.isPassable() || this.layer2 == this.map.floors.length - 1)
                                            && !candidate.isLocked()) {
                                        // Usable tiles are bucketed by the first matching test, in
                                        // this order: type 26, level 1, flag 65536, then
                                        // everything else.
                                        if (candidate.getType() == 26) {
                                            leadList.addElement(candidate);
                                        } else if (candidate.getLevel() == 1) {
                                            levelOneTiles.addElement(candidate);
                                        } else if (candidate.hasFlag(65536)) {
                                            flaggedTiles.addElement(candidate);
                                        } else {
                                            otherTiles.addElement(candidate);
                                        }
                                    }
                                }
                            }

                            // Preference order is level-1 tiles, then type 26, then flag 65536,
                            // then the rest. Only the first non-empty group is sampled.
                            if (levelOneTiles.size() != 0) {
                                leadList = levelOneTiles;
                            }
                            if (leadList.size() == 0) {
                                leadList = flaggedTiles;
                            }
                            if (leadList.size() == 0) {
                                leadList = otherTiles;
                            }

                            if (leadList.size() > 0) {
                                Tile annotated = (Tile) leadList.elementAt(Game.randomBelow(leadList.size()));
                                this.queueAction(0);
                                this.queueStepAt(annotated.getCoords(), 0, 0);
                            }
                        }
                    }

                    // Every 200 ticks a targetless idle unit steps to a random neighbour. The
                    // neighbour's rank must be no worse than its current tile's, so it never moves
                    // to a less preferred kind of tile.
                    if (this.target == null && this.cursor >= 200 && this.cursor % 200 == 0 && this.pending.size() == 0) {
                        Vector steps = new Vector();
                        Tile here = this.map.tileAt(this.layer2, (float) (int) this.posX, (float) (int) this.posY);
                        // Ranks follow the tie order of the full scan above: 0 for level 1, 1 for
                        // type 26, 2 for flag 65536, 3 otherwise. Type 26 is tested first, so a
                        // type 26 tile at level 1 ranks 1.
                        int rank = here.getType() == 26 ? 1 : here.getLevel() == 1 ? 0 : here.hasFlag(65536) ? 2 : 3;

                        for (int j = 0; j < Game.dirOffsets.length; j++) {
                            int nx = here.x + Game.dirOffsets[j][0];
                            int ny = here.y + Game.dirOffsets[j][1];
                            if (this.map.inBounds(this.layer2, nx, ny)) {
                                Tile neighbour = this.map.floors[this.layer2].tiles[ny][nx];
                                if (neighbour == null) continue;
                                int neighbourRank = neighbour.getType() == 26 ? 1 : neighbour.getLevel() == 1 ? 0 : neighbour.hasFlag(65536) ? 2 : 3;
                                if (rank >= neighbourRank) {
                                    steps.addElement(neighbour);
                                }
                            }
                        }

                        if (steps.size() > 0) {
                            Tile step = (Tile) steps.elementAt(Game.randomBelow(steps.size()));
                            this.queueAction(0);
                            this.queueStepAt(step.getCoords(), 0, 0);
                        }
                    }

                }
            }

        } else if (this.mode == 0 && this.state != 6) {
            // Mode 0 skips state 6 entirely (see the enclosing condition), and this branch moves
            // state 12 into it after age 52.
            if (this.state == 12) {
                if (this.age >= 52) {
                    this.setState(6);
                }

            } else if (this.state == 0 || this.state == 7) {
                this.decideMove();

            } else if (this.state == 2) {
                // Acts only when the attacked Unit2 is type 143 and engine.state.values[45] is 3.
                if (this.attackState.type.typeId == 143 && this.game.vars.ints[45] == 3) {
                    int waiting = 0;
                    boolean allWaiting = true;

                    // Units tied to attackState neither by home nor by owner are skipped.
                    // Owner-linked units in state 3 are counted, and any other tied unit blocks
                    // the sequence.
                    for (int j = 0; j < this.map.typeBuckets[1].size(); j++) {
                        Unit linkedUnit = (Unit) this.map.typeBuckets[1].elementAt(j);
                        if (linkedUnit.home != this.attackState) {
                            if (linkedUnit.owner != this.attackState) {
                                continue;
                            }
                            if (linkedUnit.state == 3) {
                                waiting++;
                                continue;
                            }
                        }
                        allWaiting = false;
                    }

                    // Proceeds only when every tied unit is in state 3 through owner and at least
                    // one exists. Otherwise it waits a random 10 to 39.
                    if (allWaiting && waiting > 0) {
                        this.queueHold(19, 20);
                        this.queueToggle(25, true);
                        this.queue(new int[]{32});
                        if (!this.game.hasFlag(223)) {
                            this.game.triggerEvent(223, this.game.cards[this.game.vars.ints[42]].name, null);
                        }
                    } else {
                        this.queueToggle(Game.randomBelow(30) + 10, true);
                    }
                }

            } else if (this.state == 8) {
                // Assumes unitsByType[147] is not empty. Its first Unit2's tile is the destination
                // for state 8.
                int[] cell = this.map.pixelToCell((int) this.posX, (int) this.posY);
                Tile here = this.map.floors[this.layer2].tiles[cell[1]][cell[0]];
                Tile destination = ((Unit2) this.map.unitsByType[147].firstElement()).position;
                if (here == destination) {
                    Unit kidLeader = null;
                    for (int ci = 0; ci < this.map.typeBuckets[2].size(); ci++) {
                        Unit linked = (Unit) this.map.typeBuckets[2].elementAt(ci);
                        if (linked.state == 9) {
                            kidLeader = linked;
                            break;
                        }
                    }
                    if (kidLeader != null) {
                        // Pairs with the first typeBuckets[2] unit in state 9, replacing that
                        // unit's children list before adding this unit and, below, this unit's own
                        // children.
                        kidLeader.children = new Vector();
                        kidLeader.children.addElement(this);
                        this.formation = kidLeader;

                        this.queueMove((int) this.posX + 8, (int) this.posY - 4, 0);
                        this.queueFace(3);
                        this.queueToggle(1, true);
                        this.queueFace(2);
                        this.queueToggle(10, true);

                        // Each child loses TAG_FOLLOW, joins kidLeader's list and starts after a
                        // toggle of 15 plus its index, so they leave one tick apart.
                        for (int dropIndex = 0; dropIndex < this.children.size(); dropIndex++) {
                            Unit child = (Unit) this.children.elementAt(dropIndex);
                            child.flags = Bits.clear(child.flags, TAG_FOLLOW);
                            child.formation = kidLeader;
                            kidLeader.children.addElement(child);
                            child.queueToggle((dropIndex + 15), true);
                            child.queueAction(0);
                            child.queueMove((int) kidLeader.posX - 4, (int) kidLeader.posY - 2, 0);
                            child.queueAction(10);
                        }

                        Unit lastChild = (Unit) kidLeader.children.lastElement();
                        int dx = (int) (kidLeader.posX - 4.0F - lastChild.posX);
                        int dy = (int) (kidLeader.posY - 2.0F - lastChild.posY);
                        // The wait covers the last child's walk. For example, an offset of 30,40
                        // gives distance 50, and at speed 2 that is 25, plus 1, plus a child count
                        // of 3, making 29.
                        this.queueToggle((int) (MathUtil.sqrt(dx * dx + dy * dy) / lastChild.getMoveSpeed()) + 1
                                + this.children.size(), true);
                        this.queueAction(0);
                        this.queueMove((int) this.posX, (int) this.posY, 0);
                        this.queueMove((int) kidLeader.posX - 4, (int) kidLeader.posY - 2, 0);
                        this.queueAction(10);
                        this.rest();
                    }
                } else {
                    Tile stop = here;

                    // Walks straight down rows from the current tile, stopping at the destination
                    // or before a row where countSameTargets is nonzero. The inner check stops
                    // before a null cell is reached.
                    for (; stop != destination && this.game.countSameTargets(this.map, this.layer2, stop.x, stop.y + 1, 0) == 0; stop = this.map.floors[this.layer2].tiles[stop.y + 1][stop.x]) {
                        if (this.map.floors[this.layer2].tiles[stop.y + 1][stop.x] == null) {
                            break;
                        }
                    }

                    // Moves only if at least one row was passed. It records that tile as the stop
                    // point and shifts this unit and every child by 22 left and 11 down per row.
                    if (stop != here) {
                        int rows = stop.y - here.y;
                        this.stopType = stop.getType();
                        this.stopCol = stop.x;
                        this.stopRow = stop.y;
                        this.setState(0);
                        this.queueMove((int) this.posX - 22 * rows, ((int) this.posY + 11 * rows), 0);
                        this.queueFace(1);
                        this.queueAction(8);

                        for (int j = 0; j < this.children.size(); j++) {
                            Unit childBird = (Unit) this.children.elementAt(j);
                            childBird.queueMove((int) childBird.posX - rows * 22, ((int) childBird.posY + rows * 11), 0);
                            childBird.queueFace(1);
                        }
                    }
                }
            }
        }

    }

    /**
     * Same as queueToggle(action, true).
     */
    public final void queueAction2(int action) {
        queueToggle(action, true);
    }

    /**
     * Both requestTarget wrappers pass false. This one zeroes lockDelay, where queueActionOffset
     * stores the given delay instead.
     */
    public final void queueActionTimed(int action, int target) {
        requestTarget(action, target, false);
        lockDelay = 0;
    }

    public final void queueActionOffset(int action, int target, int delay) {
        requestTarget(action, target, false);
        lockDelay = delay;
    }

    /**
     * Queues the two-entry order {18, variant}.
     */
    public final void sendDirective(int variant) {
        queue(new int[]{18, variant});
    }

    /**
     * Adds an entry for this unit's current cell to the engine's render queue.
     */
    public final void addSprite(int spriteId, int anchorMode) {
        // The entry is tag 3, map index, floor, cell column, cell row, x of anchorX, y of
        // anchorY+12-6 (anchorY 20 gives 26), then 0. Neither parameter is read.
        int[] offXY = new int[]{0, -6};
        int baseX = this.anchorX;
        int[] loc = this.map.pixelToCell((int) this.posX, (int) this.posY);
        int baseY = this.anchorY + 12;
        this.game.renderQueue.addElement(new int[]{
                3, this.map.mapIndex, this.layer2,
                loc[0], loc[1],
                baseX + offXY[0], offXY[1] + baseY, 0
        });
    }

    public final int[] getSpriteFrame() {
        // Every unit's draw rows come from the menu sprite set.
        SpriteSet spriteSheet = this.game.menuSprites;
        return this.game.getSpriteRect(spriteSheet.frames[this.actionData[0][3]],
                this.actionData[0][5], this.actionData[0][6], this.actionData[0][4]);
    }

    /**
     * Queues the order {33, 0, value}.
     */
    public final void sendSignal(int value) {
        queue(new int[]{33, 0, value});
    }

    /** Whether this unit is shown in its current place and state. */
    public final boolean isVisible() {
        // Flag 512 bypasses the floor checks. Without it, units on floors above
        // engine.state.values[37] or outside the floor bounds are hidden.
        if (!this.hasFlag(512)) {
            if (this.game.vars.ints[37] < this.layer2) {
                return false;
            }
            int[] cell = this.map.pixelToCell((int) this.posX, (int) this.posY);
            if (!this.map.inBounds(this.layer2, cell[0], cell[1])) {
                return false;
            }
            // Only lower floors on map 0 apply the tile test; a tile with bit 1 clear hides the
            // unit, and a null tile does not.
            if (this.layer2 < this.game.vars.ints[37]) {
                Tile tile = this.map.floors[this.layer2].tiles[cell[1]][cell[0]];
                if (this.map.mapIndex == 0 && tile != null && (tile.drawFlags & 1) == 0) {
                    return false;
                }
            }
        }
        boolean visible;
        // States 2, 3 and 4 are decided by the linked building type. Other states are visible
        // except 1 and 18, and state 10 also needs a formation whose target category is neither 3
        // nor 9.
        if (this.state != 2 && this.state != 4 && this.state != 3) {
            if (this.state == 10) {
                if (this.formation == null) {
                    return false;
                }
                BuildingType kindInfo = this.formation.getTarget();
                if (kindInfo.category == 3 || kindInfo.category == 9) {
                    return false;
                }
            }
            visible = this.state == 1 ? false : this.state != 18;
        } else {
            Building2 type = null;
            if (this.state == 2 && this.attackState != null) {
                type = this.attackState.type;
            }
            if (this.state == 4 && this.target != null) {
                type = this.target.type;
            }
            if (this.state == 3 && this.owner != null) {
                type = this.owner.type;
            }
            // With no linked building type the unit is shown; otherwise the type's flag 4 decides.
            visible = type == null ? true : type.hasFlag(4);
        }
        return visible;
    }

    public final void clearQueue() {
        this.pending.removeAllElements();
        // An animId of -1 is kept across clears; anything else returns to 0.
        if (this.animId != -1) this.animId = 0;
    }

    /**
     * Queues the order {67, duration, 0}.
     */
    public final void sendPause(int duration) {
        this.queue(new int[]{67, duration, 0});
    }

    /**
     * Queues the single-entry order {6}.
     */
    public final void sendStop() {
        this.queue(new int[]{6});
    }

    public final boolean hasFlag(int flag) { return Bits.has(this.flags, flag); }

    public final void setPose(int mode) {
        animTimer = mode;
        // Prefers owner over target. When the mode index is not below offsets.length, or neither
        // is set, only animTimer changes.
        Unit2 src = owner != null ? owner : target;
        if (src != null) {
            Building2 bt = src.type;
            if (mode < bt.table[0].length) {
                int[] offs = bt.table[0][animTimer];
                Tile dTile = src.position;
                int[] pc = game.getCellInfo(dTile.x, dTile.y);
                // Moves the unit to the tile's floor before steering toward the cell position plus
                // entries 2 and 3, with entry 4 passed as the third argument.
                layer2 = dTile.floor;
                steerToward((float) (pc[0] + offs[2]), (float) (pc[1] + offs[3]), offs[4]);
            }
        }
    }

    /** Return the next queued order, or null if the queue is empty. */
    public final int[] peekQueue() {
        // Does not remove the entry; clearQueue is the only removal in this class.
        return pending.size() == 0 ? null : (int[]) pending.firstElement();
    }

    /** Busy while ashore: the facility it stays at (a guest's cabin) is on the other map. */
    public final boolean isBusy() {
        return this.target != null && this.target.map != this.map;
    }

    /** In the game until released. */
    public final boolean isActive() {
        return this.map != null;
    }

    /** Gives up the facility it was going to use. */
    public final void clearTarget() {
        if (this.target != null) {
            this.target.children.removeElement(this);
            this.target = null;
        }
    }

    public final BuildingType getTarget() {
        // A kind of -1 means no hero entry; otherwise kind indexes engine.heroes directly.
        return kind == -1 ? null : game.buildingTypes[kind];
    }

    public final void requestIdle() {
        // Same as reset(true), used as the plain idle request.
        this.reset(true);
    }

    /**
     * Takes this unit out of the game for good: off its map's lists and the active units, links
     * dropped.
     */
    private void despawn() {
        game.removeUnit(this);
    }

	/*
	 * Tracks one unit's links to other units (target, owner, leader and children), the tile it has
	 * reserved and its queue of pending actions. reset sends the unit off to a new destination. It
	 * clears the queue, leaves its target's child list, frees its tile, picks where to go next and
	 * then breaks its follow links. release drops every reference for teardown. restoreLinks rebuilds
	 * the references from saved indices. All instances share the static game, which must be set before
	 * any method that reads it runs.
	 */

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
			flags = kairo.android.util.Bits.clear(flags, 0x10);
			actionState = 0;
			// A fresh action 0 is queued only after the queue has been cleared, so it becomes the
			// only entry.
			queueAction(0);
			if (map.mapIndex == 1)
			{
				int i;
				// Picks a random type-139 unit as the destination, so that list must not be empty.
				i = Game.randomBelow(map.unitsByType[139].size());
				queueStepAt(((Unit2) map.unitsByType[139]
						.elementAt(i)).position.getCoords(), 0, 0);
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
					selectTile(map, unit2.position.floor,
							unit2.position.x, unit2.position.y, 0);
				}
				else
				{
					Tile tile;
					tile = map.findTileOfUnit(123, 0);
					if (tile == null)
					{
						sendStop();
					}
					else
					{
						selectTile(map, tile.floor, tile.x, tile.y, 0);
					}
				}
				// Flag 4 is set just below, so this task opens at most once until something clears
				// flag 4; task 0xc2 is the default, and index 3 chooses 0xcb when cooldown is 2 or
				// more and 0xca otherwise.
				if (getTarget().hasFlag(0x100) && !hasFlag(4))
				{
					game.vars.ints[8] = kind;
					int n;
					n = 0xc2;
					if (game.activeSlot == 3)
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
					game.triggerEvent(n, null, null);
					game.vars.ints[72] = game.vars.ints[1] + 1;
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
			attackState = (Unit2) game.maps[aMapIndex].units
					.elementAt(aElemIndex);
		}
		if (auraIndex != -1)
		{
			target = (Unit2) game.maps[auraIndex].units
					.elementAt(auraValue);
		}
		if (bMapIndex != -1)
		{
			owner = (Unit2) game.maps[bMapIndex].units
					.elementAt(bElemIndex);
		}
		if (cMapIndex != -1)
		{
			alternate = (Unit2) game.maps[cMapIndex].units
					.elementAt(cElemIndex);
		}
		if (aoElemIndex != -1)
		{
			home = (Unit2) game.maps[0].units.elementAt(aoElemIndex);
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
			Building enemy;
			enemy = game.buildings[faction];
			game.vars.ints[8] = bt.stateCode;
			game.dragIndex = bt.cardIndex;
			if (delay >= bt.getRequired())
			{
				if (bt.hasFlag(0x200))
				{
					game.cards[bt.cardIndex].reserved = true;
				}
				game.startBuild(enemy.successStage, true,
						null, null, 0);
				enemy.setStatus(3);
			}
			else
			{
				game.startBuild(enemy.failStage, true, null, null,
						0);
				enemy.setStatus(1);
				// After a failure on a flag-0x200 building below level 4, task 0xd0 opens only if
				// the game does not already carry that flag.
				if (bt.hasFlag(0x200) && bt.level < 4)
				{
					if (!game.hasFlag(0xd0))
					{
						game.triggerEvent(0xd0, null, null);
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
		map.pixelToCell((int) posX, (int) posY);
		Tile tile;
		tile = map.tileAtOrNull(layer2, posX, posY, false);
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
					tile2 = map.tileAtOrNull(layer2 - 1, posX, posY, false);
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
				if (!tile.isTall())
				{
					if (type == 0x74)
					{
						Unit2 ub;
						ub = tile.getUnit();
						int dx;
						dx = tile.x - ub.tiles[0][0].x;
						int dy;
						dy = tile.y - ub.tiles[0][0].y;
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
						if (flag == false && (alignX < alignY &&
								alignY == layer2 || alignX >
								alignY && alignX ==
								layer2))
						{
							Unit2 ub;
							ub = tile.getUnit();
							int dx;
							dx = tile.x - ub.tiles[0][0].x;
							int dy;
							dy = tile.y - ub.tiles[0][0].y;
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
							dx = tile.x - ub.tiles[0][0].x;
							int dy;
							dy = tile.y - ub.tiles[0][0].y;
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
		weights = null;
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
