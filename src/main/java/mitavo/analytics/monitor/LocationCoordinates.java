package mitavo.analytics.monitor;

/**
 * (Optional) A structure used to represent Latitude and Longitude.
 */
public class LocationCoordinates {
    private double m_latitude;
    private double m_longitude;

    LocationCoordinates() {
    }

    LocationCoordinates(double latitude, double longitude) {
        m_latitude = latitude;
        m_longitude = longitude;
    }

    LocationCoordinates Copy() {
        return new LocationCoordinates(m_latitude, m_longitude);
    }

    /**
     * Both coordinates zero counts as no location, so a real point at 0,0 is treated as empty.
     */
    boolean IsEmpty() {
        return m_longitude == 0.0 && m_latitude == 0.0;
    }

    /**
     * Latitude must lie in -90..90 and longitude in -180..180, both ends included.
     */
    boolean IsValid() {
        return m_latitude >= -90.0
                && m_latitude <= 90.0 && m_longitude >= -180
                && m_longitude <= 180;
    }

    /**
     * 
     * @return The location latitude
     */
    public double getLatitude() {
        return m_latitude;
    }

    /**
     * 
     * @return The location longitude
     */
    public double getLongitude() {
        return m_longitude;
    }

    /**
     * Sets the location latitude
     * @param latitude
     */
    public void setLatitude(double latitude) {
        m_latitude = latitude;
    }

    /**
     * Sets the location longitude
     * @param longitude
     */
    public void setLongitude(double longitude) {
        m_longitude = longitude;
    }

    

    @Override
    public String toString() {
        // Two decimals with grouping, in the default locale.
        return String.format("Lat: %1$,.2f, Long: %2$,.2f", m_latitude,
                m_longitude);
    }

}
