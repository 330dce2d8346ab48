/*
 * Robolectric tests of AuthUtils against a BackendServer that setUp starts and tearDown stops for
 * each test. The tests read tokens through a SharedPreferencesCredentialStore over the default
 * preferences and fetch the feed with a fresh DefaultClient carrying the stored access token. They
 * check how AuthUtils classifies the backend's RequestExceptions, that generateToken and
 * refreshToken write the store, that two threads racing through the token lock cause one backend
 * grant, and that ClientTask obtains an app token and then reruns its work.
 */
package pl.jallavan.mobile.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import pl.jallavan.core.Token;
import pl.jallavan.core.client.RequestException;
import pl.jallavan.core.feed.FeedEntry;
import pl.jallavan.core.service.FeedService;
import pl.jallavan.core.service.OAuthService;
import pl.jallavan.mobile.DefaultClient;
import pl.jallavan.mobile.TestSupport;
import pl.jallavan.mobile.auth.store.CredentialStore;
import pl.jallavan.mobile.auth.store.SharedPreferencesCredentialStore;
import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AuthUtilsTest {

    private BackendServer backend;
    private Context context;
    private CredentialStore store;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        context = RuntimeEnvironment.getApplication();
        // The tests expect AuthUtils to write tokens into these same default preferences, so
        // store.read right after generateToken sees the new token.
        store = new SharedPreferencesCredentialStore(PreferenceManager.getDefaultSharedPreferences(context));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * A new client on each call picks up whatever access token the store holds at that moment, so
     * the same helper runs before and after a token exists.
     */
    private List<FeedEntry> feed() throws IOException {
        DefaultClient client = new DefaultClient();
        client.setOAuth2Token(store.read().getAccessToken());
        return new FeedService(client).getFeed();
    }

    private final Callable<Object> feedCall = new Callable<Object>() {
        public Object call() throws Exception {
            return feed();
        }
    };

    /**
     * Only a RequestException counts as a refusal and is returned for inspection; any other
     * exception propagates, and a call that succeeds fails the test.
     */
    private RequestException refusal(Callable<?> call) throws Exception {
        try {
            call.call();
        } catch (RequestException e) {
            return e;
        }
        throw new AssertionError("not refused");
    }

    @Test
    public void classifiersReadTheBackendsErrors() throws Exception {
        // No token has been generated yet, so the backend must refuse with an OAuth-required error
        // that also reads as unauthorized but not as an invalid or expired grant.
        RequestException noToken = refusal(feedCall);
        assertTrue(AuthUtils.isOAuthRequired(noToken) && AuthUtils.isUnauthorized(noToken));
        assertFalse(AuthUtils.isInvalidGrant(noToken) || AuthUtils.isAccessTokenExpired(noToken));

        // This server is built with 0 and 0 where startBackend passes 3600 and 86400; the
        // assertions below expect both the access token and the refresh token it issues to be
        // reported as expired.
        BackendServer expiring = new BackendServer(0, "stubs/backend/data.json", 0, 0);
        expiring.start();
        // Points the app at the second server; setUp of the next test sets the property again.
        System.setProperty("autoplus.url", "http://127.0.0.1:" + expiring.getPort());
        try {
            assertTrue(AuthUtils.generateToken(context));
            RequestException access = refusal(feedCall);
            // An expired access token shows up at the feed call as both an expired token and an
            // invalid grant, while still reading as unauthorized.
            assertTrue(AuthUtils.isAccessTokenExpired(access) && AuthUtils.isInvalidGrant(access));
            assertTrue(AuthUtils.isUnauthorized(access));
            assertFalse(AuthUtils.isRefreshTokenExpired(access) || AuthUtils.isOAuthRequired(access));

            // Calls refreshToken directly with client credentials and the stored refresh token,
            // bypassing AuthUtils, so the raw refusal of an expired refresh token can be
            // classified.
            RequestException refresh = refusal(new Callable<Object>() {
                public Object call() throws Exception {
                    DefaultClient client = new DefaultClient();
                    client.setCredentials("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
                    return new OAuthService(client).refreshToken(store.read().getRefreshToken());
                }
            });
            assertTrue(AuthUtils.isRefreshTokenExpired(refresh) && AuthUtils.isInvalidGrant(refresh));
            // Invalid grant is the class shared by both expiries; only the access-token path also
            // counts as unauthorized.
            assertFalse(AuthUtils.isUnauthorized(refresh) || AuthUtils.isAccessTokenExpired(refresh));
        } finally {
            expiring.stop();
        }
    }

    @Test
    public void generateAndRefreshWriteTheStore() throws Exception {
        assertTrue(AuthUtils.generateToken(context));
        Token generated = store.read();
        assertEquals(2, feed().size());
        assertTrue(AuthUtils.refreshToken(context));
        // A refresh must replace the stored refresh token, and the feed must still return its two
        // entries with the new access token.
        assertNotEquals(generated.getRefreshToken(), store.read().getRefreshToken());
        assertEquals(2, feed().size());
    }

    /**
     * Starts two threads that call the same AuthUtils method and returns how many of them reported
     * success.
     */
    private int race(final boolean generate) throws Exception {
        final AtomicInteger done = new AtomicInteger();
        Runnable grant = new Runnable() {
            public void run() {
                if (generate ? AuthUtils.generateToken(context) : AuthUtils.refreshToken(context))
                    done.incrementAndGet();
            }
        };
        Thread first = new Thread(grant);
        Thread second = new Thread(grant);
        // Reads AuthUtils's private UPDATE_TOKEN monitor by reflection so the test can hold it
        // while both threads start.
        Field field = AuthUtils.class.getDeclaredField("UPDATE_TOKEN");
        field.setAccessible(true);
        // Both threads read the count, then wait for the lock held here.
        synchronized (field.get(null)) {
            first.start();
            second.start();
            // Spins until both threads are BLOCKED on the monitor; only then is the lock released,
            // so both are queued before either can enter.
            while (first.getState() != Thread.State.BLOCKED || second.getState() != Thread.State.BLOCKED)
                Thread.sleep(5);
        }
        first.join();
        second.join();
        return done.get();
    }

    @Test
    public void twoThreadsAtOnceMakeOneGrant() throws Exception {
        // Each race must report two successes while the backend records one grant per race, in
        // order, so the thread that enters second must not issue a grant of its own.
        assertEquals(2, race(true));
        assertEquals(2, race(false));
        assertEquals(Arrays.asList("client_credentials", "refresh_token"), backend.grants());
    }

    @Test
    public void clientTaskGetsAnAppTokenAndRunsAgain() throws Exception {
        final AtomicReference<List<FeedEntry>> result = new AtomicReference<List<FeedEntry>>();
        // The first run has no token and is refused; the task must obtain an app token and run
        // again, and the result arrives only after idleUntil drives the main looper.
        new ClientTask<List<FeedEntry>>(context) {
            @Override
            protected List<FeedEntry> run() throws IOException {
                return feed();
            }

            @Override
            protected void onSuccess(List<FeedEntry> feed) {
                result.set(feed);
            }
        }.execute();
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return result.get() != null;
            }
        });
        assertEquals(2, result.get().size());
        // Exactly one grant, of the client credentials kind, shows the retry needed no refresh and
        // no second grant.
        assertEquals(Collections.singletonList("client_credentials"), backend.grants());
    }
}
