/*
 * Round-trips sessions and policies through StorageFactory over FileStorage in a temporary folder,
 * then checks FileStorage on its own. Saves and loads go through separate Factory() instances, as
 * across a restart, so only what reached disk comes back. The clock is fixed before each test and
 * reset after it, since stored times are taken against it. Other tests cover the size cap on saved
 * sessions, unreadable stored data, separate session files for instances sharing a folder,
 * left-behind session files and a legacy file.
 */
package mitavo.analytics.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What StorageFactory saves comes back as it was, within the storage limit; FileStorage keeps
 * each instance's session file apart and reads files left behind once.
 */
public class StorageTest {
    /**
     * Fixed so the storage descriptors and the legacy file name refer to the same product in every
     * test.
     */
    private static final UUID PRODUCT = UUID.fromString("b8a318c1-1ae3-4c43-a198-4733ef5001e1");

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private final TestLog m_log = new TestLog();

    @Before
    public void FixTheClock() {
        // Times are stored against the clock, so both ends must read the same one.
        Timing.setNow(new GregorianCalendar(2026, 0, 15, 10, 0));
        // Uptime 500000 ms lies after every session time used below, such as StartTime 400000 and
        // the goal at 404000.
        Timing.setUptime(TimeSpan.FromMilliseconds(500000));
    }

    @After
    public void TearDown() {
        // Restores the real clock so later tests are not affected.
        Timing.reset();
    }

    private StorageFactory Factory() throws Exception {
        // Makes a new FileStorage on the same folder on each call, so a load never reuses the
        // instance that saved.
        return new StorageFactory(m_log, PRODUCT, new FileStorage(m_folder.getRoot()));
    }

    /**
     * Adds to stats a session with fixed times and features named "Feature number 0" up to
     * features - 1, and returns it so the caller can add more data.
     */
    private static Session NewSession(Statistics stats, int features) {
        Session session = new Session(UUID.randomUUID(), new InstallationSettings(), new Version(2, 1, 0));
        session.StartTime = TimeSpan.FromMilliseconds(400000);
        session.Runtime = TimeSpan.FromMilliseconds(90000);
        session.StartCount = 4;
        for (int i = 0; i < features; i++) {
            session.Features.put("Feature number " + i, new Feature(i + 1));
        }
        stats.Sessions.add(session);
        return session;
    }

    @Test
    public void SessionsComeBackWithAllTheirData() throws Exception {
        Statistics stats = new Statistics();
        Session session = NewSession(stats, 2);
        session.Stopped = true;
        session.FeatureValues.add(new FeatureValue("Render", FeatureValue.FEATUREVALUE_TIMING, 42, TimeSpan.FromMilliseconds(3000)));
        // An outer exception wrapping an inner one; the null ends the chain.
        session.Exceptions.add(new ExceptionEntry(TimeSpan.FromMilliseconds(7000), "Saving", "java.lang.RuntimeException",
                "outer", "\tat Save\n", new ExceptionEntry(TimeSpan.FromMilliseconds(7000), "", "java.io.IOException",
                        "inner", "\tat Write\n", null)));
        Flow flow = new Flow("Checkout", session.StartTime, new SettingsRestrictions());
        // Waypoints at 401000 and 403000 ms and the goal at 404000 ms, all after the session start
        // at 400000.
        flow.AddWayPoint("Cart", TimeSpan.FromMilliseconds(401000));
        flow.AddWayPoint("Payment", TimeSpan.FromMilliseconds(403000));
        flow.AddGoal("Paid", TimeSpan.FromMilliseconds(404000));
        // A transition that the server already has is stored too.
        flow.Transitions.values().iterator().next().TransitionsSynced = 1;
        session.Flows.put(flow.FlowName, flow);
        session.InstallationSettings.InstallationID = "install-1";
        session.InstallationSettings.Add("Edition", "Home");
        session.InstallationSettings.LicenseInfo.put("LIC-1", new LicenseInfo("LIC-1", "Trial"));
        session.InternalAnalytics.TrackExceptionMessage("Loader.Read", "boom");

        // Saved through one factory and loaded through another.
        Factory().SaveSessions(stats, new MonitorPolicy());
        Statistics loaded = Factory().LoadFromStorage(new MonitorPolicy());

        Session back = loaded.Sessions.get(0);
        // Equals compares the whole session. The lines below also check nested parts by value.
        assertTrue(session.Equals(back));
        assertEquals("Home", back.InstallationSettings.InstallationProperties().get("Edition"));
        assertEquals("Trial", back.InstallationSettings.LicenseInfo.get("LIC-1").getLicenseType());
        TrackedGoal goal = back.Flows.get("Checkout").Goals.get(0);
        assertEquals("Paid", goal.Name);
        // The goal lists its waypoints newest first: Payment at 403000 ms, with runtime 404000 -
        // 403000 = 1000 ms, then Cart.
        assertEquals("Payment", goal.Waypoints[0].Waypoint.Name);
        assertEquals(1000, goal.Waypoints[0].Runtime.getMilliSeconds());
        assertEquals("Cart", goal.Waypoints[1].Waypoint.Name);
        // The tracked internal message is saved and loaded too.
        assertTrue(back.InternalAnalytics.HasData());
    }

