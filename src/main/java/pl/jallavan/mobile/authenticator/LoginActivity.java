/*
 * Shows the sign-in screen for the app's account authenticator. It exchanges the typed email and
 * password for an OAuth token on a background task, then adds, replaces or refreshes the app's
 * AccountManager account and sets up sync for it. The intent extras read in onCreate pick the
 * mode: with no "username" extra a new account is made; otherwise the login either confirms the
 * same customer or replaces the stored account with a different one. The task's onSuccess,
 * onException, the account-removal callback or a sync status observer end the attempt by calling
 * onAuthenticationResult, which finishes through finishConfirmCredentials or finishLogin.
 * username, origUsername, password and userToken are shared between the background task and these
 * finishing methods.
 */
package pl.jallavan.mobile.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Views;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import pl.jallavan.core.Customer;
import pl.jallavan.core.Token;
import pl.jallavan.core.service.CustomerService;
import pl.jallavan.core.service.OAuthService;
import pl.jallavan.mobile.AutoplusApplication;
import pl.jallavan.mobile.DefaultClient;
import pl.jallavan.mobile.R;
import pl.jallavan.mobile.analytics.TrackerTask;
import pl.jallavan.mobile.auth.AuthUtils;
import pl.jallavan.mobile.auth.ClientActivityTask;
import pl.jallavan.mobile.persistence.CustomerResource;
import pl.jallavan.mobile.persistence.CustomerResourceStore;
import pl.jallavan.mobile.ui.LightProgressDialog;
import pl.jallavan.mobile.ui.TextWatcherAdapter;
import pl.jallavan.mobile.ui.user.ForgetPasswordActivity;
import pl.jallavan.mobile.util.Ln;
import pl.jallavan.mobile.util.SafeAsyncTask;
import pl.jallavan.mobile.util.ToastUtils;
import pl.jallavan.mobile.util.ViewUtils;

/**
 * Activity which displays login screen to the user.
 */
public class LoginActivity extends SherlockAccountAuthenticatorActivity {

    private static final String SYNC_ACCOUNT_TYPE = "pl.jallavan.impwarNissan";
    private static final String SYNC_AUTHORITY_FEED = "pl.jallavan.impwarNissan.feed";
    private static final String SYNC_AUTHORITY_USER = "pl.jallavan.impwarNissan.userData";
    /**
     * In seconds, as ContentResolver.addPeriodicSync expects: 8 * 60 * 60 = 28800 seconds.
     */
    private static final long SYNC_INTERVAL = 8 * 60 * 60;// 8 Hours

    /**
     * Marks the account syncable with periodic automatic sync for both authorities, then requests
     * an immediate sync of each so data arrives without waiting for the first period to pass.
     */
    public static void configureSyncFor(Account account) {

        Ln.d("Configuring account sync");
        configureSyncForAuthority(account, SYNC_AUTHORITY_FEED, SYNC_INTERVAL);
        configureSyncForAuthority(account, SYNC_AUTHORITY_USER, SYNC_INTERVAL);

        syncNow(account, SYNC_AUTHORITY_FEED);
        syncNow(account, SYNC_AUTHORITY_USER);
    }

    private static void configureSyncForAuthority(Account account, String authority, long syncPeriod) {
        // A value of 1 marks the account syncable for this authority; automatic syncs still also
        // depend on the device-wide auto-sync setting.
        ContentResolver.setIsSyncable(account, authority, 1);
        ContentResolver.setSyncAutomatically(account, authority, true);
        // Periodic syncs are keyed by account, authority and extras, so calling this again with an
        // equally empty bundle updates the period instead of adding a second schedule.
        ContentResolver.addPeriodicSync(account, authority, new Bundle(), syncPeriod);
    }

    private static void syncNow(Account account, String authority) {
        Bundle bundle = new Bundle();
        // Manual and force make this one-off request ignore the sync settings and backoff, and
        // expedited asks for it to run ahead of other queued syncs.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(account, authority, bundle);
    }

