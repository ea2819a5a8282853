// An item (goods, programme, bonus book): one line of items.txt, whose line number is its id.
// Fields, tab-separated (a missing field is 0, "" or empty unless noted):
//  0 name, 1 flags, 2 kind, 3 price, 4 itemId, 5 powerBonus, 6 bonusX, 7 bonusY, 8 icon,
//  9 group (event run on purchase), 10 source, 11 charge, 12 style, 13 description, 14 text,
//  15 table[][], 16 params[], 17 weights[], 18 inputs[][], 19 conditions[][],
//  20 upgrades[] {price step, stock step, on}, 21 locations[][], 22 bonusTables[][][],
//  23 typeIds[] (the facility of each bonus table), 24 effects[][], 25 regionId, 26 target,
//  27 typeId, 28 remaining (-1: no limit).
package app.data;

public class Clue {
	public int id;
	public String name;
	public int flags;
	public int kind;
	public int price;
	public int itemId;
	public int powerBonus;
	public int bonusX;
	public int bonusY;
	public int icon;
	public int group;
	public int source;
	public int charge;
	public int style;
	public String description;
	public String text;
	public int[][] table;
	public int[] params;
	public int[] weights;
	public int[][] inputs;
	public int[][] conditions;
	public int[] upgrades;
	public int[][] locations;
	public int[][][] bonusTables;
	private int[] typeIds;
	public int[][] effects;
	public int regionId;
	public int target;
	public int typeId;
	public int remaining;

	// Runtime state, not in the table.
	public int ticks;
	public boolean active;
	public int status;
	public int progress;
	public int useCount;
	public int pendingCount;
	public int timer;
	public boolean isNew;
	public int stock;

	public Clue(int index, String line) {
		Fields f = new Fields(line);
		id = index;
		name = f.text(0);
		flags = f.num(1);
		kind = f.num(2);
		price = f.num(3);
		itemId = f.num(4);
		powerBonus = f.num(5);
		bonusX = f.num(6);
		bonusY = f.num(7);
		icon = f.num(8);
		group = f.num(9);
		source = f.num(10);
		charge = f.num(11);
		style = f.num(12);
		description = f.text(13);
		text = f.text(14);
		table = f.rows(15);
		params = f.ints(16);
		weights = f.ints(17);
		inputs = f.rows(18);
		conditions = f.rows(19);
		upgrades = f.ints(20);
		locations = f.rows(21);
		bonusTables = f.tables(22);
		typeIds = f.ints(23);
		effects = f.rows(24);
		regionId = f.num(25);
		target = f.num(26);
		typeId = f.num(27);
		remaining = f.num(28, -1);
	}

	public boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	public boolean matches(int kind) {
		return this.kind == kind;
	}

	public int cost() {
		return price;
	}

	/** The bonus table for a facility type, or -1. */
	public int indexOf(int typeId) {
		for (int i = 0; i < typeIds.length; i++) {
			if (typeIds[i] == typeId) {
				return i;
			}
		}
		return -1;
	}

	/** After a purchase: the price and the stock left rise by their steps. */
	public void upgrade() {
		price += upgrades[0];
		remaining += upgrades[1];
	}
}
