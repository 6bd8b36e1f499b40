/*
 * Holds the installation id, custom properties and license entries. Update rebuilds the properties
 * within policy limits. HasChanged compares a fingerprint of the id and properties with the one
 * recorded by SubtractCopy after a send, and Reset clears that record so the data counts as
 * changed again.
 */
package mitavo.analytics.monitor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class InstallationSettings {
    public String InstallationID;
    private String m_hashMapSent;
    private HashMap<String, String> m_map;
    HashMap<String, LicenseInfo> LicenseInfo;

    /**
     * Concatenates the id and then each key and value in map iteration order, so id "A" with
     * {"k":"v"} gives "Akv".
     */
    private String HashMapOfCustomProperties() {
        StringBuilder result = new StringBuilder(InstallationID);
        for (String key : m_map.keySet()) {
            result.append(key);
            result.append(m_map.get(key));
        }
        return result.toString();
    }

    public InstallationSettings() {
        InstallationID = "";
        // With an empty id and no properties the fingerprint is also "", so a fresh instance
        // reports no change.
        m_hashMapSent = "";
        m_map = new HashMap<String, String>();
        LicenseInfo = new HashMap<String, mitavo.analytics.monitor.LicenseInfo>();
    }

    public void Add(String key, String value) {
        m_map.put(key, value);
    }

    InstallationSettings Copy() {
        InstallationSettings copy = new InstallationSettings();
        copy.InstallationID = this.InstallationID;
        copy.m_hashMapSent = this.m_hashMapSent;
        // The maps are new, but the LicenseInfo objects in them are shared with the original.
        copy.m_map = new HashMap<String, String>(this.m_map);
        copy.LicenseInfo = new HashMap<String, mitavo.analytics.monitor.LicenseInfo>(
                this.LicenseInfo);
        return copy;
    }

    /**
     * Ids match ignoring case, and every key here must exist in the other map; values and extra
     * keys in the other map are not compared.
     */
    boolean Equals(InstallationSettings other) {
        if (other == null) {
            return false;
        }

        if (InstallationID.equalsIgnoreCase(other.InstallationID)) {
            for(String key : m_map.keySet()) {
                if(other.m_map.containsKey(key) == false) return false;
            }
            return true;
        }

        return false;
    }

    boolean HasChanged() {
        return m_hashMapSent.equals(HashMapOfCustomProperties()) == false;
    }

    public Map<String, String> InstallationProperties() {
        return Collections.unmodifiableMap(m_map);
    }

    /**
     * After this, HasChanged is true unless the current fingerprint is itself empty.
     */
    void Reset() {
        m_hashMapSent = "";
    }

    /**
     * Removes the licenses that were in the sent snapshot and records the snapshot's fingerprint,
     * so changes made after the snapshot still report as changed.
     */
    public void SubtractCopy(InstallationSettings current) {
        for (String licenseKey : current.LicenseInfo.keySet()) {
            LicenseInfo.remove(licenseKey);
        }
        m_hashMapSent = current.HashMapOfCustomProperties();
    }

    public void Update(String installationId,
            Map<String, String> map, MonitorPolicy policy,
            ILogAnalyticsMonitor logging) {
        // A null or empty id is stored as "".
        InstallationID = StringUtil.IsNullOrEmpty(installationId) ? "" : installationId;

        // Clearing first drops properties that are absent from the new map.
        m_map.clear();

        if (map != null) {
            for (String key : map.keySet()) {
                // Empty keys and keys longer than MaxInstallationPropertyKeySize are logged and
                // skipped. The logging and policy arguments are used for every key, so they must
                // be non-null whenever the map has entries.
                if (StringUtil.IsNullOrEmpty(key)) {
                    logging.logMessage("Empty property name is ignored");
                    continue;
                }
                int currentLength = key.length();
                int limitKey = policy.SettingsRestrictions.MaxInstallationPropertyKeySize.Value();
                if (currentLength > limitKey) {
                    logging.logMessage(String.format(
                            "Property name '%s' is too long; length is %d and limit is %d chars",
                            key, currentLength, limitKey));
                    continue;
                }

                if (m_map.containsKey(key)) {
                    String value = map.get(key);
                    m_map.put(key, value);
                } else {
                    int limit = policy.SettingsRestrictions.MaxInstallationProperties.Value();
                    // Stops at the limit, so which keys survive depends on the map's iteration
                    // order; with a limit of 2 and three valid keys, the first two are kept and
                    // one error is logged.
                    if (m_map.size() >= limit) {
                        logging.logError(String.format(
                                "No more than %d installation properties are allowed",
                                limit));
                        break;
                    } else {
                        String value = map.get(key);
                        m_map.put(key, value);
                    }
                }
            }
        }
    }
}
