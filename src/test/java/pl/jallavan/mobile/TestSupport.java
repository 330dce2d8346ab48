package pl.jallavan.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import pl.jallavan.mobile.authenticator.AccountUtils;
import stub.backend.BackendServer;

public class TestSupport {

    /** Starts the backend stand-in on a free port and points the app at it. */
    public static BackendServer startBackend() throws Exception {
        BackendServer server = new BackendServer(0, "stubs/backend/data.json", 3600, 86400);
        server.start();
        System.setProperty("autoplus.url", "http://127.0.0.1:" + server.getPort());
        ShadowSyncContentResolver.OBSERVERS.clear();
        return server;
    }

    /** Idles the main looper until the condition holds; fails after 10 s. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Registers the app's own authenticator, as the host does from the manifest. */
    public static void addAuthenticator() throws Exception {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator(
                new AuthenticatorDescription("pl.jallavan.impwarNissan", "pl.jallavan.impwarNissan", 0, 0, 0, 0));
        Field checked = AccountUtils.class.getDeclaredField("AUTHENTICATOR_CHECKED");
        checked.setAccessible(true);
        checked.setBoolean(null, false);
    }
}
