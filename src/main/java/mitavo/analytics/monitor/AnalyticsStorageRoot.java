package mitavo.analytics.monitor;

import java.io.Serializable;
import java.net.URI;
import java.util.Calendar;

/**
 * Internal class representing the root of the stored analytics data.
 */
class AnalyticsStorageRoot implements Serializable
{
    /**
     * Fixed so that data already stored still deserializes after compatible class changes.
     */
    private static final long serialVersionUID = -9115741499254517188L;
    
    /**
     * Alternative uri.
     */
    private URI m_alternativeUri;

    /**
     * Blocked from
     */
    private long m_blockingStart;

    /**
     * Blocked until
     */
    private long m_blockingUntil;

    /**
     * Cookie.
     */
    private String m_cookie;

    /**
     * Time last send.
     */
    private Calendar m_lastSendTime;

    /**
     * Version of the monitor which created the cache
     */
    private int m_monitorVersion;

    /**
     * Statistical data.
     */
    private Statistics m_statistics;

    /**
     * Gets alternative uri server.
     */
    public URI getAlternativeUri()
    {
        return m_alternativeUri;
    }
    
    /**
     * Gets blocking start
     */
    public long getBlockingStart()
    {
        return m_blockingStart;
    }
    
    /**
     * Gets blocking until
     */
    public long getBlockingUntil()
    {
        return m_blockingUntil;
    }

    /**
     * Gets cookie
     */
    public String getCookie()
    {
        return m_cookie;
    }

    /**
     * Gets time of last send.
     */
    public Calendar getLastSendTime()
    {
        return m_lastSendTime;
    }
    /**
     * Gets monitor version.
     */
    public int getMonitorVersion()
    {
        return m_monitorVersion;
    }

    /**
     * Gets statistics.
     */
    public Statistics getStatistics()
    {
        return m_statistics;
    }

    /**
     * Sets alternative uri server.
     * @param alternativeUri alternative uri to use.
     */
    public void setAlternativeUri( URI alternativeUri )
    {
        this.m_alternativeUri = alternativeUri;
    }

    /**
     * Sets blocking start.
     */
    public void setBlockingStart( long blockingStart )
    {
        this.m_blockingStart = blockingStart;
    }

    /**
     * Sets blocking until
     * @param blockingUntil blocked until time.
     */
    public void setBlockingUntil( long blockingUntil )
    {
        this.m_blockingUntil = blockingUntil;
    }

    /**
     * Sets cookie.
     * @param cookie cookie to set.
     */
    public void setCookie( String cookie )
    {
        this.m_cookie = cookie;
    }

    /**
     * Sets last sent time.
     * @param lastSendTime time of last send to set.
     */
    public void setLastSendTime( Calendar lastSendTime )
    {
        this.m_lastSendTime = lastSendTime;
    }
    /**
     * Sets monitor version.
     */
    public void setMonitorVersion( int monitorVersion )
    {
        this.m_monitorVersion = monitorVersion;
    }

    /**
     * Sets statistics.
     */
    public void setStatistics( Statistics statistics )
    {
        this.m_statistics = statistics;
    }

}
