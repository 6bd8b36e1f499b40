/*
 * Keeps one process-wide IAnalyticsMonitor behind static methods. create builds it through
 * AnalyticsMonitorFactory under a lock and refuses a second creation. Every other method forwards
 * to the instance when one exists and otherwise does nothing or returns a neutral value: a null
 * status, a TimingScope with no monitor, or 0. close does not clear the instance, so after close,
 * create still throws and calls keep going to the closed monitor.
 */
package mitavo.analytics.monitor;

import android.content.Context;

import java.net.URISyntaxException;
import java.util.Map;
import java.util.UUID;

@Deprecated
public class AnalyticsMonitorFacade {

	/**
	 * Kept only for the error message raised by a second create.
	 */
	private static UUID s_productID; 

	/**
	 * Volatile so a monitor published under the lock is visible to the unlocked reads in the
	 * forwarding methods; it goes from null to set once and is never reset here.
	 */
	private static volatile IAnalyticsMonitor s_instance;
	
	private static final Object s_lock = new Object();

	private AnalyticsMonitorFacade() {
         /* no instances */
    }
	
	/**
	 * Must be called while holding s_lock, so that the check and the assignment in create act as
	 * one step and two concurrent creates cannot both pass.
	 */
	private static void ThrowIfAlreadyCreated()
	{
		if (s_instance != null)
		{
			throw new IllegalStateException(String.format (
					"The AnalyticsMonitorFacade has already registered a facade instance. " +
					"The existing facade instance has product id %1$s. " +
					"This can happen if multiple parts of your application utilizes the facade " + 
					"and uses the Create call. Consider using the AnalyticsMonitorFactory.Create " +
					"calls instead if this is the case.", s_productID));
		}
	}

	public static void create(Context context, IAnalyticsMonitorSettings settings) throws IllegalArgumentException, URISyntaxException, IllegalStateException {
		
		synchronized (s_lock) {
			ThrowIfAlreadyCreated();
			// If createMonitor throws, s_instance stays null and create may be called again.
			s_instance =  AnalyticsMonitorFactory.createMonitor(context, settings);
			s_productID = settings.getProductId();
		}
		
	}

	public static void create(Context context, String productId, Version version) throws IllegalArgumentException, URISyntaxException, IllegalStateException {
	
		// Settings come from the factory, then the same single-creation rule applies.
		create(context, AnalyticsMonitorFactory.createSettings(productId, version));
		
	}

	public static void forceSync() {
		
		
		if (s_instance != null)
		{
			s_instance.forceSync();
		}
	}

	public static AnalyticsMonitorStatus getStatus() {
	
		// Null until a create has succeeded.
		return (s_instance != null) ? s_instance.getStatus() : null;
	}

	public static void setInstallationInfo(String installationId) {
		
		
		if (s_instance != null)
		{
			s_instance.setInstallationInfo(installationId);
		}
	}

	public static void setInstallationInfo(String installationId, Map<String, String> properties) {
		
		
		if (s_instance != null)
		{
			s_instance.setInstallationInfo(installationId, properties);
		}		
	}

	public static void start() {
	
		if (s_instance != null)
		{
			s_instance.start();
		}	
	}

	public static void stop() {
	
		if (s_instance != null)
		{
			s_instance.stop();
		}	
	}

	public static void stop(int timeoutInMilliseconds) {
	
		if (s_instance != null)
		{
			s_instance.stop(timeoutInMilliseconds);
		}	
	}

	public static void close() {
		
		final IAnalyticsMonitor instance = s_instance; // Atomic, as the instance won't change
		if (instance != null)
		{
			instance.close();
		}	
	}

	public static void trackException(Throwable exception) {
	
		if (s_instance != null)
		{
			s_instance.trackException(exception);
		}	
	}

	public static void trackException(Throwable exception, String contextMessage) {
	
		if (s_instance != null)
		{
			s_instance.trackException(exception, contextMessage);
		}	
	}

	public static void trackException(Throwable exception, String messageFormat, Object...args) {
	
		if (s_instance != null)
		{
			s_instance.trackException(exception, messageFormat, args);
		}	
	}

	public static void trackExceptionRawMessage(String type, String reason, String stacktrace, String message) {
	
		if (s_instance != null)
		{
			s_instance.trackExceptionRawMessage(type, reason, stacktrace, message);
		}	
	}

	public static void trackFeature(String featureName) {
	
		if (s_instance != null)
		{
			s_instance.trackFeature(featureName);
		}	
	}

	public static void trackFeatureCancel(String featureName) {
	
		if (s_instance != null)
		{
			s_instance.trackFeatureCancel(featureName);
		}	
	}

	public static TimingScope trackFeatureStart(String featureName) {
	
		if (s_instance != null)
		{
			return s_instance.trackFeatureStart(featureName);
		}
		else
		{
			// Without a monitor the scope gets a null monitor, the same kind of scope the monitor
			// returns for a rejected start.
			return new TimingScope(featureName, null);
		}
	}

	public static int trackFeatureStop(String featureName) {
	
		if (s_instance != null)
		{
			return s_instance.trackFeatureStop(featureName);
		}
		else
		{
			// Reports 0 when no monitor exists, matching the monitor's value for rejected stops.
			return 0;
		}
	}

	public static void trackFeatureValue(String featureName, long value) {
	
		if (s_instance != null)
		{
			s_instance.trackFeatureValue(featureName, value);
		}	
	}

	public static void trackFeatures(String[] featureNames) {
	
		if (s_instance != null)
		{
			s_instance.trackFeatures(featureNames);
		}	
	}

}
