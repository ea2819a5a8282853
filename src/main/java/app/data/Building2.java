// A facility (block) type: one line of chips.txt, whose line number is its id.
// Fields, tab-separated (Fields gives the list formats; a missing field is 0, "" or empty
// unless noted):
//  0 name, 1 flags, 2 category, 3 width (1), 4 height (1), 5 groupId (own id), 6 spriteIndex,
//  7 defaultVariant, 8 buildTime, 9 price, 10 upkeep, 11 supply, 12 duration, 13 pairId (-1),
//  14 modelIndex, 15 offset, 16 offsetX, 17 offsetY, 18 shotDivisor (1), 19 solid,
//  20 namePrefix, 21 nameSuffix, 22 power, 23 borderPower, 24 charm {open, closed},
//  25 vitality {open, closed}, 26 base cost, 27 base quality, 28 cost range, 29 quality range,
//  30 limit, 31 stats[], 32 linkedTypes[], 33 linkCounts[], 34 subTypes[], 35 rectParts[][],
//  36 table[][][], 37 capacity, 38 itemIds[], 39 unused, 40 stock, 41 reach,
//  42 reloadTime, 43 spawnFlags[], 44 value, 45 slotCount, 46 allowedBaseIds[],
//  47 requirements[], 48 progressMax, 49 variantTable[], 50 upkeepBase, 51 perUnitCost,
//  52 revenue, 53 caption, 54 description, 55 variant, 56 grade, 57 mode, 58 spriteSet[],
//  59 elevations[] (it accepts; empty = any), 60 itemLimits[], 61 programs[],
//  62 baseIndex, 63 order, 64 refund.
package app.data;

import app.core.Game;
import kairo.android.ui.Sprite;

public class Building2 {
	/** Per shape index (a clue's table[0][0]): row 0 {frame divisor}, then parts {dx, dy, sprite}. */
	public static int[][][] SHAPES = {{{1}}, {{1}}};
	/** Per sprite set (spriteSet[0]): the {dx, dy} of each slot marker. */
	public static int[][][] slotOffsets = {{{0, 0}}};

	public int typeId;
	public String name;
	public int flags;
	public int category;
	public int width;
	public int height;
	public int groupId;
	public int spriteIndex;
	public int defaultVariant;
	public int buildTime;
	public int price;
	public int upkeep;
	public int supply;
	public int duration;
	public int pairId;
	public int modelIndex;
	public int offset;
	public int offsetX;
	public int offsetY;
	public int shotDivisor;
	public boolean solid;
	public String namePrefix;
	public String nameSuffix;
	private int power;
	private int borderPower;
	private int[] charm;
	private int[] vitality;
	private int cost;
	private int quality;
	private int costRange;
	private int qualityRange;
	public int limit;
	public short[] stats;
	public int[] linkedTypes;
	public int[] linkCounts;
	public int[] subTypes;
	public int[][] rectParts;
	/** [variant][slot] {?, ?, dx, dy, facing, drawX, drawY, drawZ, sprite, lineFacing, pairs...}. */
	public int[][][] table;
	public int capacity;
	public int[] itemIds;
	/** Indexed by item id: the times each item was used on this type; sized by the game once the items are loaded. */
	public byte[] itemCounts;
	public int stock;
	public int reach;
	public int reloadTime;
	public int[] spawnFlags;
	public int value;
	public int slotCount;
	public int[] allowedBaseIds;
	public int[] requirements;
	public int progressMax;
	public int[] variantTable;
	public int upkeepBase;
	public int perUnitCost;
	public int revenue;
	public String caption;
	public String description;
	public int variant;
	public int grade;
	public int mode;
	public int[] spriteSet;
	private int[] elevations;
	/** Indexed by clue id. */
	public int[] itemLimits;
	public int[] programs;
	public int baseIndex;
	public int order;
	public int refund;

	// Runtime state, not in the table.
	public int status;
	public int count;
	public int level;
	public int useCount;
	public boolean isNew;
	public int nameCounter;
	public int bonusCost;
	public int bonusQuality;
	public int timesAttacked;
	public int totalDamage;
	public int upkeepCost;

