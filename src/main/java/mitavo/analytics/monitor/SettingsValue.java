/*
 * Holds a setting's current value alongside its construction default and an optional explicit
 * value. SetExplicitValue sets both the current and explicit values. SetValue changes only the
 * current value and clears the explicit flag. Reset restores the explicit value if still flagged,
 * otherwise the default. For example, after SetExplicitValue(5), SetValue(7) and Reset, the value
 * is the default.
 */
package mitavo.analytics.monitor;

class SettingsValue<T>
{
    SettingsValue(T value)
    {
        m_default = value;
        m_value = value;
        m_explicitValue = null;
    }
    
    public boolean Equals(SettingsValue<T> settingsValue)
    {
        return settingsValue == null ? false : m_value.equals(settingsValue.m_value);
    }
    
    boolean EqualsDefault()
    {
        return m_value.equals(m_default);
    }
    
    void Reset()
    {
        if (m_hasExplicitValue)
        {
            m_value = m_explicitValue;
        }
        else
        {
            m_value = m_default;
        }
    }
    
    void SetExplicitValue(T value)
    {
        m_hasExplicitValue = true;
        m_explicitValue = value;
        m_value = value;
    }
    
    void SetValue(T value)
    {
        m_value = value;
        m_hasExplicitValue = false;
    }
    
    T Value()
    {
        return m_value;
    }
    
    @Override
    public String toString()
    {
        return m_value.toString();
    }
    
    private T m_value;
    private T m_explicitValue;
    private T m_default;
    private boolean m_hasExplicitValue;
}
