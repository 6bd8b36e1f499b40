/*
 * Saves and loads the monitor's state through an IStorage, keyed by the product id and the kind of
 * data. Loading fills a policy passed in by the caller, first from the stored policy and then from
 * the session counters. It returns the stored sessions, falling back to sessions an earlier run
 * left behind. Saving builds each XML document in memory and hands the bytes to the storage in one
 * call. Sessions are shrunk level by level until they fit the size limit in the policy.
 */
package mitavo.analytics.monitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.UUID;

import mitavo.analytics.monitor.ModelXmlSerializer.SerializationTarget;
import mitavo.analytics.monitor.ModelXmlSerializer.StorageLevel;

/**
 * Keeps the policy, the session counters and the sessions as XML documents in storage, one
 * document for each StorageDataType.
 */
class StorageFactory implements IStorageFactory {
    /**
     * Each level keeps less than the one before; the first that fits MaxStorageSizeInKB is saved,
     * and the last is saved in any case.
     */
    private static final StorageLevel[] s_storageLevels = { StorageLevel.All, StorageLevel.CurrentSession,
            StorageLevel.OnlyMonitorSettings };

    private final ILogAnalyticsMonitor m_log;
    private final UUID m_productId;
    private final IStorage m_storage;

    StorageFactory(ILogAnalyticsMonitor log, UUID productId, IStorage storage) {
        m_log = Guard.isNotNull(log, "log");
        m_productId = Guard.isNotNull(productId, "productId");
        m_storage = Guard.isNotNull(storage, "storage");
    }

    /**
     * The product id in the key keeps the data of different products apart in a shared storage.
     */
    private StorageDataDescriptor Descriptor(StorageDataType type) {
        return new StorageDataDescriptor(m_productId.toString(), type);
    }

    /**
     * Returns a reader over the stored document, or null when nothing is stored.
     */
    private static XmlReader Reader(byte[] data) throws Exception {
        return data == null ? null : new XmlReader(new ByteArrayInputStream(data));
    }

    private static XmlWriter StartDocument(ByteArrayOutputStream stream) throws Exception {
        XmlWriter writer = XmlUtil.CreateXmlWriter(stream);
        writer.writeStartDocument();
        return writer;
    }

    @Override
    public void Dispose() {
        // The storage is released only when it implements IDisposable.
        if (m_storage instanceof IDisposable) {
            ((IDisposable) m_storage).Dispose();
        }
    }

    /**
     * Reads the policy and the session counters into the policy, and returns the stored sessions:
     * this instance's, or else those that an earlier run left. Returns null when no sessions are
     * stored.
     */
    @Override
    public Statistics LoadFromStorage(MonitorPolicy policy) throws InternalMonitorException {
        try {
            // Both times are taken once, so all the documents read here are interpreted against
            // the same moment.
            Calendar now = Timing.Now();
            TimeSpan uptime = Timing.Uptime();

            XmlReader policyReader = Reader(m_storage.Load(Descriptor(StorageDataType.PolicyData)));
            if (policyReader != null) {
                PolicyXmlSerializer.Deserialize(policyReader, policy, now, uptime);
            }

            // The counters are read into the same policy after it has been filled from the policy
            // document.
            XmlReader statisticsReader = Reader(m_storage.Load(Descriptor(StorageDataType.StatisticsMetaData)));
            if (statisticsReader != null) {
                PolicyXmlSerializer.DeserializeStatistics(statisticsReader, policy);
            }

            byte[] sessions = m_storage.Load(Descriptor(StorageDataType.SessionData));
            if (sessions == null) {
                // Only when this instance has no sessions stored.
                sessions = m_storage.ReadAbandonedSessionData(m_productId);
            }

            XmlReader sessionReader = Reader(sessions);
            return sessionReader == null ? null : ModelXmlSerializer.Deserialize(sessionReader, now, uptime);
        } catch (Exception e) {
            // Any failure while loading or parsing, including one from the storage, reaches the
            // caller as this one exception type.
            throw new InternalMonitorException("Stored monitor data could not be read: " + e.getMessage(), e);
        }
    }

    @Override
    public void SavePolicy(MonitorPolicy policy) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        XmlWriter writer = StartDocument(stream);
        PolicyXmlSerializer.Serialize(writer, policy, Timing.Now(), Timing.Uptime());
        // Closing writes any start tag still open and the underlying writer into the stream before
        // its bytes are taken.
        writer.close();
        m_storage.Save(Descriptor(StorageDataType.PolicyData), stream.toByteArray());
    }

    @Override
    public void SaveSessions(Statistics stats, MonitorPolicy policy) throws Exception {
        Calendar now = Timing.Now();
        TimeSpan uptime = Timing.Uptime();
        // Multiplying by 1024L keeps the byte limit a long: a limit of 500 KB gives 512000 bytes.
        long maxSize = policy.SettingsRestrictions.MaxStorageSizeInKB.Value() * 1024L;
        byte[] data = null;

        // Each level is serialized from scratch. When even the last level is too large, data still
        // holds it after the loop and it is saved.
        for (StorageLevel level : s_storageLevels) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            XmlWriter writer = StartDocument(stream);
            ModelXmlSerializer.Serialize(writer, stats, now, uptime, SerializationTarget.Storage, policy, level);
            writer.close();
            data = stream.toByteArray();
            if (data.length <= maxSize) {
                break;
            }
            // Logged for each level that does not fit, including the last one that is saved
            // anyway.
            m_log.logMessage(String.format("Stored sessions (%d bytes) exceed the storage limit of %d bytes at level %s",
                    data.length, maxSize, level));
        }

        m_storage.Save(Descriptor(StorageDataType.SessionData), data);
    }

    @Override
    public void SaveStatistics(MonitorPolicy policy) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        XmlWriter writer = StartDocument(stream);
        PolicyXmlSerializer.SerializeStatistics(writer, policy);
        writer.close();
        m_storage.Save(Descriptor(StorageDataType.StatisticsMetaData), stream.toByteArray());
    }
}
