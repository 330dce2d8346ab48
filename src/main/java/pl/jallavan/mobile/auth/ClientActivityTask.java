package pl.jallavan.mobile.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;

import java.io.IOException;

import pl.jallavan.mobile.AutoplusApplication;
import pl.jallavan.mobile.authenticator.AccountUtils;
import pl.jallavan.mobile.util.SafeAsyncTask;

/**
 * Runs a backend call for the signed-in account. When its access token has expired, the token is
 * refreshed and the call runs once more. Without an activity, the application's context is used.
 */
public abstract class ClientActivityTask<V> extends SafeAsyncTask<V> {

    protected final Activity activity;

    protected ClientActivityTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public V call() throws Exception {
        Context context = activity != null ? activity : AutoplusApplication.getInstance();
        AccountManager manager = AccountManager.get(context);
        Account account = activity != null ? AccountUtils.getAccount(manager, activity)
                : AccountUtils.getAccount(manager, context);
        try {
            return run(account);
        } catch (IOException e) {
            if (!AuthUtils.isAccessTokenExpired(e) || !AuthUtils.refreshToken(context, account)) {
                throw e;
            }
            return run(account);
        }
    }

    protected abstract V run(Account account) throws IOException;
}
