/*
 * Loads statistics from storage under a policy and saves the policy, the sessions and the
 * statistics; each save can throw.
 */
package mitavo.analytics.monitor;

interface IStorageFactory {
    void Dispose();
    Statistics LoadFromStorage(MonitorPolicy policy) throws InternalMonitorException;
    void SavePolicy(MonitorPolicy policy) throws Exception;
    void SaveSessions(Statistics stats, MonitorPolicy policy) throws Exception;
    void SaveStatistics(MonitorPolicy policy) throws Exception;
}
