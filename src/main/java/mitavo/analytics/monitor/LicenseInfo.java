/*
 * Immutable pair of a license identifier and an optional type, which is null when the one-argument
 * constructor is used.
 */
package mitavo.analytics.monitor;

class LicenseInfo {
    private final String m_licenseIdentifier;
    private final String m_licenseType;

    public LicenseInfo(String uniqueIdentifier) {
        this(uniqueIdentifier, null);
    }

    public LicenseInfo(String uniqueIdentifier, String licenseType) {
        m_licenseIdentifier = uniqueIdentifier;
        m_licenseType = licenseType;
    }

    LicenseInfo Copy() {
        return new LicenseInfo(m_licenseIdentifier, m_licenseType);
    }

    public String getLicenseIdentifier() {
        return m_licenseIdentifier;
    }

    public String getLicenseType() {
        return m_licenseType;
    }
}
