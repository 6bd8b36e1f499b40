package mitavo.analytics.monitor;

import java.util.UUID;

/// <summary>
///   The <see cref="Parser"/> contains methods to safely parse input strings to specific data types.
/// </summary>
class Parser
{
    /// <summary>
    ///   The method can safely parse a version from the specified string <paramref name="value"/>.
    /// </summary>
    /// <param name="value">The value to parse.</param>
    /// <returns>Returns the parsed Version, returns 0.0.0 as version in case the <paramref name="value"/> cannot be parsed.</returns>
    static Version TryParseVersion(String value)
    {
        // This never returns null. An empty or unparsable value gives 0.0.0.
        Version version = null;
        if (StringUtil.IsNullOrEmpty(value))
        {
        	version = new Version(0, 0, 0);
        }
        else
        {
            try
            {
            	version = new Version(value);
            }
            catch (Exception e)
            {
            	version = new Version(0, 0, 0);
            }
        }

        return version;
    }

    /**
     * This is true for an empty string, since there are no characters to fail the check, and false
     * for null. A sign character such as '-' is rejected, so negative numbers never parse.
     * Character.isDigit also accepts non-ASCII digits.
     */
    static boolean isNumeric(String str)
    {
    	boolean isValid = false;
    	
    	if (str != null){
        	int cnt = str.length();

        	for (int i=0; i<cnt; i++) {
        		if (!Character.isDigit(str.charAt(i))){
        			
        			return isValid;
        		}
        	}
        	isValid = true;
        }
        return isValid; 
    }
    
    /// <summary>
    ///   The method can safely parse an integer from the specified string <paramref name="value"/>.
    /// </summary>
    /// <param name="value">The value to parse.</param>
    /// <param name="result">The parsed value if the parsing was successful, else 0.</param>
    /// <returns>Returns a value indicating whether the parsing was successful.</returns>
    static boolean tryParseInt(String value, int[] result) {
        boolean success = false;

        if (StringUtil.IsNullOrEmpty(value))
        {
            result[0] = 0;
        }
        else if (!isNumeric(value))
        {
        	result[0] = 0;
        }
        else
        {
            // Digit strings too large for an int throw an exception here. For example,
            // "9999999999" ends as 0 and false.
            try
            {
                result[0] = Integer.parseInt(value);
                success = true;
            }
            catch (Exception e)
            {
            	result[0] = 0;
            }
        }

        return success;
    }

    /// <summary>
    ///   The method can safely parse an long from the specified string <paramref name="value"/>.
    /// </summary>
    /// <param name="value">The value to parse.</param>
    /// <param name="result">The parsed value if the parsing was successful, else 0.</param>
    /// <returns>Returns a value indicating whether the parsing was successful.</returns>
    static boolean tryParseLong(String value, long[] result)
    {
        boolean success = false;

        if (StringUtil.IsNullOrEmpty(value))
        {
            result[0] = 0L;
        }
        else if (!isNumeric(value))
        {
        	result[0] = 0L;
        }
        else
        {
            // As with int, an overflowing value such as 20 digits is caught and gives 0 and false.
            try
            {
                result[0] = Long.parseLong(value);
                success = true;
            }
            catch (Exception e)
            {
            	result[0] = 0L;
            }
        }

        return success;
    }
    
    /**
     * On failure, element 0 is set to null rather than to a default UUID.
     */
    static boolean tryParseUUID(String value, UUID[] result)
    {
        boolean success = false;
        
        if (StringUtil.IsNullOrEmpty(value))
        {
        	result[0] = null;
        }
        else
        {
            try
            {
                result[0] = UUID.fromString(value);
                success = true;
            }
            catch (Exception e)
            {
            	result[0] = null;
            }
        }

        return success;
    }

}
