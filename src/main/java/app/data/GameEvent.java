// An event script: one line of events.txt. Field 0 is its actions, int[][] (rows joined by ';',
// values by ','); field 1 the events that must have happened before it fires by itself (a
// milestone), int[]. The events' shared strings come from strtbl.txt, entries joined by '|'.
package app.data;

public class GameEvent {
	public static String[] strings = new String[0];

	public int[][] actions;
	public int[] conditions;

	public GameEvent(String line) {
		Fields f = new Fields(line);
		actions = f.rows(0);
		conditions = f.ints(1);
	}

	public static void loadStrings(String text) {
		strings = text.split("\\|", -1);
	}
}
