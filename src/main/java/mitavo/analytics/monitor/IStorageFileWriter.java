package mitavo.analytics.monitor;

/**
 * An open file whose whole content each write replaces.
 */
interface IStorageFileWriter {
    /**
     * Returns false when the data could not be written.
     */
    boolean Write(byte[] data);

    /**
     * Closes the file; content already written stays in it.
     */
    void Dispose();
}
