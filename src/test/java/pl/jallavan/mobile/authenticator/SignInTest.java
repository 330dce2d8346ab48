package pl.jallavan.mobile.authenticator;

import static android.accounts.AccountManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.jallavan.mobile.TestSupport.idleUntil;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import pl.jallavan.core.service.CustomerService;
import pl.jallavan.core.service.OAuthService;
import pl.jallavan.mobile.DefaultClient;
import pl.jallavan.mobile.R;
import pl.jallavan.mobile.ShadowSyncContentResolver;
import pl.jallavan.mobile.TestSupport;
import pl.jallavan.mobile.persistence.CustomerResourceStore;
import pl.jallavan.mobile.ui.user.ForgetPasswordActivity;
import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncContentResolver.class)
public class SignInTest {

    static final String TYPE = "pl.jallavan.impwarNissan";
    static final Account JAN = new Account("jan@example.com", TYPE);

    final Application app = RuntimeEnvironment.getApplication();
    final AccountManager am = AccountManager.get(app);
    BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startBackend();
        TestSupport.addAuthenticator();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The account's user data holds its customer's access token, its password a refresh token. */
    static void assertTokens(AccountManager am, Account account) throws Exception {
        DefaultClient client = new DefaultClient();
        client.setOAuth2Token(am.getUserData(account, KEY_AUTHTOKEN));
        assertEquals(account.name, new CustomerService(client).getCustomer().getEmail());
        client.setCredentials("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
        new OAuthService(client).refreshToken(am.getPassword(account));
    }

    static Callable<Boolean> finishing(final Activity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    static Callable<Boolean> toasted(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        };
    }

    private LoginActivity login(String username, String password) {
        Intent intent = new Intent(app, LoginActivity.class).putExtra("username", username);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        activity.emailText.setText("jan@example.com");
        activity.passwordText.setText(password);
        activity.loginButton.performClick();
        return activity;
    }

    private String resultName(Activity activity) {
        return shadowOf(activity).getResultIntent().getStringExtra(KEY_ACCOUNT_NAME);
    }

    @Test
    public void newAccountIsAddedAndSynced() throws Exception {
        LoginActivity activity = login(null, "haslo123");
        idleUntil(finishing(activity));
        assertEquals(Arrays.asList(JAN), Arrays.asList(am.getAccountsByType(TYPE)));
        assertTokens(am, JAN);
        for (String authority : new String[] {TYPE + ".feed", TYPE + ".userData"}) {
            assertEquals(1, ContentResolver.getIsSyncable(JAN, authority));
            assertTrue(ContentResolver.getSyncAutomatically(JAN, authority));
            assertEquals(28800, ContentResolver.getPeriodicSyncs(JAN, authority).get(0).period);
            assertTrue(ContentResolver.isSyncActive(JAN, authority));
        }
        assertTrue(new CustomerResourceStore(PreferenceManager.getDefaultSharedPreferences(app))
                .getIsAuthenticated());
        assertEquals(JAN.name, resultName(activity));
        assertEquals(TYPE, shadowOf(activity).getResultIntent().getStringExtra(KEY_ACCOUNT_TYPE));
    }

    @Test
    public void wrongPasswordIsReported() throws Exception {
        login(null, "wrong");
        idleUntil(toasted(app.getString(R.string.invalid_login_or_password)));
        assertEquals(0, am.getAccountsByType(TYPE).length);
        login(JAN.name, "wrong");
        idleUntil(toasted(app.getString(R.string.invalid_password)));
    }

    @Test
    public void sameCustomerConfirmsCredentials() throws Exception {
        am.addAccountExplicitly(JAN, "old", null);
        LoginActivity activity = login(JAN.name, "haslo123");
        idleUntil(finishing(activity));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(KEY_BOOLEAN_RESULT, false));
        assertTokens(am, JAN);
    }

    @Test
    public void anotherCustomerReplacesAccountOnceUserDataSynced() throws Exception {
        am.addAccountExplicitly(new Account("anna@example.com", TYPE), "old", null);
        LoginActivity activity = login("anna@example.com", "haslo123");
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Arrays.asList(am.getAccountsByType(TYPE)).equals(Arrays.asList(JAN));
            }
        });
        assertFalse(activity.isFinishing());
        ShadowSyncContentResolver.finishSync(JAN, TYPE + ".userData");
        assertTrue(activity.isFinishing());
        assertEquals(JAN.name, resultName(activity));
    }

    @Test
    public void loginButtonNeedsBothFields() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.emailText.setText("jan@example.com");
        assertFalse(activity.loginButton.isEnabled());
        activity.passwordText.setText("x");
        assertTrue(activity.loginButton.isEnabled());
    }

    @Test
    public void signUpAddsAccountAndShowsRefusal() throws Exception {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        activity.emailText.setText(JAN.name);
        activity.passwordText.setText("haslo789");
        activity.registerButton.performClick();
        idleUntil(toasted("Email is already taken"));
        activity.emailText.setText("ewa@example.com");
        activity.registerButton.performClick();
        idleUntil(finishing(activity));
        Account ewa = new Account("ewa@example.com", TYPE);
        assertEquals(Arrays.asList(ewa), Arrays.asList(am.getAccountsByType(TYPE)));
        assertTokens(am, ewa);
        assertTrue(ContentResolver.getSyncAutomatically(ewa, TYPE + ".feed"));
        assertEquals(ewa.name, resultName(activity));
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
        assertEquals(Arrays.asList("anna@example.com"), server.passwordResets());
    }
}
