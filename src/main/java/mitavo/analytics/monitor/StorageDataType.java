package mitavo.analytics.monitor;

/**
 * The kinds of data that the monitor keeps in storage.
 */
public enum StorageDataType {
    /** The sessions with their collected data. */
    SessionData,
    /** The policy that the server's replies have set. */
    PolicyData,
    /** The session start count and restriction version. */
    StatisticsMetaData
}
