package mitavo.analytics.monitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * One background daemon thread with at most one pending timeout; the callbacks run on that
 * thread.
 */
class ThreadPoolTimer implements ITimer {
    /**
     * Copy-on-write, so callbacks can be added while a timeout runs them; a run sees the list as
     * it was when it began.
     */
    private final List<ITimeout> m_callbacks = new CopyOnWriteArrayList<ITimeout>();
    private final ScheduledExecutorService m_executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "AnalyticsMonitor timer");
            // The app's exit is not held up by the monitor.
            thread.setDaemon(true);
            return thread;
        }
    });
    private ScheduledFuture<?> m_pending;

    @Override
    public void AddTimeoutCallback(ITimeout val) {
        m_callbacks.add(val);
    }

    /**
     * Replaces the pending timeout, if any.
     */
    @Override
    public synchronized void SetTimeout(TimeSpan timeout) {
        if (m_pending != null) {
            // cancel(false) stops a timeout not yet started but lets a running one finish.
            m_pending.cancel(false);
        }
        m_pending = m_executor.schedule(new Runnable() {
            @Override
            public void run() {
                for (ITimeout callback : m_callbacks) {
                    // Every registered callback runs on each timeout, in the order added.
                    callback.Elapsed();
                }
            }
        }, timeout.getMilliSeconds(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void Dispose() {
        // Pending timeouts are dropped and a running callback gets an interrupt.
        m_executor.shutdownNow();
    }
}
