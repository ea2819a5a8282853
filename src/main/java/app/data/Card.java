// A country (port of call): one line of countries.txt.
// Fields, tab-separated (a missing field is 0, "" or empty):
//  0 id (its line number), 1 name, 2 kind, 3 typeId, 4 areaIndex, 5 spriteIndex, 6 rank,
//  7 visitEvent, 8 scoreIndex, 9 maxDevelopment, 10 unitIds[] (resident characters),
//  11 rewardIds[], 12 items[] (a clue per level), 13 rate, 14 percent, 15 income,
//  16 attraction, 17 industry cost, 18 tourism cost, 19 fundsMax, 20 fundsRate, 21 pointsMax,
//  22 pointsRate, 23 clueId, 24 target (investment goal), 25 description, 26 label.
package app.data;

import app.core.Game;

public class Card {
	public int id;
	public String name;
	public int kind;
	public int typeId;
	public int areaIndex;
	public int spriteIndex;
	public int rank;
	public int visitEvent;
	public int scoreIndex;
	public int maxDevelopment;
	public int[] unitIds;
	public int[] rewardIds;
	public int[] items;
	public int rate;
	public int percent;
	public int income;
	public int attraction;
	private int industryCost;
	private int tourismCost;
	public int fundsMax;
	public int fundsRate;
	public int pointsMax;
	public int pointsRate;
	public int clueId;
	public int target;
	public String description;
	public String label;

	// Runtime state, not in the table.
	public int development;
	/** Index into rewardIds of the next reward, -1 when none is left. */
	public int nextReward;
	public boolean visited;
	public boolean unlocked;
	public int status;
	public boolean done;
	public int stage;
	public int slot = -1;
	public boolean reserved;
	public int useCount;
	public int current;
	public int fundsUsed;
	public int pointsUsed;
	public int investA;
	public int investB;

	public Card(String line) {
		Fields f = new Fields(line);
		id = f.num(0);
		name = f.text(1);
		kind = f.num(2);
		typeId = f.num(3);
		areaIndex = f.num(4);
		spriteIndex = f.num(5);
		rank = f.num(6);
		visitEvent = f.num(7);
		scoreIndex = f.num(8);
		maxDevelopment = f.num(9);
		unitIds = f.ints(10);
		rewardIds = f.ints(11);
		items = f.ints(12);
		rate = f.num(13);
		percent = f.num(14);
		income = f.num(15);
		attraction = f.num(16);
		industryCost = f.num(17);
		tourismCost = f.num(18);
		fundsMax = f.num(19);
		fundsRate = f.num(20);
		pointsMax = f.num(21);
		pointsRate = f.num(22);
		clueId = f.num(23);
		target = f.num(24);
		description = f.text(25);
		label = f.text(26);
		nextReward = rewardIds.length > 0 ? 0 : -1;
	}

	public int industryCost() {
		return industryCost;
	}

	public int tourismCost() {
		return tourismCost;
	}

	/** The fans of the characters living there. */
	public int fanCount() {
		int fans = 0;
		for (int unitId : unitIds) {
			fans += Game.getInstance().buildingTypes[unitId].fans;
		}
		return fans;
	}

	/** Opens the country for the list (status 2). */
	public void prepare() {
		setStatus(2);
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
