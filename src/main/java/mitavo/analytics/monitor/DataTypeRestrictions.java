/*
 * Holds a version number and one BlockingRestriction for each kind of collected data (sessions,
 * exceptions, feature usages, feature values, feature timing, flows, goals), and supports copying
 * and comparing the whole set field by field.
 */
package mitavo.analytics.monitor;

class DataTypeRestrictions {
    int RestrictionVersion = 0;

    BlockingRestriction Sessions = new BlockingRestriction();
    BlockingRestriction Exceptions = new BlockingRestriction();
    BlockingRestriction FeatureUsages = new BlockingRestriction();
    BlockingRestriction FeatureValues = new BlockingRestriction();
    BlockingRestriction FeatureTiming = new BlockingRestriction();
    BlockingRestriction Flows = new BlockingRestriction();
    BlockingRestriction Goals = new BlockingRestriction();

    /**
     * Builds a fresh instance and assigns each of the seven restriction fields the result of that
     * field's own Copy, so the copy's field initializers are replaced rather than kept.
     */
    DataTypeRestrictions Copy() {
        DataTypeRestrictions copy = new DataTypeRestrictions();
        copy.RestrictionVersion = RestrictionVersion;
        copy.Exceptions = Exceptions.Copy();
        copy.Sessions = Sessions.Copy();
        copy.FeatureUsages = FeatureUsages.Copy();
        copy.FeatureValues = FeatureValues.Copy();
        copy.FeatureTiming = FeatureTiming.Copy();
        copy.Flows = Flows.Copy();
        copy.Goals = Goals.Copy();
        return copy;
    }

    /**
     * A null argument gives false; otherwise the version and all seven restrictions must match
     * through their Equals, and the && chain stops at the first mismatch.
     */
    public boolean Equals(DataTypeRestrictions other) {
        if (other == null) {
            return false;
        } else {
            return this.RestrictionVersion == other.RestrictionVersion && this.Sessions.Equals(other.Sessions) && this.Exceptions.Equals(other.Exceptions) && this.FeatureUsages.Equals(other.FeatureUsages) && this.FeatureTiming.Equals(other.FeatureTiming) && this.FeatureValues.Equals(other.FeatureValues) && this.Flows.Equals(other.Flows) && this.Goals.Equals(other.Goals);
        }
    }
}
