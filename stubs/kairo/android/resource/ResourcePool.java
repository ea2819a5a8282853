// Stands in for the engine library kairo: numbered resource entries (pool 0 writable records, others assets).
package kairo.android.resource;

import android.app.Activity;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import kairo.android.ui.IApplication;
import kairo.android.util.StreamIO;

/**
 * Entry N of pool P is the asset "poolP/N.dat"; pool 0 holds the game's own records, files
 * "pool0/N.dat" in the app's files directory.
 */
public final class ResourcePool {
	private static final Map<Integer, ResourcePool> POOLS = new HashMap<>();
	private final int id;
	private int reserved;

	private ResourcePool(int id) {
		this.id = id;
	}

	public static synchronized ResourcePool get(int id) {
		ResourcePool pool = POOLS.get(id);
		if (pool == null) {
			pool = new ResourcePool(id);
			POOLS.put(id, pool);
		}
		return pool;
	}

	public static byte[] load(int pool, int entry) {
		return get(pool).read(entry);
	}

	private File file(int entry) {
		return new File(IApplication.getActivity().getFilesDir(), "pool" + id + "/" + entry + ".dat");
	}

	/** Adds the next record, size zero bytes unless it is already there, and returns its number. */
	public synchronized int reserve(int size) {
		if (!file(reserved).exists()) {
			write(reserved, new byte[size]);
		}
		return reserved++;
	}

	public byte[] read(int entry) {
		Activity activity = IApplication.getActivity();
		try (InputStream in = id == 0 ? new FileInputStream(file(entry)) : activity.getAssets().open("pool" + id + "/" + entry + ".dat")) {
			return StreamIO.readFully(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void write(int entry, byte[] data) {
		File file = file(entry);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
