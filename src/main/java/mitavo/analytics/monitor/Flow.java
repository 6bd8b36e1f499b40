/*
 * Tracks the path a user takes through one named flow and the goals reached along it. Each
 * AddWayPoint call counts a move from the previous waypoint to the named one. It also adds the
 * elapsed milliseconds to a FlowTransition keyed by both names, and pushes the waypoint with its
 * absolute runtime onto a queue of recent steps. AddGoal turns that queue into per-step durations.
 * Copy takes a snapshot for sending, and SubtractCopy then marks the snapshot's counts as synced
 * and drops the goals it carried. Reset starts a new path without clearing the counts.
 */
package mitavo.analytics.monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class Flow {
    /**
     * Static, so waypoint ids are unique across every Flow in the process; incrementAndGet makes
     * the first id 1.
     */
    private static AtomicInteger s_waypointIds = new AtomicInteger(0);
    public String FlowName;
    HashMap<String, Waypoint> Waypoints;
    HashMap<String, FlowTransition> Transitions;
    ArrayList<TrackedGoal> Goals;
    private CircularQueue<WaypointWithRuntime> m_waypointQueue;
    private TimeSpan m_lastWaypointTime = TimeSpan.Zero;
    private Waypoint m_lastWaypoint;
    private SettingsRestrictions m_restrictions;

    public Flow(String flowName, TimeSpan lastWaypointTime) {
        this(flowName, lastWaypointTime, null);
    }

    public Flow(String flowName, TimeSpan lastWaypointTime,
            SettingsRestrictions restrictions) {
        FlowName = flowName;
        m_lastWaypointTime = lastWaypointTime;
        m_restrictions = restrictions;

        Transitions = new HashMap<String, FlowTransition>();
        Waypoints = new HashMap<String, Waypoint>();
        Goals = new ArrayList<TrackedGoal>();
        // Queue capacity is 5 when no restrictions are given, otherwise MaxFlowQueueLength.
        m_waypointQueue = new CircularQueue<WaypointWithRuntime>(
                restrictions == null ? 5 : restrictions.MaxFlowQueueLength
                        .Value());
    }

    /**
     * Joins both names with an underscore and turns a null side into an empty name, so the start
     * waypoint "" followed by "Login" gives "_Login".
     */
    static String GetTransitionKey(Waypoint w1, Waypoint w2) {
        return String.format("%s_%s", w1 == null ? "" : w1.Name,
                w2 == null ? "" : w2.Name);
    }

    /**
     * Sizes must match and each key must map to an equal transition; a key missing from the other
     * map yields null, and FlowTransition.Equals returns false for null.
     */
    private boolean Matches(HashMap<String, FlowTransition> transitions) {
        if (Transitions.size() != transitions.size()) {
            return false;
        }

        for (String key : Transitions.keySet()) {
            FlowTransition second = transitions.get(key);
            if (!Transitions.get(key).Equals(second)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Goals are recorded only when restrictions exist, the queue is not empty and MaxGoalsInFlow
     * is not yet reached; with no restrictions nothing is added.
     */
    void AddGoal(String name, TimeSpan runtime) {
        ArrayList<WaypointWithRuntime> wayPointsWithRuntime = new ArrayList<WaypointWithRuntime>();

        List<WaypointWithRuntime> wayPointsWithDeltaRuntime = m_waypointQueue
                .Enumerate();

        TimeSpan previousRuntime = runtime;
        for (int i = 0; i < wayPointsWithDeltaRuntime.size(); i++) {
            WaypointWithRuntime wp = wayPointsWithDeltaRuntime.get(i);
            // Each step's duration is the later runtime minus this entry's runtime, clamped at
            // zero. For a goal at 10s and entries enumerated as 8s then 5s, this gives 2s then 3s.
            long deltaTicks = previousRuntime.getTicks() - wp.Runtime.getTicks();
            wayPointsWithRuntime.add(new WaypointWithRuntime(wp.Waypoint,
                    TimeSpan.FromTicks(Math.max(0L, deltaTicks))));
            previousRuntime = wp.Runtime;
        }

        if (wayPointsWithRuntime.size() > 0
                && m_restrictions != null
                && Goals.size() < m_restrictions.MaxGoalsInFlow.Value()) {
            Goals.add(new TrackedGoal(name, wayPointsWithRuntime
                    .toArray(new WaypointWithRuntime[wayPointsWithRuntime
                            .size()])));
        }
    }

    void AddWayPoint(String name, TimeSpan runtime) {

        // Lazily reuses or creates the start waypoint "", so the first waypoint after construction
        // or Reset is counted as a move out of the start.
        if (m_lastWaypoint == null) {
            m_lastWaypoint = Waypoints.get("");
            if (m_lastWaypoint == null) {
                m_lastWaypoint = new Waypoint("", s_waypointIds
                        .incrementAndGet());
                Waypoints.put(m_lastWaypoint.Name, m_lastWaypoint);
            }
        }

        Waypoint w = Waypoints.get(name);
        if (w == null) {
            w = new Waypoint(name, s_waypointIds.incrementAndGet());
            Waypoints.put(name, w);
        }

        String transitionKey = GetTransitionKey(m_lastWaypoint, w);
        FlowTransition transition = Transitions.get(transitionKey);

        // Only new transitions are refused once MaxTransitionsInFlow is reached; existing ones
        // keep counting. A refused move still updates the last waypoint and the queue.
        if (transition == null
                && (m_restrictions == null || Transitions.size() < m_restrictions.MaxTransitionsInFlow
                        .Value())) {
            transition = new FlowTransition(m_lastWaypoint, w);
            Transitions.put(transitionKey, transition);
        }

        // Negative gaps are clamped, so a last time of 1500 ms and a runtime of 1200 ms count as 0
        // ms.
        TimeSpan deltaRuntime = TimeSpan.FromMilliseconds(Math.max(0L, runtime
                .Subtract(m_lastWaypointTime).getMilliSeconds()));
        m_lastWaypoint = w;
        m_lastWaypointTime = runtime;

        if (transition != null) {
            transition.AddTransition(deltaRuntime);
        }

        // The queue holds absolute runtimes, and AddGoal derives the durations from them.
        m_waypointQueue.Add(new WaypointWithRuntime(w, runtime));
    }

    /**
     * The copy has no restrictions, so it uses the default queue size and never records goals. Its
     * waypoint map and queue start empty. Transitions are copied one by one, while the goal
     * objects are shared.
     */
    Flow Copy() {
        Flow copy = new Flow(FlowName, m_lastWaypointTime);
        copy.m_lastWaypoint = m_lastWaypoint;

        for (String key : Transitions.keySet()) {
            FlowTransition value = Transitions.get(key);
            copy.Transitions.put(key, value.Copy());
        }

        for (TrackedGoal goal : Goals) {
            copy.Goals.add(goal);
        }

        return copy;
    }

    /**
     * Compares only the name and the transitions; waypoints and goals are ignored.
     */
    boolean Equals(Flow other) {
        if (other != null && other.FlowName.equals(FlowName)) {
            return Matches(other.Transitions);
        } else {
            return false;
        }
    }

    /**
     * True when every transition's total equals its synced count, and also true when there are no
     * transitions.
     */
    boolean IsSynced() {
        for (FlowTransition transition : Transitions.values()) {
            if (!transition.Synced()) {
                return false;
            }
        }
        return true;
    }

    void Reset(TimeSpan runtime) {
        m_lastWaypoint = null;
        m_lastWaypointTime = runtime;
        m_waypointQueue.Reset();
    }

    /**
     * Sets the synced count to the snapshot's total, so moves counted after the snapshot stay
     * unsynced. The snapshot from Copy holds these same goal objects, which lets the removals find
     * them.
     */
    void SubtractCopy(Flow flowSent) {
        for (String key : flowSent.Transitions.keySet()) {
            if (Transitions.containsKey(key)) {
                Transitions.get(key).TransitionsSynced = flowSent.Transitions
                        .get(key).TotalTransitions;
            }
        }
        for (TrackedGoal goal : flowSent.Goals) {
            Goals.remove(goal);
        }
    }
}
