package mitavo.analytics.monitor;

/**
 * An open file that is read whole.
 */
interface IStorageFileReader {
    /**
     * Returns the file's content, or null when it can't be read.
     */
    byte[] Read();

    /**
     * Closes the file; call it once reading is done.
     */
    void Dispose();
}
