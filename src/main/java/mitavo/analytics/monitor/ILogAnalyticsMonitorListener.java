package mitavo.analytics.monitor;

/**
 * Provide an interface for listener functionality on monitor logging
 * functionality. With this interface one can log errors and messages
 */
public interface ILogAnalyticsMonitorListener {

	/**
	 * Listens to thrown errors from monitor
	 * 
	 * @param args
	 */
	void error(LogAnalyticsMonitorEventArgs args);

	/**
	 * Listens to thrown messages from monitor
	 * 
	 * @param args
	 */
	void message(LogAnalyticsMonitorEventArgs args);

}
