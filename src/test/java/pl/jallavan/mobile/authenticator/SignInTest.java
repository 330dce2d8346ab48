/*
 * Robolectric tests of signing in, from LoginActivity, RegistrationActivity and
 * ForgetPasswordActivity through the account authenticator, AccountUtils, AuthUtils and
 * CustomerResourceStore. Each test starts a fresh BackendServer and registers the app's
 * authenticator first; ShadowSyncContentResolver lets the tests read sync settings and end a sync
 * by hand. Flows that run off the main thread are awaited with idleUntil and checked through the
 * accounts, their tokens, the toasts shown and the result intent the activity sets. assertTokens
 * proves the stored tokens against the backend itself rather than by comparing strings.
 */
package pl.jallavan.mobile.authenticator;

import static android.accounts.AccountManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.jallavan.mobile.TestSupport.idleUntil;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import pl.jallavan.core.service.CustomerService;
import pl.jallavan.core.service.OAuthService;
import pl.jallavan.mobile.DefaultClient;
import pl.jallavan.mobile.R;
import pl.jallavan.mobile.ShadowSyncContentResolver;
import pl.jallavan.mobile.TestSupport;
import pl.jallavan.mobile.auth.AuthUtils;
import pl.jallavan.mobile.persistence.CustomerResource;
import pl.jallavan.mobile.persistence.CustomerResourceStore;
import pl.jallavan.mobile.ui.user.ForgetPasswordActivity;
import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncContentResolver.class)
public class SignInTest {

    /**
     * Serves as account type, auth token type and prefix of the sync authorities, and matches the
     * package name that TestSupport registers.
     */
    static final String TYPE = "pl.jallavan.impwarNissan";
    static final Account JAN = new Account("jan@example.com", TYPE);

