package mitavo.analytics.monitor;

/// <summary>
///  The <see cref="MonitorCoordinator"/> class is responsible for sending its data at the right interval or when it received a signal to send data faster.
/// </summary>
class MonitorCoordinator implements IMonitorCoordinator
{   
    /**
     * 86400 seconds is 24 hours. It caps the retry back-off.
     */
    private static final TimeSpan s_24Hours = TimeSpan.FromSeconds(86400);

    private final ITransmitter m_transmitter;
    private final IStatisticsContainer m_statisticsContainer;
    private final ILogAnalyticsMonitor m_log;
    private final MonitorPolicy m_policy;

    private boolean m_isStarted;
    private boolean m_sendHasBeenQueued;
    private boolean m_isSending;
    private boolean m_dataReceived;
    private ConnectivityStatus m_status;
    private int m_retryCount;

    private TimeSpan m_uptimeForLastSave;
    private TimeSpan m_uptimeForLastSend;
    private TimeSpan m_uptimeForNextAutoSave;
    private TimeSpan m_uptimeForNextSend;

    private final Object m_lock = new Object();

    private final ITimer m_timer;

    /**
     * New-data signals from the container lead to ScheduleSend, and timer ticks lead to
     * TimerElapsed. Both do nothing until Start has set m_isStarted.
     */
    MonitorCoordinator(final IStatisticsContainer statisticsContainer,
            final ITimer timer,
            final ITransmitter transmitter,
            final ILogAnalyticsMonitor log,
            final MonitorPolicy policy)
    {
        m_statisticsContainer = statisticsContainer;
        m_timer = timer;
        m_transmitter = transmitter;
        m_log = log;
        m_policy = policy;

        m_status = ConnectivityStatus.Unknown;

        m_statisticsContainer.RegisterNewDataAvailableCallback(new ICallback<IStatisticsContainer>()
        {
            @Override
            public void Callback(IStatisticsContainer param)
            {
                ScheduleSend();
            }
        });

        m_timer.AddTimeoutCallback(new ITimeout()
        {
            @Override
            public void Elapsed()
            {
                TimerElapsed();
            }
        });
    }

    /**
     * The state checks and flag updates happen under the lock, but the transmission itself runs
     * after the lock is released. When force is true, a send already in progress does not stop
     * this one. The timeout is handed to the transmitter unchanged.
     */
    private void PerformSend(boolean force, int timeout)
    {
        // Scope for the lock
        {
            synchronized (m_lock)
            {
                // A negative version means the container is not ready yet. The method returns
                // without touching m_sendHasBeenQueued, so a queued send stays queued.
                int ver = m_statisticsContainer.GetStatisticsVersion();

                // Not yet initialized..
                if (ver < 0)
                {
                    return;
                }

                TimeSpan now = Timing.Uptime();

                if (!force && m_isSending)
                {
                    // A send is in progress at the moment.
                    // Just remember that we do have data to send.
                    m_sendHasBeenQueued = true;
                    return;
                }

                // If the version is not newer than the last synced one, there is nothing new to
                // send, so any queued send is dropped.
                if (ver <= m_policy.RuntimeStatus.SyncedVersion)
                {
                    // Nothing changed since last send? Cancel all.
                    m_sendHasBeenQueued = false;
                    return;
                }

                // Saving first means the stored state matches what is about to be sent.
                PerformSave();

                m_sendHasBeenQueued = false;

                // Marks that a send is in progress
                m_isSending = true;

                m_uptimeForLastSend = now;
            }
        }

        // This runs outside the lock, so ScheduleSend and the timer are not held up while the data
        // is transmitted.
        final StatisticsData sendingStatistics = m_statisticsContainer.GetStatisticsToSend();

        m_transmitter.Send(sendingStatistics, timeout, new ICallback<SendResult>()
        {
            @Override
            public void Callback(SendResult sendResult)
            {
                // On success the sent data is registered, saved and the retry count reset. On
                // failure the send is queued again and the retry count grows. Any other result
                // only clears m_isSending. In every case the timer is armed again.
                synchronized (m_lock)
                {
                    try
                    {
                        // Inform the container that the data has been sent successfully
                        if (sendResult == SendResult.Success)
                        {
                            m_statisticsContainer.RegisterStatisticsSend(sendingStatistics);
                            PerformSave();
                            m_status = ConnectivityStatus.Connected;
                            m_retryCount = 0;
                        }
                        else if (sendResult == SendResult.Failure)
                        {
                            m_sendHasBeenQueued = true;
                            m_status = ConnectivityStatus.Disconnected;
                            m_retryCount++;
                        }
                    }
                    catch (Exception e)
                    {
                        m_log.logError("Failure to handle Send callback: " + e.getMessage());
                    }
                    finally
                    {
                        m_isSending = false;
                        SetupTimer(Timing.Uptime());
                    }
                }
            }
        });
    }

