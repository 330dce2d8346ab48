/*
 * Static helpers that regenerate, refresh or drop OAuth credentials, and that classify request
 * failures by HTTP status or OAuth error. Two counters serve as both locks and generation numbers:
 * UPDATE_COUNT guards account credential prompts and logout, and UPDATE_TOKEN guards token
 * generation and refresh. Each guarded method reads its counter before taking the lock and returns
 * early if another thread bumped it in the meantime, so callers queued behind a successful update
 * reuse it instead of repeating it. Tokens come either from the app's shared-preferences
 * credential store or from AccountManager for a signed-in account. appClient and accountClient
 * build DefaultClient instances that carry those tokens.
 */
package pl.jallavan.mobile.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AccountsException;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicInteger;

import pl.jallavan.core.OAuthError;
import pl.jallavan.core.RequestError;
import pl.jallavan.core.Token;
import pl.jallavan.core.client.RequestException;
import pl.jallavan.core.service.OAuthService;
import pl.jallavan.mobile.DefaultClient;
import pl.jallavan.mobile.auth.store.CredentialStore;
import pl.jallavan.mobile.auth.store.SharedPreferencesCredentialStore;
import pl.jallavan.mobile.authenticator.AccountUtils;
import pl.jallavan.mobile.persistence.CustomerResourceStore;
import pl.jallavan.mobile.util.Ln;
import pl.jallavan.mobile.util.SafeAsyncTask;

/**
 * Every member is static, and the only shared state is the two counters.
 */
public class AuthUtils {

    /**
     * Object used as lock for synchronizing attempts at updating credentials.
     */
    private static final AtomicInteger UPDATE_COUNT = new AtomicInteger(0);
    /**
     * Generation counter and lock for token operations. It is incremented after each successful
     * generation or refresh, so callers that were waiting can skip their own attempt.
     */
    private static final AtomicInteger UPDATE_TOKEN = new AtomicInteger(0);

