/*
 * Receives push messages and device registration events, and turns new feed messages into
 * status-bar notifications. onCreate injects the device service, customer store, preferences and
 * feed sync helper that the callbacks use, so it has to run before any intent is handled.
 * onMessage pulls a title and a notification id out of each payload. syncAndGenerateNotification
 * skips ids that are already stored as feed entries and otherwise brings the feed up to date, and
 * generateNotification posts the notification once that sync has ended. Registration and
 * unregistration are forwarded to the device service in background tasks, choosing the customer or
 * anonymous endpoint by the stored authentication flag.
 */
package pl.jallavan.mobile;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import javax.inject.Inject;

import pl.jallavan.core.Device;
import pl.jallavan.core.service.DeviceService;
import pl.jallavan.mobile.auth.ClientTask;
import pl.jallavan.mobile.authenticator.AccountUtils;
import pl.jallavan.mobile.notification.CommonUtils;
import pl.jallavan.mobile.persistence.CustomerResourceStore;
import pl.jallavan.mobile.persistence.provider.FeedContentDescriptor;
import pl.jallavan.mobile.persistence.util.FeedSyncUtils;
import pl.jallavan.mobile.ui.feed.FeedPagerActivity;
import pl.jallavan.mobile.util.Ln;
import pl.jallavan.mobile.util.PreferenceUtils;

