package pl.jallavan.mobile.persistence.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the feed sync adapter to the host.
 */
public class FeedSyncService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new FeedSyncAdapter(getApplicationContext()).getSyncAdapterBinder();
    }
}
