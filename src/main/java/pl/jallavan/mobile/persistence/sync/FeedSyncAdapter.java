/*
 * Runs as the account sync for the feed. It fetches the feed with a client built for the signed-in
 * account and stores it through the content resolver, not through the provider client it is
 * handed.
 */
package pl.jallavan.mobile.persistence.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import java.io.IOException;

import pl.jallavan.core.service.FeedService;
import pl.jallavan.mobile.auth.AuthUtils;
import pl.jallavan.mobile.persistence.util.FeedSyncUtils;
import pl.jallavan.mobile.util.Ln;

/**
 * Feed sync with the signed-in account's token.
 */
public class FeedSyncAdapter extends AbstractThreadedSyncAdapter {

    public FeedSyncAdapter(Context context) {
        super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        try {
            // An IOException that marks an expired token triggers one refresh and one more
            // attempt. Any other failure, a failed refresh or a second failure reaches the outer
            // catch.
            try {
                sync(account);
            } catch (IOException e) {
                // An expired token is refreshed once through the authenticator.
                if (!AuthUtils.isAccessTokenExpired(e)
                        || !AuthUtils.refreshToken(getContext(), account)) {
                    throw e;
                }
                sync(account);
            }
        } catch (IOException e) {
            Ln.e(e);
            // Counting the error in the sync stats tells the host that the sync failed.
            syncResult.stats.numIoExceptions++;
        }
    }

    private void sync(Account account) throws IOException {
        FeedSyncUtils.store(getContext().getContentResolver(),
                new FeedService(AuthUtils.accountClient(getContext(), account)).getFeed());
    }
}
