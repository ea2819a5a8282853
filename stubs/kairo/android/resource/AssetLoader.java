// Stands in for the engine library kairo: named entries read from the app's assets.
package kairo.android.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import kairo.android.ui.IApplication;
import kairo.android.util.StreamIO;

public final class AssetLoader {
	/** The asset named name; every caller passes kind 3 (the assets) and false. */
	public static byte[] load(int kind, boolean flag, String name) {
		try (InputStream in = IApplication.getActivity().getAssets().open(name)) {
			return StreamIO.readFully(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
