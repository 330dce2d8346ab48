/*
 * Requests tokens from one endpoint with three grants. postForm adds the client's credentials to
 * each request, so the client must already hold them.
 */
package pl.jallavan.core.service;

import java.io.IOException;

import pl.jallavan.core.Token;
import pl.jallavan.core.client.AutoplusClient;

/**
 * The token endpoint's grants; each sends the client's credentials.
 */
public class OAuthService {

    /**
     * All three grants post to this same path.
     */
    private static final String TOKEN = "/oauth/v2/token";

    private final AutoplusClient client;

    public OAuthService(AutoplusClient client) {
        this.client = client;
    }

    public Token generateToken() throws IOException {
        // The form body is client_id=..&client_secret=..&grant_type=client_credentials.
        return client.postForm(TOKEN, Token.class, "grant_type", "client_credentials");
    }

    public Token generateToken(String username, String password) throws IOException {
        // Adds the username and password, both URL-encoded by postForm.
        return client.postForm(TOKEN, Token.class, "grant_type", "password",
                "username", username, "password", password);
    }

    public Token refreshToken(String refreshToken) throws IOException {
        // Trades a refresh token for a new Token, which may carry a new refresh token.
        return client.postForm(TOKEN, Token.class, "grant_type", "refresh_token",
                "refresh_token", refreshToken);
    }
}
