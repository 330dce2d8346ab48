/*
 * Exercises the core services against a stub backend. A token issued to the client alone lets a
 * customer register, and a second registration call must fail with status 409. A customer token
 * from the password grant then reads the customer and a typed feed. setUp starts the backend and
 * builds the client and OAuth service; tearDown stops the backend after each test.
 */
package pl.jallavan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import pl.jallavan.core.client.AutoplusClient;
import pl.jallavan.core.client.RequestException;
import pl.jallavan.core.feed.EventEntry;
import pl.jallavan.core.feed.FeedEntry;
import pl.jallavan.core.feed.MessageEntry;
import pl.jallavan.core.service.CustomerService;
import pl.jallavan.core.service.FeedService;
import pl.jallavan.core.service.OAuthService;
import pl.jallavan.mobile.TestSupport;
import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private BackendServer backend;
    private AutoplusClient client;
    private OAuthService oauth;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        client = new AutoplusClient("mobile-backend.example", -1, "https");
        client.setCredentials("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
        oauth = new OAuthService(client);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void signUpRefusesATakenEmailAndFeedIsTyped() throws Exception {
        // Registration runs under a token issued to the client alone, with no user credentials.
        client.setOAuth2Token(oauth.generateToken().getAccessToken());
        new CustomerService(client).register("ewa@example.com", "tajne1");
        try {
            new CustomerService(client).register("anna@example.com", "x");
            fail();
        } catch (RequestException e) {
            assertEquals(409, e.getStatus());
            assertFalse(e.getError() instanceof OAuthError);
        }
        // A password grant with the registered email and password gives a customer token, which
        // replaces the app token on the client.
        client.setOAuth2Token(oauth.generateToken("ewa@example.com", "tajne1").getAccessToken());
        assertEquals("ewa@example.com", new CustomerService(client).getCustomer().getEmail());

        List<FeedEntry> feed = new FeedService(client).getFeed();
        // The feed comes back as typed subclasses: a message first, then an event. The event's
        // date is compared in epoch milliseconds, and its minute is a separate field.
        assertEquals("Service campaign", ((MessageEntry) feed.get(0)).getTitle());
        EventEntry event = (EventEntry) feed.get(1);
        assertEquals(1383519600000L, event.getEventDate().getTime());
        assertEquals(30, event.getEventMinute());
    }
}
