package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.widget.EditText;
import java.util.concurrent.CountDownLatch;

import kairo.android.ui.IApplication;
import kairo.android.ui.UiManager;

/** A text the player types in a dialog of the activity, asked for from the game thread. */
public final class InputDialog {
	private final String title;
	private final String initial;
	private final int maxLength;

	public InputDialog() {
		this("", "", 0);
	}

	public InputDialog(String title, String initial, int maxLength) {
		this.title = title;
		this.initial = initial;
		this.maxLength = maxLength;
	}

	/** Waits for the answer: the text, or null when the dialog is cancelled or the text is empty. The keys start afresh. */
	public String show(UiManager input) throws InterruptedException {
		Activity activity = IApplication.getActivity();
		CountDownLatch answered = new CountDownLatch(1);
		String[] text = new String[1];
		activity.runOnUiThread(() -> {
			EditText field = new EditText(activity);
			field.setSingleLine();
			if (maxLength > 0) {
				field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
			}
			field.setText(initial);
			new AlertDialog.Builder(activity).setTitle(title).setView(field)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> text[0] = field.length() > 0 ? field.getText().toString() : null)
					.setNegativeButton(android.R.string.cancel, null)
					.setOnDismissListener(dialog -> answered.countDown()).show();
		});
		answered.await();
		input.reset();
		return text[0];
	}
}
