// A development reward of a country: given once its development reaches threshold percent.
package app.data;

public class Reward {
	public int threshold;
	public int count;
}
