/*
 * Wraps one Account together with its AccountManager to read the account name, the stored password
 * and an auth token of type pl.jallavan.impwarNissan.
 */
package pl.jallavan.mobile.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AccountsException;
import android.os.Bundle;

import java.io.IOException;

import pl.jallavan.mobile.util.Ln;

public class AutoplusAccount {

    private final Account account;
    private final AccountManager manager;

    /**
     * Create account wrapper for account
     *
     * @param account
     * @param manager
     */
    public AutoplusAccount(Account account, AccountManager manager) {
        this.account = account;
        this.manager = manager;
    }

    /**
     * @return account's user name
     */
    public String getUsername() {
        return account.name;
    }

    /**
     * @return password
     */
    public String getPassword() {
        // The authenticator stores the refresh token as the account password, so this returns that
        // token.
        return manager.getPassword(account);
    }

    /**
     * @return authentication token for account
     */
    public String getAuthToken() {
        String token = null;
        // No activity or callback is supplied, so getResult blocks. If the authenticator answers
        // with a login intent instead of a token, KEY_AUTHTOKEN is absent and null is returned.
        AccountManagerFuture<Bundle> future = manager.getAuthToken(account, "pl.jallavan.impwarNissan", false, null, null);
        try {
            Bundle bundle = future.getResult();
            if (bundle != null)
                token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
        } catch (AccountsException e) {
            Ln.e("Auth token lookup failed", e);
        } catch (IOException e) {
            Ln.e("Auth token lookup failed", e);
        }
        // Null also covers any failed lookup, which is only logged.
        return token;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + account.name + "]";
    }
}
