/*
 * Captures an exception as a serializable record with type name, message, formatted stack trace,
 * extra info and a chain of inner entries built from getCause. One Create overload takes raw
 * strings; the Throwable overload recurses through causes up to
 * SettingsRestrictions.MaxNestedExceptions and passes each text field through StringUtil.Chop with
 * its configured maximum. A field that throws while being read gets a placeholder instead of
 * failing the whole entry. FormatStackTrace collects frames from both ends toward the middle, so
 * any cut falls between them. Copy and Equals walk the inner chain, and Equals stops after ten
 * levels.
 */
package mitavo.analytics.monitor;

import java.io.Serializable;

class ExceptionEntry implements Serializable {
    private static final long serialVersionUID = -5967556143786870894L;
    TimeSpan Time;
    String ExtraInfo;
    String Type;
    String Message;
    String StackTrace;
    /**
     * Entry for getCause, or null at the end of the chain or where the depth limit stopped
     * recursion.
     */
    ExceptionEntry InnerException;

    /**
     * Used by the Create factories, which fill the fields one by one.
     */
    private ExceptionEntry() {
    }

    ExceptionEntry(TimeSpan time, String extraInfo, String type, String message, String stackTrace, ExceptionEntry innerException) {
        this.Time = time;
        this.ExtraInfo = extraInfo;
        this.Type = type;
        this.Message = message;
        this.StackTrace = stackTrace;
        this.InnerException = innerException;
    }

    /**
     * Type is stored as given while extra info, message and trace are chopped to their limits; no
     * inner entry is set.
     */
    public static ExceptionEntry Create(TimeSpan time, String type, String message, String stackTrace, String extraInfo, SettingsRestrictions settingsRestrictions) {
        ExceptionEntry entry = new ExceptionEntry();
        entry.Time = time;
        entry.ExtraInfo = StringUtil.Chop(extraInfo, settingsRestrictions.MaxExceptionExtraInfo.Value());
        entry.Type = type;
        entry.Message = StringUtil.Chop(message, settingsRestrictions.MaxExceptionMessage.Value());
        entry.StackTrace = StringUtil.Chop(stackTrace, settingsRestrictions.MaxExceptionStackTrace.Value());
        return entry;
    }

    /**
     * Each accessor has its own try, so one failure only replaces that field with a placeholder;
     * the outer catch logs and returns what was filled so far. Depth starts at 0: with
     * MaxNestedExceptions 2, depth 0 and 1 each recurse, depth 2 does not, giving the root plus
     * two inner entries.
     */
    private static ExceptionEntry Create(TimeSpan time, Throwable ex, String extraInfo, SettingsRestrictions settingsRestrictions, int currentDepth, ILogAnalyticsMonitor log) {
        ExceptionEntry exceptionEntry = new ExceptionEntry();
        try {
            exceptionEntry.Time = time;
            exceptionEntry.ExtraInfo = StringUtil.Chop(extraInfo, settingsRestrictions.MaxExceptionExtraInfo.Value());
            try {
                exceptionEntry.Type = ex.getClass().getName();
            } catch (Exception e) {
                exceptionEntry.Type = "[null]";
            }
            try {
                exceptionEntry.Message = StringUtil.Chop(ex.getMessage(), settingsRestrictions.MaxExceptionMessage.Value());
            } catch (Exception e) {
                exceptionEntry.Message = "[null]";
            }
            try {
                exceptionEntry.StackTrace = FormatStackTrace(ex, log, settingsRestrictions.MaxExceptionStackTrace.Value());
            } catch (Exception e) {
                exceptionEntry.StackTrace = "at [null]";
            }


            Throwable inner = ex.getCause();
            if (inner != null && currentDepth < settingsRestrictions.MaxNestedExceptions.Value()) {
                // Inner entries get null extra info; only the outermost entry carries it.
                exceptionEntry.InnerException = Create(time, inner, null, settingsRestrictions, currentDepth + 1, log);
            }
        } catch (Exception cex) {
            log.logMessage("Reading of exception failed. Not all exception data (inner exceptions) will be sent to the server. Exception message is " + cex.getMessage());
        }

        return exceptionEntry;
    }

    public static ExceptionEntry Create(TimeSpan time, Throwable exception, String extraInfo, SettingsRestrictions settingsRestrictions, ILogAnalyticsMonitor log) {
        // A null exception yields null instead of an entry.
        return exception == null ? null : Create(time, exception, extraInfo, settingsRestrictions, 0, log);
    }

