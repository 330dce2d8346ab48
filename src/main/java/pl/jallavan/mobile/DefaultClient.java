/*
 * Configures the app's HTTPS client for the mobile backend so that nulls are left out when
 * serializing. Requests it configures carry a fixed user agent and a versioned Accept header.
 */
package pl.jallavan.mobile;

import android.os.Build;

import java.net.HttpURLConnection;

import pl.jallavan.core.client.AutoplusClient;

/**
 * Mobile application's default client to use
 */
public class DefaultClient extends AutoplusClient {

    public DefaultClient() {
        super("mobile-backend.example", -1, "https");
        setSerializeNulls(false);
        setUserAgent("MobileClient/null (Android, sampleDealer)");
    }

    @Override
    protected HttpURLConnection configureRequest(HttpURLConnection request) {
        super.configureRequest(request);
        // On API levels above 13, each request asks the server to close the connection instead of
        // keeping it alive.
        if (Build.VERSION.SDK_INT > 13)
            request.setRequestProperty("Connection", "close");
        request.setRequestProperty("Accept", "application/vnd.jallavan.1.0.0-snapshot.full+json");
        return request;
    }
}
