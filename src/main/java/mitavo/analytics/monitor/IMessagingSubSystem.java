/*
 * Sends a payload and reports the send result through a callback, without a destination argument.
 */
package mitavo.analytics.monitor;

interface IMessagingSubSystem {
    void Dispose();
    void SendMessage(MessagePayload message, ICallback<SendMessageResult> callback);
}
