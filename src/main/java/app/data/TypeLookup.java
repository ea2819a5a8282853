// Finds the stat slot (0 to 7 of a facility type's stats) that a character type draws on.
package app.data;

public final class TypeLookup {
	/** A character's stat slot is its variant column (charas.txt field 2); the name does not change it. */
	public static int indexOf(String name, int variant) {
		return variant;
	}
}
