package pl.jallavan.mobile.persistence;

import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

import pl.jallavan.core.Customer;
import pl.jallavan.core.service.CustomerService;
import pl.jallavan.mobile.DefaultClient;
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
        DefaultClient client = new DefaultClient();
        client.setOAuth2Token(AccountManager.get(context).getUserData(
                AccountUtils.getAccount(context), AccountManager.KEY_AUTHTOKEN));
        Customer customer = new CustomerService(client).getCustomer();
        store.setCustomer(customer);
        return customer;
    }
}
