/*
 * Sends JSON and form requests to one base URL and turns the answers into typed objects. postForm
 * and request each build a body and pass it to send. send opens the connection, adds headers
 * through configureRequest, writes the body and reads the reply. Replies outside 2xx become a
 * RequestException, and Gson reads the rest. The settings fields are shared by every later call,
 * so set them before sending.
 */
package pl.jallavan.core.client;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the dealer's backend: JSON over HttpURLConnection, names in snake case, dates in the
 * backend's fixed format. The system property autoplus.url replaces scheme, host and port.
 */
public class AutoplusClient {

    /**
     * The trailing Z writes and reads the zone as an offset such as +0100.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private final String baseUrl;
    /**
     * Read by getGson on each call, so a change applies to the next request and the next error
     * parse.
     */
    private boolean serializeNulls;
    private String userAgent;
    private String clientId;
    private String clientSecret;
    /**
     * Sent as a Bearer header only when it is non-empty.
     */
    private String token;

    public AutoplusClient(String host, int port, String scheme) {
        String url = System.getProperty("autoplus.url");
        baseUrl = url != null ? url : scheme + "://" + host + (port == -1 ? "" : ":" + port);
    }

    public void setSerializeNulls(boolean serializeNulls) {
        this.serializeNulls = serializeNulls;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setCredentials(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public void setOAuth2Token(String token) {
        this.token = token;
    }

    /**
     * A new Gson is built on every call, so it always reflects the current serializeNulls value.
     */
    public Gson getGson() {
        GsonBuilder builder = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .setDateFormat(DATE_FORMAT);
        if (serializeNulls)
            builder.serializeNulls();
        return builder.create();
    }

    /**
     * send calls this after setting Accept, so a subclass can override it to add or replace
     * headers.
     */
    protected HttpURLConnection configureRequest(HttpURLConnection request) {
        if (userAgent != null)
            request.setRequestProperty("User-Agent", userAgent);
        // The credential store keeps "" when there is no token yet.
        if (token != null && token.length() > 0)
            request.setRequestProperty("Authorization", "Bearer " + token);
        return request;
    }

    /**
     * Form-encoded POST of name/value pairs plus the client's credentials.
     */
    public <V> V postForm(String path, Type type, String... params) throws IOException {
        // The credentials are encoded first, so setCredentials must have been called before this;
        // URLEncoder cannot encode a null value.
        StringBuilder form = new StringBuilder("client_id=" + encode(clientId)
                + "&client_secret=" + encode(clientSecret));
        // params must come as name/value pairs, because an odd count fails at params[i + 1]. Only
        // values are encoded; names go in as given. For example, grant_type and password give
        // &grant_type=password.
        for (int i = 0; i < params.length; i += 2)
            form.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
        return send("POST", path, "application/x-www-form-urlencoded", form.toString(), type);
    }

    /**
     * Request with a JSON object of name/value pairs as body (none when no pairs are given);
     * answers 2xx read as type (null type: no result).
     */
    public <V> V request(String method, String path, Type type, String... fields)
            throws IOException {
        // With no fields the body stays null, and send then writes no body and sets no
        // Content-Type.
        String body = null;
        if (fields.length > 0) {
            JsonObject json = new JsonObject();
            for (int i = 0; i < fields.length; i += 2)
                json.addProperty(fields[i], fields[i + 1]);
            // Uses the same Gson settings as the reply, including serializeNulls.
            body = getGson().toJson(json);
        }
        return send(method, path, "application/json", body, type);
    }

    private <V> V send(String method, String path, String contentType, String body, Type type)
            throws IOException {
        // path is appended to the base URL as it stands, so it must begin with a slash.
        HttpURLConnection request = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        request.setRequestMethod(method);
        request.setRequestProperty("Accept", "application/json");
        configureRequest(request);
        // The output stream is opened only when there is a body; bodiless calls such as GET and
        // DELETE skip it.
        if (body != null) {
            request.setDoOutput(true);
            request.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
            OutputStream out = request.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        int status = request.getResponseCode();
        // Integer division keeps only the class of the status: 204/100 is 2 and passes, while
        // 401/100 is 4 and throws.
        if (status / 100 != 2)
            throw new RequestException(status, read(request.getErrorStream()), getGson());
        // The reply is read even when type is null, which consumes the stream before the result is
        // discarded.
        String answer = read(request.getInputStream());
        return type == null ? null : getGson().<V>fromJson(answer, type);
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null when there is no error body, and the empty string lets
        // RequestException still build its message.
        if (in == null)
            return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        in.close();
        // Decoding happens once all bytes are in, so a multi-byte UTF-8 character split across two
        // 4096-byte reads stays whole.
        return out.toString("UTF-8");
    }

    public static String encode(String value) throws IOException {
        // Form encoding, so a space becomes + and a slash becomes %2F; DeviceService uses it for
        // path segments too.
        return URLEncoder.encode(value, "UTF-8");
    }
}
