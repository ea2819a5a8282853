// Stands in for the engine library kairo: the persistent record of numbers, texts and byte blocks.
package kairo.android.util;

public final class SaveData {
	public int[] values;
	public String[] texts;
	public byte[][] blocks;

	/** Blocks start empty (length 0). */
	public SaveData(int valueCount, int textCount, int blockCount) {
		values = new int[valueCount];
		texts = new String[textCount];
		blocks = new byte[blockCount][0];
	}
}
