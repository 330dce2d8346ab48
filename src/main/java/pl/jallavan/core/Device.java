/*
 * Device answer read by Gson; its registration id has no setter.
 */
package pl.jallavan.core;

public class Device {

    private String registrationId;

    public String getRegistrationId() {
        return registrationId;
    }
}
