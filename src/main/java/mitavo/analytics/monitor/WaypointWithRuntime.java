package mitavo.analytics.monitor;

/**
 * A waypoint together with a time: when it was reached, or the time spent before the next one.
 */
class WaypointWithRuntime {
    final Waypoint Waypoint;
    final TimeSpan Runtime;

    /**
     * Whether Runtime is the time reached or the time spent depends on the caller.
     */
    WaypointWithRuntime(Waypoint waypoint, TimeSpan runtime) {
        Waypoint = waypoint;
        Runtime = runtime;
    }
}
