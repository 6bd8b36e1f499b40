package mitavo.analytics.monitor;

/**
 * Receives the outcome of an asynchronous operation.
 */
interface ICallback<T> {
    /**
     * MessageSender calls this once per send, on its own thread.
     */
    void Callback(T param);
}
