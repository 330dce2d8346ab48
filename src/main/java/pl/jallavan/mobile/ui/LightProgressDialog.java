/*
 * Creates an indeterminate progress dialog in the holo light theme, with its message read from a
 * string resource. create returns it unshown, so callers must call show.
 */
package pl.jallavan.mobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

/**
 * Progress dialog with the light theme, showing a message.
 */
public class LightProgressDialog extends ProgressDialog {

    protected LightProgressDialog(Activity activity) {
        super(activity, THEME_HOLO_LIGHT);
    }

    public static AlertDialog create(Activity activity, int messageId) {
        LightProgressDialog dialog = new LightProgressDialog(activity);
        dialog.setMessage(activity.getString(messageId));
        dialog.setIndeterminate(true);
        return dialog;
    }
}
