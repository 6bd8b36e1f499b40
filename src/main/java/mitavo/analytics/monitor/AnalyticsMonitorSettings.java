/*
 * Holds the monitor's configuration, which the factory reads to build a monitor. The constructor
 * parses the product id into a UUID and then fills in defaults. The server URI is derived from
 * that id and the SSL flag unless an explicit URI has been set. Both setServerUri and setUseSsl
 * recompute the URI through InitializeServerUri, so the order of these two calls does not matter.
 */
package mitavo.analytics.monitor;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

/**
 * Provides settings for errors, logging and customization of analytics monitor.
 */
public class AnalyticsMonitorSettings implements IAnalyticsMonitorSettings
{
	/**
	 * Initializes a new instance of the MonitorSettings class from a product Id and version
	 * @param productId product ID
	 * @param version version
     * @throws IllegalArgumentException if the product ID is null or not correctly formatted.
	 */
    public AnalyticsMonitorSettings( String productId, Version version ) throws IllegalArgumentException
    {
        UUID newUUID;
        try
        {
            // A 32-character id without dashes is split 8-4-4-4-12, so
            // "B8A318C11AE34C43A1984733EF5001E1" becomes "B8A318C1-1AE3-4C43-A198-4733EF5001E1"
            // before parsing.
            if ( productId.length() == 32 )
            {
                String uuidString = String.format( "%1$s-%2$s-%3$s-%4$s-%5$s" , productId.substring( 0, 8 ), productId.substring( 8, 12 ), productId.substring( 12, 16 ), productId.substring( 16, 20 ), productId.substring( 20 ) );
                newUUID = UUID.fromString( uuidString );
            }
            else
            {
                // Ids of any other length must already be in dashed form; a null id fails at the
                // length() call and lands in the catch below.
                newUUID = UUID.fromString( productId );
            }
            this.m_productId = newUUID;
        }
        catch ( Exception e )
        {
                String errorMessage = String.format( "%s failed: productId \"%s\" is not correctly formatted. It must consist of alphanumeric characters only, like e.g. \"B8A318C11AE34C43A1984733EF5001E1\". Please ensure that you have your valid productId as received from http://analytics.mitavo.com. If you do not have a productId for this product then you must login and retrieve it.", "AnalyticsMonitorSettings.ctor", productId );
                throw new IllegalArgumentException( errorMessage );
        }
        // This must run after m_productId is assigned, because ResetSettings derives the default
        // server URI from it.
        this.ResetSettings( productId, version );
    }

    /**
     * Initializes the server uri.
     * @throws MalformedURLException if URL does not meet specification.
     * @throws URISyntaxException if specified string does not meet URI specification.
     */
    private void InitializeServerUri() throws MalformedURLException, URISyntaxException
    {
        boolean useExplicit = m_explicitUri != null;
        if (m_explicitUri != null)
        {
            // Trailing slashes are stripped so that the comparison below matches the two known
            // hosts with or without them, ignoring case.
            String compare = m_explicitUri.toURL().toString();

            while (compare.endsWith("/"))
            {
                compare = compare.substring(0, compare.length() - 1);
            }
            if ( compare.equalsIgnoreCase( "http://analytics-monitor.mitavo.com" ) ||
	             compare.equalsIgnoreCase( "http://tools.mitavo.com" ) )
            {
                // An explicit URI naming one of these hosts is discarded in favour of the
                // per-product address, which also honours m_useSsl.
                useExplicit = false;
            }
        }

        if (!useExplicit)
        {
    	    m_serverUri = getServerUri(getProductId(), m_useSsl) ;
        }
        else 
        {
            m_serverUri = m_explicitUri;
        }


    }

	/**
	 * Resets the MonitorSettings object.
	 */
    private void ResetSettings( String productId, Version version )
    {
        // A null version falls back to 0.0.0.0.
        m_version = (version != null) ? version : new Version( 0, 0, 0, 0 );
        m_loggingInterface = new VoidLog();
        m_storage = getDefaultStorage();
        // This 60000 ms default is only replaced by the factory's one-day interval when the value
        // is zero or negative.
        m_storageSaveInterval = 60000;
    
        // At construction m_useSsl is still false and m_explicitUri is null, so the initial
        // address always uses plain http.
        m_serverUri = getServerUri( m_productId, m_useSsl );
        m_synchronizeAutomatically = true;

        // Both limits default to effectively unlimited; the factory raises anything smaller to at
        // least 10 KB per day and 1 KB of storage.
        m_dailyNetworkUtilizationInKb = Integer.MAX_VALUE;
        m_maxStorageSizeInKb = Integer.MAX_VALUE;
        // The factory copies these coordinates only when IsValid() accepts them and logs an error
        // otherwise.
        m_locationCoordinates = new LocationCoordinates(0,0);
    }