    @Test
    public void PolicyComesBackWithServerChanges() throws Exception {
        MonitorPolicy policy = new MonitorPolicy();
        policy.Info.Cookie = "c-9";
        policy.Info.AlternativeUri = URI.create("http://127.0.0.1:9/other/");
        // Changes values in each part of the policy: info, settings, data type restrictions,
        // transmission blocking and runtime status.
        policy.SettingsRestrictions.SettingsVersion = 3;
        policy.SettingsRestrictions.MaxFeatureIdSize.SetValue(20);
        policy.SettingsRestrictions.RetrySendInterval.SetValue(120000L);
        policy.DataTypeRestrictions.RestrictionVersion = 2;
        policy.DataTypeRestrictions.Exceptions.SetBlockingTime(Timing.Uptime(), TimeSpan.FromSeconds(600), 1);
        policy.TransmissionBlocking.SetBlockingTime(Timing.Uptime(), TimeSpan.FromSeconds(300), 4);
        policy.RuntimeStatus.SessionStartCount = 6;
        StorageFactory factory = Factory();
        factory.SavePolicy(policy);
        // Both the policy and the statistics parts are saved, but no sessions.
        factory.SaveStatistics(policy);

        MonitorPolicy loaded = new MonitorPolicy();
        // With no sessions stored, the load returns null while filling in the policy passed to it,
        // which must then equal the saved one.
        assertNull(Factory().LoadFromStorage(loaded));
        assertTrue(loaded.Equals(policy));
        assertEquals(6, loaded.RuntimeStatus.SessionStartCount);
    }

    @Test
    public void StorageLimitCutsToTheCurrentSessionThenTheHeader() throws Exception {
        Statistics stats = new Statistics();
        // A session with 40 features beside a current session with 1 feature, under a 1 KB limit.
        NewSession(stats, 40);
        stats.CurrentSession = NewSession(stats, 1);
        MonitorPolicy policy = new MonitorPolicy();
        policy.SettingsRestrictions.MaxStorageSizeInKB.SetValue(1);

        Factory().SaveSessions(stats, policy);
        Statistics loaded = Factory().LoadFromStorage(new MonitorPolicy());
        // When both sessions will not fit, only the current one is kept.
        assertEquals(1, loaded.Sessions.size());
        assertEquals(stats.CurrentSession.Id, loaded.Sessions.get(0).Id);

        // After stop there is no current session, so the CurrentSession level keeps none.
        stats.CurrentSession = null;
        Factory().SaveSessions(stats, policy);
        assertEquals(0, Factory().LoadFromStorage(new MonitorPolicy()).Sessions.size());

        // Now the current session is the 40-feature one. It is cut too, leaving 0 sessions.
        stats.CurrentSession = stats.Sessions.get(0);
        Factory().SaveSessions(stats, policy);
        assertEquals(0, Factory().LoadFromStorage(new MonitorPolicy()).Sessions.size());
    }

    @Test
    public void UnreadableStoredDataIsAnInternalError() throws Exception {
        FileStorage storage = new FileStorage(m_folder.getRoot());
        // Truncated policy data makes the load throw InternalMonitorException.
        storage.Save(new StorageDataDescriptor(PRODUCT.toString(), StorageDataType.PolicyData), "<Policy".getBytes());
        try {
            new StorageFactory(m_log, PRODUCT, storage).LoadFromStorage(new MonitorPolicy());
            org.junit.Assert.fail();
        } catch (InternalMonitorException expected) {
        }
    }

    @Test
    public void FileStorageKeepsSessionFilesApartAndReadsLeftFilesOnce() throws Exception {
        StorageDataDescriptor sessions = new StorageDataDescriptor(PRODUCT.toString(), StorageDataType.SessionData);
        FileStorage first = new FileStorage(m_folder.getRoot());
        FileStorage second = new FileStorage(m_folder.getRoot());
        // Two instances on the same folder write separate session files. Each loads its own, and
        // the second's later save replaces its first.
        first.Save(sessions, "first".getBytes());
        second.Save(sessions, "second".getBytes());
        second.Save(sessions, "2nd".getBytes());
        assertArrayEquals("first".getBytes(), first.Load(sessions));
        assertArrayEquals("2nd".getBytes(), second.Load(sessions));
        // Disposing both instances leaves their two files behind for a new instance.
        first.Dispose();
        second.Dispose();

        FileStorage third = new FileStorage(m_folder.getRoot());
        byte[] left = third.ReadAbandonedSessionData(PRODUCT);
        byte[] other = third.ReadAbandonedSessionData(PRODUCT);
        // Each call reads one of the two left files, in no set order, and neither is read twice. A
        // third call finds none and gives null.
        assertTrue(new String(left).equals("first") ^ new String(left).equals("2nd"));
        assertFalse(new String(left).equals(new String(other)));
        assertNull(third.ReadAbandonedSessionData(PRODUCT));
    }

    @Test
    public void LegacyFileIsReadOnceAndDeleted() throws Exception {
        // A file named storage_ plus the product id plus .bin is taken as session data on the
        // first load, then deleted.
        File legacy = new File(m_folder.getRoot(), "storage_" + PRODUCT + ".bin");
        Files.write(legacy.toPath(), "legacy".getBytes(StandardCharsets.UTF_8));
        FileStorage storage = new FileStorage(m_folder.getRoot());

        assertArrayEquals("legacy".getBytes(), storage.Load(new StorageDataDescriptor(PRODUCT.toString(), StorageDataType.SessionData)));
        assertFalse(legacy.exists());
        // A new instance finds nothing, since the file is gone.
        assertNull(new FileStorage(m_folder.getRoot()).Load(new StorageDataDescriptor(PRODUCT.toString(), StorageDataType.SessionData)));
    }
}
