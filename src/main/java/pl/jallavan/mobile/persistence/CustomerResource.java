/*
 * Fetches the signed-in customer with the account's token and saves it in the preference store.
 * The store then holds the last customer fetched.
 */
package pl.jallavan.mobile.persistence;

import android.content.Context;

import java.io.IOException;

import pl.jallavan.core.Customer;
import pl.jallavan.core.service.CustomerService;
import pl.jallavan.mobile.auth.AuthUtils;
import pl.jallavan.mobile.authenticator.AccountUtils;

/**
 * The signed-in customer, read from the backend with the account's token.
 */
public class CustomerResource {

    private final Context context;
    private final CustomerResourceStore store;

    public CustomerResource(Context context, CustomerResourceStore store) {
        this.context = context;
        this.store = store;
    }

    public Customer requestAndStore() throws IOException {
        // The account is looked up on each call, so it follows the account that is signed in at
        // that moment.
        Customer customer = new CustomerService(
                AuthUtils.accountClient(context, AccountUtils.getAccount(context))).getCustomer();
        // Runs only after a successful fetch, so a failed request leaves the previously stored
        // customer in place.
        store.setCustomer(customer);
        return customer;
    }
}
