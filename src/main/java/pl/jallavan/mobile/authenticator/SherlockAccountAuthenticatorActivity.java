/*
 * Base screen that answers an AccountManager request. It takes the response from the intent in
 * onCreate and sends the stored result or a cancel in finish.
 */
package pl.jallavan.mobile.authenticator;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * android.accounts.AccountAuthenticatorActivity on an ActionBarSherlock base.
 */
public class SherlockAccountAuthenticatorActivity extends SherlockActivity {

    /**
     * Null when the screen was not opened by the AccountManager, and then finish answers no one.
     */
    protected AccountAuthenticatorResponse mAccountAuthenticatorResponse;
    private Bundle mResultBundle;

    /**
     * Stores the bundle only; it is sent when finish runs.
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mAccountAuthenticatorResponse = getIntent().getParcelableExtra(
                AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        // Tells the AccountManager that the request continues in this screen.
        if (mAccountAuthenticatorResponse != null)
            mAccountAuthenticatorResponse.onRequestContinued();
    }

    @Override
    public void finish() {
        if (mAccountAuthenticatorResponse != null) {
            // Without a result the caller learns that the request was canceled.
            if (mResultBundle != null)
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            else
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            // Cleared so that a second finish cannot answer the same request twice.
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }
}
