/*
 * Registration screen. It signs the customer up with the app token, then signs in with the
 * password grant. It then adds the account, turns on sync and marks the customer as authenticated.
 * The result bundle goes back through SherlockAccountAuthenticatorActivity.
 */
package pl.jallavan.mobile.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.InjectView;
import butterknife.Views;

import java.io.IOException;

import pl.jallavan.core.Customer;
import pl.jallavan.core.Token;
import pl.jallavan.core.service.CustomerService;
import pl.jallavan.core.service.OAuthService;
import pl.jallavan.mobile.DefaultClient;
import pl.jallavan.mobile.R;
import pl.jallavan.mobile.auth.AuthUtils;
import pl.jallavan.mobile.auth.ClientTask;
import pl.jallavan.mobile.persistence.CustomerResourceStore;
import pl.jallavan.mobile.ui.LightProgressDialog;
import pl.jallavan.mobile.util.ToastUtils;

/**
 * Signs a new customer up, signs in with the password grant and adds the account as LoginActivity
 * does for a new account.
 */
public class RegistrationActivity extends SherlockAccountAuthenticatorActivity {

    /**
     * Also compared with the requested authtokenType to decide whether the caller gets the access
     * token.
     */
    private static final String ACCOUNT_TYPE = "pl.jallavan.impwarNissan";

    @InjectView(R.id.et_email)
    EditText emailText;
    @InjectView(R.id.et_password)
    EditText passwordText;
    @InjectView(R.id.b_register)
    Button registerButton;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle(R.string.page_registration);
        setContentView(R.layout.registration);
        Views.inject(this);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed text is sent unchecked; the backend judges the email and password.
                register(emailText.getText().toString(), passwordText.getText().toString());
            }
        });
    }

    private void register(final String email, final String password) {
        // Shown before the task starts and dismissed in onFinally on both success and failure.
        final AlertDialog dialog = LightProgressDialog.create(this, R.string.registering);
        dialog.show();
        // ClientTask renews the app token on an auth error and then runs run() again from its
        // first line, repeating the sign-up call.
        new ClientTask<Bundle>(this) {
            @Override
            protected Bundle run() throws IOException {
                // Sign-up uses the app client, since there is no account token yet.
                Customer customer = new CustomerService(AuthUtils.appClient(context)).register(email, password);
                // A separate client holds the credentials for the password grant.
                DefaultClient client = new DefaultClient();
                client.setCredentials("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
                Token token = new OAuthService(client).generateToken(email, password);

                // The account is named after the email the backend returns, not the text that was
                // typed.
                Account account = new Account(customer.getEmail(), ACCOUNT_TYPE);
                Bundle userdata = new Bundle();
                userdata.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                userdata.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
                userdata.putString(AccountManager.KEY_AUTHTOKEN, token.getAccessToken());
                // The refresh token is the account's password, as in LoginActivity.
                AccountManager.get(context).addAccountExplicitly(account, token.getRefreshToken(), userdata);
                // Set up only after the account exists, because sync is tied to it.
                LoginActivity.configureSyncFor(account);
                // Changing the flag can make the store ask GCM to register again.
                new CustomerResourceStore(PreferenceManager.getDefaultSharedPreferences(context))
                        .setIsAuthenticated(true, context);
                // The caller gets the access token only when it asked for this token type.
                if (!ACCOUNT_TYPE.equals(getIntent().getStringExtra("authtokenType")))
                    userdata.remove(AccountManager.KEY_AUTHTOKEN);
                // The bundle holds the account name, the account type and, only for that type, the
                // token.
                return userdata;
            }

            @Override
            protected void onSuccess(Bundle result) {
                // Must come before finish, which sends this bundle to the waiting AccountManager
                // caller.
                setAccountAuthenticatorResult(result);
                setResult(RESULT_OK, new Intent().putExtras(result));
                finish();
            }

            @Override
            protected void onException(Exception e) {
                // The same error is reported whether sign-up, sign-in or account creation failed.
                ToastUtils.show(RegistrationActivity.this, e, R.string.registration_failed);
            }

            @Override
            protected void onFinally() {
                dialog.dismiss();
            }
        }.execute();
    }
}
