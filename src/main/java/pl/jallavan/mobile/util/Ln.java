/*
 * Each helper returns what android.util.Log returns. The Throwable overloads log the throwable's
 * message along with its stack trace.
 */
package pl.jallavan.mobile.util;

import android.util.Log;

/**
 * Logging through android.util.Log under one tag. A message with format arguments is formatted
 * with String.format.
 */
public class Ln {

    private static final String TAG = "Autoplus";

    private Ln() {
    }

    public static int v(Object message, Object... formatArgs) {
        return Log.v(TAG, format(message, formatArgs));
    }

    public static int d(Object message, Object... formatArgs) {
        return Log.d(TAG, format(message, formatArgs));
    }

    public static int d(Throwable throwable) {
        return Log.d(TAG, throwable.getMessage(), throwable);
    }

    public static int e(Object message, Object... formatArgs) {
        return Log.e(TAG, format(message, formatArgs));
    }

    public static int e(Throwable throwable) {
        return Log.e(TAG, throwable.getMessage(), throwable);
    }

    private static String format(Object message, Object... formatArgs) {
        String text = String.valueOf(message);
        // Without arguments the text is logged as is, so a percent sign in it is not read as a
        // format. A null message becomes the text null.
        return formatArgs.length > 0 ? String.format(text, formatArgs) : text;
    }
}
