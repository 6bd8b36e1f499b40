/*
 * Collects feature usage and timings, exceptions, flow waypoints and goals, installation data and
 * licenses, and triggers Sync.
 */
package mitavo.analytics.monitor;

import java.util.Map;

interface IStatisticsMonitor {
    void AddException(String type, String message, String stackTrace, String extraInfo);
    void AddException(Throwable ex, String extraInfo);
    void AddFeatureValue(String feature, long value);
    /**
     * The duration is passed as an array, so an implementation can write into its elements for the
     * caller to read.
     */
    boolean AddFeatureStop(String feature, int[] duration);
    void AddFeatureCancel(String feature);
    boolean AddFeatureStart(String feature);
    void AddFeatures(String[] features);
    void Dispose();
    void ResetFlow(String flowName);
    void AddFlowWaypoint(String flowName, String waypointName);
    void AddFlowGoal(String flowName, String goalName);
    void SelfAnalyticsTrackException(String source, Exception ex);
    void SelfAnalyticsTrackExceptionMessage(String source, String message);
    void SetInstallationInfo(String installationId, Map<String, String> props);
    void SetLicenseInfo(LicenseInfo[] licenseInfo);
    void Sync();
}
