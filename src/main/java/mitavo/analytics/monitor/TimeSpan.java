package mitavo.analytics.monitor;

/**
 * Immutable span of time held as whole milliseconds; every operation returns a new instance.
 */
class TimeSpan {
    /** Zero time span */
    final static TimeSpan Zero = new TimeSpan(0);

    /** Returns a new <code>TimeSpan</code> instance representing the number of hours */
    static TimeSpan FromHours(
            int value) {
        // The product is computed in int, so more than about 596 hours overflows before it is
        // widened.
        return FromSeconds(60 * 60 * value);
    }

    /** Returns a new <code>TimeSpan</code> instance representing the number of milliseconds */
    static TimeSpan FromMilliseconds(
            long value) {
        return new TimeSpan(value);
    }

    /** Returns a new <code>TimeSpan</code> instance representing the number of seconds */
    static TimeSpan FromSeconds(
            int value) {
        // 1000 * value is int arithmetic and overflows above about 2147483 seconds.
        return FromMilliseconds(1000 * value);
    }

    /** Returns a new <code>TimeSpan</code> corresponding to the number of ticks */
    static TimeSpan FromTicks(
            long ticks) {
        // Ticks finer than a millisecond are truncated, so 9999 ticks gives a zero span.
        return new TimeSpan(ticks / 10000);
    }

    /** Milliseconds */
    private long m_milliseconds;

    private TimeSpan(long milliseconds) {
        m_milliseconds = milliseconds;
    }

    /** Returns a new <code>TimeSpan</code> instance that represents the sum of this instance and the given TimeSpan */
    public TimeSpan Add(TimeSpan addend) {
        // A null argument throws NullPointerException, unlike the comparison methods, which return
        // false.
        return new TimeSpan(m_milliseconds + addend.m_milliseconds);
    }

    /** Returns true if the two <code>TimeSpan</code>s are equal */
    boolean Equals(TimeSpan that) {
        // A null argument yields false rather than an exception.
        return (that != null &&
        this.m_milliseconds == that.m_milliseconds);
    }

    /** Returns true if this <code>TimeSpan</code> is longer than a second <code>TimeSpan</code> instance */
    boolean IsGreaterThan(TimeSpan that) {
        // Every comparison returns false against null, so IsGreaterThan and IsLessThanOrEqual can
        // both be false.
        return that != null && this.m_milliseconds > that.m_milliseconds;
    }

    /** Returns true if this <code>TimeSpan</code> is longer or equal to another <code>TimeSpan</code> instance */
    boolean IsGreaterThanOrEqual(TimeSpan that) {
        return that != null && this.m_milliseconds >= that.m_milliseconds;
    }

    /** Returns true if this <code>TimeSpan</code> is shorter or equal to another <code>TimeSpan</code> instance */
    boolean IsLessThanOrEqual(TimeSpan that) {
        return that != null && this.m_milliseconds <= that.m_milliseconds;
    }

    /** Returns true if this <code>TimeSpan</code> represents the zero time span */
    boolean IsZero() {
        return m_milliseconds == 0;
    }

    /** Returns the number of milliseconds this <code>TimeSpan</code> represents */
    long getMilliSeconds() {
        return m_milliseconds;
    }

    /** Returns the number of seconds this <code>TimeSpan</code> represents */
    long getSeconds() {
        return m_milliseconds / 1000;
    }

    /**
     * Returns the number of ticks this <code>TimeSpan</code> represents. The number of ticks is milliseconds multiplied by
     * 10000
     */
    long getTicks() {
        // Exact inverse of FromTicks only for tick counts that are multiples of 10000.
        return 10000 * m_milliseconds;
    }

    /** Returns a new <code>TimeSpan</code> instance that represents the difference of this instance and the given TimeSpan */
    public TimeSpan Subtract(TimeSpan subtrahend) {
        return new TimeSpan(m_milliseconds - subtrahend.m_milliseconds);
    }

    /**
     * equals is overridden without hashCode, so equal spans may hash differently.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null &&
                obj instanceof TimeSpan &&
                Equals((TimeSpan) obj);
    }

    /** Returns a textual representation of this <code>TimeSpan</code> */
    @Override
    public String toString() {
        return m_milliseconds + "ms";
    }
}
