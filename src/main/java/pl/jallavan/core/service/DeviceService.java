/*
 * Registers and unregisters a push id at one of two endpoints. The customer paths are used when
 * the client carries a customer's token; the anonymous paths otherwise.
 */
package pl.jallavan.core.service;

import java.io.IOException;

import pl.jallavan.core.Device;
import pl.jallavan.core.client.AutoplusClient;

/**
 * Push registration ids of this device, of the signed-in customer or anonymous.
 */
public class DeviceService {

    private static final String CUSTOMER = "/api/customer/devices";
    private static final String ANONYMOUS = "/api/devices";

    private final AutoplusClient client;

    public DeviceService(AutoplusClient client) {
        this.client = client;
    }

    public Device registerCustomerDevice(String registrationId) throws IOException {
        // Posts {"registration_id": id} and reads back the stored device.
        return client.request("POST", CUSTOMER, Device.class, "registration_id", registrationId);
    }

    public Device registerAnonymousDevice(String registrationId) throws IOException {
        return client.request("POST", ANONYMOUS, Device.class, "registration_id", registrationId);
    }

    public void unregisterCustomerDevice(String registrationId) throws IOException {
        // The id is encoded before joining the path, so characters such as / or : cannot split it
        // into extra segments.
        client.request("DELETE", CUSTOMER + "/" + AutoplusClient.encode(registrationId), null);
    }

    public void unregisterAnonymousDevice(String registrationId) throws IOException {
        // Same as the customer case, but on the anonymous path; the DELETE has no body and no
        // result.
        client.request("DELETE", ANONYMOUS + "/" + AutoplusClient.encode(registrationId), null);
    }
}