	public Building2(int index, String line) {
		Fields f = new Fields(line);
		typeId = index;
		name = f.text(0);
		flags = f.num(1);
		category = f.num(2);
		width = f.num(3, 1);
		height = f.num(4, 1);
		groupId = f.num(5, index);
		spriteIndex = f.num(6);
		defaultVariant = f.num(7);
		buildTime = f.num(8);
		price = f.num(9);
		upkeep = f.num(10);
		supply = f.num(11);
		duration = f.num(12);
		pairId = f.num(13, -1);
		modelIndex = f.num(14);
		offset = f.num(15);
		offsetX = f.num(16);
		offsetY = f.num(17);
		shotDivisor = f.num(18, 1);
		solid = f.bool(19);
		namePrefix = f.text(20);
		nameSuffix = f.text(21);
		power = f.num(22);
		borderPower = f.num(23);
		charm = f.ints(24);
		vitality = f.ints(25);
		cost = f.num(26);
		quality = f.num(27);
		costRange = f.num(28);
		qualityRange = f.num(29);
		limit = f.num(30);
		stats = f.shorts(31);
		linkedTypes = f.ints(32);
		linkCounts = f.ints(33);
		subTypes = f.ints(34);
		rectParts = f.rows(35);
		table = f.tables(36);
		capacity = f.num(37);
		itemIds = f.ints(38);
		stock = f.num(40);
		reach = f.num(41);
		reloadTime = f.num(42);
		spawnFlags = f.ints(43);
		value = f.num(44);
		slotCount = f.num(45);
		allowedBaseIds = f.ints(46);
		requirements = f.ints(47);
		progressMax = f.num(48);
		variantTable = f.ints(49);
		upkeepBase = f.num(50);
		perUnitCost = f.num(51);
		revenue = f.num(52);
		caption = f.text(53);
		description = f.text(54);
		variant = f.num(55);
		grade = f.num(56);
		mode = f.num(57);
		spriteSet = f.ints(58);
		elevations = f.ints(59);
		itemLimits = f.ints(60);
		programs = f.ints(61);
		baseIndex = f.num(62);
		order = f.num(63);
		refund = f.num(64);
	}

	public boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	/** The power the type gives on its own, on the map's border or inside. */
	public int powerFor(boolean onBorder) {
		return onBorder ? borderPower : power;
	}

	public int getPower() {
		return power;
	}

	public int getCapacity() {
		return capacity;
	}

	public int getCharm(boolean open) {
		return pick(charm, open);
	}

	public int getVitality(boolean open) {
		return pick(vitality, open);
	}

	private static int pick(int[] pair, boolean first) {
		return pair.length == 0 ? 0 : pair[first ? 0 : 1];
	}

	/** The base cost, without the bonus. */
	public int getPrimary() {
		return cost;
	}

	/** The base quality, without the bonus. */
	public int getSecondary() {
		return quality;
	}

	/** Base cost plus the bonus earned so far. */
	public int baseX() {
		return cost + bonusCost;
	}

	/** Base quality plus the bonus earned so far. */
	public int baseY() {
		return quality + bonusQuality;
	}

	public int maxRange() {
		return costRange;
	}

	public int maxRangeY() {
		return qualityRange;
	}

	public int price() {
		return price;
	}

	/** Stairs may go over this block: a plain floor-level tile (flag 2). */
	public boolean isStackable() {
		return hasFlag(2);
	}

	public boolean acceptsLevel(int elevation) {
		if (elevations.length == 0) {
			return true;
		}
		for (int accepted : elevations) {
			if (accepted == elevation) {
				return true;
			}
		}
		return false;
	}

	/** The variant is a frame of the type's sprite. */
	public boolean hasVariant(int variant) {
		return variant >= 0 && variant < sprite().getFrameCount();
	}

	/** The drawn bounds of the type, one {x, y, w, h} per variant (a frame of its sprite). */
	public Shapes getShapes() {
		return new Shapes(sprite());
	}

	/** Below 1000 the index is a building sprite, from 1000 an object sprite (the remainder). */
	private Sprite sprite() {
		Game game = Game.getInstance();
		return spriteIndex < 1000 ? game.buildingSprites.frames[spriteIndex] : game.objectSprites.frames[spriteIndex % 1000];
	}

	public static final class Shapes {
		private final Sprite sprite;

		Shapes(Sprite sprite) {
			this.sprite = sprite;
		}

		public short[] getShape(int variant) {
			return sprite.getBounds(variant);
		}
	}
}
