/*
 * Ends a named feature timing once, reporting either a stop or a cancel to the monitor. Whichever
 * of Cancel and Complete runs first wins, and later calls do nothing.
 */
package mitavo.analytics.monitor;

public class TimingScope {
    private boolean m_scopeEnded;
    private final Object m_lock = new Object();

    private final String m_featureName;

    private final IAnalyticsMonitor m_monitor;

    TimingScope(String featureName, IAnalyticsMonitor monitor) {
        m_featureName = featureName;
        m_monitor = monitor;
    }

    /**
     * Cancels the scope. This means that the <code>TimingScope</code> wasn't terminated with success and should not be
     * reported.
     */
    public void Cancel() {
        if (!m_scopeEnded) {
            synchronized (m_lock) {
                // Rechecked under the lock so two threads that both pass the unlocked check cannot
                // both report.
                if (m_scopeEnded) {
                    return;
                }
                m_scopeEnded = true;
            }

            // Reported outside the lock; with no monitor the scope is only marked ended.
            if (m_monitor != null) {
                m_monitor.trackFeatureCancel(m_featureName);
            }
        }
    }

    /** Completes the timing scope */
    public void Complete() {
        if (!m_scopeEnded) {
            synchronized (m_lock) {
                if (m_scopeEnded) {
                    return;
                }
                m_scopeEnded = true;
            }

            if (m_monitor != null) {
                m_monitor.trackFeatureStop(m_featureName);
            }
        }
    }

    public String getFeatureName() {
        return m_featureName;
    }
}
