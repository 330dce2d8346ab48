package pl.jallavan.mobile.auth;

import android.content.Context;

import java.io.IOException;

import pl.jallavan.mobile.util.SafeAsyncTask;

/**
 * Runs a backend call with the app token. When the backend asks for a token, one is generated;
 * when the token has expired, it is refreshed; then the call runs once more.
 */
public abstract class ClientTask<V> extends SafeAsyncTask<V> {

    protected final Context context;

    public ClientTask(Context context) {
        this.context = context;
    }

    @Override
    public V call() throws Exception {
        try {
            return run();
        } catch (IOException e) {
            boolean renewed;
            if (AuthUtils.isOAuthRequired(e)) {
                renewed = AuthUtils.generateToken(context);
            } else if (AuthUtils.isAccessTokenExpired(e)) {
                renewed = AuthUtils.refreshToken(context);
            } else {
                throw e;
            }
            if (!renewed) {
                throw e;
            }
            return run();
        }
    }

    protected abstract V run() throws IOException;
}
