package mitavo.analytics.monitor;

/**
 * One reported value or timing of a named feature; m_type decides how m_value and m_timeStamp are
 * read.
 */
class FeatureValue {
    static final int FEATUREVALUE_VALUE = 0;
    static final int FEATUREVALUE_TIMING = 1;

    // m_name is the name of the featureValue
    private String m_name;
    // m_type is FEATUREVALUE_VALUE or FEATUREVALUE_TIMING
    private int m_type;

    // m_value is value in case of FEATUREVALUE_VALUE
    // m_value is the length in case of FEATUREVALUE_TIMING
    private long m_value;

    // if FEATUREVALUE_VALUE, m_timeStamp represents the time the value was reported
    // if FEATUREVALUE_TIMING, m_timeStamp represents the time the timing was started
    private TimeSpan m_timeStamp;

    FeatureValue(String name, int type, long value, TimeSpan timeStamp) {
        this.m_name = name;
        this.m_type = type;
        this.m_value = value;
        this.m_timeStamp = timeStamp;
    }

    FeatureValue Copy() {
        return new FeatureValue(getName(), getType(), getValue(), getTimeStamp());
    }

    /**
     * Assumes both names are non-null.
     */
    boolean Equals(FeatureValue other) {
        return other != null && other.getTimeStamp().Equals(getTimeStamp()) && other.getValue() == getValue() && other.getType() == getType() && other.getName().equals(getName());
    }

    String getName() {
        return m_name;
    }

    TimeSpan getTimeStamp() {
        return m_timeStamp;
    }

    int getType() {
        return m_type;
    }

    long getValue() {
        return m_value;
    }
}