    /**
     * Update credentials, re-authenticating the account
     * credentials that can produce the OAuth2 access token.
     *
     * @param activity
     * @param account
     * @return true if account was updated, false otherwise.
     */
    public static boolean generateToken(final Activity activity, final Account account) {
        // The snapshot is taken outside the lock and compared inside it. Example: two threads read
        // 0; the first updates and sets 1, and the second sees 1 != 0 and returns true without
        // prompting again.
        int count = UPDATE_COUNT.get();

        // Check if credentials have been refreshed
        synchronized (UPDATE_COUNT) {
            // If count changes between synchronizations, credentials were already refreshed
            if (count != UPDATE_COUNT.get()) {
                return true;
            }
            AccountManager accountManager = AccountManager.get(activity);
            try {
                // updateCredentials shows the authenticator's prompt using the activity, and
                // getResult blocks until the prompt ends, so this method cannot be called on the
                // main thread.
                if (AccountUtils.hasAuthenticator(accountManager)) {
                    // Prompt for the account credentials again
                    accountManager.updateCredentials(account, "pl.jallavan.impwarNissan", null, activity, null, null).getResult();
                    UPDATE_COUNT.incrementAndGet();


                    // After a successful prompt, the customer is marked authenticated in the
                    // default shared preferences.
                    CustomerResourceStore customerResourceStore = new CustomerResourceStore(PreferenceManager.getDefaultSharedPreferences(activity));
                    customerResourceStore.setIsAuthenticated(true, activity.getApplicationContext());

                } else {
                    throw new AccountUtils.AuthenticatorConflictException();
                }
            } catch (OperationCanceledException e) {
                // A cancelled prompt closes the calling activity and reports failure.
                Ln.d(e);
                activity.finish();
                return false;
            } catch (AccountsException e) {
                // Failures leave UPDATE_COUNT unchanged, so the next caller tries the prompt again
                // instead of skipping it.
                Ln.d(e);
                return false;
            } catch (AccountUtils.AuthenticatorConflictException e) {
                // The conflict message is posted to the UI thread because the caller may be on a
                // worker thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AccountUtils.showConflictMessage(activity);
                    }
                });
                return false;
            } catch (IOException e) {
                Ln.d(e);
                return false;
            }
        }

        return true;
    }

    /**
     * Update credentials, invalidating and re-authenticating the access token.
     * @param context
     * @return true if account was updated, false otherwise.
     */
    public static boolean generateToken(Context context) {
        int count = UPDATE_TOKEN.get();

        // Check if credentials have been refreshed
        synchronized (UPDATE_TOKEN) {
            // If count changes between synchronizations, credentials were already refreshed
            if (count != UPDATE_TOKEN.get()) {
                return true;
            }

            // The app token is kept in the default shared preferences through the credential
            // store.
            CredentialStore store = getCredentialStore(context);

            try {
                // A fresh client authenticates with the app's client id and secret, and
                // OAuthService asks the server for a new token with it.
                DefaultClient client = new DefaultClient();
                client.setCredentials("YOUR_OAUTH_CLIENT_ID", "YOUR_OAUTH_CLIENT_SECRET");
                OAuthService service = new OAuthService(client);
                Token newToken = service.generateToken();
                // Only a non-null token is stored and advances the counter. A null token or an
                // IOException returns false and leaves the stored token unchanged.
                if (newToken != null) {
                    store.write(newToken);
                    UPDATE_TOKEN.incrementAndGet();
                    return true;
                }
            } catch (IOException e) {
                return false;
            }
            return false;
        }
    }

    /**
     * Refresh credentials, invalidating and re-authenticating the account
     * access token.
     *
     * @param context
     * @return true if account was updated, false otherwise.
     */
    public static boolean refreshToken(Context context, Account account) {
        int count = UPDATE_TOKEN.get();

        // Check if credentials have been refreshed
        synchronized (UPDATE_TOKEN) {
            // If count changes between synchronizations, credentials were already refreshed
            if (count != UPDATE_TOKEN.get()) {
                return true;
            }
            // The cached token is invalidated before blockingGetAuthToken. Without that step,
            // AccountManager would return the same cached value instead of asking the
            // authenticator for a new one.
            AccountManager accountManager = AccountManager.get(context);

            // Obtain cached OAuth2 token for account
            final String token = accountManager.peekAuthToken(account, "pl.jallavan.impwarNissan");
            // Invalidate OAuth2 token for account
            accountManager.invalidateAuthToken("pl.jallavan.impwarNissan", token);

            // Authenticate again and generate a new token from the OAuth2 provider
            try {
                // Passing false suppresses the system notification when user input would be
                // needed, and a null result is treated as failure.
                final String refreshedToken = accountManager.blockingGetAuthToken(account, "pl.jallavan.impwarNissan", false);
                if (refreshedToken != null) {
                    Ln.d("Refreshed Token");
                    UPDATE_TOKEN.incrementAndGet();
                } else {
                    Ln.e("Refreshed Error");
                    return false;
                }
            } catch (OperationCanceledException e) {
                Ln.e(e);
                return false;
            } catch (AuthenticatorException e) {
                Ln.e(e);
                return false;
            } catch (IOException e) {
                Ln.e(e);
                return false;
            }
        }
        return true;
    }

    /**
     * Refresh credentials, invalidating and re-authenticating the access token.
     *
     * @param context
     * @return true if account was updated, false otherwise.
     */
    public static boolean refreshToken(Context context) {
        int count = UPDATE_TOKEN.get();

        // Check if credentials have been refreshed
        synchronized (UPDATE_TOKEN) {
            // If count changes between synchronizations, credentials were already refreshed
            if (count != UPDATE_TOKEN.get()) {
                return true;
            }

            CredentialStore store = getCredentialStore(context);

            // The stored token supplies the refresh token, which is exchanged for a new token
            // using the app's client id and secret.
            Token token = store.read();
            try {
                DefaultClient client = new DefaultClient();
                client.setCredentials("YOUR_OAUTH_CLIENT_ID", "YOUR_OAUTH_CLIENT_SECRET");
                OAuthService service = new OAuthService(client);
                // On success, the new token replaces the stored one and UPDATE_TOKEN advances. A
                // null result or an IOException returns false.
                Token newToken = service.refreshToken(token.getRefreshToken());
                if (newToken != null) {
                    store.write(newToken);
                    UPDATE_TOKEN.incrementAndGet();
                    return true;
                }
            } catch (IOException e) {
                return false;
            }
            return false;
        }
    }

    /**
     * Each call builds a new store over the default shared preferences, so every caller reads and
     * writes the same saved token.
     */
    protected static CredentialStore getCredentialStore(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return new SharedPreferencesCredentialStore(prefs);
    }

    /**
     * A client carrying the app token from the credential store.
     */
    public static DefaultClient appClient(Context context) {
        DefaultClient client = new DefaultClient();
        client.setOAuth2Token(getCredentialStore(context).read().getAccessToken());
        return client;
    }

    /**
     * A client carrying the account's access token, kept in its user data.
     */
    public static DefaultClient accountClient(Context context, Account account) {
        DefaultClient client = new DefaultClient();
        // The access token is read from the account's user data under KEY_AUTHTOKEN. This is not
        // the AccountManager auth-token cache that refreshToken(Context, Account) invalidates.
        client.setOAuth2Token(AccountManager.get(context).getUserData(account, AccountManager.KEY_AUTHTOKEN));
        return client;
    }

    /**
     * True only for a RequestException with status 401. Any other exception type gives false.
     */
    public static boolean isUnauthorized(final Exception e) {
        // Autoplus message
        if (e instanceof RequestException) {
            RequestException requestException = (RequestException) e;
            return requestException.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED;
        }
        return false;
    }

    /**
     * Same check as isUnauthorized, but for status 403.
     */
    public static boolean isForbidden(final Exception e) {
        // Autoplus message
        if (e instanceof RequestException) {
            RequestException requestException = (RequestException) e;
            return requestException.getStatus() == HttpURLConnection.HTTP_FORBIDDEN;
        }
        return false;
    }

    /**
     * Matches an invalid_grant OAuth error by its exact description text, and any other wording
     * returns false. Example: invalid_grant with "Refresh token has expired" is false here but
     * true in isRefreshTokenExpired.
     */
    public static boolean isAccessTokenExpired(final Exception e) {
        // Autoplus message
        if (e instanceof RequestException) {
            RequestException requestException = (RequestException) e;

            RequestError error = requestException.getError();
            if (error instanceof OAuthError
                    && error.getError().equals("invalid_grant")) {
                OAuthError oAuthError = (OAuthError) error;
                return oAuthError.getErrorDescription().equals("The access token provided has expired.");
            }
        }
        return false;
    }

    /**
     * Same invalid_grant check as isAccessTokenExpired, but it matches the refresh-token expiry
     * wording instead.
     */
    public static boolean isRefreshTokenExpired(final Exception e) {
        // Autoplus message
        if (e instanceof RequestException) {
            RequestException requestException = (RequestException) e;

            RequestError error = requestException.getError();
            if (error instanceof OAuthError
                    && error.getError().equals("invalid_grant")) {
                OAuthError oAuthError = (OAuthError) error;
                return oAuthError.getErrorDescription().equals("Refresh token has expired");
            }
        }
        return false;
    }

    /**
     * Unlike the other checks, this one accepts only an IOException. It is true for an
     * access_denied OAuth error carrying the required-authentication description.
     */
    public static boolean isOAuthRequired(final IOException e) {
        // Autoplus message
        if (e instanceof RequestException) {
            RequestException requestException = (RequestException) e;

            RequestError error = requestException.getError();
            if (error instanceof OAuthError
                    && error.getError().equals("access_denied")) {
                OAuthError oAuthError = (OAuthError) error;
                return oAuthError.getErrorDescription().equals("OAuth2 authentication required");
            }
        }
        return false;
    }

    /**
     * Matches invalid_grant whatever its description, so it is true whenever either expiry check
     * is true.
     */
    public static boolean isInvalidGrant(final Exception e) {
        // Autoplus message
        if (e instanceof RequestException) {
            RequestException requestException = (RequestException) e;

            RequestError error = requestException.getError();
            return error instanceof OAuthError
                    && error.getError().equals("invalid_grant");
        }
        return false;
    }

    /**
     * Removes the app's account in a background task and hands AccountManager's result to the
     * callback. It returns false right away if another account update or logout finished while
     * this call waited for the lock, or if no matching authenticator is present. A true result
     * only means that removal was started.
     */
    public static boolean logout(final Activity activity, final AccountManagerCallback<Boolean> callback) {
        // Check if credentials have been refreshed
        int count = UPDATE_COUNT.get();
        synchronized (UPDATE_COUNT) {
            // If count changes between synchronizations, credentials were already refreshed
            if (count != UPDATE_COUNT.get()) {
                return false;
            }

            AccountManager accountManager = AccountManager.get(activity);
            try {
                if (AccountUtils.hasAuthenticator(accountManager)) {
                    SafeAsyncTask<Void> task = new SafeAsyncTask<Void>() {
                        @Override
                        public Void call() throws Exception {
                            try {
                                Account account = AccountUtils.getAccount(accountManager, activity);
                                // AccountManager's future goes straight to the caller's callback.
                                // Because no handler is passed, the callback runs on the main
                                // thread.
                                accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
                                    @Override
                                    public void run(AccountManagerFuture<Boolean> future) {
                                        callback.run(future);
                                    }
                                }, null);
                                // The counter advances once removal has been requested, not when
                                // it completes.
                                UPDATE_COUNT.incrementAndGet();
                            } catch (AccountsException e) {
                                // If the account cannot be obtained, the error is logged and the
                                // callback is never invoked.
                                Ln.d(e);
                            }
                            return null;
                        }
                    };

                    task.execute();
                } else {
                    throw new AccountUtils.AuthenticatorConflictException();
                }
            } catch (AccountUtils.AuthenticatorConflictException e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AccountUtils.showConflictMessage(activity);
                    }
                });
                return false;
            } catch (IOException e) {
                // An IOException from the authenticator check is logged and reported as false.
                Ln.d(e);
                return false;
            }
        }
        return true;
    }
}
