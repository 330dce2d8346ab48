/*
 * Robolectric shadow of ContentResolver that reports no pending sync and keeps status listeners in
 * one static list shared across resolvers. A test ends a sync with finishSync, which sets the
 * stored request count to zero and then tells each registered observer that active syncs changed.
 * The list outlives a test, so it must be cleared before each one, as startBackend does.
 */
package pl.jallavan.mobile;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/** Adds the sync status calls that the host leaves out, and ends a sync as the system would. */
@Implements(ContentResolver.class)
public class ShadowSyncContentResolver extends ShadowContentResolver {

    static final List<SyncStatusObserver> OBSERVERS = new ArrayList<SyncStatusObserver>();

    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        return false;
    }

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver observer) {
        OBSERVERS.add(observer);
        return observer;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        OBSERVERS.remove(handle);
    }

    public static void finishSync(Account account, String authority) {
        getStatus(account, authority, true).syncRequests = 0;
        // Loops over a copy so an observer that removes itself during onStatusChanged does not
        // disturb the iteration.
        for (SyncStatusObserver observer : new ArrayList<SyncStatusObserver>(OBSERVERS)) {
            observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
        }
    }
}
