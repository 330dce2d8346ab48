package pl.jallavan.core;

/**
 * Error body that carries an error_description, as the OAuth2 layer answers.
 */
public class OAuthError extends RequestError {

    private String errorDescription;

    public String getErrorDescription() {
        return errorDescription;
    }
}
