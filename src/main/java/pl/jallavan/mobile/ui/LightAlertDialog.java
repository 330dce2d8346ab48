/*
 * Creates alert dialogs in the framework's holo light theme; callers go through create rather than
 * the protected constructor.
 */
package pl.jallavan.mobile.ui;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Alert dialog with the light theme.
 */
public class LightAlertDialog extends AlertDialog {

    protected LightAlertDialog(Activity activity) {
        super(activity, THEME_HOLO_LIGHT);
    }

    public static AlertDialog create(Activity activity) {
        return new LightAlertDialog(activity);
    }
}