    /**
     * Each candidate frame is admitted only while prefix plus suffix plus frame plus marker length
     * stays below maxLength, so room for the marker is always reserved. With five frames that all
     * fit, i=0 takes frames 0 and 4, i=1 takes 1 and 3, i=2 takes the middle frame 2 and stops. If
     * frame 3 does not fit, the result is frames 0 and 1, the marker, then frame 4.
     */
    static String FormatStackTrace(Throwable exception, ILogAnalyticsMonitor log, int maxLength) {
        try {
            boolean isAll = true;
            StringBuilder prefixSb = new StringBuilder();
            StringBuilder suffixSb = new StringBuilder();
            String cutMarker = "...." + encodedNewline;
            int cutMarkerLength = cutMarker.length();
            StackTraceElement[] stackTrace = exception.getStackTrace();
            // an empty trace is still marked as cut
            if (stackTrace.length == 0) {
                isAll = false;
            }

            // take frames alternately from the top and the bottom until they meet or the limit is reached
            for (int i = 0; i < stackTrace.length; ++i) {
                int j = stackTrace.length - 1 - i;
                if (i > j) {
                    break;
                }

                String topLine = GetStackTraceElementAsLine(stackTrace[i]);
                if (prefixSb.length() + suffixSb.length() + topLine.length() + cutMarkerLength >= maxLength) {
                    isAll = false;
                    break;
                }

                prefixSb.append(topLine);
                if (i < j) {
                    String bottomLine = GetStackTraceElementAsLine(stackTrace[j]);
                    if (prefixSb.length() + suffixSb.length() + bottomLine.length() + cutMarkerLength >= maxLength) {
                        isAll = false;
                        break;
                    }

                    // Bottom frames are found from the end inward, so inserting at the front keeps
                    // them in their original order.
                    suffixSb.insert(0, bottomLine);
                } else {
                    // Here i equals j: the middle frame was just added and nothing is left.
                    break;
                }
            }

            if (isAll) {
                return prefixSb.toString() + suffixSb.toString();
            } else {
                return prefixSb.toString() + cutMarker + suffixSb.toString();
            }
        } catch (Exception cex) {
            log.logMessage("Stack trace could not be extracted");
            return "[null]";
        }
    }

    /**
     * Produces a tab, then class.method, and when the line number is positive and the file name
     * known, a tab, the file name, a tab and the line, ending in a newline, e.g.
     * "\ta.B.run\tB.java\t12\n".
     */
    private static String GetStackTraceElementAsLine(StackTraceElement stackTraceElement) {
        int lineNumber = stackTraceElement.getLineNumber();
        String fileName = stackTraceElement.getFileName();
        String name = stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName();
        name = lineNumber > 0 && fileName != null ? "\t" + name + "\t" + fileName + "\t" + lineNumber : "\t" + name;
        return name + encodedNewline;
    }

    private static String encodedNewline = "\n";

    /**
     * Compares only this entry's own fields; the inner chain is handled by Equals.
     */
    private boolean equalsProperties(ExceptionEntry other) {
        return other != null && Time.Equals(other.Time) && ExtraInfo.equals(other.ExtraInfo) && Type.equals(other.Type) && Message.equals(other.Message) && StackTrace.equals(other.StackTrace);
    }

    ExceptionEntry Copy() {
        // Rebuilds the whole inner chain recursively while sharing the string and TimeSpan values.
        return new ExceptionEntry(Time, ExtraInfo, Type, Message, StackTrace, InnerException != null ? InnerException.Copy() : null);
    }

    public boolean Equals(ExceptionEntry other) {
        return Equals(other, 0);
    }

    /**
     * Past ten levels the remainder counts as equal. Otherwise both entries must either have or
     * lack an inner entry, and the inner entries are compared one level deeper.
     */
    public boolean Equals(ExceptionEntry other, int depth) {
        if (depth >= 10) {
            return true;
        }

        boolean equal = equalsProperties(other);
        boolean nullBothOrNone = other != null && ((this.InnerException == null && other.InnerException == null) ||
                (this.InnerException != null && other.InnerException != null));

        return equal && nullBothOrNone && (this.InnerException == null || this.InnerException.Equals(other.InnerException, depth + 1));
    }
}
