/*
 * Builds a MonitorCoordinator over a real StatisticsContainer, a Transmitter and FileStorage in a
 * temporary folder, then checks against local TestServer instances what reaches the server, what
 * stays in the container and what is saved. Every test calls Build first, since TearDown disposes
 * the objects Build creates. The container, transmitter and coordinator all share m_policy, so
 * tests steer them by changing that policy before or between Start and Stop.
 */
package mitavo.analytics.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.URI;
import java.util.UUID;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The coordinator with the real container, transmitter and storage: what is sent, kept and saved.
 */
public class MonitorCoordinatorTest {
    private static final UUID PRODUCT = UUID.fromString("b8a318c1-1ae3-4c43-a198-4733ef5001e1");

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private final TestLog m_log = new TestLog();
    private final MonitorPolicy m_policy = new MonitorPolicy();
    private StorageFactory m_storage;
    private StatisticsContainer m_container;
    private MonitorCoordinator m_coordinator;

    /**
     * Wires everything with the same log and policy. The server URI goes to the messaging
     * subsystem, and the storage and message factory use the fixed product id.
     */
    private void Build(URI server) throws Exception {
        m_storage = new StorageFactory(m_log, PRODUCT, new FileStorage(m_folder.getRoot()));
        m_container = new StatisticsContainer(m_storage, m_log, m_policy);
        Transmitter transmitter = new Transmitter(new MessagingSubSystem(new MessageReceiver(4, m_log, m_policy),
                new MessageSender(m_log, m_policy), m_policy, server, m_log),
                new MessageFactory(PRODUCT, m_log, new OSInfoObject()), m_log, m_policy);
        m_coordinator = new MonitorCoordinator(m_container, new ThreadPoolTimer(), transmitter, m_log, m_policy);
    }

    @After
    public void TearDown() {
        // Runs after every test, so a test that never called Build would fail here with a
        // NullPointerException.
        m_coordinator.Dispose();
        m_container.Dispose();
    }

    @Test
    public void FailedSendKeepsTheDataUntilAGoodSend() throws Exception {
        // Opening and then closing a server yields a local port where nothing listens, so the
        // first sends fail.
        TestServer down = new TestServer();
        URI downUri = down.Uri();
        down.close();
        Build(downUri);
        m_coordinator.Start();
        m_container.AddFeatures(new String[] { "Queued" });
        m_coordinator.Stop(3000);
        // The failed send leaves the coordinator Disconnected and the hit of Queued still in the
        // container.
        assertEquals(ConnectivityStatus.Disconnected, m_coordinator.getStatus());
        assertEquals(1, m_container.GetStatisticsToSend().Statistics.Sessions.get(0).Features.get("Queued").SessionHit);

        try (TestServer server = new TestServer()) {
            // The new server is reached only through the policy's alternative URI, since the
            // coordinator was built with the closed one.
            m_policy.Info.AlternativeUri = server.Uri();
            m_coordinator.Start();
            m_container.AddFeatures(new String[] { "Later" });
            // The start's own send goes out on the timer.
            for (int i = 0; i < 100 && m_coordinator.getStatus() != ConnectivityStatus.Connected; i++) {
                // Polls up to 100 times, 50 ms apart: five seconds in all.
                Thread.sleep(50);
            }
            assertEquals(ConnectivityStatus.Connected, m_coordinator.getStatus());
            assertNotNull(server.Find("//Feature[@name='Queued']"));
            assertNotNull(server.Message(0).GetElement("/Monitor/OSInfo"));

            m_container.AddFeatures(new String[] { "More" });
            m_coordinator.Stop(3000);
            int sent = server.Count();
            // After the stop, the synced version matches the container's version, so all data
            // counts as delivered.
            assertEquals(m_container.GetStatisticsVersion(), m_policy.RuntimeStatus.SyncedVersion);
            assertNotNull(server.Find("//Feature[@name='Later']"));
            assertNotNull(server.Message(sent - 1).GetElement("//Feature[@name='More']"));
            // Once a message has arrived, the next ones carry no OSInfo.
            assertNull(server.Message(sent - 1).GetElement("/Monitor/OSInfo"));

            // Nothing new: the same data is not sent again.
            m_coordinator.PerformSend();
            // Gives any send that was started time to arrive before the count is compared.
            Thread.sleep(200);
            assertEquals(sent, server.Count());
        }
    }

    @Test
    public void NewDataIsSentAfterTheAutoSendInterval() throws Exception {
        try (TestServer server = new TestServer()) {
            Build(server.Uri());
            // A 300 interval lets the timer send Periodic within the five seconds Await waits.
            m_policy.SettingsRestrictions.AutoSendInterval.SetValue(300L);
            m_coordinator.Start();
            // Waits for the first send, so Periodic is added after it and has to go out on a
            // later, timed send.
            for (int i = 0; i < 100 && m_coordinator.getStatus() != ConnectivityStatus.Connected; i++) {
                Thread.sleep(50);
            }
            m_container.AddFeatures(new String[] { "Periodic" });
            assertNotNull(server.Await("//Feature[@name='Periodic']"));
        }
    }

    @Test
    public void StopWithoutAutomaticSyncOnlySaves() throws Exception {
        try (TestServer server = new TestServer()) {
            Build(server.Uri());
            // With AutoSync off, Stop sends nothing. The test then waits 200 ms so that any stray
            // request would have arrived.
            m_policy.RuntimeStatus.AutoSync = false;
            m_coordinator.Start();
            m_container.AddFeatures(new String[] { "Saved" });
            m_coordinator.Stop(3000);

            Thread.sleep(200);
            assertEquals(0, server.Count());
            // A fresh policy reads back what Stop saved to the file storage.
            assertEquals(1, m_storage.LoadFromStorage(new MonitorPolicy()).Sessions.get(0).Features.get("Saved").SessionHit);
        }
    }
}
