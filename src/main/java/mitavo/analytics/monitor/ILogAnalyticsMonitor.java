package mitavo.analytics.monitor;

/**
 * Providing an interface to be used for logging functionality on monitor
 * functionality.
 */
public interface ILogAnalyticsMonitor {

	/**
	 * Logs an error from the monitor using the specified string message
	 * handler;
	 * @param message
	 * The error message
	 */
	void logError(String message);

	/**
	 * Logs info from the monitor using the specified string message handler;
	 * @param message
	 * Information in plain text
	 */
	void logMessage(String message);

}