/**
 * {@link IntentService} responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    @Inject
    DeviceService deviceService;

    @Inject
    CustomerResourceStore customerResourceStore;

    @Inject
    SharedPreferences sharedPreferences;

    @Inject
    FeedSyncUtils feedSyncUtils;

    /**
     * Listener registered by syncAndGenerateNotification, and the handle used to remove it. Both
     * are set to null once the watched sync has ended and the listener has been removed.
     */
    private SyncStatusObserver syncStatusObserver;
    private Object syncObserverHandle;

    /**
     * Hands the GCM sender id to the base service.
     */
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Injection follows the base onCreate, so the injected fields are filled before any
        // message or registration callback uses them.
        AutoplusApplication.getInstance().inject(this);
    }

    /**
     * Posts a notification only for an id that is not yet a stored feed entry, and first brings
     * the feed up to date so the entry the notification opens exists locally. Signed-in customers
     * go through the account's sync adapter for the feed authority. When the store reports no
     * authentication, FeedSyncUtils is used instead.
     */
    private void syncAndGenerateNotification(final Context context, final long messageId,
            final String message) {

        Ln.v("Message id: " + messageId);

        if (!messageExists(messageId)) {
            if (customerResourceStore.getIsAuthenticated()) {
                final Account account = AccountUtils.getAccount(this);
                // With no account available, nothing is synced and no notification is shown for
                // this message.
                if (account != null) {
                    boolean isSyncActive = ContentResolver.isSyncActive(account, "pl.jallavan.impwarNissan.feed");
                    boolean isSyncPending = ContentResolver.isSyncPending(account, "pl.jallavan.impwarNissan.feed");

                    // A new sync is started only when none is running or queued. Otherwise the
                    // existing sync will refresh the feed, so the notification is posted right
                    // away.
                    if (!isSyncActive && !isSyncPending) {
                        // Check for SyncStatus observer changes. i.e. sync started or stopped
                        syncStatusObserver = new SyncStatusObserver() {
                            @Override
                            public void onStatusChanged(int whichEvent) {

                                // The listener hears status changes for every sync adapter, so it
                                // re-checks this authority's active and pending state before
                                // acting.
                                final Account account = AccountUtils.getAccount(context);
                                // Updated status. Check if sync is still running
                                boolean isSyncActive = ContentResolver.isSyncActive(account, "pl.jallavan.impwarNissan.feed");
                                boolean isSyncPending = ContentResolver.isSyncPending(account, "pl.jallavan.impwarNissan.feed");

                                if (!isSyncActive && !isSyncPending) {
                                    // No longer sync updating, get rid of sync callback handle
                                    if (syncObserverHandle != null) {
                                        // Once removed, the listener receives no further events,
                                        // so later sync activity posts no second notification for
                                        // this message.
                                        ContentResolver.removeStatusChangeListener(syncObserverHandle);
                                        syncObserverHandle = null;
                                        syncStatusObserver = null;
                                    }
                                    // No longer sync updating, so generate the notification now
                                    generateNotification(context, messageId, message);
                                }
                            }
                        };

                        // Watch syncAdapter for sync start/stop events while updating
                        syncObserverHandle = ContentResolver.addStatusChangeListener(
                                ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE,
                                syncStatusObserver);

                        // The listener is added before the sync is requested, so the sync's start
                        // and stop are observed rather than missed.
                        new ClientTask<Void>(context) {
                            @Override
                            protected Void run() throws IOException {
                                Bundle extras = new Bundle();
                                // Expedited and manual flags ask the framework to run this sync
                                // ahead of others and regardless of backoff and the user's
                                // auto-sync setting.
                                extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                                ContentResolver.requestSync(account, "pl.jallavan.impwarNissan.feed", extras);
                                return null;
                            }

                            @Override
                            protected void onFinally() throws RuntimeException {
                                // nothing to do here
                            }
                        }.execute();
                    } else {
                        // Do not schedule sync operation
                        // Sync adapter is either in progress or scheduled
                        generateNotification(context, messageId, message);
                    }
                }
            } else {
                // The FeedSyncUtils path calls back once its sync finishes. If a sync is already
                // active, the notification is posted immediately instead of waiting for it.
                if (!feedSyncUtils.isActive()) {
                    feedSyncUtils.sync(context, new FeedSyncUtils.SyncCallbacks() {
                        @Override
                        public void onSyncFinished() {
                            generateNotification(context, messageId, message);
                        }
                    });
                } else {
                    generateNotification(context, messageId, message);
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void generateNotification(Context context, long messageId, String message) {
        int icon = R.mipmap.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, message, when);
        String title = context.getString(R.string.new_message);
        Intent notificationIntent = new Intent(context, FeedPagerActivity.class);
        // The feed entry id travels as an extra so the opened activity can show that entry.
        notificationIntent.putExtra("pl.jallavan.impwarNissan.extra.FEED_ENTRY_ID", messageId);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and replaces its
        // extras, so it always carries the latest message's id.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, title, message, intent);
        // Auto-cancel removes the notification once it is tapped, and FLAG_SHOW_LIGHTS turns on
        // the LED colour and timing set below.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        // Set the argb value that you would like the LED on the device to blink, instead of the default otherwise usually orange.
        notification.ledARGB = Color.MAGENTA;

        //Set led blink
        notification.ledOnMS = 400;
        notification.ledOffMS = 500;

        //Sound and vibration
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        // The id is fixed at 0, so each new message replaces the previous notification instead of
        // adding another.
        notificationManager.notify(0, notification);
    }

    @Override
    protected void onRegistered(Context context, final String registrationId) {
        Ln.v("Device registered: regId = " + registrationId);

        new ClientTask<Void>(context) {

            @Override
            protected Void run() throws IOException {
                try {
                    Device device;
                    if (customerResourceStore.getIsAuthenticated()) {
                        device = deviceService.registerCustomerDevice(registrationId);
                    } else {
                        device = deviceService.registerAnonymousDevice(registrationId);
                    }
                    if (device != null) {
                        PreferenceUtils.save(sharedPreferences.edit().putBoolean("device.lastIsAuthenticated", customerResourceStore.getIsAuthenticated()));
                        GCMRegistrar.setRegisteredOnServer(context, true);
                    }
                } catch (IOException e) {
                    // IO failures are only logged, and the id then stays unmarked as registered on
                    // the server.
                    Ln.e("registration error ", e);
                }
                return null;
            }
        }.execute();

    }

    @Override
    protected void onUnregistered(Context context, final String registrationId) {
        Ln.v("Device unregistered: " + registrationId);
        new ClientTask<Void>(context) {

            @Override
            protected Void run() throws IOException {
                try {
                    if (customerResourceStore.getIsAuthenticated()) {
                        deviceService.unregisterCustomerDevice(registrationId);
                    } else {
                        deviceService.unregisterAnonymousDevice(registrationId);
                    }
                } catch (IOException e) {
                    Ln.e("unregisterion error ", e);
                } catch (Exception e) {
                    Ln.e("unregisterion error ", e);
                }
                return null;
            }

        }.execute();
    }

    /**
     * Only RECEIVE intents that carry a "payload" extra are handled. The payload is read as a JSON
     * object whose "title" becomes the notification text and whose "notification_id" is the feed
     * entry id; a payload without a title is skipped.
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        Ln.v("Received message");
        String payload = intent.getStringExtra("payload");
        if(payload != null && intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")){
            JsonParser jsonParser = new JsonParser();
            JsonObject responseJson = (JsonObject) jsonParser.parse(payload);
            if(responseJson.has("title") && !responseJson.get("title").isJsonNull()){
                String message = responseJson.get("title").getAsString();
                // Example: the payload {"title":"Hi","notification_id":42} gives message "Hi" and
                // messageId 42, which are passed on to syncAndGenerateNotification.
                long messageId = responseJson.get("notification_id").getAsLong();
                syncAndGenerateNotification(context, messageId, message);
            }
        }
    }

    @Override
    public void onError(Context context, String errorId) {
        // Non-recoverable GCM errors are logged and shown to the user with the error id filled
        // into the gcm_error string.
        Ln.v("Received error: " + errorId);
        CommonUtils.displayMessage(context, getString(R.string.gcm_error, errorId));
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // After the error is shown, the base class's return value decides whether GCM retries the
        // operation.
        Ln.v("Received recoverable error: " + errorId);
        CommonUtils.displayMessage(context, getString(R.string.gcm_recoverable_error,
                errorId));
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Check if feed entry already exists
     *
     * @return True if it does, false otherwise
     */
    protected boolean messageExists(long id) {
        // The entry's URI is the feed content URI with the id appended; for example, id 42 gives
        // CONTENT_URI + "/42".
        Uri uri = Uri.parse(FeedContentDescriptor.FeedEntry.CONTENT_URI + "/" + id);
        String[] projection = FeedContentDescriptor.FeedEntry.projection;

        Cursor cursor = getContentResolver().query(uri, projection, null,
                null, null);
        boolean result = false;
        // A null cursor counts as not found. A non-null cursor is closed after checking for a
        // first row.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = true;
            }
            cursor.close();
        }
        return result;
    }
}
