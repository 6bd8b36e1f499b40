/*
 * Holds session statistics, hands out data to send, records what was sent and notifies a callback
 * when new data is available.
 */
package mitavo.analytics.monitor;

interface IStatisticsContainer {
    void EndSession();
    StatisticsData GetStatisticsToSend();
    int GetStatisticsVersion();
    void RegisterNewDataAvailableCallback(ICallback<IStatisticsContainer> callback);
    void RegisterStatisticsSend(StatisticsData data);
    void Save();
    void StartSession();
}
