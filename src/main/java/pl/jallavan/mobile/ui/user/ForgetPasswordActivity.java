/*
 * Lets the user request a password reset for an email address. A button sends the address to the
 * customer service over the app client while a progress dialog is shown. On success a toast
 * confirms it and the activity closes. On failure a toast shows the error message, or a default
 * text when there is none, and the screen stays open for another try.
 */
package pl.jallavan.mobile.ui.user;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.InjectView;
import butterknife.Views;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.IOException;

import pl.jallavan.core.service.CustomerService;
import pl.jallavan.mobile.R;
import pl.jallavan.mobile.auth.AuthUtils;
import pl.jallavan.mobile.auth.ClientTask;
import pl.jallavan.mobile.ui.LightProgressDialog;
import pl.jallavan.mobile.util.ToastUtils;

/**
 * Asks the backend to reset the password of the given email.
 */
public class ForgetPasswordActivity extends SherlockActivity {

    @InjectView(R.id.et_email)
    EditText emailText;
    @InjectView(R.id.b_reset_password)
    Button resetButton;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle(R.string.page_forget_password);
        setContentView(R.layout.forget_password);
        // Injection must run after setContentView, since it looks up the annotated views in the
        // inflated layout.
        Views.inject(this);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPassword(emailText.getText().toString());
            }
        });
    }

    private void resetPassword(final String email) {
        final AlertDialog dialog = LightProgressDialog.create(this, R.string.resetting_password);
        dialog.show();
        new ClientTask<Void>(this) {
            @Override
            protected Void run() throws IOException {
                // The email is sent exactly as typed, with no trimming and no check for empty
                // input.
                new CustomerService(AuthUtils.appClient(context)).resetPassword(email);
                return null;
            }

            @Override
            protected void onSuccess(Void nothing) {
                ToastUtils.show(ForgetPasswordActivity.this, R.string.password_reset_sent);
                finish();
            }

            @Override
            protected void onException(Exception e) {
                ToastUtils.show(ForgetPasswordActivity.this, e, R.string.password_reset_failed);
            }

            @Override
            protected void onFinally() {
                // Dismissing the dialog in onFinally, rather than in onSuccess and onException,
                // keeps it in one place for both outcomes.
                dialog.dismiss();
            }
        }.execute();
    }
}
