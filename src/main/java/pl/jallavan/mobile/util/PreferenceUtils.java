/*
 * Saves an editor's changes with apply, which writes to disk in the background.
 */
package pl.jallavan.mobile.util;

import android.content.SharedPreferences;

public class PreferenceUtils {

    private PreferenceUtils() {
    }

    public static void save(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
