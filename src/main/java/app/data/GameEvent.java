// An event script: one line of events.txt. Field 0 is its actions, int[][] (rows joined by ';',
// values by ','). The events' shared strings come from strtbl.txt, entries joined by '|'.
package app.data;

public class GameEvent {
	public static String[] strings = new String[0];

	public int[][] actions;

	public GameEvent(String line) {
		actions = new Fields(line).rows(0);
	}

	public static void loadStrings(String text) {
		strings = text.split("\\|", -1);
	}
}
