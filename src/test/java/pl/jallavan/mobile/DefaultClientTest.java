/*
 * Checks the headers that the app's default client puts on a feed request to the stub backend:
 * user agent, accept type, connection close and a bearer authorization.
 */
package pl.jallavan.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import pl.jallavan.core.service.FeedService;
import pl.jallavan.core.service.OAuthService;
import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DefaultClientTest {

    @Test
    public void requestsCarryTheAppHeaders() throws Exception {
        BackendServer backend = TestSupport.startBackend();
        try {
            DefaultClient client = new DefaultClient();
            client.setCredentials("YOUR_OAUTH_CLIENT_ID", "YOUR_OAUTH_CLIENT_SECRET");
            // The app token is set before the feed call, so the request carries an authorization
            // header.
            client.setOAuth2Token(new OAuthService(client).generateToken().getAccessToken());
            new FeedService(client).getFeed();
            // lastHeaders holds the headers of the latest request the backend saw, looked up by
            // lower-case names.
            Map<String, String> headers = backend.lastHeaders();
            assertEquals("MobileClient/null (Android, sampleDealer)", headers.get("user-agent"));
            assertEquals("application/vnd.jallavan.1.0.0-snapshot.full+json", headers.get("accept"));
            assertEquals("close", headers.get("connection"));
            assertTrue(headers.get("authorization").startsWith("Bearer "));
        } finally {
            backend.stop();
        }
    }
}
