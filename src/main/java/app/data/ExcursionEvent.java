// An excursion event: one line of excursionEvents.txt. Field 0 is its name.
package app.data;

public class ExcursionEvent {
	public String name;

	public ExcursionEvent(int index, String line) {
		name = new Fields(line).text(0);
	}
}
