package pl.jallavan.mobile.util;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Shows long toasts on the activity's UI thread.
 */
public class ToastUtils {

    private ToastUtils() {
    }

    public static void show(final Activity activity, final int resId) {
        show(activity, activity.getString(resId));
    }

    /**
     * Shows the exception's message, or the given string when it has none.
     */
    public static void show(final Activity activity, final Exception e, final int defaultResId) {
        String message = e != null ? e.getMessage() : null;
        show(activity, TextUtils.isEmpty(message) ? activity.getString(defaultResId) : message);
    }

    private static void show(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
