/*
 * Start/Stop control with a connectivity status and disposal.
 */
package mitavo.analytics.monitor;

interface IMonitorCoordinator {
	ConnectivityStatus getStatus();

	void Dispose();

	void Start();

	void Stop(int timeout);
}
