// Stands in for the engine library kairo: the debug switch.
package kairo.dev.debug;

public final class Debug {
	public static boolean enabled;
}
