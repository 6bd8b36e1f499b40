package mitavo.analytics.monitor;

import java.util.Calendar;

class TimeConverter {
    /**
     * Returns true if the two dates have the same day.
     */
    public static boolean IsSameDate(Calendar a, Calendar b) {
        // Two null calendars compare as not the same date, and so does a null paired with a
        // non-null one.
        if (a != null || b != null) {
            if (a == null && b != null) {
                return false;
            }
            if (b != null || a == null) {
                // The comparison goes through the formatted date text, so only what ToNiceDate
                // prints counts toward equality.
                return StringUtil.ToNiceDate(a.getTime()).equalsIgnoreCase(StringUtil.ToNiceDate(b.getTime()));
            }
            return false;
        }
        return false;
    }

    /** Converts a number of milliseconds into a number of ticks */
    public static long millisecondsToTimeTicks(long milliseconds) {
        // One millisecond is 10000 ticks, and the offset is the tick count at the Unix epoch, so 0
        // ms gives 621355968000000000 and 1 ms gives 621355968000010000.
        return (milliseconds * 10000) + 621355968000000000L;
    }

    /** Converts a number of ticks into a number of milliseconds */
    public static long timeTicksToMilliseconds(long timeTicks) {
        // Integer division truncates toward zero, so sub-millisecond ticks are dropped.
        return (timeTicks - 621355968000000000L) / 10000;
    }
}
