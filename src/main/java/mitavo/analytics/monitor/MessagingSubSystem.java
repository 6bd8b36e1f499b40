/*
 * Takes each payload through checks against the policy before handing it to the sender:
 * transmission blocking first, then the day's bandwidth, then the choice of server address. A
 * reply that arrives is parsed by the receiver. When the result asks for a resend, the same
 * payload goes through every check again, up to the policy's attempt limit. The policy's bandwidth
 * count and date are shared state that each send changes.
 */
package mitavo.analytics.monitor;

import java.net.URI;
import java.util.Calendar;

/**
 * Applies the policy to each payload before it goes out (transmission blocking, the day's
 * bandwidth, the server's alternative address) and follows the server's redirects.
 */
class MessagingSubSystem implements IMessagingSubSystem {
    private final IMessageReceiver m_receiver;
    private final IMessageSender m_sender;
    private final MonitorPolicy m_policy;
    private final URI m_serverUri;
    private final ILogAnalyticsMonitor m_log;

    MessagingSubSystem(IMessageReceiver receiver, IMessageSender sender, MonitorPolicy policy, URI serverUri,
            ILogAnalyticsMonitor log) {
        m_receiver = Guard.isNotNull(receiver, "receiver");
        m_sender = Guard.isNotNull(sender, "sender");
        m_policy = Guard.isNotNull(policy, "policy");
        m_serverUri = Guard.isNotNull(serverUri, "serverUri");
        m_log = Guard.isNotNull(log, "log");
    }

    private static SendMessageResult Failure(String message) {
        SendMessageResult result = new SendMessageResult();
        result.Result = SendResult.Failure;
        result.Message = message;
        return result;
    }

    /**
     * Adds the payload to the day's count, or returns false when it would pass the day's limit;
     * a new day starts again at 0.
     */
    private boolean TryUseBandwidth(MessagePayload message) {
        // The day's count and its date live in the policy's info, so they persist wherever the
        // policy is saved.
        MonitorInfo info = m_policy.Info;
        Calendar today = Timing.Now();
        if (!TimeConverter.IsSameDate(info.BandwidthUtilizationDate, today)) {
            info.BandwidthUtilization = 0;
            info.BandwidthUtilizationDate = today;
        }

        // Rounds up to whole KB: 1500 bytes gives (1500 + 1023) / 1024 = 2, 1024 bytes gives 1,
        // and an empty payload gives 0.
        long sizeInKB = (message.Data.length + 1023) / 1024;
        // With a limit of 100 KB and 99 used, a 2 KB payload makes 101, so it is refused and the
        // count stays at 99.
        if (info.BandwidthUtilization + sizeInKB > m_policy.SettingsRestrictions.MaxBandwidthUsagePerDayInKB.Value()) {
            return false;
        }

        // The KB are counted before sending, so a send that later fails, and each resend, still
        // uses the day's allowance.
        info.BandwidthUtilization += sizeInKB;
        return true;
    }

    /**
     * attempt counts sends of this payload, starting at 1.
     */
    private void Send(final MessagePayload message, final ICallback<SendMessageResult> callback, final int attempt) {
        if (m_policy.TransmissionBlocking.IsBlocking(Timing.Uptime())) {
            callback.Callback(Failure("Transmission is blocked: " + m_policy.TransmissionBlocking.GetBlockingDescription()));
            return;
        }

        if (!TryUseBandwidth(message)) {
            callback.Callback(Failure(String.format("The daily bandwidth limit of %d KB would be passed",
                    m_policy.SettingsRestrictions.MaxBandwidthUsagePerDayInKB.Value())));
            return;
        }

        // Read again on each attempt, so an alternative address set in the policy before a resend
        // is used by that resend.
        URI server = m_policy.Info.AlternativeUri != null ? m_policy.Info.AlternativeUri : m_serverUri;
        URI destination = URI.create(server.toString() + message.Content.BuildQueryString());

        m_sender.SendMessage(destination, message, new ICallback<MessageResponse>() {
            @Override
            public void Callback(MessageResponse response) {
                if (!response.ResponseReceived) {
                    callback.Callback(Failure(response.ErrorMessage));
                    return;
                }

                SendMessageResult result = m_receiver.ParseResponse(response);
                // With a limit of 3, attempts 1 and 2 may resend; the result of attempt 3 is
                // passed on even if it asks for a resend.
                if (result.ShouldResend && attempt < m_policy.SettingsRestrictions.MaxMessageAttempts.Value()) {
                    m_log.logMessage("Server redirected the message; sending it again");
                    Send(message, callback, attempt + 1);
                } else {
                    callback.Callback(result);
                }
            }
        });
    }

    @Override
    public void Dispose() {
        // Only the sender holds resources to release.
        m_sender.Dispose();
    }

    @Override
    public void SendMessage(MessagePayload message, ICallback<SendMessageResult> callback) {
        Send(message, callback, 1);
    }
}