    private static IStorage getDefaultStorage()
    {
        IStorage result = null;

        try
        {
            String filePath = System.getProperty( "java.io.tmpdir" );
            // A trailing separator is added so that FileStorage receives a directory path.
            if( !filePath.endsWith( File.separator ) )
            {
                filePath += File.separator;
            }
            result = new FileStorage( filePath );
        }
        catch ( Exception e )
        {
            // Any failure, including a missing temp-dir property, yields VoidStorage, so
            // construction never fails because of storage.
            result = new VoidStorage();
        }

        return result;
    }
    
    private static URI getServerUri( UUID productId, boolean useSsl ) throws IllegalArgumentException
    {
        // Dashes are removed, so the host label is the 32-character id, e.g.
        // "<32hex>.monitor-mitavo.com".
        String pid = productId.toString().replaceAll("-", "");
        // The positional specifiers put the scheme (argument 2) first and the id (argument 1) into
        // the host label.
        String defaultAddress = String.format( "%2$s://%1$s.monitor-mitavo.com/", pid, useSsl ? "https" : "http" );
        try
        {
    	    return new URI( defaultAddress );
        }
        catch ( URISyntaxException e )
        {
            throw new IllegalArgumentException( "Could not determine default server uri from product id: " + pid, e );
        }
    }
			
	/*
     * Backing fields.
	 */
    private int m_dailyNetworkUtilizationInKb;
    private boolean m_synchronizeAutomatically;
    private long m_storageSaveInterval;
    private boolean m_testMode;
    private ILogAnalyticsMonitor m_loggingInterface;
    private IStorage m_storage;
    private URI m_serverUri;
    private int m_maxStorageSizeInKb;
    private UUID m_productId;
    private Version m_version;
    /**
     * Set only through setServerUri; a null value means the address is derived from the product
     * id.
     */
    private URI m_explicitUri;
    /**
     * Defaults to false until setUseSsl is called.
     */
    private boolean m_useSsl;
    private LocationCoordinates m_locationCoordinates;

	@Override
	public int getDailyNetworkUtilizationInKB()
	{
		return m_dailyNetworkUtilizationInKb;
	}

    @Override
    public LocationCoordinates getLocationCoordinates()
    {
        return m_locationCoordinates;
    }

	@Override
    public ILogAnalyticsMonitor getLoggingInterface()
    {
	    return m_loggingInterface;
    }

	@Override
    public int getMaxStorageSizeInKB()
    {
	    return m_maxStorageSizeInKb;
    }

	@Override
    public UUID getProductId()
    {
	    return m_productId;
    }

	@Override
    public URI getServerUri()
    {
	    return m_serverUri;
    }

	@Override
    public IStorage getStorageInterface()
    {
	    return m_storage;
    }

	@Override
    public long getStorageSaveInterval()
    {
	    return m_storageSaveInterval;
    }

	@Override
    public boolean getSynchronizeAutomatically()
    {
	    return m_synchronizeAutomatically;
    }

	@Override
    public boolean getTestMode()
    {
	    return m_testMode;
    }

	@Override
    public boolean getUseHttps()
    {
	    return this.m_useSsl;
    }

	@Override
    public Version getVersion()
    {
	    return m_version;
    }

    @Override
    public void setDailyNetworkUtilizationInKB( int value )
    {
        this.m_dailyNetworkUtilizationInKb = value;
    }

	@Override
    public void setLoggingInterface( ILogAnalyticsMonitor value )
    {
        this.m_loggingInterface = value;
    }

    @Override
    public void setMaxStorageSizeInKB( int value )
    {
        this.m_maxStorageSizeInKb = value;
    }

	@Override
    public void setServerUri( URI value ) throws MalformedURLException, URISyntaxException
    {
        // Passing null here reverts to the derived per-product address.
        this.m_explicitUri = value;
        this.InitializeServerUri();
    }

	@Override
    public void setStorageInterface( IStorage value )
    {
        this.m_storage = value;
    }

	@Override
    public void setStorageSaveInterval( long value )
    {
        // Stored unchecked; the factory treats zero or negative values as one day.
        this.m_storageSaveInterval = value;
    }

	@Override
    public void setSynchronizeAutomatically( boolean value )
    {
        this.m_synchronizeAutomatically = value;
    }

	@Override
    public void setTestMode( boolean value )
    {
        this.m_testMode = value;
    }

	@Override
    public void setUseSsl( boolean value ) throws MalformedURLException, URISyntaxException
    {
        // This only changes the derived address; an explicit URI for a host other than the two
        // known ones is kept as given.
        this.m_useSsl = value;
        this.InitializeServerUri();
    }

	@Override
    public void setVersion( Version value )
    {
        this.m_version = value;
    }

}
