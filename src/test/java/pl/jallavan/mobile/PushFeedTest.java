/*
 * Tests push registration and push messages end to end under Robolectric against a stub backend. A
 * shadow content resolver lets a test end a requested sync. Intents are run straight through the
 * push intent service. The tests then idle until the backend, the preferences or the notification
 * manager shows the result, and read the feed through the content provider. A registration records
 * the device under an empty owner or under the signed-in email. A message with a title syncs the
 * feed and then posts one notification: directly for a guest, and only after the account sync ends
 * for a signed-in user.
 */
package pl.jallavan.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.concurrent.Callable;

import pl.jallavan.core.service.OAuthService;
import pl.jallavan.mobile.persistence.CustomerResourceStore;
import pl.jallavan.mobile.persistence.provider.FeedContentDescriptor.FeedEntry;
import pl.jallavan.mobile.persistence.sync.FeedSyncAdapter;
import pl.jallavan.mobile.ui.feed.FeedPagerActivity;
import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncContentResolver.class)
public class PushFeedTest {

    private static final String AUTHORITY = "pl.jallavan.impwarNissan.feed";
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * This is the same key that FeedPagerActivity reads to pick its first page.
     */
    private static final String EXTRA = "pl.jallavan.impwarNissan.extra.FEED_ENTRY_ID";

    private final Application context = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notifications;
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        notifications = shadowOf(context.getSystemService(NotificationManager.class));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static void handle(Intent intent) {
        // handleIntent runs the intent on the test thread, without starting a service.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    private static Intent message(long id, String title) {
        // The title is pasted into the JSON unescaped, so it must not contain quotes or
        // backslashes.
        return new Intent(RECEIVE).putExtra("payload",
                "{\"title\":\"" + title + "\",\"notification_id\":" + id + "}");
    }

    /**
     * Sets up a signed-in customer. It adds an account of the app's type, stores a customer token
     * from the password grant as the account's auth token user data, and marks the customer store
     * as authenticated.
     */
    private Account signIn() throws Exception {
        TestSupport.addAuthenticator();
        Account account = new Account("jan@example.com", "pl.jallavan.impwarNissan");
        AccountManager manager = AccountManager.get(context);
        manager.addAccountExplicitly(account, null, null);
        DefaultClient client = new DefaultClient();
        client.setCredentials("YOUR_OAUTH_CLIENT_ID", "YOUR_OAUTH_CLIENT_SECRET");
        manager.setUserData(account, AccountManager.KEY_AUTHTOKEN, new OAuthService(client)
                .generateToken("jan@example.com", "haslo123").getAccessToken());
        new CustomerResourceStore(PreferenceManager.getDefaultSharedPreferences(context))
                .setIsAuthenticated(true, context);
        return account;
    }

