// Stands in for the engine library kairo: string helpers.
package kairo.android.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class StringUtil {
	/** Splits at every sep (not a pattern), keeping empty fields. */
	public static String[] split(String s, String sep) {
		List<String> parts = new ArrayList<>();
		int start = 0;
		for (int at; (at = s.indexOf(sep, start)) >= 0; start = at + sep.length()) {
			parts.add(s.substring(start, at));
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[0]);
	}

	/** The UTF-8 lines of an archive entry; a trailing '\r' is dropped, empty lines too unless keepEmpty. */
	public static String[] readLines(Archive archive, String name, boolean keepEmpty) {
		List<String> lines = new ArrayList<>();
		for (String line : split(new String(StreamIO.readFully(archive.open(name)), StandardCharsets.UTF_8), "\n")) {
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			if (keepEmpty || !line.isEmpty()) {
				lines.add(line);
			}
		}
		return lines.toArray(new String[0]);
	}

	/** Puts the n-th tab-separated field of args in place of each "<n>" of the template. */
	public static String format(String template, String args) {
		String[] fields = split(args, "\t");
		for (int i = 0; i < fields.length; i++) {
			template = template.replace("<" + i + ">", fields[i]);
		}
		return template;
	}

	public static String replace(String s, String from, String to) {
		return s.replace(from, to);
	}

	/** s with spaces in front up to width characters. */
	public static String pad(String s, int width) {
		StringBuilder b = new StringBuilder();
		for (int i = s.length(); i < width; i++) {
			b.append(' ');
		}
		return b.append(s).toString();
	}

	/** The first maxChars characters of s. */
	public static String limit(String s, int maxChars) {
		return s.length() > maxChars ? s.substring(0, maxChars) : s;
	}
}
