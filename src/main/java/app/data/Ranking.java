// A reviewer: one line of ranking.txt. Fields, tab-separated: 0 name, 1 clearEventId,
// 2 infoEventId, 3 rewards[][][] (per star tier, rows {clueId, count}).
package app.data;

public class Ranking {
	public String name;
	public int clearEventId;
	public int infoEventId;
	public int[][][] rewards;

	public Ranking(int index, String line) {
		Fields f = new Fields(line);
		name = f.text(0);
		clearEventId = f.num(1);
		infoEventId = f.num(2);
		rewards = f.tables(3);
	}
}
