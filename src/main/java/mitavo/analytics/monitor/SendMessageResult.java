package mitavo.analytics.monitor;

// Result of message sending
class SendMessageResult
{
    /**
     * Outcome of the send attempt.
     */
    SendResult Result;

    // just a custom message from the request or the error reason
    String Message; 

    // should we try to send the message again
    boolean ShouldResend;
}
