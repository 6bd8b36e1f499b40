/*
 * Reports limits from a MonitorPolicy through read-only getters; each getter reads the held policy
 * on every call, and nothing is cached here.
 */
package mitavo.analytics.monitor;

public class AnalyticsMonitorCapabilities {

	private final MonitorPolicy m_policy;
	
	/**
	 * The policy is not null-checked, so a null policy makes every getter throw
	 * NullPointerException.
	 */
	AnalyticsMonitorCapabilities(MonitorPolicy policy) 
	{
		m_policy = policy;
	}

	public int getMaxAllowedBandwidthUsagePerDayInKB() {
		// Unlike the other getters, this one converts its value with intValue().
		return m_policy.SettingsRestrictions.MaxBandwidthUsagePerDayInKB.Value().intValue();
	}

	public int getMaxStorageSizeInKB() {
		return m_policy.SettingsRestrictions.MaxStorageSizeInKB.Value() ;
	}

	public int getMaxLengthOfFeatureName() {
		return m_policy.SettingsRestrictions.MaxFeatureIdSize.Value() ;
	}

	public int getMaxLengthOfExceptionContextMessage() {
		return m_policy.SettingsRestrictions.MaxExceptionExtraInfo.Value();
	}

	public int getMaxInstallationIDSize() {
		return m_policy.SettingsRestrictions.MaxInstallationIDSize.Value();
	}

	public int getMaxNumberOfInstallationProperties() {
		return m_policy.SettingsRestrictions.MaxInstallationProperties.Value();
	}

	public int getMaxKeySizeOfInstallationPropertyKey() {
		return m_policy.SettingsRestrictions.MaxInstallationPropertyKeySize.Value();
	}
}