    final Application app = RuntimeEnvironment.getApplication();
    final AccountManager am = AccountManager.get(app);
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Built directly so its methods can be called without going through AccountManager.
     */
    final AutoplusAccountAuthenticator authenticator = new AutoplusAccountAuthenticator(app);
    BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startBackend();
        // Besides registering the authenticator, this sets AccountUtils's AUTHENTICATOR_CHECKED to
        // false so each test checks the registration again.
        TestSupport.addAuthenticator();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The token may be null for calls that only need client credentials, such as the password
     * grant.
     */
    private static DefaultClient client(String token) {
        DefaultClient client = new DefaultClient();
        client.setOAuth2Token(token);
        client.setCredentials("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
        return client;
    }

    /** The user data holds the account customer's access token, the password a refresh token. */
    private void assertTokens(Account account) throws Exception {
        DefaultClient client = client(am.getUserData(account, KEY_AUTHTOKEN));
        assertEquals(account.name, new CustomerService(client).getCustomer().getEmail());
        // A refused refresh token throws and so fails the test; the refresh also uses up the
        // stored refresh token.
        new OAuthService(client).refreshToken(am.getPassword(account));
    }

    private void assertAccounts(Account... accounts) {
        // Compares order and full content; called with no arguments, it asserts no account of the
        // type exists.
        assertEquals(Arrays.asList(accounts), Arrays.asList(am.getAccountsByType(TYPE)));
    }

    private static Callable<Boolean> finishing(final Activity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    private static Callable<Boolean> toasted(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        };
    }

    private LoginActivity login(String username, String password) {
        Intent intent = new Intent(app, LoginActivity.class).putExtra("username", username);
        // setup drives the activity through create, start and resume so its views are bound.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        activity.emailText.setText(JAN.name);
        activity.passwordText.setText(password);
        activity.loginButton.performClick();
        return activity;
    }

    private String result(Activity activity, String key) {
        return shadowOf(activity).getResultIntent().getStringExtra(key);
    }

    private Intent loginIntent(Bundle bundle) {
        // Asserts the bundle carries an intent for LoginActivity and returns it so callers can
        // check its extras.
        Intent intent = bundle.getParcelable(KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void newAccountIsAddedAndSynced() throws Exception {
        LoginActivity activity = login(null, "haslo123");
        idleUntil(finishing(activity));
        assertAccounts(JAN);
        assertTokens(JAN);
        // Both authorities must be syncable and synced automatically, every 28800 seconds (8
        // hours), with a sync requested at once that stays active because nothing here ends it.
        for (String authority : new String[] {TYPE + ".feed", TYPE + ".userData"}) {
            assertEquals(1, ContentResolver.getIsSyncable(JAN, authority));
            assertTrue(ContentResolver.getSyncAutomatically(JAN, authority));
            assertEquals(28800, ContentResolver.getPeriodicSyncs(JAN, authority).get(0).period);
            assertTrue(ContentResolver.isSyncActive(JAN, authority));
        }
        assertTrue(new CustomerResourceStore(prefs).getIsAuthenticated());
        assertEquals(JAN.name, result(activity, KEY_ACCOUNT_NAME));
        assertEquals(TYPE, result(activity, KEY_ACCOUNT_TYPE));
    }

    @Test
    public void wrongPasswordIsReported() throws Exception {
        login(null, "wrong");
        // With no username the failure reads as a wrong login or password; with a username only
        // the password can be wrong.
        idleUntil(toasted(app.getString(R.string.invalid_login_or_password)));
        assertAccounts();
        login(JAN.name, "wrong");
        idleUntil(toasted(app.getString(R.string.invalid_password)));
    }

    @Test
    public void sameCustomerConfirmsCredentials() throws Exception {
        // An existing account for the same customer with a stale password; signing in confirms the
        // credentials and replaces the tokens.
        am.addAccountExplicitly(JAN, "old", null);
        LoginActivity activity = login(JAN.name, "haslo123");
        idleUntil(finishing(activity));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(KEY_BOOLEAN_RESULT, false));
        assertTokens(JAN);
    }

    @Test
    public void anotherCustomerReplacesAccountOnceUserDataSynced() throws Exception {
        // The existing account belongs to another customer, so signing in as JAN must replace it.
        am.addAccountExplicitly(new Account("anna@example.com", TYPE), "old", null);
        LoginActivity activity = login("anna@example.com", "haslo123");
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return am.getAccountsByType(TYPE)[0].equals(JAN);
            }
        });
        assertAccounts(JAN);
        // The activity must wait for the user data sync of the new account before finishing.
        assertFalse(activity.isFinishing());
        // finishSync notifies the observers at once on this thread, so the result intent can be
        // read without idling.
        ShadowSyncContentResolver.finishSync(JAN, TYPE + ".userData");
        assertEquals(JAN.name, result(activity, KEY_ACCOUNT_NAME));
    }

    @Test
    public void doneSubmitsAndConnectionFailureAddsNoAccount() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.emailText.setText(JAN.name);
        activity.passwordText.setText("haslo123");
        // The done action on the password field must submit just as the login button does.
        activity.passwordText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idleUntil(finishing(activity));
        assertAccounts(JAN);
        am.removeAccountExplicitly(JAN);
        // With the account removed and the server stopped, the next sign-in fails to connect; any
        // toast counts as its report, and no account may be added.
        server.stop();
        login(null, "haslo123");
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertAccounts();
    }

    @Test
    public void linksOpenOtherScreensAndHomeFinishes() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each link is checked on a fresh activity so getNextStartedActivity sees only the start
        // that click caused.
        activity.signUpText.performClick();
        assertEquals(RegistrationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.forgetPasswordText.performClick();
        assertEquals(ForgetPasswordActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An item with android.R.id.home stands for the action bar's up button.
        activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, android.R.id.home, 0, 0, null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginButtonNeedsBothFields() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.emailText.setText(JAN.name);
        // Email alone leaves the button disabled; it turns on once the password is non-empty too.
        assertFalse(activity.loginButton.isEnabled());
        activity.passwordText.setText("x");
        assertTrue(activity.loginButton.isEnabled());
    }

    @Test
    public void signUpAddsAccountAndShowsRefusal() throws Exception {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // Unlike wrongPasswordIsReported, the expected toasts are literal texts rather than string
        // resources.
        activity.registerButton.performClick();
        idleUntil(toasted("Email and password are required"));
        assertAccounts();
        activity.emailText.setText(JAN.name);
        activity.passwordText.setText("haslo789");
        // JAN already exists on the backend, so registering that email is refused and no account
        // is added.
        activity.registerButton.performClick();
        idleUntil(toasted("Email is already taken"));
        Account ewa = new Account("ewa@example.com", TYPE);
        activity.emailText.setText(ewa.name);
        // A new email with the password typed earlier must create the account with working tokens
        // and automatic user data sync.
        activity.registerButton.performClick();
        idleUntil(finishing(activity));
        assertAccounts(ewa);
        assertTokens(ewa);
        assertTrue(ContentResolver.getSyncAutomatically(ewa, TYPE + ".userData"));
        assertEquals(ewa.name, result(activity, KEY_ACCOUNT_NAME));
    }

    @Test
    public void forgottenPasswordReachesBackend() throws Exception {
        Activity activity = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        TextView email = activity.findViewById(R.id.et_email);
        email.setText("nobody@example.com");
        activity.findViewById(R.id.b_reset_password).performClick();
        idleUntil(toasted("Unknown email"));
        email.setText("anna@example.com");
        activity.findViewById(R.id.b_reset_password).performClick();
        idleUntil(finishing(activity));
        // Only the known email reaches the backend as a reset; the unknown one is not recorded.
        assertEquals(Arrays.asList("anna@example.com"), server.passwordResets());
    }

    @Test
    public void accountLoaderStoresTheSignedInCustomer() throws Exception {
        // Sets up an account whose user data holds an access token from a password grant;
        // AccountLoader must fetch that customer and save them in the store.
        am.addAccountExplicitly(JAN, null, null);
        am.setUserData(JAN, KEY_AUTHTOKEN, new OAuthService(client(null))
                .generateToken(JAN.name, "haslo123").getAccessToken());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        final CustomerResourceStore store = new CustomerResourceStore(prefs);
        activity.new AccountLoader().execute();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return store.getCustomer() != null;
            }
        });
        assertEquals(JAN.name, store.getCustomer().getEmail());
    }

    @Test
    public void authenticatorGivesLoginIntentAndLabel() throws Exception {
        loginIntent(authenticator.addAccount(null, TYPE, TYPE, null, null));
        // updateCredentials passes the account name to LoginActivity as the username extra.
        assertEquals(JAN.name, loginIntent(authenticator.updateCredentials(null, JAN, TYPE, null))
                .getStringExtra("username"));
        assertEquals(TYPE, authenticator.getAuthTokenLabel(TYPE));
        assertNull(authenticator.getAuthTokenLabel("other"));
    }

    @Test
    public void getAuthTokenRefreshesWithPasswordAndStoresTokens() throws Exception {
        // The password holds a refresh token, so getAuthToken can refresh without asking the user
        // and must store the new access token in the user data.
        am.addAccountExplicitly(JAN, new OAuthService(client(null))
                .generateToken(JAN.name, "haslo123").getRefreshToken(), null);
        String token = authenticator.getAuthToken(null, JAN, TYPE, null).getString(KEY_AUTHTOKEN);
        assertEquals(token, am.getUserData(JAN, KEY_AUTHTOKEN));
        // the first refresh token is spent: this passes only with the new one stored
        assertTokens(JAN);
        CustomerResourceStore store = new CustomerResourceStore(prefs);
        // CustomerResource must fetch the customer with the stored token and keep them in the
        // store as well.
        assertEquals(JAN.name, new CustomerResource(app, store).requestAndStore().getEmail());
        assertEquals(JAN.name, store.getCustomer().getEmail());
        am.setPassword(JAN, null);
        // Without a password nothing can be refreshed, so getAuthToken returns a login intent
        // instead of a token.
        loginIntent(authenticator.getAuthToken(null, JAN, TYPE, null));
    }

    @Test
    public void hasAuthenticatorOnlyForOwnPackage() throws Exception {
        // Registers TYPE under another package; hasAuthenticator must not accept it, and it does
        // accept the app's own package after re-registration.
        shadowOf(am).addAuthenticator(new AuthenticatorDescription(TYPE, "other", 0, 0, 0, 0));
        assertFalse(AccountUtils.hasAuthenticator(am));
        TestSupport.addAuthenticator();
        assertTrue(AccountUtils.hasAuthenticator(am));
    }

    @Test
    public void autoplusAccountLooksUpItsToken() {
        // The password holds the refresh token and the auth token the access token;
        // AutoplusAccount must read each from the matching place.
        am.addAccountExplicitly(JAN, "refresh", null);
        am.setAuthToken(JAN, TYPE, "access");
        AutoplusAccount account = new AutoplusAccount(JAN, am);
        assertEquals("access", account.getAuthToken());
        assertEquals("refresh", account.getPassword());
    }

    @Test(expected = NoAccountException.class)
    public void getAccountWithoutAccountThrows() throws Exception {
        // No account of the type exists, so getAccount must throw NoAccountException.
        AccountUtils.getAccount(am, (Context) app);
    }

    @Test
    public void conflictDialogFinishesAndLogoutRemovesAccount() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        am.addAccountExplicitly(JAN, "x", null);
        // Logout removes the account asynchronously, so the test polls until no account of the
        // type remains.
        AuthUtils.logout(activity, new AccountManagerCallback<Boolean>() {
            public void run(AccountManagerFuture<Boolean> future) {
            }
        });
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return am.getAccountsByType(TYPE).length == 0;
            }
        });
        AccountUtils.showConflictMessage(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's effect runs through the main looper, so it must be idled before the activity
        // reports finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changedAuthenticationRegistersDeviceAgain() {
        CustomerResourceStore store = new CustomerResourceStore(prefs);
        // A stored registration id and a last authenticated state of true set the baseline for the
        // registration checks.
        app.getSharedPreferences("com.google.android.gcm", 0).edit().putString("regId", "r").commit();
        prefs.edit().putBoolean("device.lastIsAuthenticated", true).commit();
        shadowOf(app).clearStartedServices();
        store.setIsAuthenticated(true, app);
        // Setting the same state again starts no service; only a change to false starts a new
        // device registration.
        assertNull(shadowOf(app).getNextStartedService());
        store.setIsAuthenticated(false, app);
        assertEquals("com.google.android.c2dm.intent.REGISTRATION",
                shadowOf(app).getNextStartedService().getAction());
        assertFalse(store.getIsAuthenticated());
    }
}
