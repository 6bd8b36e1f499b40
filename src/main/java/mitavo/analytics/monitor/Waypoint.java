package mitavo.analytics.monitor;

/**
 * A named point of a flow; the id stands for it in the transitions and goals that are sent.
 */
class Waypoint {
    final String Name;
    final int ID;

    Waypoint(String name, int id) {
        Name = name;
        ID = id;
    }

    /**
     * Both ID and name must match; a null other is never equal.
     */
    boolean Equals(Waypoint other) {
        return other != null && ID == other.ID && Name.equals(other.Name);
    }
}
