package mitavo.analytics.monitor;

/**
 * What a message is built from: the statistics to send and the policy in force.
 */
class MessageContext {
    final StatisticsData Statistics;
    final MonitorPolicy Policy;

    /**
     * Both references are stored as given; their contents stay mutable.
     */
    MessageContext(StatisticsData statistics, MonitorPolicy policy) {
        Statistics = statistics;
        Policy = policy;
    }
}
