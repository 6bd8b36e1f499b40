/*
 * Sends a payload to a given URI and reports the response through a callback.
 */
package mitavo.analytics.monitor;

import java.net.URI;

interface IMessageSender {
    void Dispose();
    void SendMessage(URI destination, MessagePayload message, ICallback<MessageResponse> callback);
}
