package mitavo.analytics.monitor;

import java.util.Map;

/**
 * Internal entry point for tracking features, timings, exceptions, flows and installation data.
 */
interface IStatisticsMonitor {
    void AddException(String assemblyVersion, String exception, String stackTrace, String source);
    void AddException(Throwable ex, String command);
    void AddFeatureValue(String feature, long time);
    /**
     * Returns whether a timing for the feature was stopped.
     */
    boolean AddFeatureStop(String feature, int[] values);
    void AddFeatureCancel(String feature);
    /**
     * Returns whether the feature timing was started.
     */
    boolean AddFeatureStart(String command);
    void AddFeatures(String[] features);
    void Dispose();
    void ResetFlow(String flowName);
    void AddFlowWaypoint(String name, String value);
    void AddFlowGoal(String name, String value);
    void SelfAnalyticsTrackException(String source, Exception ex);
    void SelfAnalyticsTrackExceptionMessage(String source, String message);
    void SetInstallationInfo(String customId, Map<String, String> props);
    void SetLicenseInfo(LicenseInfo licenseinfo[]);
    void Sync();
}
