package mitavo.analytics.monitor;

/**
 * <see cref="MonitorPolicy"/> controls the runtime parts of the
 * monitor.
 */
class MonitorPolicy
{
	/** <see cref="DataTypeRestrictions"/> control what type of data the monitor will obtain. */
	DataTypeRestrictions DataTypeRestrictions;
	/**
	 * <see cref="SettingsRestrictions"/> will change some of the internal
	 * behaviour of the monitor and how it stores and transmits information.
	 */
	SettingsRestrictions SettingsRestrictions;
	/**
	 * <see cref="Info"/> holds the monitor information.
	 */
	MonitorInfo Info;
	/**
	 * <see cref="RuntimeStatus"/> information will be changed while the monitor is running
	 * to indicate a running state, also used to track the last synced data.
	 */
	RuntimeStatus RuntimeStatus;
	
	/**
	 * Only one callback is kept. Registering again replaces the earlier one.
	 */
	private ICallback<MonitorPolicy> m_changedCallback;
	/**
	 * <see cref="TransmissionBlocking"/> keeps the information necessary to optionally block data
	 * transmission.
	 */
	BlockingRestriction TransmissionBlocking;
	
	MonitorPolicy()
	{
		DataTypeRestrictions = new DataTypeRestrictions();
		SettingsRestrictions = new SettingsRestrictions();
		Info = new MonitorInfo();
		RuntimeStatus = new RuntimeStatus();
		TransmissionBlocking = new BlockingRestriction();
	}

	// Creates a copy of this policy
	MonitorPolicy Copy()
	{
		MonitorPolicy copy = new MonitorPolicy();

		copy.TransmissionBlocking = TransmissionBlocking.Copy();

		copy.Info = Info.Copy();

		copy.RuntimeStatus = RuntimeStatus.Copy();

		copy.DataTypeRestrictions = DataTypeRestrictions.Copy();

		copy.SettingsRestrictions = SettingsRestrictions.Copy();

		return copy;
	}

	/**
	 * RuntimeStatus is left out of the comparison, so policies that differ only in runtime state
	 * compare as equal.
	 */
	public boolean Equals(MonitorPolicy other)
	{
		return (other == null) ? false
            : Info.Equals(other.Info) 
            && DataTypeRestrictions.Equals(other.DataTypeRestrictions)
            && SettingsRestrictions.Equals(other.SettingsRestrictions)
            && TransmissionBlocking.Equals(other.TransmissionBlocking);
	}

	/**
	 * This does nothing when no callback has been registered.
	 */
	void RaiseChangedEvent()
	{
		if (m_changedCallback != null)
		{
			m_changedCallback.Callback(this);
		}
	}
	
	void RegisterChangedCallback(ICallback<MonitorPolicy> callback)
	{
		m_changedCallback = callback;
	}
}
