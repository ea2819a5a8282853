// Stands in for the device's screen rotation setting: the rotation of the display now.
package app.screen;

import kairo.android.ui.IApplication;

public final class Rotation {
	public static int current() {
		return IApplication.getActivity().getWindowManager().getDefaultDisplay().getRotation();
	}
}
