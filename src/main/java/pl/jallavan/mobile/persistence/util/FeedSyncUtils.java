package pl.jallavan.mobile.persistence.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import java.io.IOException;
import java.util.List;

import pl.jallavan.core.feed.FeedEntry;
import pl.jallavan.core.service.FeedService;
import pl.jallavan.mobile.auth.AuthUtils;
import pl.jallavan.mobile.auth.ClientTask;
import pl.jallavan.mobile.persistence.provider.FeedContentDescriptor;

/**
 * Feed sync with the app token, for users who are not signed in.
 */
public class FeedSyncUtils {

    public interface SyncCallbacks {
        void onSyncFinished();
    }

    private volatile boolean active;

    public boolean isActive() {
        return active;
    }

    /**
     * Reads the feed and stores it; callbacks run on the main thread, also after a failure.
     */
    public void sync(Context context, final SyncCallbacks callbacks) {
        active = true;
        new ClientTask<Void>(context) {
            @Override
            protected Void run() throws IOException {
                // The token is read on every run, as ClientTask runs again after a new token.
                store(context.getContentResolver(), new FeedService(AuthUtils.appClient(context)).getFeed());
                return null;
            }

            @Override
            protected void onFinally() throws RuntimeException {
                active = false;
                callbacks.onSyncFinished();
            }
        }.execute();
    }

    /**
     * Stores the entries in the feed provider, replacing rows with the same id.
     */
    public static void store(ContentResolver resolver, List<FeedEntry> feed) {
        ContentValues[] values = new ContentValues[feed.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = FeedContentDescriptor.FeedEntry.toContentValues(feed.get(i));
        }
        resolver.bulkInsert(FeedContentDescriptor.FeedEntry.CONTENT_URI, values);
    }
}
