// Stands in for the engine library kairo: a message shown in an AlertDialog.
package kairo.android.ui;

import android.app.Activity;
import android.app.AlertDialog;

public final class MessageBox {
	private final String title;
	private String text;

	/** Type 0, the only one used, is a message with an OK button. */
	public MessageBox(int type, String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** Shows the dialog on the UI thread. */
	public void show() {
		Activity activity = IApplication.getActivity();
		activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setTitle(title).setMessage(text).setPositiveButton(android.R.string.ok, null).show());
	}
}
