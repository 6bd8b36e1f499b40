/*
 * Pairs a product id with a storage data type to name one piece of stored data; both are fixed at
 * construction.
 */
package mitavo.analytics.monitor;

public class StorageDataDescriptor
{
	private final String m_productId;

	private final StorageDataType m_type;

	public StorageDataDescriptor(String productId, StorageDataType type)
	{
		m_productId = productId;
		m_type = type;
	}

	public StorageDataType getDataType()
	{
		return m_type;
	}

	public String getProductId()
	{
		return m_productId;
	}

	@Override
	public String toString()
	{
		// Renders as "DataType=" plus the enum name, then the product id.
		return String.format("DataType=%s - %s", this.getDataType().name(),
				this.getProductId());
	}

}
