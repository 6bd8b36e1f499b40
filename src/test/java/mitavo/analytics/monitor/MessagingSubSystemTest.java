/*
 * Runs MessagingSubSystem against a local TestServer and checks which payloads reach it. A blocked
 * transmission and payloads over the day's bandwidth allowance never leave, and redirects move
 * requests to another server. A refused connection becomes a Failure naming the address, and
 * cookies set by one reply return on the next request. Each test gets a fresh policy, log, server
 * and subsystem, which TearDown disposes and closes.
 */
package mitavo.analytics.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Calendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * What the policy lets through to the server, redirects, failed connections and cookies.
 */
public class MessagingSubSystemTest {
    private final MonitorPolicy m_policy = new MonitorPolicy();
    private final TestLog m_log = new TestLog();
    private final TestServer m_server;
    private final MessagingSubSystem m_messaging;

    public MessagingSubSystemTest() throws Exception {
        m_server = new TestServer();
        m_messaging = Messaging(m_server.Uri());
    }

    /**
     * Receiver and sender share the test's policy, so redirects and bandwidth use recorded by one
     * send affect the next.
     */
    private MessagingSubSystem Messaging(URI server) {
        return new MessagingSubSystem(new MessageReceiver(4, m_log, m_policy), new MessageSender(m_log, m_policy),
                m_policy, server, m_log);
    }

    @After
    public void TearDown() {
        m_messaging.Dispose();
        m_server.close();
    }

    /**
     * The queue lets the test wait for the result callback; poll returns null if none arrives
     * within ten seconds.
     */
    private static SendMessageResult Send(MessagingSubSystem messaging, int size) throws InterruptedException {
        final BlockingQueue<SendMessageResult> results = new LinkedBlockingQueue<SendMessageResult>();
        messaging.SendMessage(new MessagePayload(new byte[size], new MessageContent()), results::add);
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void BlockedTransmissionSendsNothing() throws Exception {
        // A subscription block makes the send fail with its reason before any request is made.
        m_policy.TransmissionBlocking.SetBlockingTime(Timing.Uptime(), TimeSpan.FromSeconds(60),
                BlockingRestriction.BLOCKINGTYPE_SUBSCRIPTION);

        SendMessageResult result = Send(m_messaging, 10);
        assertEquals(SendResult.Failure, result.Result);
        assertTrue(result.Message.contains("Subscription has expired"));
        assertEquals(0, m_server.Count());
    }

    @Test
    public void TheDaysBandwidthLimitsWhatIsSent() throws Exception {
        m_policy.SettingsRestrictions.MaxBandwidthUsagePerDayInKB.SetValue(2);

        // At 2 KB a day, 3000 bytes are refused outright and 1500 are sent, after which even 10
        // bytes are refused; only one request arrives.
        assertEquals(SendResult.Failure, Send(m_messaging, 3000).Result);
        assertEquals(0, m_server.Count());
        assertEquals(SendResult.Success, Send(m_messaging, 1500).Result);
        assertEquals(SendResult.Failure, Send(m_messaging, 10).Result);
        assertEquals(1, m_server.Count());
        assertTrue(m_server.Queries.get(0).startsWith("pv=0&mt=&mb=0.0.0.0"));

        Calendar yesterday = Timing.Now();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Moving the usage date to yesterday starts the day's count over, so 1500 bytes go through
        // again.
        m_policy.Info.BandwidthUtilizationDate = yesterday;
        assertEquals(SendResult.Success, Send(m_messaging, 1500).Result);
        assertEquals(2, m_server.Count());
    }

    @Test
    public void RedirectsAreFollowedUpToTheAttemptLimit() throws Exception {
        try (TestServer other = new TestServer()) {
            String redirect = "<Response status=\"success\"><Redirecting uri=\"" + other.Uri() + "\"/></Response>";
            m_server.Reply = redirect;
            other.Reply = redirect;

            // Both servers redirect to the second one: one request reaches the first server and
            // two reach the second, and then sending stops.
            Send(m_messaging, 10);
            assertEquals(1, m_server.Count());
            assertEquals(2, other.Count());
            assertEquals(other.Uri(), m_policy.Info.AlternativeUri);
        }
    }

    @Test
    public void RefusedConnectionIsAFailureWithItsReason() throws Exception {
        // Closing the server right after taking its address leaves a port that refuses
        // connections.
        TestServer closed = new TestServer();
        URI closedUri = closed.Uri();
        closed.close();
        MessagingSubSystem messaging = Messaging(closedUri);

        SendMessageResult result = Send(messaging, 10);
        // Disposed before the asserts so it is released even when one of them fails.
        messaging.Dispose();
        assertEquals(SendResult.Failure, result.Result);
        assertTrue(result.Message.contains("Failed to send to " + closedUri));
    }

    @Test
    public void CookiesOfAReplyGoBackWithTheNextRequest() throws Exception {
        m_server.SetCookies = new String[] { "session=42; path=/" };
        Send(m_messaging, 10);
        Send(m_messaging, 10);

        // The first request carries no cookie, and the second sends back only the name and value,
        // without the path.
        assertNull(m_server.Cookies.get(0));
        assertEquals("session=42", m_server.Cookies.get(1));

        // A cookie for another path stays back, and a flag attribute loses no later cookie.
        m_server.SetCookies = new String[] { "elsewhere=1; path=/other", "flagged=2; HttpOnly", "last=3" };
        Send(m_messaging, 10);
        Send(m_messaging, 10);
        // The fourth request is the one after the second set of cookies.
        String cookies = m_server.Cookies.get(3);
        assertTrue(cookies.contains("flagged=2") && cookies.contains("last=3") && !cookies.contains("elsewhere"));
    }
}
