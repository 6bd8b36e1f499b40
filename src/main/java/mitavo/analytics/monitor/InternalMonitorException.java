package mitavo.analytics.monitor;

/**
 * Stored monitor data could not be read.
 */
class InternalMonitorException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The cause is kept so the underlying failure stays reachable.
     */
    InternalMonitorException(String message, Throwable cause) {
        super(message, cause);
    }
}
