/*
 * Checked account error carrying only a message.
 */
package pl.jallavan.mobile.authenticator;

import android.accounts.AccountsException;

public class NoAccountException extends AccountsException {

    public NoAccountException(String message) {
        super(message);
    }
}
