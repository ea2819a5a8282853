// A booked guest: who comes (a character type), for how many days, and how far the stay is.
package app.data;

public class Guest {
	public int id;
	public int status;
	public int days;
	public int stayed;
	public int bookingType;
	public int characterType;

	public void setStatus(int status) {
		this.status = status;
	}
}
