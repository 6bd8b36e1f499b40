/*
 * Groups the limits that bound collected and sent data, together with a SettingsVersion number.
 * Each limit is held in a SettingsValue that starts at the default given here. Copy builds a new
 * object but then points every field at this object's SettingsValue instances, so a change made
 * through SetValue, SetExplicitValue or Reset on either object is seen by both. Equals compares
 * SettingsVersion and the current value of each limit, ignoring defaults and explicit values.
 */
package mitavo.analytics.monitor;

class SettingsRestrictions
{
    SettingsValue<Integer>  MaxExceptionStackTrace = new SettingsValue<Integer>(10000);
    SettingsValue<Integer>  MaxExceptionExtraInfo = new SettingsValue<Integer>(1000);
    SettingsValue<Integer>  MaxExceptionMessage = new SettingsValue<Integer>(1000);
    SettingsValue<Integer>  MaxNestedExceptions = new SettingsValue<Integer>(10);
    SettingsValue<Integer>  MaxFeatureIdSize = new SettingsValue<Integer>(1000);
    SettingsValue<Integer>  MaxSessions = new SettingsValue<Integer>(10);
    SettingsValue<Integer>  MaxSessionExceptions = new SettingsValue<Integer>(10);
    SettingsValue<Integer>  MaxSessionFeatureValues = new SettingsValue<Integer>(20000);
    SettingsValue<Integer>  MaxInstallationIDSize = new SettingsValue<Integer>(50);
    SettingsValue<Integer>  MaxInstallationPropertyKeySize = new SettingsValue<Integer>(50);
    SettingsValue<Integer>  MaxInstallationProperties = new SettingsValue<Integer>(10);
    SettingsValue<Integer>  MaxInstallationSettingsHashMapToStore = new SettingsValue<Integer>(50);
    /**
     * Defaults to Integer.MAX_VALUE, the largest int value, as MaxBandwidthUsagePerDayInKB below
     * also does.
     */
    SettingsValue<Integer>  MaxStorageSizeInKB = new SettingsValue<Integer>(Integer.MAX_VALUE);
    SettingsValue<Integer>  MaxMessageAttempts = new SettingsValue<Integer>(3);
    /**
     * The two interval limits are Long because they hold TimeSpan.getMilliSeconds results; the
     * retry default is built from 30 seconds.
     */
    SettingsValue<Long>     RetrySendInterval = new SettingsValue<Long>(TimeSpan.FromSeconds(30).getMilliSeconds());
    /**
     * 24 * 60 * 60 = 86400 seconds, which is one day, converted in the same way as the retry
     * interval above.
     */
    SettingsValue<Long>     AutoSendInterval = new SettingsValue<Long>(TimeSpan.FromSeconds(24 * 60 * 60).getMilliSeconds());
    SettingsValue<Integer>  MaxBandwidthUsagePerDayInKB = new SettingsValue<Integer>(Integer.MAX_VALUE);
    /**
     * Kept in seconds as an Integer, unlike the two intervals above: 10 * 60 = 600 seconds, which
     * is ten minutes.
     */
    SettingsValue<Integer>  MinSecondsBetweenForceSync = new SettingsValue<Integer>(10 * 60);
    /**
     * 3072 KB, that is 3 × 1024 KB.
     */
    SettingsValue<Integer>  MaxDataPayloadSizeKB = new SettingsValue<Integer>(3072);
    SettingsValue<Integer>  MaxFlowNameLength = new SettingsValue<Integer>(100);
    SettingsValue<Integer>  MaxWaypointNameLength = new SettingsValue<Integer>(200);
    SettingsValue<Integer>  MaxLicenseIDSize = new SettingsValue<Integer>(50);
    SettingsValue<Integer>  MaxLicenseTypeSize = new SettingsValue<Integer>(50);
    SettingsValue<Integer>  MaxNumberOfLicenseInfos = new SettingsValue<Integer>(200);
    SettingsValue<Integer>  MaxFlowQueueLength = new SettingsValue<Integer>(5);
    SettingsValue<Integer>  MaxFlowsInSession = new SettingsValue<Integer>(100);
    SettingsValue<Integer>  MaxGoalsInFlow = new SettingsValue<Integer>(20000);
    SettingsValue<Integer>  MaxTransitionsInFlow = new SettingsValue<Integer>(20000);
    
    /**
     * Carried over by Copy and compared first in Equals, so two objects with equal limits but
     * different versions are not equal.
     */
    int SettingsVersion = 0;
        