    private AccountManager accountManager;
    private String authTokenType;
    /**
     * Stays null until a different customer replaces the stored account; only then is an observer
     * built to watch the user-data sync, and syncObserverHandle keeps its registration so onPause
     * can remove it.
     */
    private SyncStatusObserver syncStatusObserver;
    private Object syncObserverHandle;
    private String username;
    private String origUsername;

    /**
     * Set in onCreate to true when the intent carried no username, meaning an account is being
     * added rather than re-authenticated.
     */
    protected boolean requestNewAccount = false;

    @Inject
    protected CustomerResource customerResource;

    private String password;

    /**
     * Kept in a field so the progress dialog's cancel listener can reach the running attempt.
     */
    private SafeAsyncTask authenticationTask;

    @InjectView(R.id.b_login)
    protected Button loginButton;

    @InjectView(R.id.et_email)
    AutoCompleteTextView emailText;
    @InjectView(R.id.et_password)
    EditText passwordText;
    @InjectView(R.id.tv_signup)
    TextView signUpText;
    @InjectView(R.id.tv_forget_password)
    TextView forgetPasswordText;

    /**
     * Created while the object is constructed, but it only touches loginButton when text changes,
     * which happens after Views.inject has filled the view fields.
     */
    private TextWatcher watcher = validationTextWatcher();
    private Boolean confirmCredentials = false;
    /**
     * Token from the latest OAuth exchange; finishConfirmCredentials and finishLogin read its
     * refresh and access tokens, so they must only run after the task has set it.
     */
    private Token userToken;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(R.string.page_login);

        accountManager = AccountManager.get(this);

        final Intent intent = getIntent();
        // Both start equal; origUsername is never reassigned afterwards, so comparing it with the
        // typed username later tells whether a different customer signed in.
        username = origUsername = intent.getStringExtra("username");
        authTokenType = intent.getStringExtra("authtokenType");
        requestNewAccount = (username == null);
        confirmCredentials = intent.getBooleanExtra("confirmCredentials", false);

        setContentView(R.layout.login);
        // Must follow setContentView, because the annotated view fields are looked up in the
        // inflated layout; the listeners below would otherwise be set on null fields.
        Views.inject(this);

