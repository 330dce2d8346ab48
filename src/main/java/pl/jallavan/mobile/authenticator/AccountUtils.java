/*
 * Finds the device account of type pl.jallavan.impwarNissan through AccountManager, after first
 * checking that the authenticator registered for that type comes from the package of the same
 * name. Accounts whose password this process cannot read are filtered out, and a conflict
 * exception is thrown when that leaves none. The Activity variant loops, launching the add-account
 * flow until an account exists, and on conflict shows a dialog that closes the activity. The
 * Context variant never prompts and throws NoAccountException instead.
 */
package pl.jallavan.mobile.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AccountsException;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.jallavan.mobile.R;
import pl.jallavan.mobile.ui.LightAlertDialog;
import pl.jallavan.mobile.util.Ln;

public class AccountUtils {
    /**
     * These fields cache hasAuthenticator's answer: once CHECKED is set, the scan is not repeated
     * for the rest of the process.
     */
    private static boolean AUTHENTICATOR_CHECKED;
    private static boolean HAS_AUTHENTICATOR;

    public static boolean hasAuthenticator(AccountManager manager) {
        if (!AUTHENTICATOR_CHECKED) {
            AuthenticatorDescription[] types = manager.getAuthenticatorTypes();
            if (types != null && types.length > 0) {
                for (AuthenticatorDescription ad : types) {
                    if (ad != null && "pl.jallavan.impwarNissan".equals(ad.type)) {
                        // Only the first descriptor with the matching type is examined, and a
                        // same-type authenticator from another package leaves the result false.
                        HAS_AUTHENTICATOR = "pl.jallavan.impwarNissan".equals(ad.packageName);
                        break;
                    }
                }
            }
            AUTHENTICATOR_CHECKED = true;
        }
        return HAS_AUTHENTICATOR;
    }
    
    /**
     * Returns the first account of the type, or null, without checking the authenticator or
     * password access.
     */
    public static Account getAccount(Context context){
    	AccountManager am =  AccountManager.get(context);
    	Account[] accounts = am.getAccountsByType("pl.jallavan.impwarNissan");
    	if(accounts.length > 0){
    		return accounts[0];
    	}
    	return null;
    }

    private static Account[] getAccounts(AccountManager manager)
            throws OperationCanceledException,
            AuthenticatorException, IOException {
        AccountManagerFuture<Account[]> future = manager
                .getAccountsByTypeAndFeatures("pl.jallavan.impwarNissan", null,
                        null,
                        null);
        // getResult blocks until AccountManager answers. A null or empty result becomes an empty
        // array rather than null.
        Account[] accounts = future.getResult();
        return accounts != null && accounts.length > 0 ? getPasswordAccessibleAccounts(
                manager, accounts) : new Account[0];
    }

    private static Account[] getPasswordAccessibleAccounts(
            final AccountManager manager, final Account[] accounts)
            throws AuthenticatorConflictException {
        // Only valid Accounts will be saved to this
        List<Account> found = new ArrayList<Account>(accounts.length);
        boolean exceptionThrown = false;
        // An account is valid if its password can be read
        for (Account account : accounts) {
            try {
                // getPassword throws SecurityException when the caller does not share the
                // authenticator's identity; the returned value is unused, because only access is
                // being tested.
                manager.getPassword(account);
                found.add(account);
            } catch (SecurityException se) {
                exceptionThrown = true;
                Ln.e(se);
            }
        }
        // Throws only when no account passed and at least one was denied. For example, three
        // accounts with two denied return the one readable account, while zero accounts return an
        // empty array.
        if (found.isEmpty() && exceptionThrown)
            throw new AuthenticatorConflictException();
        return found.toArray(new Account[found.size()]);
    }

    /**
     * Blocks until an account exists and prompts the user through the activity to add one when
     * none does.
     */
    public static Account getAccount(final AccountManager manager,
                                    final Activity activity) throws IOException,
            AccountsException {
        Ln.d("Getting account");
        if (activity == null)
            throw new IllegalArgumentException("Activity cannot be null");
        // A finishing activity ends the lookup at once with a cancellation thrown outside the try,
        // so finish is not called again.
        if (activity.isFinishing())
            throw new OperationCanceledException();

        Account[] accounts;
        try {
            if (!hasAuthenticator(manager))
                throw new AuthenticatorConflictException();
            while (true) {
                accounts = getAccounts(manager);
                if (accounts.length == 0) {
                    Ln.d("No AutoPlus accounts for activity=" + activity);
                    // Passing the activity lets AccountManager start the authenticator's login
                    // screen itself; afterwards the loop re-reads the accounts instead of trusting
                    // the returned bundle.
                    AccountManagerFuture<Bundle> future = manager
                            .addAccount("pl.jallavan.impwarNissan",
                                    null, null, null, activity, null, null);
                    Bundle bundle = future.getResult();
                    Ln.d("Added account "
                            + bundle.getString(AccountManager.KEY_ACCOUNT_NAME));
                } else
                    break;
            }
        } catch (OperationCanceledException e) {
            Ln.d("Excepting retrieving account", e);
            // A cancelled add-account closes the calling activity before the exception is
            // rethrown.
            activity.finish();
            throw e;
        } catch (AccountsException e) {
            // This is reached for other AccountsException subtypes, since cancellation, also an
            // AccountsException, is caught by the earlier clause.
            Ln.d("Excepting retrieving account", e);
            throw e;
        } catch (final AuthenticatorConflictException e) {
            // The dialog is posted to the UI thread because this call may run on a worker thread;
            // the exception still propagates to the caller.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showConflictMessage(activity);
                }
            });
            throw e;
        } catch (IOException e) {
            Ln.d("Excepting retrieving account", e);
            throw e;
        }
        Ln.d("Returning account " + accounts[0].name);
        return accounts[0];
    }

    /**
     * Performs a non-interactive lookup: when no account exists it throws NoAccountException
     * instead of launching add-account.
     */
    public static Account getAccount(final AccountManager manager,
                                    final Context context) throws IOException, AccountsException {
        if (context == null)
            throw new IllegalArgumentException("Context cannot be null");
        try {
            if (!hasAuthenticator(manager))
                throw new AuthenticatorConflictException();
            Account[] accounts = getAccounts(manager);
            if (accounts.length == 0)
                throw new NoAccountException("None accounts");
            else
                return accounts[0];
        } catch (OperationCanceledException e) {
            Ln.d(e);
            throw e;
        } catch (AccountsException e) {
            // The expected no-account case is rethrown without being logged.
            if (!(e instanceof NoAccountException))
                Ln.d(e);
            throw e;
        } catch (final AuthenticatorConflictException e) {
            throw e;
        } catch (IOException e) {
            Ln.d(e);
            throw e;
        }
    }

    /**
     * Extends IOException so it can pass through signatures declaring IOException, which means a
     * catch for it must come before any catch for IOException.
     */
    public static class AuthenticatorConflictException extends IOException {

        private static final long serialVersionUID = 3993018412814585042L;

    }

    /**
     * Both dismissing and confirming the dialog finish the activity, so the user cannot continue
     * past the conflict.
     */
    public static void showConflictMessage(final Activity activity) {
        AlertDialog dialog = LightAlertDialog.create(activity);
        dialog.setTitle(activity
                .getString(R.string.authenticator_conflict_title));
        dialog.setMessage(activity
                .getString(R.string.authenticator_conflict_message));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                activity.finish();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            });
        dialog.show();
    }

}
