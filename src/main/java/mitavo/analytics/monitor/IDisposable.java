package mitavo.analytics.monitor;

/**
 * Releases the resources that an object holds open.
 */
interface IDisposable {
    /**
     * StorageFactory calls this only when the storage implements it.
     */
    void Dispose();
}
