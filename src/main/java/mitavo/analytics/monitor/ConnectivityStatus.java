package mitavo.analytics.monitor;

/**
 * Whether the last attempt to reach the server succeeded.
 */
public enum ConnectivityStatus {
    /** Nothing has been sent since the monitor started. */
    Unknown,
    /** The last send reached the server. */
    Connected,
    /** The last send failed. */
    Disconnected
}
