/*
 * Starts the app. It stores itself for static access, builds the Dagger graph from AutoplusModule
 * and registers with GCM when no registration id is stored.
 */
package pl.jallavan.mobile;

import android.app.Application;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;

import dagger.ObjectGraph;

/**
 * Builds the object graph that injects the app's parts, and registers with GCM once.
 */
public class AutoplusApplication extends Application {

    private static AutoplusApplication instance;

    private ObjectGraph objectGraph;

    public static AutoplusApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the graph is built, so code run during injection can already call
        // getInstance.
        instance = this;
        objectGraph = ObjectGraph.create(new AutoplusModule(this));
        // Registers only when the stored id is empty, so later launches skip it.
        if (TextUtils.isEmpty(GCMRegistrar.getRegistrationId(this))) {
            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        }
    }

    /**
     * Only the classes listed in the module's injects can be injected here.
     */
    public void inject(Object object) {
        objectGraph.inject(object);
    }
}
