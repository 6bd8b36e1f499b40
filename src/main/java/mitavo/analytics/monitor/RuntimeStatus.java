/*
 * Holds per-run monitor state with defaults set in the constructor. Copy duplicates it, copying
 * InstallationSettings through its own Copy and sharing the other object references. Reset clears
 * only the sync, session and OS-info fields plus InstallationSettings.
 */
package mitavo.analytics.monitor;

class RuntimeStatus {
	boolean HasSentOSInfo;
	LocationCoordinates Location;
	TimeSpan StorageSaveIntervalTimeSpan;

	boolean TestMode;

	boolean AutoSync;
	Version CurrentApplicationVersion;
	InstallationSettings InstallationSettings;
	int SyncedVersion;
	TimeSpan UptimeForLastForceSync;

	int SessionStartCount;

	RuntimeStatus() {
		StorageSaveIntervalTimeSpan = TimeSpan.FromSeconds(60);
		TestMode = false;
		AutoSync = true;
		CurrentApplicationVersion = new Version(0, 0, 0);
		InstallationSettings = new InstallationSettings();
		// -1 is the starting value, and Reset restores it.
		SyncedVersion = -1;
		UptimeForLastForceSync = TimeSpan.Zero;

		SessionStartCount = 0;
	}

	/**
	 * Location, CurrentApplicationVersion and the TimeSpans are shared with the copy, not
	 * duplicated.
	 */
	RuntimeStatus Copy() {
		RuntimeStatus other = new RuntimeStatus();
		other.AutoSync = this.AutoSync;
		other.HasSentOSInfo = this.HasSentOSInfo;
		other.Location = this.Location;
		other.StorageSaveIntervalTimeSpan = this.StorageSaveIntervalTimeSpan;
		other.SyncedVersion = this.SyncedVersion;
		other.TestMode = this.TestMode;
		other.CurrentApplicationVersion = this.CurrentApplicationVersion;
		other.InstallationSettings = this.InstallationSettings.Copy();
		other.UptimeForLastForceSync = this.UptimeForLastForceSync;
		other.SessionStartCount = this.SessionStartCount;
		return other;
	}

	/**
	 * TestMode, AutoSync, Location, the save interval and the application version are left
	 * unchanged by Reset.
	 */
	void Reset() {
		this.HasSentOSInfo = false;
		this.SyncedVersion = -1;
		this.UptimeForLastForceSync = TimeSpan.Zero;

		this.SessionStartCount = 0;
		this.InstallationSettings.Reset();
	}
}
