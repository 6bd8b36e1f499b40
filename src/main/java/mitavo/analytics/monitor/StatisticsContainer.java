/*
 * Keeps the live Statistics for the current monitoring session and records exceptions, feature
 * hits, timings, values and flow steps into it, bumping Statistics.Version on each change. Almost
 * every read and write of m_liveStatistics happens under m_lock. StartSession loads stored
 * statistics, trims old sessions, checks whether sessions are blocked and persists everything, and
 * the Add and flow calls are then ignored until a session is active. Registered callbacks are told
 * of new data after the lock is released. A sender reads GetStatisticsToSend and hands the data
 * back to RegisterStatisticsSend, which subtracts what was sent.
 */
package mitavo.analytics.monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class StatisticsContainer implements IStatisticsMonitor, IStatisticsContainer
{
	/**
	 * Guards m_liveStatistics and the session data inside it; all public mutators and the save
	 * methods take it.
	 */
	private final Object m_lock = new Object();

	private final IStorageFactory m_storageFactory;

	private final ILogAnalyticsMonitor m_log;

	private final MonitorPolicy m_policy;

	/**
	 * Replaced wholesale by LoadFromStorage, so references to the old object should not be kept
	 * across StartSession.
	 */
	private Statistics m_liveStatistics;

	/**
	 * Tells whether new sessions can be created or not.
	 */
	private boolean m_isBlocked;

	/**
	 * Set by an accepted Sync and cleared only when a forced snapshot is registered as sent, so a
	 * normal send in between leaves it set.
	 */
	private boolean m_isForceSync;

	/**
	 * Fires on OnNewDataAvailable with this container as the argument.
	 */
	private List<ICallback<IStatisticsContainer>> m_newDataAvailableCallbacks = new ArrayList<ICallback<IStatisticsContainer>>();

	protected StatisticsContainer(IStorageFactory storageFactory,
			ILogAnalyticsMonitor log, MonitorPolicy policy)
	{
		m_storageFactory = Guard.isNotNull(storageFactory, "storageFactory");
		m_log = Guard.isNotNull(log, "log");
		m_policy = Guard.isNotNull(policy, "policy");

		// Any change to the policy is written straight to storage through SavePolicy, which takes
		// m_lock itself.
		m_policy.RegisterChangedCallback(new ICallback<MonitorPolicy>()
		{

			@Override
			public void Callback(MonitorPolicy arg)
			{
				SavePolicy();
			}
		});

		m_liveStatistics = new Statistics();
	}

	private void AddException(ExceptionEntry value)
	{
		synchronized (m_lock)
		{
			// Checked inside the lock because StartSession and EndSession change CurrentSession
			// under the same lock.
			if (!HasActiveSession())
			{
				return;
			}

			if (value == null)
			{
				return;
			}

			List<ExceptionEntry> list = this.m_liveStatistics.CurrentSession.Exceptions;

			int deleteCount = 0;
			// Drops the oldest entries until there is room, so the list never exceeds the maximum
			// after the add: with a maximum of 20 and 20 stored, one is removed and the new one
			// makes 20 again.
			while (list.size() > 0
					&& list.size() >= m_policy.SettingsRestrictions.MaxSessionExceptions
							.Value())
			{
				list.remove(0);
				deleteCount++;
			}

			if (deleteCount > 0)
			{
				String msg = String
						.format("There has been deleted %d old %s from the queue to make room for the new.",
								deleteCount, deleteCount == 1 ? "exception"
										: "exceptions");
				m_log.logMessage(msg);
			}

			list.add(value);
			this.m_liveStatistics.Version++;
		}

		// Runs outside the lock so callbacks run without m_lock held; it fires only when auto sync
		// is on and sessions are not blocked.
		this.OnNewDataAvailable(false);
	}

	/**
	 * Precondition: the caller holds m_lock and has checked for an active session. Returns true
	 * once the list is more than half full, so callers can ask for a sync.
	 */
	private boolean AddFeatureValueItem(FeatureValue featureValue)
	{
		boolean needSync = false;
		List<FeatureValue> list = this.m_liveStatistics.CurrentSession.FeatureValues;

		// clear out old entries if any
		int deleteCount = 0;
		// Trims only while the size is above the maximum, so with a maximum of 10 and 10 stored
		// nothing is removed and the add leaves 11.
		while (list.size() > 0
				&& list.size() > m_policy.SettingsRestrictions.MaxSessionFeatureValues
						.Value())
		{
			list.remove(0);
			deleteCount++;
		}

		if (deleteCount > 0)
		{
			String msg = String
					.format("There has been deleted %d old %s from the queue to make room for the new.",
							deleteCount, deleteCount == 1 ? "feature"
									: "features");
			m_log.logMessage(msg);
		}

		list.add(featureValue);
		m_liveStatistics.Version++;

		// Integer division: with a maximum of 10 the threshold is 5, so the sixth stored value
		// asks for a sync.
		if (list.size() > m_policy.SettingsRestrictions.MaxSessionFeatureValues
				.Value() / 2)
		{
			needSync = true;
		}

		return needSync;
	}

	private boolean HasActiveSession()
	{
		return m_liveStatistics != null && m_liveStatistics.CurrentSession != null;
	}

	/**
	 * Loads statistics from storage using the storageFactory
	 * 
	 * @return The Exception if any Exception occurs
	 */
	private Exception LoadFromStorage()
	{
		// Returns null only when storage gave back statistics; a null result or an exception both
		// fall through to a fresh empty Statistics.
		Exception ex = null;

		try
		{
			synchronized (m_lock)
			{
				Statistics statistics = m_storageFactory.LoadFromStorage(m_policy);

				if (statistics != null)
				{
					m_liveStatistics = statistics;
					return null;
				}
			}
		} catch (Exception e)
		{
			ex = e;
			m_log.logError("Failed to load the existing statistics, resetting: "
					+ ex.getMessage());
		}

		// setup default empty statistics object
		m_liveStatistics = new Statistics();

		return ex;
	}

	private void OnNewDataAvailable(boolean forced)
	{
		// Forced calls from Sync bypass the AutoSync setting but not the block set by
		// StartSession.
		if (m_isBlocked || (!forced && !m_policy.RuntimeStatus.AutoSync))
		{
			return;
		}

		// Guard against client code modifying
		// the callback-list while we are iterating over it
		// by creating a new list for the iteration
		List<ICallback<IStatisticsContainer>> callbacks = new ArrayList<ICallback<IStatisticsContainer>>(
				this.m_newDataAvailableCallbacks);

		for (ICallback<IStatisticsContainer> callback : callbacks)
		{
			callback.Callback(this);
		}

	}

	/**
	 * Callers must hold m_lock. With onEnd set, running features are cancelled and every flow gets
	 * a closing waypoint with an empty waypoint name before the session ends.
	 */
	private void UpdateRuntime(boolean onEnd)
	{
		synchronized (m_lock)
		{
			Session session = m_liveStatistics.CurrentSession;

			if (session != null)
			{
				// A runtime that is not positive leaves the previous value in place.
				TimeSpan runtime = Timing.Uptime().Subtract(session.StartTime);

				if (runtime.getMilliSeconds() > 0)
				{
					session.Runtime = runtime;
				}

				if (onEnd)
				{
					for (String key : session.Features.keySet())
					{
						Feature feature = session.Features.get(key);
						if (feature.IsActive())
						{
							this.AddFeatureCancel(key);
						}
					}

					for (Flow flow : session.Flows.values())
					{
						this.AddFlowWaypoint(flow.FlowName, "");
					}
				}
			}

		}
	}

	/**
	 * getFeatureByName
	 * 
	 * @param featureName
	 *            The name of the feature
	 * @param createIfNotFound
	 *            Tells whether to create the feature if not found in the list
	 * @return The feature, or null if it is not found and not created
	 */
	private Feature getFeatureByName(String featureName, boolean createIfNotFound)
	{
		// Precondition: an active session, since CurrentSession is read without a null check.
		Feature feature;

		if (m_liveStatistics.CurrentSession.Features.containsKey(featureName))
		{
			feature = m_liveStatistics.CurrentSession.Features.get(featureName);
		} else
		{
			if (createIfNotFound)
			{
				feature = new Feature();
				m_liveStatistics.CurrentSession.Features.put(featureName, feature);
			} else
			{
				feature = null;
			}
		}

		return feature;
	}

	@Override
	public void AddException(String type, String message, String stackTrace,
			String extraInfo)
	{
		// With no active session the call is ignored, as the other Add calls are.
		if (!HasActiveSession()) return;
		// The entry is stamped with time since session start: uptime 5000 ms and start 2000 ms
		// give 3000 ms.
		this.AddException(ExceptionEntry.Create(
				TimeSpan.FromMilliseconds(Timing.Uptime().getMilliSeconds()
						- m_liveStatistics.CurrentSession.StartTime
								.getMilliSeconds()), type, message, stackTrace,
				extraInfo, m_policy.SettingsRestrictions));
	}

	@Override
	public void AddException(Throwable e, String extraInfo)
	{
		if (e != null && HasActiveSession())
		{
			this.AddException(ExceptionEntry.Create(
					TimeSpan.FromMilliseconds(Timing.Uptime().getMilliSeconds()
							- m_liveStatistics.CurrentSession.StartTime
									.getMilliSeconds()), e, extraInfo,
					m_policy.SettingsRestrictions, m_log));
		}
	}

	@Override
	public void AddFeatureCancel(String featureName)
	{
		synchronized (m_lock)
		{
			if (this.HasActiveSession())
			{
				// Passing false means cancelling an unknown feature creates nothing.
				Feature feature = this.getFeatureByName(featureName, false);

				if (feature != null && feature.IsActive())
				{
					feature.StopTiming(Timing.Uptime());
				}
			}
		}
	}

	@Override
	public boolean AddFeatureStart(String featureName)
	{
		synchronized (m_lock)
		{
			boolean ret = false;

			if (this.HasActiveSession())
			{
				// Creates the feature on first start; returns false if it is already timing or no
				// session is active.
				Feature feature = this.getFeatureByName(featureName, true);

				if (!feature.IsActive())
				{
					feature.StartTiming(Timing.Uptime());
					ret = true;
				}
			}

			return ret;
		}
	}

	@Override
	public boolean AddFeatureStop(String featureName,
			int[] out_elapsedTimeMilliSeconds)
	{
		boolean ret = false;

		boolean needSync = false;

		synchronized (m_lock)
		{
			if (!HasActiveSession())
			{
				return false;
			}

			Feature feature = getFeatureByName(featureName, false);

			if (feature != null && feature.IsActive())
			{
				// The stop happens even when the elapsed time is zero, but only a positive time is
				// recorded as a timing value and makes the method return true.
				TimeSpan elapsedTime = feature.StopTiming(Timing.Uptime());

				if (elapsedTime.getMilliSeconds() > 0)
				{
					TimeSpan when = TimeSpan.FromMilliseconds(Timing.Uptime()
							.getMilliSeconds()
							- m_liveStatistics.CurrentSession.StartTime
									.getMilliSeconds());

					FeatureValue featureValue = new FeatureValue(featureName, FeatureValue.FEATUREVALUE_TIMING,
							elapsedTime.getMilliSeconds(), when);
					ret = true;
					needSync = this.AddFeatureValueItem(featureValue);
				}

				// The caller's array gets the elapsed milliseconds, truncated to int, whenever an
				// active feature was stopped, including a zero time; an empty array is left
				// untouched.
				if (out_elapsedTimeMilliSeconds.length > 0)
				{
					out_elapsedTimeMilliSeconds[0] = (int) elapsedTime
							.getMilliSeconds();
				}
			}
		}

		// The sync request is made after leaving the lock, for the same reason as in the exception
		// path.
		if (needSync)
		{
			this.OnNewDataAvailable(false);
		}

		return ret;
	}

	@Override
	public void AddFeatureValue(String featureName, long value)
	{
		boolean needSync;

		synchronized (m_lock)
		{
			if (!this.HasActiveSession())
			{
				return;
			}

			FeatureValue featureValue = new FeatureValue(featureName, FeatureValue.FEATUREVALUE_VALUE, value,
					TimeSpan.FromMilliseconds(Timing.Uptime()
							.getMilliSeconds()
							- m_liveStatistics.CurrentSession.StartTime
									.getMilliSeconds()));

			needSync = this.AddFeatureValueItem(featureValue);
		}

		if (needSync)
		{
			this.OnNewDataAvailable(false);
		}
	}

	@Override
	public void AddFeatures(String[] featureNames)
	{
		synchronized (m_lock)
		{

			// Each name adds one hit, so a name listed twice counts twice, while Version rises
			// once for the whole call.
			if (this.HasActiveSession() && featureNames != null
					&& featureNames.length != 0)
			{
				for (String item : featureNames)
				{
					getFeatureByName(item, true).SessionHit++;
				}

				m_liveStatistics.Version++;
			}
		}

	}

	@Override
	public void AddFlowGoal(String flowName, String goalName)
	{
		synchronized (m_lock)
		{
			if (this.HasActiveSession())
			{
				TimeSpan now = Timing.Uptime();

				Flow flow = m_liveStatistics.CurrentSession.Flows.get(flowName);

				// Goals for a flow that has no waypoint yet are dropped, since only
				// AddFlowWaypoint creates flows.
				if (flow != null)
				{
					flow.AddGoal(goalName, now);
					m_liveStatistics.Version++;
				}
			}
		}
	}

	@Override
	public void AddFlowWaypoint(String flowName, String waypointName)
	{
		synchronized (m_lock)
		{
			if (this.HasActiveSession())
			{
				TimeSpan now = Timing.Uptime();

				Flow flow = m_liveStatistics.CurrentSession.Flows.get(flowName);

				if (flow == null)
				{
					// A new flow name is accepted only below MaxFlowsInSession; at the limit the
					// error is logged and the waypoint is lost, while waypoints for existing flows
					// still go through.
					int maxFlows = m_policy.SettingsRestrictions.MaxFlowsInSession
							.Value();
					if (m_liveStatistics.CurrentSession.Flows.size() >= maxFlows)
					{
						String msg = String
								.format("Unable to add a new flow. Already have %d uniquely named flows",
										m_liveStatistics.CurrentSession.Flows
												.size());
						m_log.logError(msg);
						return;
					}

					TimeSpan startTime = m_liveStatistics.CurrentSession.StartTime;

					// New flows are anchored to the session start, not to the time of the first
					// waypoint.
					flow = new Flow(flowName, startTime,
							m_policy.SettingsRestrictions);
					m_liveStatistics.CurrentSession.Flows.put(flowName, flow);
				}

				flow.AddWayPoint(waypointName, now);

				m_liveStatistics.Version++;
			}
		}
	}

	@Override
	public void Dispose()
	{
		m_storageFactory.Dispose();
	}

	@Override
	public void EndSession()
	{
		synchronized (m_lock)
		{
			if (this.HasActiveSession())
			{
				// Runtime and the closing cancels and waypoints are applied before the session is
				// ended, because those calls need an active session.
				UpdateRuntime(true);

				m_liveStatistics.EndSession();
				m_liveStatistics.Version++;

				// License info is cleared from the policy so the next session starts without it.
				m_policy.RuntimeStatus.InstallationSettings.LicenseInfo.clear();
			}
		}
	}

	@Override
	public StatisticsData GetStatisticsToSend()
	{
		synchronized (m_lock)
		{
			if (m_liveStatistics == null)
			{
				return null;
			}

			// Refreshes the session runtime so the snapshot carries the time up to now.
			this.UpdateRuntime(false);

			Statistics statisticsToSend = m_liveStatistics
					.CreateSnapshotCopy();

			// The force flag is copied into the data so RegisterStatisticsSend can tell whether
			// this send answered a Sync.
			return new StatisticsData(statisticsToSend, m_isForceSync);
		}
	}

	@Override
	public int GetStatisticsVersion()
	{
		synchronized (m_lock)
		{
			// -1 tells callers there is nothing to send, both before statistics exist and while
			// sessions are blocked.
			if (m_liveStatistics == null || m_isBlocked)
			{
				return -1;
			} else
			{
				return m_liveStatistics.Version;
			}
		}
	}

	@Override
	public void RegisterNewDataAvailableCallback(
			ICallback<IStatisticsContainer> callback)
	{
		// A callback already present by equals is not added again, so it fires once per
		// notification.
		if (!m_newDataAvailableCallbacks.contains(callback))
		{
			m_newDataAvailableCallbacks.add(callback);
		}
	}

	@Override
	public void RegisterStatisticsSend(StatisticsData sendInfo)
	{
		synchronized (m_lock)
		{
			if (m_liveStatistics == null)
			{
				return;
			}

			if (sendInfo.IsForceSync)
			{
				m_isForceSync = false;
			}

			// Removes the sent snapshot's content from the live statistics so the same data is not
			// sent again.
			m_liveStatistics.SubtractSnapshotCopy(sendInfo.Statistics);
		}
	}

	@Override
	public void ResetFlow(String flowName)
	{
		synchronized (m_lock)
		{
			if (this.HasActiveSession())
			{
				TimeSpan now = Timing.Uptime();

				Flow flow = m_liveStatistics.CurrentSession.Flows.get(flowName);

				if (flow != null)
				{
					flow.Reset(now);
				}
			}
		}
	}

	@Override
	public void Save()
	{
		try
		{
			synchronized (m_lock)
			{
				this.UpdateRuntime(false);

				// Create a copy of the current monitor-policy:
				MonitorPolicy policy = m_policy.Copy();

				m_storageFactory.SaveSessions(m_liveStatistics, policy);
			}
		} catch (Exception e)
		{
			String msg = "Failed to Save the current state: " + e.getMessage();
			m_log.logError(msg);
			// Save failures are logged and, if a session is active, recorded in that session's
			// internal analytics instead of being thrown.
			if (m_liveStatistics != null
					&& m_liveStatistics.CurrentSession != null)
			{
				m_liveStatistics.CurrentSession.InternalAnalytics
						.TrackException("SaveStatistics", e);
			}
		}
	}

	void SavePolicy()
	{
		try
		{
			synchronized (m_lock)
			{
				m_storageFactory.SavePolicy(m_policy);
			}
		} catch (Exception e)
		{
			m_log.logError("Failed to save the current policy state: "
					+ e.getMessage());
			if (m_liveStatistics != null
					&& m_liveStatistics.CurrentSession != null)
			{
				m_liveStatistics.CurrentSession.InternalAnalytics
						.TrackException("SavePolicy", e);
			}
		}
	}

	void SaveStatistics()
	{
		try
		{
			synchronized (m_lock)
			{
				this.UpdateRuntime(false);

				// Only the policy is passed here; the statistics themselves are written by Save.
				m_storageFactory.SaveStatistics(m_policy);
			}
		} catch (Exception e)
		{
			m_log.logError("Failed to save the current statistics state: "
					+ e.getMessage());
			if (m_liveStatistics != null
					&& m_liveStatistics.CurrentSession != null)
			{
				m_liveStatistics.CurrentSession.InternalAnalytics
						.TrackException("SaveStatisticsMetaData", e);
			}
		}
	}

	@Override
	public void SelfAnalyticsTrackException(String location, Exception ex)
	{
		synchronized (m_lock)
		{
			Session currentSession = m_liveStatistics.CurrentSession;
			if (currentSession != null)
			{
				currentSession.InternalAnalytics.TrackException(location, ex);
			}
		}
	}

	@Override
	public void SelfAnalyticsTrackExceptionMessage(String location,
			String message)
	{
		synchronized (m_lock)
		{
			Session currentSession = m_liveStatistics.CurrentSession;
			if (currentSession != null)
			{
				currentSession.InternalAnalytics.TrackExceptionMessage(
						location, message);
			}
		}
	}

	@Override
	public void SetInstallationInfo(String installationId, Map<String, String> customAttributes)
	{
		try
		{
			synchronized (m_lock)
			{
				// Failures are only logged, and Version is bumped only when Update succeeds.
				m_policy.RuntimeStatus.InstallationSettings.Update(installationId,
						customAttributes, m_policy, m_log);

				m_liveStatistics.Version++;
			}
		} catch (Exception e)
		{
			m_log.logError("Error in assigning installation properties: "
					+ e.getMessage());
		}
	}

	@Override
	public void SetLicenseInfo(LicenseInfo[] licenseInfo)
	{
		synchronized (m_lock)
		{
			int maxCount = m_policy.SettingsRestrictions.MaxNumberOfLicenseInfos
					.Value();
			for (LicenseInfo item : licenseInfo)
			{
				// The limit is checked before each insert, so items past MaxNumberOfLicenseInfos
				// are dropped; entries are keyed by license identifier, so a repeated identifier
				// replaces the earlier entry.
				if (m_policy.RuntimeStatus.InstallationSettings.LicenseInfo
						.size() >= maxCount)
				{
					String msg = String.format(
							"Can only add %s LicenseInfo instances to the monitor",
							Integer.toString(maxCount));
					m_log.logMessage(msg);
					break;
				}
				m_policy.RuntimeStatus.InstallationSettings.LicenseInfo.put(
						item.getLicenseIdentifier(), item);
			}

		}
	}

	@Override
	public void StartSession()
	{
		synchronized (m_lock)
		{
			if (this.HasActiveSession())
			{
				m_log.logError("StartSession ignored because a session is already active");
				return;
			}

			// Runtime status is reset before loading, and SessionStartCount is incremented on it
			// later, whether or not the session is blocked.
			m_policy.RuntimeStatus.Reset();

			Exception ex = LoadFromStorage();

			// Cleanup some old stuff, so we don't talk too much
			List<Session> sessions = this.m_liveStatistics.Sessions;
			int deleteCount = 0;
			// Trims stored sessions to leave room for the new one within MaxSessions, with the
			// same >= rule used for exceptions.
			while (sessions.size() > 0
					&& sessions.size() >= m_policy.SettingsRestrictions.MaxSessions
							.Value())
			{
				sessions.remove(0);
				deleteCount++;
			}

			if (deleteCount > 0)
			{
				String msg = String
						.format("Deleted %d old %s from the queue to make room for the new.",
								deleteCount, (deleteCount == 1 ? "session"
										: "sessions"));
				m_log.logMessage(msg);
			}

			// Determine if we can create a new session or if it's blocked.
			m_isBlocked = m_policy.DataTypeRestrictions.Sessions
					.IsBlocking(Timing.Uptime());

			m_policy.RuntimeStatus.SessionStartCount++;

			if (m_isBlocked)
			{
				m_log.logMessage("Monitoring sessions are blocked."
						+ m_policy.DataTypeRestrictions.Sessions
								.GetBlockingDescription());
			} else
			{
				m_liveStatistics.Version++;

				m_liveStatistics.StartSession(
						m_policy.RuntimeStatus.InstallationSettings,
						m_policy.RuntimeStatus.CurrentApplicationVersion);

				m_liveStatistics.CurrentSession.StartCount = m_policy.RuntimeStatus.SessionStartCount;
								
				// The load exception, possibly null, is recorded in the new session's internal
				// analytics.
				m_liveStatistics.CurrentSession.InternalAnalytics.TrackException("LoadStorage", ex);
			}

			// Policy, statistics metadata and sessions are persisted in this order under the lock;
			// each save catches and logs its own failure, so one failure does not stop the others.
			this.SavePolicy();
			this.SaveStatistics();
			this.Save();
		}

		this.OnNewDataAvailable(false);
	}

	@Override
	public void Sync()
	{
		synchronized (m_lock)
		{
			if (!this.HasActiveSession())
			{
				return;
			}
		}

		TimeSpan now = Timing.Uptime();
		TimeSpan lastForceSync = m_policy.RuntimeStatus.UptimeForLastForceSync;
		// Throttles forced syncs: with a 60 s minimum, a last forced sync at 100 s and a call at
		// 130 s, the gap of 30 s is refused. If uptime is earlier than the stored time, the check
		// is skipped and the sync goes ahead.
		if (now.IsGreaterThanOrEqual(lastForceSync)
				&& now.Subtract(lastForceSync).getSeconds() < m_policy.SettingsRestrictions.MinSecondsBetweenForceSync
						.Value())
		{
			String msg = String
					.format("Cannot force a sync at this time. There needs to be at least %d seconds between Sync calls",
							m_policy.SettingsRestrictions.MinSecondsBetweenForceSync
									.Value());
			m_log.logMessage(msg);
		} else
		{
			m_policy.RuntimeStatus.UptimeForLastForceSync = now;
			m_isForceSync = true;

			this.OnNewDataAvailable(true);
		}
	}
}