        // Offers the names of Google accounts on the device as email completions.
        emailText.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, customerEmailAccounts()));

        if (!TextUtils.isEmpty(username)) {
            emailText.setText(username);
        }

        emailText.addTextChangedListener(watcher);
        passwordText.addTextChangedListener(watcher);
        // A password input type switches the field to a monospace font; resetting the typeface
        // keeps it matching the email field.
        passwordText.setTypeface(Typeface.DEFAULT);

        passwordText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the key-down of Enter counts, so one press cannot log in twice.
                // Short-circuit evaluation runs handledLogin only when both fields are filled, and
                // it returns true to consume the key.
                return event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER && loginEnabled() && handledLogin();
            }

            private boolean handledLogin() {
                handleLogin();
                return true;
            }
        });

        passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Same guard for the soft keyboard's Done action; other actions fall through to
                // default handling.
                return actionId == EditorInfo.IME_ACTION_DONE && loginEnabled() && handledLogin();
            }

            private boolean handledLogin() {
                handleLogin();
                return true;
            }

        });

        // Tapping the surrounding row focuses its field and opens the keyboard, giving a larger
        // touch target than the field alone.
        findViewById(R.id.rl_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailText.requestFocus();
                ViewUtils.showKeyboard(LoginActivity.this, emailText);
            }
        });

        findViewById(R.id.rl_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordText.requestFocus();
                ViewUtils.showKeyboard(LoginActivity.this, passwordText);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                TrackerTask.trackClickEvent("LoginScreen", "LoginButton");
                handleLogin();
            }
        });

        signUpText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TrackerTask.trackClickEvent("LoginScreen", "LoginSignUp");

                final Intent intent = new Intent(LoginActivity.this, RegistrationActivity.class);
                // Hands the pending authenticator response to the registration screen and clears
                // it here, so this activity no longer holds it once registration takes over the
                // flow.
                intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, mAccountAuthenticatorResponse);
                mAccountAuthenticatorResponse = null;
                intent.putExtra("authtokenType", authTokenType);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        forgetPasswordText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                TrackerTask.trackClickEvent("LoginScreen", "LoginForgetPassword");

                Intent intent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            }
        });

        // Injection runs last in onCreate; customerResource is read only by AccountLoader.
        AutoplusApplication.getInstance().inject(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button closes the screen; the item is still passed on to super afterwards.
            case android.R.id.home:
                TrackerTask.trackClickEvent("LoginScreen", "HomeButtton");
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private List<String> customerEmailAccounts() {
        // Only accounts of type "com.google" are listed; with none on the device the list is empty
        // and no suggestions appear.
        final Account[] accounts = accountManager.getAccountsByType("com.google");
        final List<String> emailAddresses = new ArrayList<String>(accounts.length);
        for (Account account : accounts) {
            emailAddresses.add(account.name);
        }
        return emailAddresses;
    }

    private TextWatcher validationTextWatcher() {
        return new TextWatcherAdapter() {
            public void afterTextChanged(Editable editable) {
                updateUIWithValidation();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUIWithValidation();
        // Registers the sync observer again after a pause, if one was created; onPause removes it,
        // so the pair stays balanced.
        addStatusChangeListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        removeStatusChangeListener();
    }

    private void removeStatusChangeListener() {
        // The null check and clearing of the handle let this be called repeatedly without removing
        // the same registration twice.
        if (syncObserverHandle != null) {
            ContentResolver.removeStatusChangeListener(syncObserverHandle);
            syncObserverHandle = null;
        }
    }

    private void addStatusChangeListener() {
        // Does nothing until syncStatusObserver exists. Each call overwrites the handle, so
        // callers remove the old registration first, as the account-switch callback does.
        if (syncStatusObserver != null) {
            // Combining pending and active makes the observer fire when a sync is queued, starts
            // or ends.
            syncObserverHandle = ContentResolver.addStatusChangeListener(
                    ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE,
                    syncStatusObserver);
        }
    }

    private void updateUIWithValidation() {
        loginButton.setEnabled(loginEnabled());
    }

    private boolean loginEnabled() {
        // Only checks that both fields are non-empty; the email text is not checked for format
        // here.
        return populated(emailText) && populated(passwordText);
    }

    private boolean populated(EditText editText) {
        return !TextUtils.isEmpty(editText.getText());
    }

    /**
     * Handles onClick event on the Submit button. Sends username/password to the server for
     * authentication.
     */
    public void handleLogin() {
        // Read on the UI thread before the task starts; the background task, its callbacks and the
        // finish methods all use these field values.
        username = emailText.getText().toString();
        password = passwordText.getText().toString();

        // Show a progress dialog, and kick off a background task to perform
        // the user login attempt.
        final AlertDialog dialog = LightProgressDialog.create(this,
                R.string.login_activity_authenticating);
        // Cancelling the dialog, for example with back, cancels the task with interruption
        // allowed.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (authenticationTask != null) {
                    authenticationTask.cancel(true);
                }
            }
        });
        dialog.show();

        authenticationTask = new SafeAsyncTask<Customer>() {
            @Override
            public Customer call() throws Exception {

                DefaultClient client = new DefaultClient();
                client.setCredentials("YOUR_CLIENT_ID",
                        "YOUR_CLIENT_SECRET");
                OAuthService oauthService = new OAuthService(client);
                // A rejected login throws here, skipping all account changes and ending in
                // onException.
                final Token token = oauthService.generateToken(username, password);
                // Stored for the finish methods, which run later on the UI thread.
                userToken = token;
                Ln.d("expires_in: " + token.getExpiresIn());
                Ln.d("token_type: " + token.getTokenType());
                Ln.d("scope: " + token.getScope());

                // The new access token authorizes the customer request; the account is then named
                // after the email the server returns, not the typed text.
                client.setOAuth2Token(token.getAccessToken());
                Customer authenticatedCustomer = new CustomerService(client).getCustomer();
                Ln.d("Email: " + authenticatedCustomer.getEmail());

                final Account account = new Account(authenticatedCustomer.getEmail(),
                        SYNC_ACCOUNT_TYPE);

                // Three cases: no original username adds a new account; a typed email differing
                // from origUsername removes the stored account and creates the new one in the
                // callback; otherwise the existing account's tokens are refreshed.
                if (requestNewAccount) {

                    Bundle userdata = new Bundle();
                    userdata.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    userdata.putString(AccountManager.KEY_ACCOUNT_TYPE, SYNC_ACCOUNT_TYPE);
                    userdata.putString(AccountManager.KEY_AUTHTOKEN, token.getAccessToken());
                    // The refresh token is kept as the account password and the access token in
                    // user data; setUserData after configureSyncFor writes the access token onto
                    // the account again.
                    accountManager.addAccountExplicitly(account, token.getRefreshToken(), userdata);
                    configureSyncFor(account);
                    accountManager.setUserData(account, AccountManager.KEY_AUTHTOKEN,
                            token.getAccessToken());
                }
                // a different customer logs in: replace the existing account
                else if (!username.equals(origUsername)) {
                    // The stored account is looked up before removal. removeAccount works
                    // asynchronously and, with a null handler, delivers its callback on the main
                    // thread.
                    Account originAccount = AccountUtils.getAccount(accountManager,
                            LoginActivity.this);
                    Ln.v("Login", "change customer");
                    AccountManagerCallback<Boolean> accountManagerCallback = new AccountManagerCallback<Boolean>() {
                        @Override
                        public void run(AccountManagerFuture<Boolean> future) {
                            // account has been removed
                            try {
                                // A false result means the account was not removed, which is
                                // reported as a connection failure and leaves the old account in
                                // place.
                                boolean result = future.getResult();
                                if (result) {
                                    // Once removal has succeeded the dialog can no longer be
                                    // cancelled, since the old account is already gone and
                                    // cancelling the finished task would not stop this callback.
                                    dialog.setCancelable(false);
                                    // create a new one
                                    Ln.v("Login", "create new");
                                    Bundle userdata = new Bundle();
                                    userdata.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                                    userdata.putString(AccountManager.KEY_ACCOUNT_TYPE, SYNC_ACCOUNT_TYPE);
                                    userdata.putString(AccountManager.KEY_AUTHTOKEN, token.getAccessToken());
                                    accountManager.addAccountExplicitly(account, token.getRefreshToken(), userdata);

                                    // In this branch onSuccess does nothing, so this observer is
                                    // the only path to onAuthenticationResult(true): it finishes
                                    // once the user-data sync is neither active nor pending.
                                    // Observer callbacks arrive off the UI thread, hence
                                    // runOnUiThread.
                                    syncStatusObserver = new SyncStatusObserver() {
                                        @Override
                                        public void onStatusChanged(int which) {
                                            Account ac = AccountUtils.getAccount(LoginActivity.this);
                                            if (!ContentResolver.isSyncActive(ac, SYNC_AUTHORITY_USER)
                                                    && !ContentResolver.isSyncPending(ac, SYNC_AUTHORITY_USER)) {
                                                // Not in progress, ok to finish.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        dialog.dismiss();
                                                        onAuthenticationResult(true);
                                                    }
                                                });
                                            }
                                        }
                                    };

                                    // Removing before adding keeps an older registration from
                                    // being left behind when the handle is overwritten.
                                    removeStatusChangeListener();
                                    addStatusChangeListener();

                                    // Sync is requested only after the observer is registered, so
                                    // the pending and active changes of these requests reach it.
                                    configureSyncFor(account);

                                    accountManager.setUserData(account, AccountManager.KEY_AUTHTOKEN,
                                            token.getAccessToken());
                                } else {
                                    dialog.dismiss();
                                    ToastUtils.show(LoginActivity.this, R.string.connection_failed);
                                }
                            } catch (Exception e) {
                                // Errors from getResult or the account calls end the attempt; an
                                // unauthorized error is shown as an invalid password, anything
                                // else as a connection failure.
                                dialog.dismiss();
                                Ln.d("Exception requesting authenticated customer", e);
                                if (AuthUtils.isUnauthorized(e)) {
                                    onAuthenticationResult(false);
                                } else {
                                    ToastUtils.show(LoginActivity.this, e, R.string.connection_failed);
                                }
                                Ln.d("removeCustomer", "ohh snap");
                                e.printStackTrace();
                            }

                        }
                    };
                    accountManager.removeAccount(originAccount, accountManagerCallback, null);

                } else {
                    // just update token
                    accountManager.setPassword(account, token.getRefreshToken());
                    // Same-customer refresh: the line above stores the new refresh token as the
                    // password, and name, type and access token are written again as user data.
                    accountManager.setUserData(account, AccountManager.KEY_ACCOUNT_NAME, account.name);
                    accountManager.setUserData(account, AccountManager.KEY_ACCOUNT_TYPE, SYNC_ACCOUNT_TYPE);
                    accountManager.setUserData(account, AccountManager.KEY_AUTHTOKEN,
                            token.getAccessToken());

                }

                // Runs for all three branches, including the account switch, where it runs before
                // the removal callback has completed.
                CustomerResourceStore customerResourceStore = new CustomerResourceStore(PreferenceManager.getDefaultSharedPreferences(LoginActivity.this));
                customerResourceStore.setIsAuthenticated(true, LoginActivity.this);

                return authenticatedCustomer;
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                dialog.dismiss();
                Ln.d("Exception requesting authenticated customer");
                Ln.d(e);
                // Rejected credentials, whether unauthorized or an invalid grant, give an
                // invalid-login message; any other failure shows a connection error.
                if (AuthUtils.isUnauthorized(e) || AuthUtils.isInvalidGrant(e)) {
                    onAuthenticationResult(false);
                } else {
                    ToastUtils.show(LoginActivity.this, e, R.string.connection_failed);
                }
            }

            @Override
            public void onSuccess(Customer authenticatedCustomer) {
                // The switch case is skipped here and finished by the sync observer. Example:
                // origUsername "a@x", typed "b@x" and requestNewAccount false make this condition
                // false, so the dialog stays open.
                if (requestNewAccount || username.equals(origUsername)) {
                    dialog.dismiss();
                    onAuthenticationResult(true);
                }
            }
        };
        authenticationTask.execute();
    }

    /**
     * Called when the authentication process completes.
     *
     * @param result whether authentication succeeded.
     */
    public void onAuthenticationResult(boolean result) {

        if (result) {
            // Re-authenticating the same customer confirms the credentials; a new or switched
            // account finishes through finishLogin with the typed username.
            if (!requestNewAccount && username.equals(origUsername)) {
                finishConfirmCredentials(true);
            } else {
                finishLogin(username, password);
            }
        } else {
            // A new login may have a wrong email or password, while an existing account only needs
            // its password re-entered, hence the two messages.
            if (requestNewAccount) {
                ToastUtils.show(LoginActivity.this, R.string.invalid_login_or_password);
            } else {
                ToastUtils.show(LoginActivity.this, R.string.invalid_password);
            }
        }
    }

    protected void finishConfirmCredentials(boolean result) {

        // Built from the typed username rather than the server's email; the refresh token from
        // userToken becomes the account password.
        final Account account = new Account(username, SYNC_ACCOUNT_TYPE);
        accountManager.setPassword(account, userToken.getRefreshToken()); // use refresh token
        // as a password
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, result);
        // Passes the bundle to the authenticator response that started this flow, then returns the
        // same intent as the activity result.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        finish();
    }

    protected void finishLogin(String userName, String pass) {
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, userName);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, SYNC_ACCOUNT_TYPE);
        // The access token is included only when the requested token type equals the account type.
        if (SYNC_ACCOUNT_TYPE.equals(authTokenType)) {
            intent.putExtra(AccountManager.KEY_AUTHTOKEN, userToken.getAccessToken());
        }
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Records a screen view on each start, so returning to the screen counts again.
        TrackerTask.trackScreen("LoginScreen");

    }

    /**
     * Loads the signed-in customer through the injected customerResource, so it relies on onCreate
     * having finished injection.
     */
    protected class AccountLoader extends ClientActivityTask<Customer> {

        protected AccountLoader() {
            super(null);
        }

        @Override
        protected Customer run(Account account) throws IOException {
            return customerResource.requestAndStore();
        }
    }

}
