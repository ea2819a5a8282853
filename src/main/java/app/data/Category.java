// An age group of the customers: one line of category.txt (a row of Segment.grid). Field 0 is
// its name.
package app.data;

public class Category {
	public String name;

	public Category(int index, String line) {
		name = new Fields(line).text(0);
	}
}
