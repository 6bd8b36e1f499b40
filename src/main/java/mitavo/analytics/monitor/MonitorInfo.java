/*
 * Holds one monitor's identity and usage data: an optional alternative URI, a bandwidth figure
 * with its date, a cookie and a local identifier. It can be copied and compared field by field, as
 * done when a policy is copied or compared.
 */
package mitavo.analytics.monitor;

import java.net.URI;
import java.util.Calendar;
import java.util.UUID;

class MonitorInfo
{
    URI AlternativeUri;

    long BandwidthUtilization;

    Calendar BandwidthUtilizationDate;

    String Cookie;
    String LocalIdentifier;

    public MonitorInfo()
    {
        Cookie = "";
        LocalIdentifier = UUID.randomUUID().toString();
    }

    /**
     * Null-aware equality: two nulls match, but a single null does not.
     */
    private static <T> boolean Match(T first, T second)
    {
        return (first == null) ? (second == null) : first.equals(second);
    }

    // Creates a copy of this info
    MonitorInfo Copy()
    {
        MonitorInfo copy = new MonitorInfo();

        // The URI is rebuilt from its string, while the Calendar reference is shared by both
        // instances.
        copy.AlternativeUri = (AlternativeUri == null) ? null : URI.create(AlternativeUri.toString());
        copy.BandwidthUtilization = BandwidthUtilization;
        copy.BandwidthUtilizationDate = BandwidthUtilizationDate;
        copy.Cookie = Cookie;
        copy.LocalIdentifier = LocalIdentifier;

        return copy;
    }

    public boolean Equals(MonitorInfo other)
    {
        // Cookie is compared with no null check, so this relies on the constructor starting it as
        // an empty string.
        return (other == null) ? false
                : Cookie.equals(other.Cookie)
                && Match(AlternativeUri, other.AlternativeUri)
                && (BandwidthUtilization == other.BandwidthUtilization)
                && Match(BandwidthUtilizationDate, other.BandwidthUtilizationDate)
                && Match(LocalIdentifier, other.LocalIdentifier);
    }
}
