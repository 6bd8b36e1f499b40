package mitavo.analytics.monitor;

/**
 * Argument checking functions
 */
class ArgumentChecker
{
    /**
     * Initializes a new instance of the ArgumentChecker class
     * @param statisticsMonitor the statistics monitor to send errors to
     * @param log logging interface
     * @param policy associated policy.
     */
    ArgumentChecker( IStatisticsMonitor statisticsMonitor, LogAnalyticsMonitorImpl log, MonitorPolicy policy )
    {
        this.m_statisticsMonitor = Guard.isNotNull( statisticsMonitor, "statisticsMonitor" );
        this.m_log = Guard.isNotNull( log, "log" );
        this.m_policy = Guard.isNotNull( policy, "policy" );
    }

    private IStatisticsMonitor m_statisticsMonitor;
    private LogAnalyticsMonitorImpl m_log;
    private MonitorPolicy m_policy;

    /**
     * Formats the arguments of a method using a caller and arg name of the argument into something meaningful
     *
     * @param caller the calling method
     * @param argName the name of the argument
     * @param format the format to interpret
     * @param args arguments with which to format
     *
     * @return the formatted string
     *
     * @remarks
     * If the formatting fails, the string is ignored and null is simply returned
     */
    public String Format( String caller, String argName, String format, Object... args )
    {
        String r = null;

        try
        {
            if ( args == null || args.length == 0 )
                r = format;
            else
            {
                String[] argArray = new String[args.length];

                for ( int i = 0; i < args.length; i++ )
                {
                    try
                    {
                        // Each argument becomes a string first, so every format specifier must be
                        // %s.
                        argArray[i] = (args[i] == null) ? "" : args[i].toString();
                    }
                    catch ( Exception ignored )
                    {
                        // If toString throws, the class name is used so one bad argument does not
                        // lose the message.
                        argArray[i] = (args[i] == null) ? "" : args[i].getClass().getName();
                    }
                }
                r = String.format( format, argArray );
            }
        }
        catch ( Exception e )
        {
            // Bad formats are logged and give null, so callers must handle a null result.
            m_log.logErrorF( "%s failed: format \"%s\" was invalid: %s", caller, (format == null) ? "(null)" : format, !StringUtil.IsNullOrEmpty( e.getMessage() ) ? e.getMessage() : "unknown reason" );

            r = null;
        }

        return r;
    }

    /**
     * Determines if the monitor is blocked for sending messages
     *
     * @param caller the caller
     * @param name Blocking type being checked
     * @param restriction the blocking restriction to check
     * @return true if it should not send
     */
    public boolean IsBlocked( String caller, String name, BlockingRestriction restriction )
    {
        boolean r = false;
        // IsBlocking may clear an expired restriction as a side effect, so this check can change
        // state.
        if ( restriction.IsBlocking( Timing.Uptime() ) )
        {
            String blockedReason = restriction.GetBlockingDescription();
            m_log.logMessageF( "%s failed: %s is blocked; %s", caller, name, blockedReason );
            r = true;
        }

        return r;
    }

    /**
     * Determines if a feature name is invalid, logging an error if it is
     *
     * @param caller the calling method
     * @param featureName the name of the feature
     *
     * @return true if it is invalid; otherwise false
     */
    public boolean IsInvalidFeatureName( String caller, String featureName )
    {
        boolean r;
        // Null or empty names are rejected without logging, unlike names that are too long.
        if ( StringUtil.IsNullOrEmpty( featureName ) )
            r = true;
        else if ( m_policy == null )
            r = false;
        else
        {
            int length = featureName.length();
            // Limit is read from the policy on every call, so changes to restrictions apply at
            // once.
            int limit = m_policy.SettingsRestrictions.MaxFeatureIdSize.Value().intValue();
            if ( length > limit )
            {
                m_log.logErrorF( "%s failed: feature name \"%s\" is too long; length is %d and limit is %d chars", caller, featureName, length, limit );
                r = true;
            }
            else
                r = false;
        }
        return r;
    }

    /**
     * Determines if a flow name is invalid
     *
     * @param flowName the name of the flow
     *
     * @return true if it is invalid; otherwise false
     */
    public boolean IsInvalidFlowName( String flowName )
    {
        boolean r;
        if ( StringUtil.IsNullOrEmpty( flowName ) )
            r = true;
        else if ( m_policy == null )
            r = false;
        else
        {
            // Too-long flow names are rejected silently; a length equal to the limit is accepted.
            r = flowName.length() > m_policy.SettingsRestrictions.MaxFlowNameLength.Value().intValue();
        }
        return r;
    }

