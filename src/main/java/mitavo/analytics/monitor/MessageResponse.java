/*
 * Holds a server reply's text, an error message, and whether a reply arrived; the one-argument
 * constructor marks it received.
 */
package mitavo.analytics.monitor;

class MessageResponse {
    String ResponsePayload;
    String ErrorMessage;
    boolean ResponseReceived;

    MessageResponse()
    {
    }

    MessageResponse(String responsePayload)
    {
        ResponsePayload = responsePayload;
        ErrorMessage = null;
        ResponseReceived = true;
    }
}
