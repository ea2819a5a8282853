// A character (visitor or resident) type: one line of charas.txt, whose line number is its id.
// Fields, tab-separated (a missing field is 0, "" or empty unless noted):
//  0 name, 1 flags, 2 variant (its stat slot), 3 level, 4 kind, 5 category, 6 cardIndex (-1),
//  7 spriteId (-1), 8 frameId (-1), 9 baseShift, 10 stateCode, 11 tier, 12 code, 13 rank,
//  14 group, 15 markType (-1), 16 stars, 17 rating, 18 fans, 19 maxHealth, 20 gaugeMax,
//  21 attrs[], 22 role (1 primary, 2 secondary), 23 armor, 24 required, 25 income, 26 value,
//  27 baseMax, 28 max.
package app.data;

public class BuildingType {
	public int id;
	public String name;
	public int flags;
	public int variant;
	public int level;
	public int kind;
	public int category;
	public int cardIndex;
	public int spriteId;
	public int frameId;
	public int baseShift;
	public int stateCode;
	public int tier;
	public int code;
	public int rank;
	public int group;
	public int markType;
	public int stars;
	public int rating;
	public int fans;
	private int maxHealth;
	private int gaugeMax;
	public int[] attrs;
	private int role;
	private boolean armor;
	private int required;
	private int income;
	private int value;
	private int baseMax;
	private int max;

	// Runtime state, not in the table.
	public int gauge;
	public int unlocked;
	public int status;
	public int builtCount;
	public int amount;
	public int owner;
	public boolean isNew;
	public int mode;

	public BuildingType(int index, String line) {
		Fields f = new Fields(line);
		id = index;
		name = f.text(0);
		flags = f.num(1);
		variant = f.num(2);
		level = f.num(3);
		kind = f.num(4);
		category = f.num(5);
		cardIndex = f.num(6, -1);
		spriteId = f.num(7, -1);
		frameId = f.num(8, -1);
		baseShift = f.num(9);
		stateCode = f.num(10);
		tier = f.num(11);
		code = f.num(12);
		rank = f.num(13);
		group = f.num(14);
		markType = f.num(15, -1);
		stars = f.num(16);
		rating = f.num(17);
		fans = f.num(18);
		maxHealth = f.num(19);
		gaugeMax = f.num(20);
		attrs = f.ints(21);
		role = f.num(22);
		armor = f.bool(23);
		required = f.num(24);
		income = f.num(25);
		value = f.num(26);
		baseMax = f.num(27);
		max = f.num(28);
	}

	public boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	public int getMaxHealth() {
		return maxHealth;
	}

	public int gaugeMax() {
		return gaugeMax;
	}

	public boolean hasGauge() {
		return gaugeMax > 0;
	}

	public void addBonus(int amount) {
		fans += amount;
	}

	public boolean isPrimary() {
		return role == 1;
	}

	public boolean isSecondary() {
		return role == 2;
	}

	public boolean hasArmor() {
		return armor;
	}

	public int getRequired() {
		return required;
	}

	public int income() {
		return income;
	}

	public int getValue() {
		return value;
	}

	public int getBaseMax() {
		return baseMax;
	}

	public int getMax() {
		return max;
	}

	public void setUnlocked(int unlocked) {
		this.unlocked = unlocked;
	}

	public boolean isUnlocked() {
		return unlocked != 0;
	}

	public boolean isLocked() {
		return unlocked == 0;
	}

	/** Levels run up to 100. */
	public boolean isComplete() {
		return level >= 100;
	}
}
