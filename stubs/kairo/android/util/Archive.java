// Stands in for the engine library kairo: a ZIP archive held in a byte array (java.util.zip).
package kairo.android.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class Archive {
	private final Map<String, byte[]> entries = new HashMap<>();

	public Archive(byte[] zip) {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				entries.put(entry.getName(), StreamIO.readFully(in));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public InputStream open(String name) {
		byte[] data = entries.get(name);
		if (data == null) {
			throw new IllegalArgumentException("no entry " + name);
		}
		return new ByteArrayInputStream(data);
	}

	public void close() {
		entries.clear();
	}
}
