/*
 * Customer record with only an email, read from the backend and stored as JSON.
 */
package pl.jallavan.core;

public class Customer {

    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
