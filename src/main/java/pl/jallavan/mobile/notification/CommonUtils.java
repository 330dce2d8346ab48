package pl.jallavan.mobile.notification;

import android.content.Context;
import android.content.Intent;

/**
 * Helper methods common to other classes in the app.
 */
public class CommonUtils {

    /**
     * Broadcasts a message so that it can be displayed in the UI.
     */
    public static void displayMessage(Context context, String message) {
        // Receivers must listen for exactly this action and read the text from the "message"
        // extra.
        Intent intent = new Intent("pl.jallavan.impwarNissan.notification.DISPLAY_MESSAGE");
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }
}
