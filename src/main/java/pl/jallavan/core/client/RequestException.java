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
        this(status, parse(body, gson));
    }

    /**
     * The message is the backend's reason: the OAuth error's description, else the error.
     */
    private RequestException(int status, RequestError error) {
        super(error instanceof OAuthError ? ((OAuthError) error).getErrorDescription()
                : error != null ? error.getError() : "HTTP " + status);
        this.status = status;
        this.error = error;
    }

    private static RequestError parse(String body, Gson gson) {
        try {
            JsonObject json = gson.fromJson(body, JsonObject.class);
            if (json != null)
                return gson.fromJson(json, json.has("error_description")
                        ? OAuthError.class : RequestError.class);
        } catch (JsonParseException e) {
            // not a JSON error body (e.g. a proxy's page): no error
        }
        return null;
    }

    public int getStatus() {
        return status;
    }

    public RequestError getError() {
        return error;
    }
}
