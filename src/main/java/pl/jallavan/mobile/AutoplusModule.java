/*
 * Dagger module that provides preferences, the customer store and resource, a device service and
 * one shared FeedSyncUtils. Each provider builds from the application context held here.
 */
package pl.jallavan.mobile;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;
import pl.jallavan.core.service.DeviceService;
import pl.jallavan.mobile.auth.AuthUtils;
import pl.jallavan.mobile.authenticator.AccountUtils;
import pl.jallavan.mobile.authenticator.LoginActivity;
import pl.jallavan.mobile.persistence.CustomerResource;
import pl.jallavan.mobile.persistence.CustomerResourceStore;
import pl.jallavan.mobile.persistence.util.FeedSyncUtils;

/**
 * Injection is allowed only into these two classes.
 */
@Module(injects = {GCMIntentService.class, LoginActivity.class})
public class AutoplusModule {

    private final Context context;

    public AutoplusModule(Context context) {
        this.context = context;
    }

    @Provides
    SharedPreferences provideSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Provides
    CustomerResourceStore provideCustomerResourceStore(SharedPreferences prefs) {
        return new CustomerResourceStore(prefs);
    }

    @Provides
    CustomerResource provideCustomerResource(CustomerResourceStore store) {
        // Receives the store built by the provider above.
        return new CustomerResource(context, store);
    }

    /**
     * The service carries the signed-in account's access token, otherwise the app token.
     */
    @Provides
    DeviceService provideDeviceService() {
        // The account is checked when the service is provided, so a sign-in afterwards does not
        // change a service already injected.
        Account account = AccountUtils.getAccount(context);
        return new DeviceService(account != null
                ? AuthUtils.accountClient(context, account) : AuthUtils.appClient(context));
    }

    // Singleton, so every injection in this graph shares one instance.
    @Provides
    @Singleton
    FeedSyncUtils provideFeedSyncUtils() {
        return new FeedSyncUtils();
    }
}
