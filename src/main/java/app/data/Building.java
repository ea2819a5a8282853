// An investment project: one line of invests.txt, whose line number is its id.
// Fields, tab-separated (a missing field is 0, "" or empty unless noted):
//  0 name, 1 kind, 2 typeId, 3 duration, 4 goal, 5 limit (-1: no limit), 6 rewardType,
//  7 rewardId (-1), 8 fallbackId, 9 successStage, 10 failStage, 11 targetVisitor,
//  12 visitorType, 13 cost, 14 icon, 15 description.
package app.data;

public class Building {
	public int id;
	public String name;
	public int kind;
	public int typeId;
	public int duration;
	public int goal;
	public int limit;
	public int rewardType;
	public int rewardId;
	public int fallbackId;
	public int successStage;
	public int failStage;
	public int targetVisitor;
	public int visitorType;
	private int cost;
	public int icon;
	public String description;

	// Runtime state, not in the table.
	public int status;
	public int progress;
	public int elapsed;
	public int completed;
	public int ownerId = -1;
	public int slot = -1;
	public boolean isNew;

	public Building(int index, String line) {
		Fields f = new Fields(line);
		id = index;
		name = f.text(0);
		kind = f.num(1);
		typeId = f.num(2);
		duration = f.num(3);
		goal = f.num(4);
		limit = f.num(5, -1);
		rewardType = f.num(6);
		rewardId = f.num(7, -1);
		fallbackId = f.num(8);
		successStage = f.num(9);
		failStage = f.num(10);
		targetVisitor = f.num(11);
		visitorType = f.num(12);
		cost = f.num(13);
		icon = f.num(14);
		description = f.text(15);
	}

	public int cost() {
		return cost;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
