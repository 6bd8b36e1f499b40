package mitavo.analytics.monitor;

/**
 * This class provides a mechanism for blocking. A blocking period is
 * limited to at most 14 days from its start.
 */
class BlockingRestriction
{
    /**
     * Blocking from
     */
    TimeSpan BlockingStart;

    /**
     * Blocking until
     */
    TimeSpan BlockingUntil;

    /**
     * Blocking types
     */
    static final int BLOCKINGTYPE_UNKNOWN = 0;
    static final int BLOCKINGTYPE_SUBSCRIPTION = 1;
    static final int BLOCKINGTYPE_SAMPLESELECTION = 2;
    static final int BLOCKINGTYPE_BYUSER = 3;
    static final int BLOCKINGTYPE_OTHER = 4;

    //Limit blocking to two weeks max
    private static final TimeSpan LIMIT = TimeSpan.FromMilliseconds( 1209600000 );

    /**
     * Blocking type
     */
    int BlockingType;



    /**
     * Initializes a new instance of the BlockingRestriction class
     */
    BlockingRestriction()
    {
        Clear();
    }

    /**
     * Clear the restriction
     */
    void Clear()
    {
        BlockingStart = TimeSpan.Zero;
        BlockingUntil = TimeSpan.Zero;
        BlockingType = BLOCKINGTYPE_UNKNOWN;
    }

    /**
     * Copy the restriction
     * @return copied blocking restriction.
     */
    public BlockingRestriction Copy()
    {
        BlockingRestriction r = new BlockingRestriction();
        // TimeSpan references are shared, not copied; this is correct only while TimeSpan stays
        // unchanged after creation.
        r.BlockingStart = this.BlockingStart;
        r.BlockingType = this.BlockingType;
        r.BlockingUntil = this.BlockingUntil;
        return r;
    }

    /**
     * Tests restriction for equality.
     * @param other blocking restriction to test against
     * @return true or false.
     */
    public boolean Equals( BlockingRestriction other )
    {
        return other != null && (this.BlockingStart.Equals( other.BlockingStart )) && (this.BlockingUntil.Equals( other.BlockingUntil )) && (this.BlockingType == other.BlockingType);
    }
    
    /**
     * Gets a text description of why monitor blocked
     * @return Blocking description.
     */
    String GetBlockingDescription()
    {
        String description;
        switch ( this.BlockingType )
        {
            case BLOCKINGTYPE_UNKNOWN:
                description = "Unknown blocking reason";
                break;
            case BLOCKINGTYPE_SUBSCRIPTION:
                description = "Subscription has expired";
                break;
            case BLOCKINGTYPE_SAMPLESELECTION:
                description = "Monitor not selected for sampling";
                break;
            case BLOCKINGTYPE_BYUSER:
                description = "Product owner has blocked";
                break;
            case BLOCKINGTYPE_OTHER:
                description = "Unspecified blocking reason";
                break;
            default:
                description = "Unknown blocking reason: " + this.BlockingType;
                break;
        }

        return description;
    }

    /**
     * Determines if the monitor is blocked at a particular time
     * If not, the blocking state is cleared
     *
     * @param atTime time to check for blocking
     * @return true if it is blocked; otherwise false
     */
    boolean IsBlocking( TimeSpan atTime )
    {
        boolean isBlocking;
        // Reference comparison: only the shared TimeSpan.Zero instance counts as unset, as set by
        // Clear.
        if ( this.BlockingStart == TimeSpan.Zero && this.BlockingUntil == TimeSpan.Zero )
        {
            // No blocking
            isBlocking = false;
        }
        else if ( atTime.IsGreaterThanOrEqual( this.BlockingStart ) && this.BlockingUntil.IsGreaterThanOrEqual( atTime ) )
        {
            // Blocking is within range, blocking applies
            isBlocking = true;
        }
        else
        {
            // Blocking has past, clear it
            this.Clear();
            isBlocking = false;
        }

        return isBlocking;
    }

    /**
     * Blocks connectivity from a time onwards for a duration of time
     *
     * @param start when blocking commences
     * @param duration for how long to block
     * @param type the reason of the blocking
     */
    void SetBlockingTime( TimeSpan start, TimeSpan duration, int type )
    {
        this.BlockingStart = start;
            this.BlockingType = type;
            // The duration is capped at 1,209,600,000 ms, 14 days; for example start 1000 ms and
            // 20 days ends at 1,209,601,000 ms.
            this.BlockingUntil = TimeSpan.FromMilliseconds(Math.min( LIMIT.getMilliSeconds(), duration.getMilliSeconds() ) + start.getMilliSeconds());
    }
}
