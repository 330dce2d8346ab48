/*
 * Tests the app's start and a few helpers under Robolectric. The startup test runs against a stub
 * backend. It takes the application's first started service as the push registration, feeds it
 * through the push intent service, and waits until the device is registered on the server before
 * checking the launch activity. The other tests cover the intents builder, the shared-preferences
 * credential store and the message broadcast.
 */
package pl.jallavan.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

import pl.jallavan.core.Token;
import pl.jallavan.mobile.auth.store.SharedPreferencesCredentialStore;
import pl.jallavan.mobile.authenticator.LoginActivity;
import pl.jallavan.mobile.core.Intents;
import pl.jallavan.mobile.core.model.Car;
import pl.jallavan.mobile.core.model.Reminder;
import pl.jallavan.mobile.notification.CommonUtils;
import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void freshStartRegistersTheDeviceAndOpensLogin() throws Exception {
        BackendServer backend = TestSupport.startBackend();
        try {
            final Application app = RuntimeEnvironment.getApplication();
            // The Robolectric application must be the same instance that the app's static
            // getInstance hands out.
            assertSame(app, AutoplusApplication.getInstance());
            // The first service the application started is taken as the registration intent and
            // run directly through handleIntent.
            Intent registration = shadowOf(app).getNextStartedService();
            Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
            TestSupport.idleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return GCMRegistrar.isRegisteredOnServer(app);
                }
            });
            // The backend keeps an owner per registration id; the empty string is what a device
            // registered without a signed-in user gets.
            assertEquals("", backend.devices().get(registration.getStringExtra("registration_id")));
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
            // setup runs the login activity through its lifecycle up to resume; the test fails if
            // any step throws.
            Robolectric.buildActivity(LoginActivity.class, launch).setup();
        } finally {
            backend.stop();
        }
    }

    @Test
    public void intentsBuilderPrefixesActionAndExtras() {
        Car car = new Car();
        Reminder reminder = new Reminder();
        // The add call reuses the car extra's key after car() has set it, so the later value wins,
        // as the assertion on the car key shows.
        Intent intent = new Intents.Builder("OPEN").car(car).reminder(reminder)
                .add("pl.jallavan.impwarNissan.extra.CAR", "replaced").toIntent();
        assertEquals("pl.jallavan.impwarNissan.OPEN", intent.getAction());
        assertSame(reminder, intent.getSerializableExtra("pl.jallavan.impwarNissan.extra.REMINDER"));
        assertEquals("replaced", intent.getSerializableExtra("pl.jallavan.impwarNissan.extra.CAR"));
    }

    @Test
    public void credentialStoreReadsEmptyThenWhatWasWritten() {
        SharedPreferencesCredentialStore store = new SharedPreferencesCredentialStore(
                RuntimeEnvironment.getApplication().getSharedPreferences("credentials", 0));
        // An empty store reads as a token with an empty access token and zero expiry rather than
        // null.
        assertEquals("", store.read().getAccessToken());
        assertEquals(0L, store.read().getExpiresIn());

        Token token = new Token();
        token.setAccessToken("access");
        token.setExpiresIn(3600L);
        token.setRefreshToken("refresh");
        token.setScope("customer");
        store.write(token);
        Token read = store.read();
        assertEquals("access", read.getAccessToken());
        assertEquals(3600L, read.getExpiresIn());
        assertEquals("refresh", read.getRefreshToken());
        assertEquals("customer", read.getScope());
    }

    @Test
    public void displayMessageBroadcastsTheText() {
        CommonUtils.displayMessage(RuntimeEnvironment.getApplication(), "Push failed");
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the last broadcast is checked, so broadcasts sent earlier in the run do not matter.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("pl.jallavan.impwarNissan.notification.DISPLAY_MESSAGE", last.getAction());
        assertEquals("Push failed", last.getStringExtra("message"));
    }
}
