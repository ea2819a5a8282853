// A sea area: one line of areas.txt. Fields, tab-separated: 0 name, 1 icon.
package app.data;

public class Port {
	public String name;
	public int icon;

	public Port(String line) {
		Fields f = new Fields(line);
		name = f.text(0);
		icon = f.num(1);
	}
}
