// An event waiting to run: at a given hour (-1 once reached), then after a delay in ticks.
package app.data;

public class ScheduledEvent {
	public int hour;
	public int delay;
	public int subject;
	public int eventId;
	public String text;
	public Object data;
	public int flags;
}