    /**
     * Determines if an argument is invalid.
     *
     * @param caller the calling method
     * @param argName the name of the argument
     * @param value the value of the argument
     *
     * @return always false
     */
    public boolean IsInvalidObject( String caller, String argName, Object value )
    {
        boolean r = false;

        return r;
    }

    /**
     * Determines if a waypoint name is invalid
     *
     * @param waypointName the name of the waypoint
     *
     * @return true if it is invalid; otherwise false
     */
    public boolean IsInvalidWaypoint( String waypointName )
    {
        boolean r;
        if ( StringUtil.IsNullOrEmpty( waypointName ) )
            r = true;
        else if ( m_policy == null )
            r = false;
        else
        {
            r = waypointName.length() > m_policy.SettingsRestrictions.MaxWaypointNameLength.Value().intValue();
        }
        return r;
    }

    /**
     * Determines if an argument is null
     *
     * @param caller the calling method
     * @param argName the name of the argument
     * @param value the value of the argument
     *
     * @return true if it is null
     */
    public boolean IsNullOrInvalid( String caller, String argName, String value )
    {
        boolean r;
        if ( value == null )
        {
            m_log.logErrorF( "%s failed: argument %s may not be null", caller, argName );
            r = true;
        }
        else
        {
            // IsInvalidObject always returns false, so in practice this only checks for null.
            r = IsInvalidObject( caller, argName, value );
        }
        return r;
    }

    /**
     * Determines if an argument is null
     *
     * @param caller the calling method
     * @param argName the name of the argument
     * @param value the value of the argument
     *
     * @return true if it is null
     */
    public boolean IsNullOrInvalidObject( String caller, String argName, Object value )
    {
        boolean r;
        if ( value == null )
        {
            m_log.logErrorF( "%s failed: argument %s may not be null", caller, argName );
            r = true;
        }
        else
        {
            r = IsInvalidObject( caller, argName, value );
        }
        return r;
    }

    /**
     * Determines if a string is null, empty or invalid
     *
     * @param caller the calling method
     * @param argName the name of the argument to test
     * @param value the value of the argument to test
     *
     * @return true if it is null, empty, or invalid
     */
    public boolean IsNullOrInvalidOrEmpty( String caller, String argName, String value )
    {
        boolean r;
        // A null is logged by IsNullOrInvalid; the empty check runs only when the value is
        // non-null.
        if ( IsNullOrInvalid( caller, argName, value ) )
        {
            r = true;
        }
        else if ( value.length() == 0 )
        {
            m_log.logErrorF( "%s failed: argument %s may not be an empty string", caller, argName );
            r = true;
        }
        else
            r = false;
        return r;
    }

    /**
     * Logs an internal exception
     *
     * @param caller the calling method
     * @param e the exception
     */
    public void LogInternalError( String caller, Exception e )
    {
        try
        {
            m_log.logErrorF( "%s failed with an internal exception: %s", caller, !StringUtil.IsNullOrEmpty( e.getMessage() ) ? e.getMessage() : "unknown reason" );

            // Logging goes first; tracking the exception is attempted only if a statistics monitor
            // exists.
            if ( m_statisticsMonitor != null )
                m_statisticsMonitor.SelfAnalyticsTrackException( caller, e );
        }
        catch ( Exception ignored )
        {
            //An internal exception anywhere will never propagate to user code
        }
    }

    /**
     * Logs an internal error
     *
     * @param caller the calling method
     * @param message the error message
     */
    public void LogInternalErrorMessage( String caller, String message )
    {
        try
        {
            m_log.logErrorF( "%s failed with an internal error: %s", caller, message );

            if ( m_statisticsMonitor != null )
                m_statisticsMonitor.SelfAnalyticsTrackExceptionMessage( caller, message );
        }
        catch ( Exception ignored )
        {
            //An internal exception anywhere will never propagate to user code
        }
    }

    /**
     * Truncates a string to the maximum length specified
     *
     * @param caller the calling method
     * @param argName the name of the argument
     * @param argument the string argument
     * @param maxLength the maximum length
     *
     * @return the truncated string
     */
    public String Truncate( String caller, String argName, String argument, int maxLength )
    {
        // Null becomes an empty string, so this method never returns null.
        if ( argument == null )
            argument = "";

        int length = argument.length();

        if ( length > maxLength )
        {
            m_log.logMessageF( "%s: %s exceeds limit and will be truncated; length is %d chars and limit is %d chars", caller, argName, length, maxLength );
            argument = StringUtil.Chop( argument, maxLength );
        }

        return argument;
    }

}
