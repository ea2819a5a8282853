// A facility combination (bonus): one line of bonus.txt, whose line number is its index.
// Fields, tab-separated (a missing field is 0, "" or empty unless noted):
//  0 label, 1 flags (1: a listed type may stand in for a requirement; 2: starts at level 1),
//  2 kind, 3 group, 4 mode, 5 parent (-1), 6 unlock, 7 values[] ([2] power bonus),
//  8 growth[] (per stat slot), 9 requires[] (storeys; empty = any), 10 conditions[],
//  11 types[] (member facility types), 12 requirements[][] {typeId, count}, 13 bonus[],
//  14 effectText, 15 title.
package app.data;

public class Location {
	public int index;
	public String label;
	public int flags;
	public int kind;
	public int group;
	public int mode;
	public int parent;
	public int unlock;
	public int[] values;
	public int[] growth;
	public int[] requires;
	public int[] conditions;
	public int[] types;
	public int[][] requirements;
	public int[] bonus;
	public String effectText;
	private String title;

	// Runtime state, not in the table (kept in the record).
	public int level;
	public boolean received;
	public boolean isNew;

	public Location(int index, String line) {
		Fields f = new Fields(line);
		this.index = index;
		label = f.text(0);
		flags = f.num(1);
		kind = f.num(2);
		group = f.num(3);
		mode = f.num(4);
		parent = f.num(5, -1);
		unlock = f.num(6);
		values = f.ints(7);
		growth = f.ints(8);
		requires = f.ints(9);
		conditions = f.ints(10);
		types = f.ints(11);
		requirements = f.rows(12);
		bonus = f.ints(13);
		effectText = f.text(14);
		title = f.text(15);
	}

	public boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	public String title() {
		return title;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/** Raises the level to n; a rise marks the combination new. */
	public void apply(int n) {
		if (level < n) {
			level = n;
			isNew = true;
		}
	}
}
