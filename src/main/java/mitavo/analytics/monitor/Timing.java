/*
 * Supplies the current calendar time and a millisecond clock, either of which can be pinned
 * through process-wide static overrides that reset() clears.
 */
package mitavo.analytics.monitor;

import java.util.Calendar;
import java.util.GregorianCalendar;

class Timing {
    private static TimeSpan s_explicitUptime = TimeSpan.Zero;
    private static Calendar s_explicitNow = null;

    public static Calendar Now() {
        return s_explicitNow == null ? new GregorianCalendar() : s_explicitNow;
    }

    public static TimeSpan Uptime() {
        // A zero override counts as unset, and the fallback is milliseconds since the epoch, not
        // time since start.
        return !s_explicitUptime.IsZero() ? s_explicitUptime : TimeSpan.FromMilliseconds(System.currentTimeMillis());
    }

    public static void reset() {
        s_explicitNow = null;
        s_explicitUptime = TimeSpan.Zero;
    }

    static void setNow(Calendar value) {
        s_explicitNow = value;
    }

    static void setUptime(TimeSpan value) {
        s_explicitUptime = value == null ? TimeSpan.Zero : value;
    }
}
