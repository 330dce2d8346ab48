package pl.jallavan.mobile.analytics;

import pl.jallavan.mobile.util.Ln;

/**
 * Stand-in for the analytics service, which cannot be had here: each hit is only logged.
 */
public class TrackerTask {

    private TrackerTask() {
    }

    public static void trackScreen(String screenName) {
        Ln.d("Analytics screen: %s", screenName);
    }

    public static void trackClickEvent(String category, String action) {
        Ln.d("Analytics click: %s / %s", category, action);
    }
}
