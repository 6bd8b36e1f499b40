package mitavo.analytics.monitor;

import java.util.UUID;

/**
 * Implementations of this interface define the routines for storing and
 * retrieving monitoring data.
 * 
 * @see mitavo.analytics.monitor.StorageDataDescriptor
 */
public interface IStorage {
	/**
	 * Stores raw bytes for the data named by the descriptor.
	 */
	void Save(StorageDataDescriptor descriptor, byte[] data);

	/**
	 * Returns the bytes last saved for the descriptor.
	 */
	byte[] Load(StorageDataDescriptor descriptor);

	/// <summary>
	/// Reads the data stored for an abandoned session
	/// </summary>
	/// <param name="productId">
	/// The product whose ended running process (or previously crashed process) left the data.
	/// </param>
	/// <returns>The stored data for the session.</returns>
	byte[] ReadAbandonedSessionData(UUID productId);
}
