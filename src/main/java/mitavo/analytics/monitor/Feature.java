/*
 * Tracks a feature's hit counts and one open timing interval, where a zero ActiveStartTime means
 * no timing runs. StartTiming opens the interval, and StopTiming returns the elapsed time and
 * closes it.
 */
package mitavo.analytics.monitor;

import java.io.Serializable;

class Feature implements Serializable {
    private static final long serialVersionUID = -8623076961655541225L;
    int SessionHit;
    int SyncedHits;
    /**
     * Zero doubles as "not timing", so StartTiming with a zero timestamp leaves the feature
     * inactive.
     */
    TimeSpan ActiveStartTime;

    public Feature() {
        this.SessionHit = 0;
        this.SyncedHits = 0;
        this.ActiveStartTime = TimeSpan.Zero;
    }

    Feature(int sessionHit) {
        this.SessionHit = sessionHit;
        this.SyncedHits = 0;
        this.ActiveStartTime = TimeSpan.Zero;
    }

    public Feature Copy() {
        Feature other = new Feature();
        other.SessionHit = this.SessionHit;
        other.ActiveStartTime = this.ActiveStartTime;
        other.SyncedHits = this.SyncedHits;
        return other;
    }

    /**
     * SyncedHits takes no part in the comparison although Copy carries it over.
     */
    public boolean Equals(Feature other) {
        return this.SessionHit == other.SessionHit && this.ActiveStartTime.Equals(other.ActiveStartTime);
    }

    public boolean IsActive() {
        return !this.ActiveStartTime.IsZero();
    }

    /**
     * A start while already active is ignored, keeping the earlier start time.
     */
    void StartTiming(TimeSpan timestamp) {
        if (!this.IsActive()) {
            this.ActiveStartTime = timestamp;
        }

    }

    /**
     * Started at 1000 ms and stopped at 1500 ms, this returns 500 ms and resets to inactive; when
     * inactive it returns zero.
     */
    TimeSpan StopTiming(TimeSpan timestamp) {
        TimeSpan res = TimeSpan.Zero;
        if (this.IsActive()) {
            res = TimeSpan.FromMilliseconds(timestamp.getMilliSeconds() - this.ActiveStartTime.getMilliSeconds());
            this.ActiveStartTime = TimeSpan.Zero;
        }

        return res;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Feature) {
            return Equals((Feature) other);
        } else {
            return false;
        }
    }
}
