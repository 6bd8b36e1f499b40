package mitavo.analytics.monitor;

/**
 * Writes each message to standard output and each error to standard error, one line each.
 */
class TraceLog implements ILogAnalyticsMonitor {
	@Override
	public void logError(String message) {
		// println ends each message with the platform line separator.
		System.err.println(message);
	}

	@Override
	public void logMessage(String message) {
		System.out.println(message);
	}
}
