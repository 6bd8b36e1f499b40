/*
 * Holds the header fields of an outgoing message and renders them as a URL query string.
 */
package mitavo.analytics.monitor;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

class MessageContent {
    String ApplicationVersion;
    Version Build;
    String Cookie;
    boolean IsTestMode;
    int MonitorSettingsID;
    String MonitorType;
    UUID ProductID;
    int ProtocolVersion;
    int RestrictionID;

    /**
     * Returns "" when encoding throws, for example on a null value.
     */
    private static String SafeEncode(String val) {
        String result = "";
        try {
            result = URLEncoder.encode(val, "UTF-8");
        } catch (Exception ex) {
        }
        return result;
    }

    String BuildQueryString() {
        ArrayList<KeyValue> data = new ArrayList<KeyValue>();
        data.add(new KeyValue("pv", Integer.toString(ProtocolVersion)));
        data.add(new KeyValue("mt", MonitorType != null ? MonitorType : ""));
        data.add(new KeyValue("mb", Build != null ? Build.toString() : "0.0.0.0"));
        data.add(new KeyValue("cv", Cookie != null ? Cookie : ""));
        data.add(new KeyValue("av", ApplicationVersion != null ? ApplicationVersion
                : ""));
        data.add(new KeyValue("pi", ProductID != null ? ProductID.toString() : ""));
        data.add(new KeyValue("ms", Integer.toString(MonitorSettingsID)));
        data.add(new KeyValue("rs", Integer.toString(RestrictionID)));
        data.add(new KeyValue("tm", IsTestMode ? "1" : "0"));

        StringBuilder sb = new StringBuilder();

        for (KeyValue value : data) {
            // The first pair is prefixed with "?" and every later pair with "&".
            sb.append(sb.length() == 0 ? "?" : "&");
            sb.append(String.format("%s=%s", value.Key, SafeEncode(value.Value)));
        }
        return sb.toString();
    }

    class KeyValue {
        final String Key;
        final String Value;

        KeyValue(String key, String value) {
            Key = key;
            Value = value;
        }
    }
}
