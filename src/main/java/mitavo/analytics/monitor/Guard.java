package mitavo.analytics.monitor;

/**
 * Argument checks for constructors.
 */
class Guard {
    /**
     * Returns the value, so a field can be assigned in the same statement.
     */
    static <T> T isNotNull(T value, String name) {
        // A failed check always throws, so a null never reaches a field.
        if (value == null) {
            throw new IllegalArgumentException(name + " cannot be null");
        }
        return value;
    }
}