    /**
     * The next tick is the earlier of the send deadline and the auto-save deadline. Each wait is
     * at least 100 ms.
     */
    private void SetupTimer(TimeSpan now)
    {
        TimeSpan saveInterval = m_policy.RuntimeStatus.StorageSaveIntervalTimeSpan;

        final TimeSpan minimum = TimeSpan.FromMilliseconds(100);
        
        // Check if there is anything to send. If not, the next send
        // is scheduled AutoSendInterval after the last send.
        synchronized (m_lock)
        {
            if (m_sendHasBeenQueued)
            {
                // When the status is not Disconnected, a queued send is due now.
                if (m_status != ConnectivityStatus.Disconnected)
                {
                    m_uptimeForNextSend = now;
                }
                else
                {
                    // The back-off grows with the square of the retry count. With an interval of
                    // 60000 ms and 3 retries, the wait is 60000 * 9 = 540000 ms after the last
                    // send, and it never exceeds 24 hours.
                    double retryInterval = m_policy.SettingsRestrictions.RetrySendInterval.Value() * (m_retryCount * m_retryCount);
                    // Limit the retry interval to a maximum of 24 hours
                    retryInterval = Math.min(retryInterval, s_24Hours.getMilliSeconds());
                    m_uptimeForNextSend = m_uptimeForLastSend.Add(TimeSpan.FromMilliseconds((long)retryInterval));
                }
            }
            else
            {
                // With nothing queued, the next send is due AutoSendInterval after the last send.
                m_uptimeForNextSend = m_uptimeForLastSend.Add(TimeSpan.FromMilliseconds(m_policy.SettingsRestrictions.AutoSendInterval.Value()));
            }

            // Schedule another TICK...
            m_uptimeForNextAutoSave = m_uptimeForLastSave.Add(saveInterval);

            TimeSpan waitForSend = m_uptimeForNextSend.Subtract(now);

            // A deadline that has already passed gives a 100 ms wait, so the timer is never set to
            // zero or a negative value.
            if (waitForSend.IsLessThanOrEqual(TimeSpan.Zero))
            {
                waitForSend = minimum;
            }

            TimeSpan waitForSave = m_uptimeForNextAutoSave.Subtract(now);

            if (waitForSave.IsLessThanOrEqual(TimeSpan.Zero))
            {
                waitForSave = minimum;
            }

            TimeSpan nextTick = waitForSave; 

            if (nextTick.IsGreaterThan(waitForSend))
            {
                nextTick = waitForSend;
            }

            m_timer.SetTimeout(nextTick);
        }
    }

    /**
     * The decisions are taken under the lock, but saving and sending run after it is released. The
     * timer is always armed again afterwards.
     */
    private void TimerElapsed()
    {
        TimeSpan now = Timing.Uptime();

        boolean doSend = false;
        boolean doSave = false;

        // This makes sure that the state cannot change while
        // we in this section of the timer
        synchronized (m_lock)
        {
            if (!m_isStarted)
            {
                return;
            }
            doSave = now.IsGreaterThanOrEqual(m_uptimeForNextAutoSave);

            // A send happens only if new data has arrived since Start.
            doSend = m_dataReceived && now.IsGreaterThanOrEqual(m_uptimeForNextSend);
        }

        if (doSave)
        {
            PerformSave();
        }

        if (doSend)
        {
            PerformSend();
        }

        // Always schedule the next auto save and send
        SetupTimer(Timing.Uptime());
    }

    @Override
    public void Dispose()
    {
        m_timer.Dispose();
        m_transmitter.Dispose();
    }

    protected void PerformSave()
    {
        m_uptimeForLastSave = Timing.Uptime();
        m_statisticsContainer.Save();
    }

    protected void PerformSend()
    {
        PerformSend(false, 0);
    }

    /**
     * Only the first new-data signal arms the timer. While a send is in progress, its callback
     * arms the timer instead.
     */
    protected void ScheduleSend()
    {
        synchronized (m_lock)
        {
            if (!m_isStarted)
            {
                return;
            }

            // Remember that we've received new data. 
            m_dataReceived = true;

            if (!m_sendHasBeenQueued)
            {
                m_sendHasBeenQueued = true;

                if (!m_isSending)
                {
                    // We need to schedule a new timer then, to ensure that
                    // the data added to the stats container is sent.
                    SetupTimer(Timing.Uptime());
                }
            }
        }
    }

    /**
     * Start resets all send state, but it does not arm the timer. The first new-data signal does
     * that.
     */
    @Override
    public void Start()
    {
        m_isStarted = true;
        m_dataReceived = false;
        m_isSending = false;
        m_sendHasBeenQueued = false;
        m_status = ConnectivityStatus.Unknown;
        m_retryCount = 0;
        m_uptimeForLastSend = Timing.Uptime();
        m_uptimeForLastSave = Timing.Uptime();
        m_statisticsContainer.StartSession();
    }

    @Override
    public void Stop(int timeout)
    {
        // This is cleared first, so data and timer callbacks that arrive during shutdown are
        // ignored.
        m_isStarted = false;
        m_dataReceived = false;
        m_statisticsContainer.EndSession();

        // Without AutoSync, the data is only saved locally.
        if (m_policy.RuntimeStatus.AutoSync)
        {
            // Force the send, even if another send is in progress,
            // so the last data is transmitted.
            PerformSend(true, timeout);
        }
        else
        {
            PerformSave();
        }
    }

    @Override
    public ConnectivityStatus getStatus()
    {
        return m_status;
    }

}
