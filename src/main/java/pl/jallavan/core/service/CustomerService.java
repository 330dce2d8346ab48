/*
 * Wraps the customer endpoints. Each call goes through the given client, whose token decides which
 * customer is meant.
 */
package pl.jallavan.core.service;

import java.io.IOException;

import pl.jallavan.core.Customer;
import pl.jallavan.core.client.AutoplusClient;

public class CustomerService {

    private final AutoplusClient client;

    public CustomerService(AutoplusClient client) {
        this.client = client;
    }

    /**
     * The customer of the bearer token.
     */
    public Customer getCustomer() throws IOException {
        // Passes no fields, so the GET carries no body.
        return client.request("GET", "/api/customer", Customer.class);
    }

    public Customer register(String email, String password) throws IOException {
        // Sends {"email":..., "password":...} as JSON and reads the created customer.
        return client.request("POST", "/api/customers", Customer.class,
                "email", email, "password", password);
    }

    public void resetPassword(String email) throws IOException {
        // A null type means the reply body is read and then dropped.
        client.request("POST", "/api/password-reset", null, "email", email);
    }
}