    private void awaitRegistered() throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GCMRegistrar.isRegisteredOnServer(context);
            }
        });
    }

    private void awaitNotification() throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notifications.size() == 1;
            }
        });
    }

    private String storedTitle(long id) {
        Cursor cursor = context.getContentResolver().query(FeedEntry.CONTENT_URI,
                FeedEntry.projection, FeedEntry.Cols.ID + " = ?", new String[]{"" + id}, null);
        // Column 2 of the projection is the one compared with titles; a missing row gives null.
        String title = cursor.moveToFirst() ? cursor.getString(2) : null;
        cursor.close();
        return title;
    }

    /**
     * Created-at is set to the id, so a latest-first query lists higher ids first. Inserting an
     * existing id replaces that row.
     */
    private void store(long id, String title) {
        ContentValues values = new ContentValues();
        values.put(FeedEntry.Cols.ID, id);
        values.put(FeedEntry.Cols.TITLE, title);
        values.put(FeedEntry.Cols.BODY, "body " + id);
        values.put(FeedEntry.Cols.CREATED_AT, id);
        context.getContentResolver().insert(FeedEntry.CONTENT_URI, values);
    }

    @Test
    public void anonymousDeviceIsRegisteredAndUnregistered() throws Exception {
        handle(new Intent(REGISTRATION).putExtra("registration_id", "reg-1"));
        awaitRegistered();
        // The empty owner marks an anonymous device.
        assertEquals("", backend.devices().get("reg-1"));
        // The default of true means the assertion passes only if registration wrote false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("device.lastIsAuthenticated", true));

        // An unregistered extra naming this package asks the backend to drop the device; the test
        // waits until no devices remain.
        handle(new Intent(REGISTRATION).putExtra("unregistered", context.getPackageName()));
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.devices().isEmpty();
            }
        });
    }

    @Test
    public void signedInDeviceIsRegisteredAsCustomers() throws Exception {
        signIn();
        handle(new Intent(REGISTRATION).putExtra("registration_id", "reg-2"));
        awaitRegistered();
        // A signed-in device is stored under the customer's email instead of an empty owner.
        assertEquals("jan@example.com", backend.devices().get("reg-2"));
    }

    @Test
    public void newMessageSyncsFeedThenNotifiesOnce() throws Exception {
        handle(message(1, "Service campaign"));
        awaitNotification();
        // Entry 1 is in the provider with the backend's title, showing that the message led to a
        // feed sync.
        assertEquals("Service campaign", storedTitle(1));
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(context.getString(R.string.new_message),
                shadowOf(notification).getContentTitle().toString());
        assertEquals("Service campaign", shadowOf(notification).getContentText().toString());
        // Tapping the notification opens the pager at the entry whose id came in the message's
        // notification_id.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FeedPagerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1L, open.getLongExtra(EXTRA, 0));

        context.getSystemService(NotificationManager.class).cancelAll();
        // Redelivering id 1 after the notifications are cleared must not notify again. Together
        // with the two titleless payloads, zero notifications after idling the main looper shows
        // that all three were skipped.
        handle(message(1, "Service campaign"));
        // Payloads without a title are skipped.
        handle(new Intent(RECEIVE).putExtra("payload", "{\"notification_id\":3}"));
        handle(new Intent(RECEIVE).putExtra("payload", "{\"title\":null,\"notification_id\":3}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
    }

    @Test
    public void signedInMessageNotifiesAfterAccountSync() throws Exception {
        final Account account = signIn();
        // Row 1 holds a local title that the account sync is expected to overwrite.
        store(1, "old");
        handle(message(2, "Tyre change"));
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ContentResolver.isSyncActive(account, AUTHORITY);
            }
        });
        // The host's part: it runs the adapter, then ends the sync.
        new FeedSyncAdapter(context).onPerformSync(account, new Bundle(), AUTHORITY, null,
                new SyncResult());
        shadowOf(Looper.getMainLooper()).idle();
        // While the sync is still active, no notification is posted, even though the adapter has
        // already stored the feed.
        assertEquals(0, notifications.size());
        ShadowSyncContentResolver.finishSync(account, AUTHORITY);
        awaitNotification();
        assertEquals("Service campaign", storedTitle(1));
        // Row 1 now holds the backend's title, since inserts replace rows with the same id, and
        // row 2 arrived with the sync.
        assertEquals("Tyre change", storedTitle(2));
    }

    @Test
    public void errorIsBroadcast() {
        handle(new Intent(REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("pl.jallavan.impwarNissan.notification.DISPLAY_MESSAGE", last.getAction());
        // The broadcast text is the gcm_error string formatted with the error code from the
        // intent.
        assertEquals(context.getString(R.string.gcm_error, "ACCOUNT_MISSING"),
                last.getStringExtra("message"));
    }

    @Test
    public void pagerOpensAtGivenEntry() {
        for (int id = 1; id <= 3; id++) {
            store(id, "title " + id);
        }
        FeedPagerActivity activity = Robolectric.buildActivity(FeedPagerActivity.class,
                new Intent(context, FeedPagerActivity.class).putExtra(EXTRA, 2L)).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.feed_pager);
        // Entries created at 3, 2, 1 are paged latest first, so id 2 sits at index 1.
        assertEquals(1, pager.getCurrentItem());
        View shown = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The child whose left edge equals the pager's scroll offset is the page on screen.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                shown = pager.getChildAt(i);
            }
        }
        assertEquals("title 2", ((TextView) shown.findViewById(R.id.feed_title)).getText().toString());
        assertEquals("body 2", ((TextView) shown.findViewById(R.id.feed_body)).getText().toString());
    }
}
