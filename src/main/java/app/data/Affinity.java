// A stat slot: one line of affinities.txt (the table's length is the number of slots a facility's stats hold). Field 0 is its name.
package app.data;

public class Affinity {
	public String name;

	public Affinity(int index, String line) {
		name = new Fields(line).text(0);
	}
}
