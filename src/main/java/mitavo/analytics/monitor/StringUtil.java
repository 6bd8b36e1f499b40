package mitavo.analytics.monitor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

class StringUtil {
    static boolean IsNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Cuts the value to at most max characters; null stays null.
     */
    static String Chop(String value, int max) {
        // Chop("abcdef", 3) gives "abc"; shorter values come back unchanged.
        return value != null && value.length() > max ? value.substring(0, max) : value;
    }

    /**
     * The start of a text for a log line; null gives "".
     */
    static String GetStringExtract(String value, int max) {
        return value == null ? "" : Chop(value, max);
    }

    /**
     * Drops the characters that XML 1.0 can't hold, so that any text the app passes keeps the
     * message well-formed.
     */
    static String SanitizeAttributeValue(String value) {
        // The value must not be null.
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); ) {
            int c = value.codePointAt(i);
            if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
                    || (c >= 0xE000 && c <= 0xFFFD) || c >= 0x10000) {
                result.appendCodePoint(c);
            }
            i += Character.charCount(c);
        }
        return result.toString();
    }

    /**
     * Splits at each occurrence of the separator taken literally, not as a regular expression.
     */
    static String[] Split(String value, String separator) {
        // The limit of -1 keeps trailing empty parts: Split("a,,", ",") gives "a", "" and "".
        return value.split(Pattern.quote(separator), -1);
    }

    /**
     * Joins the mapped items with the separator; an item that fails to map is left out.
     */
    static String WaypointArrayToString(WaypointWithRuntime[] items, String separator,
            IFunction<WaypointWithRuntime, String> function) {
        StringBuilder result = new StringBuilder();
        for (WaypointWithRuntime item : items) {
            try {
                String text = function.Callback(item);
                // The separator goes only between kept items, so a failed item leaves no doubled
                // separator.
                if (result.length() > 0) {
                    result.append(separator);
                }
                result.append(text);
            } catch (Exception e) {
                // left out, as the caller can't handle the failure
            }
        }
        return result.toString();
    }

    /**
     * The day of the date as text, in the default time zone.
     */
    static String ToNiceDate(Date date) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
