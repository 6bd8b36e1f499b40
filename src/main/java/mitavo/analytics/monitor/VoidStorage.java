/*
 * Stores nothing: Save drops the data and both reads return null for any input, as if nothing were
 * saved.
 */
package mitavo.analytics.monitor;

import java.util.UUID;

class VoidStorage implements IStorage {
    @Override
    public byte[] Load(StorageDataDescriptor descriptor) {
        return null;
    }

    @Override
    public byte[] ReadAbandonedSessionData(UUID productId) {
        return null;
    }

    @Override
    public void Save(StorageDataDescriptor descriptor, byte[] data) {
        // Intentionally empty
    }
}