    SettingsRestrictions Copy()
    {
        // The fresh SettingsValue objects made by this constructor call are replaced field by
        // field below, so none of them survives into the returned copy.
        SettingsRestrictions copy = new SettingsRestrictions();
    
        copy.SettingsVersion = this.SettingsVersion;
    
        copy.MaxExceptionStackTrace = this.MaxExceptionStackTrace;
        copy.MaxExceptionExtraInfo = this.MaxExceptionExtraInfo;
        copy.MaxExceptionMessage = this.MaxExceptionMessage;
        copy.MaxNestedExceptions = this.MaxNestedExceptions;
        copy.MaxFeatureIdSize = this.MaxFeatureIdSize;
        copy.MaxSessions = this.MaxSessions;
        copy.MaxSessionExceptions = this.MaxSessionExceptions;
        copy.MaxSessionFeatureValues = this.MaxSessionFeatureValues;
        copy.MaxInstallationPropertyKeySize = this.MaxInstallationPropertyKeySize;
        copy.MaxInstallationProperties = this.MaxInstallationProperties;
        copy.MaxInstallationSettingsHashMapToStore = this.MaxInstallationSettingsHashMapToStore;
        copy.MaxStorageSizeInKB = this.MaxStorageSizeInKB;
        copy.MaxMessageAttempts = this.MaxMessageAttempts;
        copy.RetrySendInterval = this.RetrySendInterval;
        copy.AutoSendInterval = this.AutoSendInterval;
        copy.MaxBandwidthUsagePerDayInKB = this.MaxBandwidthUsagePerDayInKB;
        copy.MaxInstallationIDSize = this.MaxInstallationIDSize;
        copy.MinSecondsBetweenForceSync = this.MinSecondsBetweenForceSync;
        copy.MaxDataPayloadSizeKB = this.MaxDataPayloadSizeKB;
        copy.MaxLicenseIDSize = this.MaxLicenseIDSize;
        copy.MaxFlowNameLength = this.MaxFlowNameLength;
        copy.MaxWaypointNameLength = this.MaxWaypointNameLength;
        copy.MaxLicenseTypeSize = this.MaxLicenseTypeSize;
        copy.MaxNumberOfLicenseInfos = this.MaxNumberOfLicenseInfos;
        copy.MaxFlowQueueLength = this.MaxFlowQueueLength;
        copy.MaxFlowsInSession = this.MaxFlowsInSession;
        copy.MaxGoalsInFlow = this.MaxGoalsInFlow;
        copy.MaxTransitionsInFlow = this.MaxTransitionsInFlow;
    
        return copy;
    }
    
    public boolean Equals(SettingsRestrictions other)
    {
        boolean result = false;
    
        // The && chain stops at the first difference, and a null other gives false without reading
        // any field.
        if (other != null && SettingsVersion == other.SettingsVersion
            && MaxExceptionStackTrace.Equals(other.MaxExceptionStackTrace)
            && MaxExceptionExtraInfo.Equals(other.MaxExceptionExtraInfo)
            && MaxExceptionMessage.Equals(other.MaxExceptionMessage)
            && MaxNestedExceptions.Equals(other.MaxNestedExceptions)
            && MaxFeatureIdSize.Equals(other.MaxFeatureIdSize)
            && MaxSessions.Equals(other.MaxSessions) 
            && MaxSessionExceptions.Equals(other.MaxSessionExceptions)
            && MaxSessionFeatureValues.Equals(other.MaxSessionFeatureValues)
            && MaxInstallationPropertyKeySize.Equals(other.MaxInstallationPropertyKeySize)
            && MaxInstallationProperties.Equals(other.MaxInstallationProperties)
            && MaxInstallationSettingsHashMapToStore.Equals(other.MaxInstallationSettingsHashMapToStore)
            && MaxStorageSizeInKB.Equals(other.MaxStorageSizeInKB)
            && MaxMessageAttempts.Equals(other.MaxMessageAttempts)
            && RetrySendInterval.Equals(other.RetrySendInterval)
            && AutoSendInterval.Equals(other.AutoSendInterval)
            && MaxBandwidthUsagePerDayInKB.Equals(other.MaxBandwidthUsagePerDayInKB)
            && MaxInstallationIDSize.Equals(other.MaxInstallationIDSize)
            && MinSecondsBetweenForceSync.Equals(other.MinSecondsBetweenForceSync)
            && MaxDataPayloadSizeKB.Equals(other.MaxDataPayloadSizeKB)
            && MaxFlowNameLength.Equals(other.MaxFlowNameLength)
            && MaxWaypointNameLength.Equals(other.MaxWaypointNameLength)
            && MaxLicenseIDSize.Equals(other.MaxLicenseIDSize)
            && MaxLicenseTypeSize.Equals(other.MaxLicenseTypeSize)
            && MaxNumberOfLicenseInfos.Equals(other.MaxNumberOfLicenseInfos)
            && MaxFlowQueueLength.Equals(other.MaxFlowQueueLength)
            && MaxFlowsInSession.Equals(other.MaxFlowsInSession)
            && MaxGoalsInFlow.Equals(other.MaxGoalsInFlow)
            && MaxTransitionsInFlow.Equals(other.MaxTransitionsInFlow)
            )
        {
            result = true;
        }
    
        return result;
    }
}
