/*
 * Wraps a statistics monitor with a started flag, policy limits and argument checks, so Exceptions
 * from tracking never reach callers: each public method catches Exception and hands it to the
 * argument checker for logging. Most tracking calls run a short-circuited chain: the started
 * check, the policy's data-type block for that kind of data, then argument validation. The first
 * check that fails logs and ends the call. Arguments that pass are truncated to the policy's size
 * limits and forwarded to the statistics monitor. start and stop flip the shared started flag and
 * drive the coordinator, and close stops if needed, then disposes both collaborators.
 */
package mitavo.analytics.monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AnalyticsMonitor implements IAnalyticsMonitor {

	
	/**
	 * Source of every size limit and data-type restriction used below, read again on each call.
	 */
	private final MonitorPolicy m_policy;
	private final IStatisticsMonitor m_statisticsMonitor;
	private final LogAnalyticsMonitorImpl m_log;
	
	private boolean m_isStarted;
	private final ArgumentChecker m_argChecker;
	private final IMonitorCoordinator m_coordinator;
	private final AnalyticsMonitorStatus m_status;
	/**
	 * Null until the first start, set again on each start and left unchanged by stop.
	 */
	private TimeSpan m_startedAtUptime;
	
	/**
	 * Returns true, after logging which action was ignored, when the monitor is not started;
	 * callers put it first in their || chains so a stopped monitor skips the remaining checks.
	 */
	private boolean IsNotStarted(String actionNotStarted)
	{
		if (!m_isStarted)
		{
			m_log.logMessageF("%s is ignored: IAnalyticsMonitor has not yet been started", actionNotStarted);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Each argument passes through Guard.isNotNull with its name. The argument checker must be
	 * built after m_statisticsMonitor, m_log and m_policy are assigned, because it takes them. The
	 * status object gets the raw log rather than the wrapper, and gets this monitor itself.
	 */
	protected AnalyticsMonitor(IStatisticsMonitor statisticsMonitor, IMonitorCoordinator coordinator, ILogAnalyticsMonitor log, MonitorPolicy policy) 
	{
		m_policy = Guard.isNotNull(policy, "policy");
		m_statisticsMonitor = Guard.isNotNull(statisticsMonitor, "statisticsMonitor");
		m_log = new LogAnalyticsMonitorImpl(Guard.isNotNull(log, "log"));
		m_coordinator = Guard.isNotNull(coordinator, "coordinator");
		m_argChecker = new ArgumentChecker(m_statisticsMonitor, m_log, m_policy);
		m_status = new AnalyticsMonitorStatus(this, log, m_policy, coordinator, m_argChecker);
	}
	
	boolean getIsStarted()
	{
		return this.m_isStarted;
	}

	TimeSpan getStartedAtUptime()
	{
		return this.m_startedAtUptime;
	}
	
	@Override
	public void close() {

		// Stopping comes first so the coordinator is stopped before it is disposed; if the
		// coordinator's Dispose throws, the statistics monitor is not disposed and the exception
		// is only logged.
		try
		{
			if (m_isStarted)
			{
				stop();
			}

			m_coordinator.Dispose();
			m_statisticsMonitor.Dispose();
		} catch (Exception ex)
		{
			this.m_log.logErrorF("%s: Failed to close the monitor correctly: %s", "IAnalyticsMonitor.close", ex);
		}
	}
	
	@Override
	public void forceSync() {

	 try
	 {
		 // Sync is gated on the Sessions restriction, not on a sync-specific one.
		 if (IsNotStarted("IAnalyticsMonitor.forceSync") ||
			 m_argChecker.IsBlocked("IAnalyticsMonitor.forceSync", "Session", m_policy.DataTypeRestrictions.Sessions))
		 {
			 return;
		 }
		 m_statisticsMonitor.Sync();
	 } catch (Exception ex) {
		m_argChecker.LogInternalError("IAnalyticsMonitor.forceSync", ex);
	 }
	}
	
	@Override
	public AnalyticsMonitorStatus getStatus() {

		return this.m_status;
	}

	/**
	 * Has no started or block check; only the flow name is validated before the reset is
	 * forwarded.
	 */
	public void resetFlow(String flowName) {
  try
  {
    if (m_argChecker.IsInvalidFlowName(flowName))
    {
     
      return;
    }

    m_statisticsMonitor.ResetFlow(flowName);
  } catch (Exception ex)
  {
	  m_argChecker.LogInternalError("IAnalyticsMonitor.resetFlow", ex);
  }
	}

	@Override
	public void setInstallationInfo(String installationId) {
		
	 setInstallationInfo(installationId, null);
	}
	
	@Override
	public void setInstallationInfo(String installationId,
			Map<String, String> properties) {
  try
  {
	  // A rejected id ends the call before any property is looked at.
	  if (m_argChecker.IsNullOrInvalidOrEmpty("IAnalyticsMonitor.setInstallationInfo", "installationId", installationId))
	  {
	    return;
	  }
	  installationId = m_argChecker.Truncate("IAnalyticsMonitor.setInstallationInfo", "installationId", installationId, m_policy.SettingsRestrictions.MaxInstallationIDSize.Value());
      Map<String, String> installationProperties = new HashMap<String, String>();

      if (properties != null)
      {
        int count = properties.size();
        if (count > 0)
        {
          int maxNumberOfProperties = m_policy.SettingsRestrictions.MaxInstallationProperties.Value();
          // Example: with a limit of 3 and 5 entries, the error is logged and only 3 are kept,
          // whichever three the map's key iteration yields first.
          if (count > maxNumberOfProperties)
          {
    	  
            m_log.logErrorF("%s: %d installation properties passed but limit is %d; remaining will be ignored",
            					 "IAnalyticsMonitor.setInstallationInfo", count, maxNumberOfProperties);
            count = maxNumberOfProperties;
          }
          List<String> keys = new ArrayList<String>(properties.keySet());
          for (int i = 0; i < count; i++)
          {
            // Two keys that truncate to the same text collide in installationProperties, and the
            // later one's value replaces the earlier one.
            String key = m_argChecker.Truncate("IAnalyticsMonitor.setInstallationInfo", "key", keys.get(i), m_policy.SettingsRestrictions.MaxInstallationPropertyKeySize.Value());
            // look up the value by the original key, the truncated one may not be in the map
            String value = properties.get(keys.get(i));
            // Null values become empty strings, so the forwarded map holds no null values.
            if (value == null)
            {
            	value = "";
            }
            installationProperties.put(key, value);
          }
        }
      }
      // With null or empty properties an empty map is still forwarded, never null.
      m_statisticsMonitor.SetInstallationInfo(installationId, installationProperties);
  } catch (Exception ex)
  {
	  m_argChecker.LogInternalError("IAnalyticsMonitor.setInstallationInfo", ex);
  }
	}

	public void setLicenseInfo(LicenseInfo[] licenseInfos) {
		try
		{
			// Null or empty arrays return without logging anything.
			if ((licenseInfos == null) || (licenseInfos.length == 0))
			{
			   return;
			}

			List<LicenseInfo> newLicenseInfo = new ArrayList<LicenseInfo>();
			for (int i = 0; i < licenseInfos.length; i++)
			{
				LicenseInfo current = licenseInfos[i];
				// Entries whose identifier fails the check are skipped while the rest still go
				// through; entries must be non-null, since a null entry throws here, the catch
				// logs it and nothing is forwarded.
				if (m_argChecker.IsNullOrInvalidOrEmpty("IAnalyticsMonitor.SetLicenseInfo", "licenseId", current.getLicenseIdentifier()))
				{
					continue;
				}
 
				String licenseId = m_argChecker.Truncate("IAnalyticsMonitor.SetLicenseInfo", "licenseId", current.getLicenseIdentifier(), m_policy.SettingsRestrictions.MaxLicenseIDSize.Value());
				String licenseType = m_argChecker.Truncate("IAnalyticsMonitor.SetLicenseInfo", "licenseType", current.getLicenseType(), m_policy.SettingsRestrictions.MaxLicenseTypeSize.Value());
				
				// New LicenseInfo objects carry the truncated fields; the caller's array is never
				// written to.
				newLicenseInfo.add(new LicenseInfo(licenseId, licenseType));
			}
			LicenseInfo[] cleanLicenseInfos = new LicenseInfo[newLicenseInfo.size()];
			newLicenseInfo.toArray(cleanLicenseInfos);
			// If every entry was skipped, an empty array is still forwarded.
			m_statisticsMonitor.SetLicenseInfo(cleanLicenseInfos);
		}
		catch (Exception ex)
		{
			m_argChecker.LogInternalError("IAnalyticsMonitor.SetLicenseInfo", ex);
		}
	}
	
	@Override
	public void start() {
 
	 try
	 {
	  // A repeated start only logs; it does not start the coordinator again or reset
	  // m_startedAtUptime.
	  if (m_isStarted)
	  { 
	    m_log.logMessageF("%s ignored; already started", "IAnalyticsMonitor.start");
	    return;
	  }
	  m_isStarted = true;
	  m_coordinator.Start();
	  // Uptime is recorded only after the coordinator's Start has returned.
	  m_startedAtUptime = Timing.Uptime();
	  m_log.logMessageF("%s: monitor started", "IAnalyticsMonitor.start");
	 } catch (Exception ex)
	 {
		 m_argChecker.LogInternalError("IAnalyticsMonitor.start", ex);
	 }
	}

	@Override
	public void stop() {
		// Default wait of 2000 ms, passed through the same clamping.
		this.stop(2000);
	}

	@Override
	public void stop(int timeoutInMilliseconds) {
  try
  {
	  if (IsNotStarted("IAnalyticsMonitor.stop"))
	  {
	   return;
	  }
  
    // The lower bound is 0: -5 becomes 0, 45000 becomes the 30-second cap, and 2000 stays as it
    // is.
    timeoutInMilliseconds = Math.min((int)TimeSpan.FromSeconds(30).getMilliSeconds(), Math.max(0, timeoutInMilliseconds));  // upper limit: 30 sec

    // Cleared before the coordinator stops, so tracking calls that arrive while Stop runs are
    // already rejected.
    m_isStarted = false;
      
    m_coordinator.Stop(timeoutInMilliseconds);
	  
    m_log.logMessageF("%s: monitor stopped", "IAnalyticsMonitor.stop");

  } catch (Exception ex)
  {
	  m_argChecker.LogInternalError("IAnalyticsMonitor.stop", ex);
  }
	}

	@Override
	public void trackException(Throwable exception) {
		trackException(exception, null);
		
	}

	@Override
	public void trackException(Throwable exception, String contextMessage) {
  try
  {
	  // The checks run in order and end at the first failure, so only that one's message is
	  // logged.
	  if (IsNotStarted("IAnalyticsMonitor.trackException") ||
			  this.m_argChecker.IsBlocked("IAnalyticsMonitor.trackException", "Exceptions", m_policy.DataTypeRestrictions.Exceptions) ||
			  this.m_argChecker.IsNullOrInvalidObject("IAnalyticsMonitor.trackException", "exception", exception) ||
			  this.m_argChecker.IsInvalidObject("IAnalyticsMonitor.trackException", "message", contextMessage))
	  {
	   return;
	  }
	  contextMessage = this.m_argChecker.Truncate("IAnalyticsMonitor.trackException", "message", contextMessage, m_policy.SettingsRestrictions.MaxExceptionExtraInfo.Value());
  
	  m_statisticsMonitor.AddException(exception, contextMessage);
  } catch (Exception ex)
  {
	  m_argChecker.LogInternalError("IAnalyticsMonitor.trackException", ex);
  }
		
	}

	@Override
	public void trackException(Throwable exception, String messageFormat,
			Object... args) {
  try
  {
   
	  // Formatting and truncation happen here, before the two-argument overload runs its started
	  // and block checks, so they run even when the monitor is stopped or exceptions are blocked;
	  // the overload then truncates again with the same limit.
	  messageFormat = m_argChecker.Format("IAnalyticsMonitor.trackException", "format", messageFormat, args);
	  
	  String contextMessage = m_argChecker.Truncate("IAnalyticsMonitor.trackException", "contextMessage", messageFormat, m_policy.SettingsRestrictions.MaxExceptionExtraInfo.Value());
	  
	  trackException(exception, contextMessage);
  } catch (Exception ex)
  {
	  m_argChecker.LogInternalError("IAnalyticsMonitor.trackException", ex);
  }
		
	}

	@Override
	public void trackExceptionRawMessage(String type, String reason,
			String stacktrace, String contextMessage) {
  try
  {
	  // All four strings pass the same validity check, but only contextMessage is truncated; type,
	  // reason and stacktrace are forwarded at full length.
	  if (IsNotStarted("IAnalyticsMonitor.trackExceptionRawMessage") ||
			  m_argChecker.IsBlocked("IAnalyticsMonitor.trackExceptionRawMessage", "Exceptions", m_policy.DataTypeRestrictions.Exceptions) ||
			  m_argChecker.IsInvalidObject("IAnalyticsMonitor.trackExceptionRawMessage", "type", type) ||
			  m_argChecker.IsInvalidObject("IAnalyticsMonitor.trackExceptionRawMessage", "reason", reason) ||
			  m_argChecker.IsInvalidObject("IAnalyticsMonitor.trackExceptionRawMessage", "stacktrace", stacktrace) ||
			  m_argChecker.IsInvalidObject("IAnalyticsMonitor.trackExceptionRawMessage", "message", contextMessage))
	  {
	   return;
	  }

	  contextMessage = m_argChecker.Truncate("IAnalyticsMonitor.trackExceptionRawMessage", "message", contextMessage, m_policy.SettingsRestrictions.MaxExceptionExtraInfo.Value());
  
	  this.m_statisticsMonitor.AddException(type, reason, stacktrace, contextMessage);
  } catch (Exception ex)
  {
	  m_argChecker.LogInternalError("IAnalyticsMonitor.trackExceptionRawMessage", ex);
  }
		
	}

	@Override
	public void trackFeature(String featureName) {
  try
  {
   if (IsNotStarted("IAnalyticsMonitor.trackFeature") ||
		   m_argChecker.IsBlocked("IAnalyticsMonitor.trackFeature", "FeatureUsage", m_policy.DataTypeRestrictions.FeatureUsages) ||
		   m_argChecker.IsInvalidFeatureName("IAnalyticsMonitor.trackFeature", featureName))
   {
    return;
   }
   // A single name goes through AddFeatures as a one-element array, the same path trackFeatures
   // uses.
   String[] array = new String[1];
   array[0] = featureName;
   m_statisticsMonitor.AddFeatures(array);
  } catch (Exception ex)
  {
	  m_argChecker.LogInternalError("IAnalyticsMonitor.trackFeature", ex);
  }
		
	}

	@Override
	public void trackFeatureCancel(String featureName) {
  try
  {
	  if (IsNotStarted("IAnalyticsMonitor.trackFeatureCancel") ||
			  m_argChecker.IsBlocked("IAnalyticsMonitor.trackFeatureCancel", "FeatureTiming", m_policy.DataTypeRestrictions.FeatureTiming)  ||
			  m_argChecker.IsInvalidFeatureName("IAnalyticsMonitor.trackFeatureCancel", featureName))
	  {
	   return;
	  }
	  
	  this.m_statisticsMonitor.AddFeatureCancel(featureName);

  } catch (Exception ex)
  {
	  m_argChecker.LogInternalError("IAnalyticsMonitor.trackFeatureCancel", ex);
  }
		
	}

	// this method starts a new timing scope for a feature
	@Override
	public TimingScope trackFeatureStart(String featureName) {
  try
  {
   if (IsNotStarted("IAnalyticsMonitor.trackFeatureStart") ||
		  m_argChecker.IsBlocked("IAnalyticsMonitor.trackFeatureStart", "FeatureTiming", m_policy.DataTypeRestrictions.FeatureTiming) ||
		  m_argChecker.IsInvalidFeatureName("IAnalyticsMonitor.trackFeatureStart", featureName))
   {
    // Rejected calls still get a scope, with a null monitor, so this method never returns null.
    return new TimingScope(featureName, null);
   }

   // Only a successful AddFeatureStart yields a scope linked back to this monitor.
   if (m_statisticsMonitor.AddFeatureStart(featureName))
   {
     return new TimingScope(featureName, this);
   }
   else
   {
     m_log.logMessageF("%s: Unable to start feature '%s'", "IAnalyticsMonitor.trackFeatureStart", featureName);
   }
  }
  catch (Exception ex)
  {
	  m_argChecker.LogInternalError("IAnalyticsMonitor.trackFeatureStart", ex);
  }

  // Reached after a failed AddFeatureStart or a caught exception.
  return new TimingScope(featureName, null);
	}

	@Override
	public int trackFeatureStop( String featureName ) {
  try
  {
	  if (IsNotStarted("IAnalyticsMonitor.trackFeatureStop") ||
		   m_argChecker.IsBlocked("IAnalyticsMonitor.trackFeatureStop", "FeatureTiming", m_policy.DataTypeRestrictions.FeatureTiming) ||
		   m_argChecker.IsInvalidFeatureName("IAnalyticsMonitor.trackFeatureStop", featureName))
	  {
   
		  // Rejected calls report a duration of 0, as do exceptions further down.
		  return 0;
	  }
	  
	  // The one-element array acts as an out parameter that AddFeatureStop fills with the
	  // duration.
	  int[]/*out*/ duration = new int[1];
   
	  // A failed stop is only logged; duration[0] is still returned, and it stays 0 unless
	  // AddFeatureStop wrote to it.
	  if (!m_statisticsMonitor.AddFeatureStop(featureName, duration))
	  {
	    m_log.logMessageF("%s: Unable to stop feature '%s'", "IAnalyticsMonitor.trackFeatureStop", featureName);
	  }

	  return duration[0];

  } catch (Exception ex)
  {
	  m_argChecker.LogInternalError("IAnalyticsMonitor.trackFeatureStop", ex);
  }
 return 0;

	}

	@Override
	public void trackFeatureValue(String feature, long value) {
	  try
	  {
		  if (IsNotStarted("IAnalyticsMonitor.trackFeatureValue") ||
				  m_argChecker.IsBlocked("IAnalyticsMonitor.trackFeatureValue", "FeatureValues", m_policy.DataTypeRestrictions.FeatureValues) ||
				  m_argChecker.IsInvalidFeatureName("IAnalyticsMonitor.trackFeatureValue", feature))
		  {
			  return;
		  }
		  
		  m_statisticsMonitor.AddFeatureValue(feature, value);
	  } catch (Exception ex)
	  {
		  m_argChecker.LogInternalError("IAnalyticsMonitor.trackFeatureValue", ex);
	  }
	}

	@Override
	public void trackFeatures(String[] featureNames) {
  try
  {
   // A null array returns silently with no log, and it is tested before IsBlocked is consulted.
   if (IsNotStarted("IAnalyticsMonitor.trackFeatures") ||
		   featureNames == null ||
		   m_argChecker.IsBlocked("IAnalyticsMonitor.trackFeatures", "FeatureUsage", m_policy.DataTypeRestrictions.FeatureUsages))
   {
    return;
   }
   List<String> clean = new ArrayList<String>();
   // Invalid names are dropped one by one while the others are still sent; if every name is
   // invalid, an empty array is forwarded.
   for (int i = 0; i < featureNames.length; i++)
   {
    if (!m_argChecker.IsInvalidFeatureName("IAnalyticsMonitor.trackFeatures", featureNames[i]))
    {
     clean.add(featureNames[i]);
    }
   }
   String[] cleanArray = new String[clean.size()];
   clean.toArray(cleanArray);
   
   m_statisticsMonitor.AddFeatures(cleanArray);
  } catch (Exception ex)
  {
	  m_argChecker.LogInternalError("IAnalyticsMonitor.trackFeatures", ex);
  }	
	}
	
	/**
	 * Flows have no started or block check; the flow name is validated first, then the waypoint.
	 */
	public void trackFlow(String flowName, String waypoint) {
		try
		{
			if (m_argChecker.IsInvalidFlowName(flowName) || m_argChecker.IsInvalidWaypoint(waypoint))
			{
				return;
			}

			m_statisticsMonitor.AddFlowWaypoint(flowName, waypoint);
		}
		catch (Exception ex)
		{
			m_argChecker.LogInternalError("IAnalyticsMonitor.trackFlow", ex);
		}
	}

	public void trackFlowGoal(String flowName, String goal) {
		try
		{
			if (m_argChecker.IsInvalidFlowName(flowName))
			{
				return;
			}

			// A null goal becomes an empty string; the goal is not otherwise validated.
			if (goal == null)
			{
				goal = "";
			}

			m_statisticsMonitor.AddFlowGoal(flowName, goal);
		}
		catch (Exception ex)
		{
			m_argChecker.LogInternalError("IAnalyticsMonitor.trackFlowGoal", ex);
		}
	}

}
