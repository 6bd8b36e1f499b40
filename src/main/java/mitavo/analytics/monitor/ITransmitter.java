/*
 * Sends statistics data within a millisecond timeout and reports the result through a callback.
 */
package mitavo.analytics.monitor;

interface ITransmitter {
    void Dispose();
    void Send(StatisticsData data, int millisecondTimeout, ICallback<SendResult> callback);
}
