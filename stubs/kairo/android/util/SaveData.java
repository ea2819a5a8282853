// Stands in for the engine library kairo: a record of numbers, texts and byte blocks (the game's persistent record and its per-game state store).
package kairo.android.util;

public final class SaveData {
	public int[] ints;
	public long[] longs;
	public String[] strings;
	public byte[][] blocks;

	/** Blocks start empty (length 0). */
	public SaveData(int intCount, int longCount, int stringCount, int blockCount) {
		ints = new int[intCount];
		longs = new long[longCount];
		strings = new String[stringCount];
		blocks = new byte[blockCount][0];
	}
}
