/*
 * Collects every error and message line in one list, and Contains reports whether any line
 * includes a given text. All access synchronizes on the log, so logging threads and the test don't
 * interleave.
 */
package mitavo.analytics.monitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what the monitor logs, errors and messages alike.
 */
class TestLog implements ILogAnalyticsMonitor {
    final List<String> Lines = new ArrayList<String>();

    @Override
    public synchronized void logError(String message) {
        Lines.add(message);
    }

    @Override
    public synchronized void logMessage(String message) {
        Lines.add(message);
    }

    synchronized boolean Contains(String text) {
        for (String line : Lines) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
