/*
 * Timer that takes timeout callbacks and a timeout length.
 */
package mitavo.analytics.monitor;

interface ITimer {
    void AddTimeoutCallback(ITimeout val);
    void SetTimeout(TimeSpan timeout);
    void Dispose();
}
