package mitavo.analytics.monitor;

/**
 * Forwards every log call to the logger given at construction.
 */
class LogAnalyticsMonitorImpl implements ILogAnalyticsMonitor {

	private ILogAnalyticsMonitor m_logger;

	/**
	 * Setup the log observer. After that, <code>logError</code>
	 * and <code>logMessage</code> will call the logger used in the constructor.
	 * 
	 * @param logger
	 */
	public LogAnalyticsMonitorImpl(ILogAnalyticsMonitor logger) {
		m_logger = logger;		
	}

	@Override
	public void logError(String message) {
		m_logger.logError(message);
	}
	
	/**
	 * The message is a format string; literal percent signs in it must be doubled.
	 */
	public void logErrorF(String message, Object ... args) {
		message = String.format(message, args);
		m_logger.logError(message);
	}

	@Override
	public void logMessage(String message) {
		m_logger.logMessage(message);
	}

	public void logMessageF(String message, Object ... args) {
		message = String.format(message, args);
		m_logger.logMessage(message);
	}
	
}
