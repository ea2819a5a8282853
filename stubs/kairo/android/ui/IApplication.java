// Stands in for the engine library kairo: keeps the running activity.
package kairo.android.ui;

import android.app.Activity;

public final class IApplication {
	private static Activity activity;

	public static synchronized void setActivity(Activity running) {
		activity = running;
	}

	public static synchronized Activity getActivity() {
		return activity;
	}
}
