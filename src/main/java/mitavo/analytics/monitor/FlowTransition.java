/*
 * Counts the moves between one ordered pair of waypoints and their summed duration in
 * milliseconds. It also stores how many of those moves have already been synced; Synced compares
 * the two counts.
 */
package mitavo.analytics.monitor;

class FlowTransition {
    Waypoint LastWayPoint;
    Waypoint ThisWayPoint;
    int TotalTransitions;
    long TotalTransitionTimeInMilliseconds;
    /**
     * Set by Flow.SubtractCopy to the total that was sent; Synced is true once it equals
     * TotalTransitions.
     */
    int TransitionsSynced;

    public FlowTransition(Waypoint lastWayPoint, Waypoint thisWayPoint) {
        this.LastWayPoint = lastWayPoint;
        this.ThisWayPoint = thisWayPoint;
    }

    public FlowTransition(Waypoint lastWayPoint, Waypoint thisWayPoint,
            int totalTransitions, int transitionsSynced,
            long totalTransitionTimeInMilliseconds) {
        this(lastWayPoint, thisWayPoint);
        TotalTransitions = totalTransitions;
        TransitionsSynced = transitionsSynced;
        TotalTransitionTimeInMilliseconds = totalTransitionTimeInMilliseconds;
    }

    public void AddTransition(TimeSpan runtime) {
        TotalTransitions += 1;
        TotalTransitionTimeInMilliseconds += runtime.getMilliSeconds();
    }

    /**
     * Copies the counters by value but shares the waypoint objects.
     */
    FlowTransition Copy() {
        return new FlowTransition(LastWayPoint, ThisWayPoint,
                TotalTransitions, TransitionsSynced,
                TotalTransitionTimeInMilliseconds);
    }

    /**
     * Also compares the sync count, so two transitions with equal totals but different sync
     * progress are not equal.
     */
    boolean Equals(FlowTransition other) {
        return other != null
                && LastWayPoint.Equals(other.LastWayPoint)
                && ThisWayPoint.Equals(other.ThisWayPoint)
                && TotalTransitions == other.TotalTransitions
                && TotalTransitionTimeInMilliseconds == other.TotalTransitionTimeInMilliseconds
                && TransitionsSynced == other.TransitionsSynced;
    }

    boolean Synced() {
        return TotalTransitions == TransitionsSynced;
    }
}
