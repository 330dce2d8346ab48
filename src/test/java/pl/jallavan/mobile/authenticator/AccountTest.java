package pl.jallavan.mobile.authenticator;

import static android.accounts.AccountManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.jallavan.mobile.authenticator.SignInTest.*;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import pl.jallavan.core.service.OAuthService;
import pl.jallavan.mobile.DefaultClient;
import pl.jallavan.mobile.TestSupport;
import pl.jallavan.mobile.auth.AuthUtils;
import pl.jallavan.mobile.persistence.CustomerResource;
import pl.jallavan.mobile.persistence.CustomerResourceStore;
import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    final Application app = RuntimeEnvironment.getApplication();
    final AccountManager am = AccountManager.get(app);
    final AutoplusAccountAuthenticator authenticator = new AutoplusAccountAuthenticator(app);
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent loginIntent(android.os.Bundle bundle) {
        Intent intent = bundle.getParcelable(KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void addAccountAndUpdateCredentialsOpenLogin() throws Exception {
        loginIntent(authenticator.addAccount(null, TYPE, TYPE, null, null));
        assertEquals(JAN.name, loginIntent(authenticator.updateCredentials(null, JAN, TYPE, null))
                .getStringExtra("username"));
        assertEquals(TYPE, authenticator.getAuthTokenLabel(TYPE));
        assertNull(authenticator.getAuthTokenLabel("other"));
    }

    @Test
    public void getAuthTokenRefreshesWithPasswordAndStoresTokens() throws Exception {
        DefaultClient client = new DefaultClient();
        client.setCredentials("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
        am.addAccountExplicitly(JAN,
                new OAuthService(client).generateToken(JAN.name, "haslo123").getRefreshToken(), null);
        String token = authenticator.getAuthToken(null, JAN, TYPE, null).getString(KEY_AUTHTOKEN);
        assertEquals(token, am.getUserData(JAN, KEY_AUTHTOKEN));
        // the first refresh token is spent, so this passes only with the new one stored
        assertTokens(am, JAN);
        CustomerResourceStore store = new CustomerResourceStore(prefs);
        assertEquals(JAN.name, new CustomerResource(app, store).requestAndStore().getEmail());
        assertEquals(JAN.name, store.getCustomer().getEmail());

        am.setPassword(JAN, null);
        loginIntent(authenticator.getAuthToken(null, JAN, TYPE, null));
    }

    @Test
    public void hasAuthenticatorOnlyForOwnPackage() throws Exception {
        TestSupport.addAuthenticator();
        shadowOf(am).addAuthenticator(new AuthenticatorDescription(TYPE, "other", 0, 0, 0, 0));
        assertFalse(AccountUtils.hasAuthenticator(am));
        TestSupport.addAuthenticator();
        assertTrue(AccountUtils.hasAuthenticator(am));
    }

    @Test(expected = NoAccountException.class)
    public void getAccountWithoutAccountThrows() throws Exception {
        TestSupport.addAuthenticator();
        AccountUtils.getAccount(am, (Context) app);
    }

    @Test
    public void conflictDialogFinishesActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AccountUtils.showConflictMessage(activity);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutRemovesAccount() throws Exception {
        TestSupport.addAuthenticator();
        am.addAccountExplicitly(JAN, "x", null);
        AuthUtils.logout(Robolectric.buildActivity(Activity.class).setup().get(),
                new AccountManagerCallback<Boolean>() {
                    public void run(AccountManagerFuture<Boolean> future) {
                    }
                });
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return am.getAccountsByType(TYPE).length == 0;
            }
        });
    }

    @Test
    public void changedAuthenticationRegistersDeviceAgain() {
        CustomerResourceStore store = new CustomerResourceStore(prefs);
        store.setIsAuthenticated(true, app);
        assertNull(shadowOf(app).getNextStartedService());
        app.getSharedPreferences("com.google.android.gcm", 0).edit().putString("regId", "r").commit();
        prefs.edit().putBoolean("device.lastIsAuthenticated", true).commit();
        store.setIsAuthenticated(true, app);
        assertNull(shadowOf(app).getNextStartedService());
        store.setIsAuthenticated(false, app);
        assertEquals("com.google.android.c2dm.intent.REGISTRATION",
                shadowOf(app).getNextStartedService().getAction());
        assertFalse(store.getIsAuthenticated());
    }
}
