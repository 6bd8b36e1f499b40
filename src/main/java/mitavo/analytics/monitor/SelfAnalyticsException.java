package mitavo.analytics.monitor;

/**
 * How often one internal method failed, and the first message it failed with.
 */
class SelfAnalyticsException {
    /**
     * Mutable fields that start at 0 and null.
     */
    int Count;
    String Info;
}
