package mitavo.analytics.monitor;

/**
 * This class represents the runtime status of an analytics monitor.
 */
public class AnalyticsMonitorStatus
{
	/**
	 * Initializes a new instance of the class
	 * @param monitor monitor instance
	 * @param log logging interface
	 * @param policy associated policy
	 * @param coordinator coordinator instance
	 * @param argsChecker ArgumentChecker instance (internal)
	 */
	AnalyticsMonitorStatus( AnalyticsMonitor monitor, ILogAnalyticsMonitor log, MonitorPolicy policy, IMonitorCoordinator coordinator, ArgumentChecker argsChecker )
	{
		m_capabilities = new AnalyticsMonitorCapabilities( policy );
		this.m_monitor = monitor;
		this.m_policy = policy;
		this.m_coordinator = coordinator;
		this.m_argsChecker = argsChecker;
		// The caller's log is wrapped, and the wrapper is what this class keeps.
		this.m_log = new LogAnalyticsMonitorImpl( log );
	}

	private final AnalyticsMonitorCapabilities m_capabilities;
	private final AnalyticsMonitor m_monitor;
	private final IMonitorCoordinator m_coordinator;
	private final MonitorPolicy m_policy;
	private final ArgumentChecker m_argsChecker;
	private final LogAnalyticsMonitorImpl m_log;

	/**
	 * Gets the capabilities hosted within this analytics monitor
	 * @return capabilities set for this monitor
	 */
	public AnalyticsMonitorCapabilities getCapabilities()
	{
		return m_capabilities;
	}
	
	/**
	 * Gets the current status of the connectivity of this monitor.
	 * @return connectivity status
	 */
	public ConnectivityStatus getConnectivity()
	{
		// Connectivity is read live from the coordinator on each call, not cached.
		return m_coordinator.getStatus();
	}

    /**
     * Gets the cookie ID.
     * @return cookie id
     */
    public String getCookieID()
    {
        return m_policy.Info.Cookie;
    }
    
	/**
	 * Gets a status indicating if the monitor is started or not
	 * @return true if the monitor is started; otherwise false
	 */
	public boolean getIsStarted()
	{
		return m_monitor.getIsStarted();
	}

	/**
	 * Gets the time in milliseconds since the monitor was started.
	 * @return the runtime in milliseconds, or 0 if the monitor is not started
	 */
	public int getRunTime() {
		// Difference of two uptime readings in ms, cast to int; it wraps after about 24.8 days of
		// runtime.
		return (int) (m_monitor.getIsStarted() ? (Timing.Uptime().getMilliSeconds() - m_monitor.getStartedAtUptime().getMilliSeconds()) : 0);
	}
	
}
