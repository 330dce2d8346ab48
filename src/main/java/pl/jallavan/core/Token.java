/*
 * Token answer read by the client's Gson, whose snake-case naming maps access_token to
 * accessToken, expires_in to expiresIn and so on.
 */
package pl.jallavan.core;

/**
 * OAuth2 token answer: access_token, expires_in (seconds), token_type, scope, refresh_token.
 */
public class Token {

    private String accessToken;
    /**
     * A primitive long, so an answer without expires_in leaves 0 rather than null.
     */
    private long expiresIn;
    private String tokenType;
    private String scope;
    /**
     * RegistrationActivity stores this value as the new account's password.
     */
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
