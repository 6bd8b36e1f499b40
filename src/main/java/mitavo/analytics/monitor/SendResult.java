package mitavo.analytics.monitor;

/**
 * Outcome of sending statistics to the server.
 */
enum SendResult {
    Success,
    /**
     * A blocked send, the bandwidth limit and an unreachable server all give Failure.
     */
    Failure
}
