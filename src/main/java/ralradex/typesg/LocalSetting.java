/*
 * Serializable bean with an int and a string value. A new one holds 0 and null, and CLocalSettings
 * reads the null string as unset.
 */
package ralradex.typesg;

/**
 * One workstation setting: an int and a string value under a setting key.
 */
public class LocalSetting implements java.io.Serializable
{
	private int		m_IntValue;
	private String	m_StringValue;

	public int getIntValue()
	{
		return m_IntValue;
	}

	public void setIntValue(int value)
	{
		m_IntValue = value;
	}

	public String getStringValue()
	{
		return m_StringValue;
	}

	public void setStringValue(String value)
	{
		m_StringValue = value;
	}
}
