// Stands in for the engine library kairo: a plain stand-in for the device platform's status service.
package kairo.android.resource;

public final class Platform {
	/** The stand-in always reports 0, a normal platform. */
	public static int getStatus() {
		return 0;
	}
}
