// Stands in for the engine library kairo: facts and services of the device.
package kairo.android.util;

import android.content.Intent;
import android.net.Uri;
import kairo.android.graphics.layout.DisplayScale;
import kairo.android.ui.IApplication;

public final class Device {
	/** True on a screen narrower than 320 px. */
	public static boolean isCompactLayout() {
		return DisplayScale.getWidth() < 320;
	}

	public static void openUrl(String url) {
		IApplication.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
