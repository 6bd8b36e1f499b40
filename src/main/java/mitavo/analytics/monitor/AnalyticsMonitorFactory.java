package mitavo.analytics.monitor;

import android.content.Context;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Provides factory methods for analytics monitor and associated types.
 */
public class AnalyticsMonitorFactory
{
	/**
	 * Private so the class is used only through its static factory methods.
	 */
	private AnalyticsMonitorFactory()
	{
	}

	/**
	 * {@link #createMonitor(android.content.Context, IAnalyticsMonitorSettings)}
	 * @see #createMonitor(android.content.Context, IAnalyticsMonitorSettings) 
	 */
	@Deprecated
	public static IAnalyticsMonitor create( Context context, IAnalyticsMonitorSettings settings )
	{
		return createMonitor( context, settings );
	}
	
	/**
	 * @deprecated use {@link #createMonitor( android.content.Context, String, Version )} instead.
	 * @see #createMonitor( android.content.Context, String, Version ) 
	 */
	@Deprecated
	public static IAnalyticsMonitor create( Context context, String productId, Version version ) throws IllegalArgumentException, URISyntaxException
	{
		return createMonitor( context, createSettings( productId, version ) );
	}

	/**
	 * Create file storage
	 * @param filePath directory in which to store data
	 * @return file-based storage.
	 * @throws IOException if anything goes wrong.
	 */
	public static IStorage createFileStorage( String filePath ) throws IOException
	{
		try
		{
			return new FileStorage( filePath );
		}
		catch( Exception e )
		{
			// Any failure, including unchecked ones, is wrapped so callers only need to handle
			// IOException.
			throw new IOException( "Could not create file storage at " + filePath, e );
		}
	}

	/**
	 * Creates a new analytics monitor from the settings specified.
	 * @param settings associated with this monitor.
	 * @return new IAnalyticsMonitor.
	 * @throws IllegalArgumentException if settings is null.
	 */
	public static IAnalyticsMonitor createMonitor( Context context, IAnalyticsMonitorSettings settings )
	{
		// Every later step reads from settings, so a null is rejected up front instead of failing
		// part way through wiring.
		if( settings == null )
		{
			throw new IllegalArgumentException( String.format( "%s: settings cannot be null", "AnalyticsMonitorFactory.create" ) );
		}

		ILogAnalyticsMonitor log = settings.getLoggingInterface();
		MonitorPolicy policy = new MonitorPolicy();
		policy.RuntimeStatus.AutoSync = settings.getSynchronizeAutomatically();
		// A non-positive save interval falls back to 86400 seconds, which is 86,400,000 ms, one
		// day.
		policy.RuntimeStatus.StorageSaveIntervalTimeSpan = TimeSpan.FromMilliseconds( ( settings.getStorageSaveInterval() <= 0 ) ? TimeSpan.FromSeconds( 86400 ).getMilliSeconds() : settings.getStorageSaveInterval() );
		policy.RuntimeStatus.TestMode = settings.getTestMode();
		policy.RuntimeStatus.CurrentApplicationVersion = settings.getVersion();

		if( settings.getLocationCoordinates() != null )
		{
			// Invalid coordinates are logged and dropped, so the policy keeps its own location and
			// creation still succeeds.
			if( !settings.getLocationCoordinates().IsValid() )
			{
				log.logError( String.format( "The location coordinates (%s) are invalid and are not accepted", settings.getLocationCoordinates().toString() ) );

			}
			else
			{
				// A copy is stored so later changes to the settings object do not reach the
				// running policy.
				policy.RuntimeStatus.Location = settings.getLocationCoordinates().Copy();
			}
		}

		// Limits are floored: a storage size of 0 or less becomes 1 KB, and a daily bandwidth
		// below 10 becomes 10 KB.
		policy.SettingsRestrictions.MaxStorageSizeInKB.SetExplicitValue( Math.max( 1, settings.getMaxStorageSizeInKB() ) );
		policy.SettingsRestrictions.MaxBandwidthUsagePerDayInKB.SetExplicitValue( Math.max( 10, settings.getDailyNetworkUtilizationInKB() ) );

		// The order follows the dependencies: each object takes the ones built before it, and all
		// share the same log and policy.
		MessageSender sender = new MessageSender( log, policy );
		OSInfoObject info = OSInfo.GetOSInfo( log, context );
		IMessageFactory factory = new MessageFactory( settings.getProductId(), log, info );
		// The receiver is given the factory's message version, so the factory must be built first.
		MessageReceiver receiver = new MessageReceiver( factory.getMessageFactoryVersion(), log, policy );

		MessagingSubSystem messaging = new MessagingSubSystem( receiver, sender, policy, settings.getServerUri(), log );
		ThreadPoolTimer recurringTimer = new ThreadPoolTimer();
		StorageFactory storageFactory = new StorageFactory( log, settings.getProductId(), settings.getStorageInterface() );
		StatisticsContainer container = new StatisticsContainer( storageFactory, log, policy );
		Transmitter transmitter = new Transmitter( messaging, factory, log, policy );
		MonitorCoordinator coordinator = new MonitorCoordinator( container, recurringTimer, transmitter, log, policy );
		IAnalyticsMonitor monitor = new AnalyticsMonitor( container, coordinator, log, policy );
		return monitor;
	}

	/**
	 * Creates a new analytics monitor from a product ID and version.
     * @see #createMonitor( android.content.Context, mitavo.analytics.monitor.IAnalyticsMonitorSettings )
	 */
	public static IAnalyticsMonitor createMonitor(Context context, String productId, Version version) throws IllegalArgumentException, URISyntaxException 
	{
		return createMonitor(context, createSettings(productId, version));
	}
	
	/**
     * Creates new monitor settings for the specified product and version.
	 * @param productId product ID associated with the monitor.
	 * @param version version of the application/product to associate with the monitor.
	 * @return new IAnalyticsMonitorSettings.
	 * @throws IllegalArgumentException if product ID is null or not correctly formatted.
     * @throws java.net.URISyntaxException
	 */
	public static IAnalyticsMonitorSettings createSettings( String productId, Version version ) throws IllegalArgumentException, URISyntaxException
	{
		IAnalyticsMonitorSettings result = new AnalyticsMonitorSettings( productId, version );
		return result;
	}

	/**
     * Creates a new trace monitor to be used when initializing monitors.
	 * @return new ILogAnalyticsMonitor.
	 */
	public static ILogAnalyticsMonitor createTraceMonitor()
	{
		return new TraceLog();
	}
}
