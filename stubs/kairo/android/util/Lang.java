// Stands in for the engine library kairo: the language the game is shown in.
package kairo.android.util;

import java.util.Locale;

public final class Lang {
	/** True when the device language is the game's own, Chinese. */
	public static boolean isDefault() {
		return Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage());
	}

	/** The text for the device language; no translation table ships, so the game's own text. */
	public static String localize(String text) {
		return text;
	}
}
