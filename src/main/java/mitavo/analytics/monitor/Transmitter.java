/*
 * Builds a statistics message from the data and the monitor policy, hands it to the messaging
 * subsystem, and relays the outcome to the caller's callback. On success it records the sent
 * statistics version as synced and marks OS info as sent, updating policy state under a lock. A
 * positive timeout makes Send block until the reply arrives or the timeout lapses; otherwise it
 * returns right after handing off the message.
 */
package mitavo.analytics.monitor;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

class Transmitter implements ITransmitter {
    private final Object m_lock = new Object();
    private final IMessagingSubSystem m_messagingSubSystem;
    private final IMessageFactory m_messageFactory;
    private final ILogAnalyticsMonitor m_log;
    private final MonitorPolicy m_monitorPolicy;

    Transmitter(IMessagingSubSystem messagingSubSystem, IMessageFactory messageFactory, ILogAnalyticsMonitor log,
            MonitorPolicy monitorPolicy) {
        m_messagingSubSystem = messagingSubSystem;
        m_messageFactory = messageFactory;
        m_log = log;
        m_monitorPolicy = monitorPolicy;
    }

    @Override
    public void Dispose() {
        m_messagingSubSystem.Dispose();
    }

    @Override
    public void Send(final StatisticsData statisticsToSend, int millisecondTimeout,
            final ICallback<SendResult> callback) {
        MessagePayload payload = m_messageFactory.BuildStatisticsMessage(new MessageContext(statisticsToSend,
                m_monitorPolicy));
        // No message could be built, so the caller hears Failure at once and nothing is sent.
        if (payload == null) {
            callback.Callback(SendResult.Failure);
        } else {
            // A semaphore with zero permits works whether the reply releases before or after the
            // wait starts: if SendMessage calls back synchronously, the permit is already there
            // and tryAcquire returns at once.
            final Semaphore evt = millisecondTimeout > 0 ? new Semaphore(0) : null;
            m_messagingSubSystem.SendMessage(payload, new ICallback<SendMessageResult>() {
                @Override
                public void Callback(SendMessageResult result) {
                    SendResult sendResult = result.Result;
                    try {
                        synchronized (m_lock) {
                            switch (result.Result) {
                                case Success:
                                    // The message was sent successfully, so the sent data version
                                    // is now the synced version
                                    m_monitorPolicy.RuntimeStatus.SyncedVersion = statisticsToSend.Statistics.Version;
                                    m_monitorPolicy.RuntimeStatus.HasSentOSInfo = true;
                                    break;
                                case Failure:
                                    // Intentionally empty
                                    break;
                                default:
                                    m_log.logError("Failed to determine the SendResult status: " + result.Result);
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        m_log.logError("Error while receiving statistics reply. Exception message is "
                                + e.getMessage());
                    } finally {
                        // Runs in finally so the caller is notified even when updating the policy
                        // throws; it receives the subsystem's own result.
                        callback.Callback(sendResult);
                        if (result.Result == SendResult.Success) {
                            m_log.logMessage("Statistics was sent successfully");
                        } else {
                            m_log.logMessage("Statistics failed to be sent: " + result.Message);
                        }

                        if (evt != null) {
                            evt.release();
                        }
                    }
                }
            });

            if (millisecondTimeout > 0) {
                if (evt != null)
                    try {
                        // Returns when the reply releases the permit or the timeout lapses, and an
                        // interrupt ends the wait early; in each case Send returns with no result
                        // of its own.
                        evt.tryAcquire((long) millisecondTimeout, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
            }
        }

    }
}
