/*
 * Checks the limits StatisticsContainer puts on a session's exceptions, feature values and flows,
 * the cap on stored sessions, blocking of sessions, feature timings, and when it fires the
 * new-data callback. The shared container stores through VoidStorage; the stored-sessions test
 * builds its own container over FileStorage. Limits are set on m_policy before StartSession. The
 * send-request test reads the counter that the constructor's callback increments.
 */
package mitavo.analytics.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The session limits that the container keeps, and when it asks for a send.
 */
public class StatisticsContainerTest {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private final TestLog m_log = new TestLog();
    private final MonitorPolicy m_policy = new MonitorPolicy();
    private final StatisticsContainer m_container = new StatisticsContainer(
            new StorageFactory(m_log, UUID.randomUUID(), new VoidStorage()), m_log, m_policy);
    private int m_sendRequests;

    public StatisticsContainerTest() {
        // Counts every new-data notification, which is how the container asks for a send.
        m_container.RegisterNewDataAvailableCallback(new ICallback<IStatisticsContainer>() {
            @Override
            public void Callback(IStatisticsContainer param) {
                m_sendRequests++;
            }
        });
    }

    private Session Current() {
        // Reads the session under test through the statistics prepared for sending.
        return m_container.GetStatisticsToSend().Statistics.CurrentSession;
    }

    @Test
    public void ExceptionsPastTheLimitDropTheOldest() {
        // With a limit of 2 and three exceptions added, first is dropped and second and third
        // stay, in that order.
        m_policy.SettingsRestrictions.MaxSessionExceptions.SetValue(2);
        // With no session yet, exceptions are ignored.
        m_container.AddException(new Exception("early"), "");
        // The overload taking type, message and stack text is ignored too before a session starts.
        m_container.AddException("java.lang.Exception", "early", "\tat Early\n", "");
        m_container.StartSession();
        for (String message : new String[] { "first", "second", "third" }) {
            m_container.AddException(new Exception(message), "");
        }

        assertEquals(2, Current().Exceptions.size());
        assertEquals("second", Current().Exceptions.get(0).Message);
        assertEquals("third", Current().Exceptions.get(1).Message);
    }

    @Test
    public void FeatureValuesPastHalfTheLimitAskForASend() {
        // With a limit of 4, the second value brings the count to half and asks for nothing; the
        // third passes half and triggers one request.
        m_policy.SettingsRestrictions.MaxSessionFeatureValues.SetValue(4);
        m_container.StartSession();
        // Taken after StartSession, so any request the start makes is not counted.
        int requests = m_sendRequests;
        m_container.AddFeatureValue("Size", 1);
        m_container.AddFeatureValue("Size", 2);
        assertEquals(requests, m_sendRequests);
        m_container.AddFeatureValue("Size", 3);
        assertEquals(requests + 1, m_sendRequests);
    }

    @Test
    public void StoredSessionsPastTheLimitAreDroppedAtStart() throws Exception {
        StorageFactory storage = new StorageFactory(m_log, UUID.randomUUID(), new FileStorage(m_folder.getRoot()));
        Statistics stored = new Statistics();
        for (int i = 0; i < 3; i++) {
            stored.Sessions.add(new Session(UUID.randomUUID(), new InstallationSettings(), new Version(1, 0)));
        }
        // Three sessions are saved before the container exists, and the limit of 2 is set
        // afterwards.
        storage.SaveSessions(stored, new MonitorPolicy());
        m_policy.SettingsRestrictions.MaxSessions.SetValue(2);

        StatisticsContainer container = new StatisticsContainer(storage, m_log, m_policy);
        container.StartSession();
        // After the start the container holds 2 sessions, not 3.
        assertEquals(2, container.GetStatisticsToSend().Statistics.Sessions.size());
    }

    @Test
    public void BlockedSessionsStartNoSession() {
        // Blocks sessions for 60 seconds from the current uptime, so StartSession creates none.
        m_policy.DataTypeRestrictions.Sessions.SetBlockingTime(Timing.Uptime(), TimeSpan.FromSeconds(60), 1);
        m_container.StartSession();

        // A version of -1 marks the missing session, and timing calls are refused.
        assertEquals(-1, m_container.GetStatisticsVersion());
        assertFalse(m_container.AddFeatureStart("Render"));
    }

    @Test
    public void TimingsStartOnceAndStopOnlyWhenRunning() throws Exception {
        m_container.StartSession();
        // A one-element array receives the elapsed time. A stop with no start returns false and
        // leaves the time at 0.
        int[] elapsed = new int[1];
        assertFalse(m_container.AddFeatureStop("Render", elapsed));
        assertEquals(0, elapsed[0]);

        assertTrue(m_container.AddFeatureStart("Render"));
        // A second start of a running timing is refused.
        assertFalse(m_container.AddFeatureStart("Render"));
        // Sleeps so that the measured time is above 0.
        Thread.sleep(5);
        assertTrue(m_container.AddFeatureStop("Render", elapsed));
        assertTrue(elapsed[0] > 0);
        // The finished timing is kept as one feature value.
        assertEquals(1, Current().FeatureValues.size());
    }

    @Test
    public void FlowsPastTheLimitAreRefused() {
        // With room for one flow, Signup is refused and logged. Checkout, already present, still
        // takes Payment, which leaves it with two transitions.
        m_policy.SettingsRestrictions.MaxFlowsInSession.SetValue(1);
        m_container.StartSession();
        m_container.AddFlowWaypoint("Checkout", "Cart");
        m_container.AddFlowWaypoint("Signup", "Form");
        m_container.AddFlowWaypoint("Checkout", "Payment");

        assertEquals(1, Current().Flows.size());
        assertEquals(2, Current().Flows.get("Checkout").Transitions.size());
        assertTrue(m_log.Contains("Unable to add a new flow"));
    }
}
