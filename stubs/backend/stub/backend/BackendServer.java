// Stand-in for the dealer's backend mobile-backend.example: OAuth2 grants, customer, sign-up,
// password reset, devices and feed, on in-memory state seeded from a data file (data.json).
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {

    private static final String[][] CLIENTS = {{"YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET"},
            {"YOUR_OAUTH_CLIENT_ID", "YOUR_OAUTH_CLIENT_SECRET"}};

    /** A token's customer (null for an app token) and expiry time. */
    private static class Grant {
        final String email;
        final long expires;

        Grant(String email, long seconds) {
            this.email = email;
            expires = System.currentTimeMillis() + seconds * 1000;
        }
    }

    /** A refusal: status and JSON error body. */
    private static class Fail extends Exception {
        final int status;
        final JsonObject body = new JsonObject();

        Fail(int status, String error, String description) {
            this.status = status;
            body.addProperty("error", error);
            if (description != null)
                body.addProperty("error_description", description);
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final long accessSeconds;
    private final long refreshSeconds;
    private final Map<String, String> customers = new ConcurrentHashMap<String, String>();
    private final JsonArray feed;
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<String, Grant>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<String, Grant>();
    private final Map<String, String> devices = new ConcurrentHashMap<String, String>();
    private final List<String> resets = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> grants = Collections.synchronizedList(new ArrayList<String>());
    private volatile Map<String, String> lastHeaders = new HashMap<String, String>();

    public BackendServer(int port, String dataFile, long accessTokenSeconds,
            long refreshTokenSeconds) throws IOException {
        accessSeconds = accessTokenSeconds;
        refreshSeconds = refreshTokenSeconds;
        Reader reader = new FileReader(dataFile);
        JsonObject data = gson.fromJson(reader, JsonObject.class);
        reader.close();
        for (JsonElement customer : data.getAsJsonArray("customers"))
            customers.put(string(customer.getAsJsonObject(), "email"),
                    string(customer.getAsJsonObject(), "password"));
        feed = data.getAsJsonArray("feed");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Registration id -> customer email, "" for an anonymous device. */
    public Map<String, String> devices() {
        return devices;
    }

    /** Emails a password reset was asked for. */
    public List<String> passwordResets() {
        return resets;
    }

    /** Grant types issued, in order. */
    public List<String> grants() {
        return grants;
    }

    /** Headers (names lower-cased) of the last request. */
    public Map<String, String> lastHeaders() {
        return lastHeaders;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
            headers.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue().get(0));
        lastHeaders = headers;
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            body.write(buffer, 0, n);
        int status = 200;
        JsonElement answer;
        try {
            answer = route(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                    body.toString("UTF-8"), headers.get("authorization"));
        } catch (Fail fail) {
            status = fail.status;
            answer = fail.body;
        }
        byte[] bytes = answer == null ? null : gson.toJson(answer).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(bytes == null ? 204 : status, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
        exchange.close();
    }

    private JsonElement route(String route, String body, String authorization)
            throws Fail, IOException {
        if (route.equals("POST /oauth/v2/token"))
            return token(form(body));
        if (route.equals("GET /api/feed")) {
            grant(authorization, false);
            return feed;
        }
        if (route.equals("GET /api/customer"))
            return customer(grant(authorization, true).email);
        if (route.startsWith("DELETE /api/devices/")) {
            devices.remove(route.substring(20));
            return null;
        }
        if (route.startsWith("DELETE /api/customer/devices/")) {
            devices.remove(route.substring(29), grant(authorization, true).email);
            return null;
        }
        JsonObject json = route.startsWith("POST ") ? gson.fromJson(body, JsonObject.class) : null;
        if (route.equals("POST /api/customers")) {
            grant(authorization, false);
            String email = string(json, "email");
            String password = string(json, "password");
            if (email == null || password == null || email.isEmpty() || password.isEmpty())
                throw new Fail(400, "Email and password are required", null);
            if (customers.putIfAbsent(email, password) != null)
                throw new Fail(409, "Email is already taken", null);
            return customer(email);
        }
        if (route.equals("POST /api/password-reset")) {
            grant(authorization, false);
            String email = string(json, "email");
            if (email == null || !customers.containsKey(email))
                throw new Fail(404, "Unknown email", null);
            resets.add(email);
            return null;
        }
        boolean anonymous = route.equals("POST /api/devices");
        if (anonymous || route.equals("POST /api/customer/devices")) {
            String id = string(json, "registration_id");
            devices.put(id, anonymous ? "" : grant(authorization, true).email);
            JsonObject device = new JsonObject();
            device.addProperty("registration_id", id);
            return device;
        }
        throw new Fail(404, "Not found", null);
    }

    private JsonElement token(Map<String, String> form) throws Fail {
        boolean known = false;
        for (String[] client : CLIENTS)
            known |= client[0].equals(form.get("client_id")) && client[1].equals(form.get("client_secret"));
        if (!known)
            throw new Fail(400, "invalid_client", "The client credentials are invalid");
        String type = String.valueOf(form.get("grant_type"));
        String email = null;
        if (type.equals("password")) {
            email = String.valueOf(form.get("username"));
            String password = customers.get(email);
            if (password == null || !password.equals(form.get("password")))
                throw new Fail(400, "invalid_grant", "Invalid username and password combination");
        } else if (type.equals("refresh_token")) {
            Grant grant = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
            if (grant == null)
                throw new Fail(400, "invalid_grant", "Invalid refresh token");
            if (grant.expires <= System.currentTimeMillis())
                throw new Fail(400, "invalid_grant", "Refresh token has expired");
            email = grant.email;
        } else if (!type.equals("client_credentials")) {
            throw new Fail(400, "unsupported_grant_type", "Invalid grant_type parameter or parameter missing");
        }
        grants.add(type);
        JsonObject token = new JsonObject();
        String access = newToken();
        String refresh = newToken();
        accessTokens.put(access, new Grant(email, accessSeconds));
        refreshTokens.put(refresh, new Grant(email, refreshSeconds));
        token.addProperty("access_token", access);
        token.addProperty("expires_in", accessSeconds);
        token.addProperty("token_type", "bearer");
        token.addProperty("scope", email == null ? "app" : "customer");
        token.addProperty("refresh_token", refresh);
        return token;
    }

    /** The grant of the bearer token; with customer set, it must be a customer's. */
    private Grant grant(String authorization, boolean customer) throws Fail {
        if (authorization == null || !authorization.startsWith("Bearer "))
            throw new Fail(401, "access_denied", "OAuth2 authentication required");
        Grant grant = accessTokens.get(authorization.substring(7));
        if (grant == null)
            throw new Fail(401, "invalid_grant", "The access token provided is invalid.");
        if (grant.expires <= System.currentTimeMillis())
            throw new Fail(401, "invalid_grant", "The access token provided has expired.");
        if (customer && grant.email == null)
            throw new Fail(403, "access_denied", "A customer's token is required");
        return grant;
    }

    private String newToken() {
        return new BigInteger(160, random).toString(36);
    }

    private static JsonObject customer(String email) {
        JsonObject customer = new JsonObject();
        customer.addProperty("email", email);
        return customer;
    }

    private static String string(JsonObject json, String name) {
        return json == null || !json.has(name) || json.get(name).isJsonNull() ? null
                : json.get(name).getAsString();
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(Integer.parseInt(args[0]), args[1],
                args.length > 2 ? Long.parseLong(args[2]) : 3600,
                args.length > 3 ? Long.parseLong(args[3]) : 1209600);
        server.start();
        System.out.println("Backend stand-in on http://127.0.0.1:" + server.getPort());
    }
}
