package mitavo.analytics.monitor;

import java.util.Map;

/**
 * Provides client-side monitoring data collection.
 * 
 * @see mitavo.analytics.monitor.IAnalyticsMonitorSettings
 * 
 * @see mitavo.analytics.monitor.IAnalyticsMonitor#start()
 * @see mitavo.analytics.monitor.AnalyticsMonitorFactory
 * @see mitavo.analytics.monitor.ILogAnalyticsMonitor
 * @see mitavo.analytics.monitor.IStorage
 * @see mitavo.analytics.monitor.LocationCoordinates
 * @see mitavo.analytics.monitor.Version
 */
public interface IAnalyticsMonitor {

	/**
	 * Starts the monitor
	 * 
	 */
	void start();

	/**
	 * Returns the current status of the monitor
	 * @return AnalyticsMonitorStatus 
	 * @see mitavo.analytics.monitor.AnalyticsMonitorStatus
	 */
	AnalyticsMonitorStatus getStatus();

	/**
	 * Releases the monitor
	 */
	void close();

	/**
	 * Tracks the feature usage of a given feature name
	 * @param feature
	 * The name of the feature to track
	 */
	void trackFeature(String feature);

	/**
	 * Tracks the specified features
	 * @param feature
	 * The string array of features to track
	 */
	void trackFeatures(String[] feature);

	/**
	 * Tracks the usage of a specified feature with a specified value
	 * @param feature
	 * The name of the feature to track
	 * @param value
	 * The value to set
	 */
	void trackFeatureValue(String feature, long value);

	/**
	 * Tracks an exception
	 * @param ex
	 * The exception to track
	 */
	void trackException(Throwable ex);

	/**
	 * Tracks an exception that occurred in a specified location
	 * @param ex
	 * The exception to track
	 * @param message
	 * The location where the exception occurred
	 */
	void trackException(Throwable ex, String message);

	/**
	 * Tracks an exception with a message and its format arguments
	 * 
	 * @param ex
	 * The exception to track
	 * @param message
	 * The message
	 * @param parameters
	 * The arguments for the message
	 */
	void trackException(Throwable ex, String message, Object... parameters);

	/**
	 * Tracks an exception given as plain strings
	 * @param type
	 * The type of the exception object to track 
	 * @param exception
	 * @param stackTrace
	 * @param source
	 */
	void trackExceptionRawMessage(String type, String exception,
			String stackTrace, String source);

	/**
	 * Starts feature timing
	 * @param feature
	 * The feature to start the timing process for
	 * @return TimingScope
	 * @see mitavo.analytics.monitor.TimingScope
	 */
	TimingScope trackFeatureStart(String feature);

	/**
	 * Stop the timing process of a specified feature
	 * @param feature
	 * The feature to stop the timing process for
	 * @return the amount of elapsed time in milliseconds
	 */
	int trackFeatureStop(String feature);

	/**
	 * Cancels the timing process of a feature
	 * @param feature
	 * The feature for which to cancel the timing process
	 */
	void trackFeatureCancel(String feature);

	/**
	 * Forces a synchronization
	 */
	void forceSync();

	/**
	 * Stops the monitor
	 */
	void stop();

	/**
	 * Stops the monitor with the specified timeout in milliseconds
	 * @param timeoutMs
	 * The timeout period in milliseconds
	 */
	void stop(int timeoutMs);

	/**
	 * Sets the installation information of the application.
	 * @param installationId
	 * The installation identifier
	 */
	void setInstallationInfo(String installationId);

	/**
	 * Sets the installation information of the application.
	 * Uses a mapping of properties as parameters to set the information
	 * 
	 * @param installationId
	 *            the installation identifier
	 * @param map
	 *            of properties
	 */
	void setInstallationInfo(String installationId, Map<String, String> map);

}
