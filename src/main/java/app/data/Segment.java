// A customer segment: a stat slot of the facility types, in an age group. grid lays the
// segments out in rows, one age group per row.
package app.data;

public class Segment {
	public static int[][] grid = {{0, 1}, {2, 3}, {4, 5}, {6, 7}};

	public int id;
	public int ageGroup;
}
