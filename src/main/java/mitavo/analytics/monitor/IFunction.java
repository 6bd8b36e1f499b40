package mitavo.analytics.monitor;

/**
 * Maps a value to a result; the mapping may fail.
 */
interface IFunction<T, R> {
    /**
     * A thrown exception leaves the item out in WaypointArrayToString.
     */
    R Callback(T value) throws Exception;
}
