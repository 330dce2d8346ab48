package pl.jallavan.mobile.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;

import pl.jallavan.core.Customer;
import pl.jallavan.mobile.util.PreferenceUtils;

/**
 * Keeps the signed-in customer and the authenticated flag in shared preferences.
 */
public class CustomerResourceStore {

    private final SharedPreferences prefs;

    public CustomerResourceStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public boolean getIsAuthenticated() {
        return prefs.getBoolean("customer.isAuthenticated", false);
    }

    /**
     * When the flag differs from the one the device was last registered under (saved by
     * GCMIntentService), GCM is asked to register again so the device is registered anew.
     */
    public void setIsAuthenticated(boolean isAuthenticated, Context context) {
        PreferenceUtils.save(prefs.edit().putBoolean("customer.isAuthenticated", isAuthenticated));
        if (isAuthenticated != prefs.getBoolean("device.lastIsAuthenticated", false)
                && !TextUtils.isEmpty(GCMRegistrar.getRegistrationId(context)))
            GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
    }

    public Customer getCustomer() {
        return new Gson().fromJson(prefs.getString("customer", null), Customer.class);
    }

    public void setCustomer(Customer customer) {
        PreferenceUtils.save(prefs.edit().putString("customer", new Gson().toJson(customer)));
    }
}
