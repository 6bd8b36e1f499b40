package mitavo.analytics.monitor;

/**
 * Called by a timer when its timeout runs out.
 */
interface ITimeout {
    /**
     * Runs on the timer's thread, once for each registered callback.
     */
    void Elapsed();
}
