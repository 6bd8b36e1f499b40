package mitavo.analytics.monitor;

/**
 * A snapshot of statistics to send, and whether the send was forced.
 */
class StatisticsData {
    final Statistics Statistics;
    final boolean IsForceSync;

    /**
     * The statistics are held by reference, not copied.
     */
    StatisticsData(Statistics statistics, boolean isForceSync) {
        Statistics = statistics;
        IsForceSync = isForceSync;
    }
}
