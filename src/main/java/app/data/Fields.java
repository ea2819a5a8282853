// The fields of one table line: tab-separated, in the order each data class lists at its top.
// A missing or empty field takes its default. int[]: ints joined by ','; int[][]: rows joined
// by ';'; int[][][]: tables joined by '/'; a boolean is 0 or 1.
package app.data;

final class Fields {
	private final String[] fields;

	Fields(String line) {
		fields = line.split("\t", -1);
	}

	String text(int i) {
		return i < fields.length ? fields[i] : "";
	}

	int num(int i, int defaultValue) {
		return text(i).isEmpty() ? defaultValue : Integer.parseInt(text(i));
	}

	int num(int i) {
		return num(i, 0);
	}

	boolean bool(int i) {
		return num(i) != 0;
	}

	int[] ints(int i) {
		return ints(text(i));
	}

	int[][] rows(int i) {
		return rows(text(i));
	}

	int[][][] tables(int i) {
		String s = text(i);
		if (s.isEmpty()) {
			return new int[0][][];
		}
		String[] parts = s.split("/", -1);
		int[][][] result = new int[parts.length][][];
		for (int k = 0; k < parts.length; k++) {
			result[k] = rows(parts[k]);
		}
		return result;
	}

	short[] shorts(int i) {
		int[] values = ints(i);
		short[] result = new short[values.length];
		for (int k = 0; k < values.length; k++) {
			result[k] = (short) values[k];
		}
		return result;
	}

	private static int[][] rows(String s) {
		if (s.isEmpty()) {
			return new int[0][];
		}
		String[] parts = s.split(";", -1);
		int[][] result = new int[parts.length][];
		for (int k = 0; k < parts.length; k++) {
			result[k] = ints(parts[k]);
		}
		return result;
	}

	private static int[] ints(String s) {
		if (s.isEmpty()) {
			return new int[0];
		}
		String[] parts = s.split(",", -1);
		int[] result = new int[parts.length];
		for (int k = 0; k < parts.length; k++) {
			result[k] = Integer.parseInt(parts[k]);
		}
		return result;
	}
}
