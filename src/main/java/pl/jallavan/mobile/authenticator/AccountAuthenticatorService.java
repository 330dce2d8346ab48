/*
 * Bound service that gives the AccountManager the authenticator's binder.
 */
package pl.jallavan.mobile.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands AutoplusAccountAuthenticator to the system's AccountManager.
 */
public class AccountAuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new authenticator.
        return new AutoplusAccountAuthenticator(this).getIBinder();
    }
}
