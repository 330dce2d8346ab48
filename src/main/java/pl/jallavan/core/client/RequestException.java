package pl.jallavan.core.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import pl.jallavan.core.OAuthError;
import pl.jallavan.core.RequestError;

/**
 * A non-2xx answer: its status and its error body (an OAuthError when it has error_description).
 */
public class RequestException extends IOException {

    private final int status;
    private final RequestError error;

    public RequestException(int status, String body, Gson gson) {
        super("HTTP " + status + ": " + body);
        this.status = status;
        RequestError error = null;
        try {
            JsonObject json = gson.fromJson(body, JsonObject.class);
            if (json != null)
                error = gson.fromJson(json, json.has("error_description")
                        ? OAuthError.class : RequestError.class);
        } catch (JsonParseException e) {
            // not a JSON error body (e.g. a proxy's page): no error
        }
        this.error = error;
    }

    public int getStatus() {
        return status;
    }

    public RequestError getError() {
        return error;
    }
}
