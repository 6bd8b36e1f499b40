/*
 * Instead of discarding entries, forwards each error and message to listeners kept in one static
 * list shared by all instances, calling them in registration order.
 */
package mitavo.analytics.monitor;

import java.util.ArrayList;
import java.util.List;

class VoidLog implements ILogAnalyticsMonitor {
	private static List<ILogAnalyticsMonitorListener> s_eventListenerList = new ArrayList<ILogAnalyticsMonitorListener>();

	protected static void addLogAnalyticsMonitorListener(
			ILogAnalyticsMonitorListener listener) {
		// Adding a listener already present, as judged by equals, is ignored, so each listener
		// hears an entry once.
		if (!s_eventListenerList.contains(listener))
			s_eventListenerList.add(listener);
	}

	private static void raiseError(String message) {
		for (ILogAnalyticsMonitorListener logListener : s_eventListenerList)
			logListener.error(new LogAnalyticsMonitorEventArgs(message));
	}

	private static void raiseMessage(String message) {
		for (ILogAnalyticsMonitorListener logListener : s_eventListenerList)
			logListener.message(new LogAnalyticsMonitorEventArgs(message));
	}

	protected static void removeLogAnalyticsMonitorListener(
			ILogAnalyticsMonitorListener listener) {
		s_eventListenerList.remove(listener);
	}

	@Override
	public void logError(String message) {
		raiseError(message);
	}

	@Override
	public void logMessage(String message) {
		raiseMessage(message);
	}
}
