package mitavo.analytics.monitor;

/**
 * Turns the server's reply into the result of a send, applying what the reply asks for.
 */
interface IMessageReceiver {
    /**
     * Called only for received replies; ShouldResend asks for another attempt.
     */
    SendMessageResult ParseResponse(MessageResponse response);
}
