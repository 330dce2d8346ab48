package pl.jallavan.core;

/**
 * Error body of a refused request.
 */
public class RequestError {

    private String error;

    public String getError() {
        return error;
    }
}
