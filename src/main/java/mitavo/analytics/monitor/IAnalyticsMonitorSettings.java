package mitavo.analytics.monitor;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

/**
 * The interface that defines the settings for <code>AnalyticsMonitorImpl</code>.
 * 
 * @see mitavo.analytics.monitor.ILogAnalyticsMonitor
 * @see mitavo.analytics.monitor.IAnalyticsMonitor
 */
public interface IAnalyticsMonitorSettings {
	/**
	 * 
	 * @return UUID
	 * @see java.util.UUID
	 */
	UUID getProductId();

	/**
	 * 
	 * @return Version
	 * @see mitavo.analytics.monitor.Version
	 */
	Version getVersion();

	/**
	 * Get the logging interface.
	 * 
	 * @return ILogAnalyticsMonitor
	 * @see mitavo.analytics.monitor.ILogAnalyticsMonitor
	 */
	ILogAnalyticsMonitor getLoggingInterface();

	/**
	 * Set the logging interface to use.
	 * 
	 * @param logging
	 * @see mitavo.analytics.monitor.ILogAnalyticsMonitor
	 */
	void setLoggingInterface(ILogAnalyticsMonitor logging);

	/**
	 * Get the <code>IStorage</code> interface.
	 * 
	 * @return The <code>IStorage</code> interface or null
	 *         if storage is not configured.
	 * @see mitavo.analytics.monitor.IStorage
	 */
	IStorage getStorageInterface();

	/**
	 * Set the StorageInterface to use.
	 * 
	 * @see mitavo.analytics.monitor.IStorage
	 * @param storage
	 */
	void setStorageInterface(IStorage storage);

	/**
	 * 
	 * @return The maximum storage <b>size</b> in kb for data.
	 */
	int getMaxStorageSizeInKB();

	/**
	 * Set the maximum storage <b>size</b> (in kb) for data.
	 * 
	 * @param kb
	 */
	void setMaxStorageSizeInKB(int kb);

	/**
	 * 
	 * @return The number of kb sent daily over the network.
	 */
	int getDailyNetworkUtilizationInKB();

	/**
	 * Sets the number of kb sent daily over the network.
	 * 
	 * @param kb
	 */
	void setDailyNetworkUtilizationInKB(int kb);

	/**
	 * 
	 * @return <code>true</code> if this is a test. <code>false</code> otherwise.
	 */
	boolean getTestMode();

	/**
	 * Determines if data should be sent in test mode.
	 * 
	 * @param value
	 *            <code>true</code> or <code>false</code>
	 */
	void setTestMode(boolean value);

	/**
	 * 
	 * @return <code>true</code> if synchronization is automated. <code>false</code> otherwise.
	 */
	boolean getSynchronizeAutomatically();

	/**
	 * Determines if the data sync process is automatically executed by the
	 * client.
	 * 
	 * @param value
	 *            <code>true</code> or <code>false</code>
	 */
	void setSynchronizeAutomatically(boolean value);

	/**
	 * 
	 * @return The server endpoint URI
	 */
	URI getServerUri();

	/**
	 * Assigns the URL for the server receiving analytics data.
	 * 
	 * @param uri
	 * @throws MalformedURLException
	 * @throws URISyntaxException
	 */
	void setServerUri(URI uri) throws MalformedURLException,
			URISyntaxException;

	/**
	 * 
	 * @return <code>true</code> if this is using SSL. <code>false</code>
	 *         otherwise.
	 */
	boolean getUseHttps();

	/**
	 * Determines if the Secure Sockets Layer (SSL) protocol should be used.
	 * <p>
	 * Note: Only set this to <code>true</code> if the servers are setup to accept
	 * this type of transmission.
	 * 
	 * @param value
	 *            <code>true</code> or <code>false</code>
	 * @throws MalformedURLException
	 * @throws URISyntaxException
	 */
	void setUseSsl(boolean value) throws MalformedURLException,
			URISyntaxException;

	/**
	 * Retrieves the time interval for saving statistics to storage.
	 * @return The save interval in milliseconds
	 */
	long getStorageSaveInterval();

	/**
	 * Set the time interval for saving statistics to storage.
	 * @param value
	 *            Time interval in milliseconds
	 */
	void setStorageSaveInterval(long value);

	/**
	 * 
	 * @return Gets the location coordinates, in case the application supports
	 *         locations (i.e. mobile devices)
	 */
	public LocationCoordinates getLocationCoordinates();

	/**
	 * Sets the application version.
	 * 
	 * @param version
	 */
	public void setVersion(Version version);
}
