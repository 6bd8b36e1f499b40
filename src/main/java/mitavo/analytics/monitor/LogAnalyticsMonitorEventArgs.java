package mitavo.analytics.monitor;

/**
 * The message that the monitor logged, as handed to an ILogAnalyticsMonitorListener.
 */
public class LogAnalyticsMonitorEventArgs {
	private final String m_message;

	/**
	 * Package-private: only the library creates these; listeners only read them.
	 */
	LogAnalyticsMonitorEventArgs(String message) {
		m_message = message;
	}

	/**
	 * @return the logged message
	 */
	public String getMessage() {
		return m_message;
	}
}
