package mitavo.analytics.monitor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Keeps the file open between writes; each write replaces the whole content.
 */
class StorageFileWriter implements IStorageFileWriter {
    private final RandomAccessFile m_file;

    private StorageFileWriter(RandomAccessFile file) {
        m_file = file;
    }

    /**
     * Returns null when the file can't be opened for writing.
     */
    static IStorageFileWriter CreateWriter(File file) {
        try {
            return new StorageFileWriter(new RandomAccessFile(file, "rw"));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean Write(byte[] data) {
        try {
            // Starts at the beginning each time, as the file stays open between writes.
            m_file.seek(0);
            m_file.write(data);
            // Cuts what a longer earlier content left past the new end: 10 bytes written over 25
            // leave 10.
            m_file.setLength(data.length);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void Dispose() {
        try {
            m_file.close();
        } catch (IOException e) {
            // the content was written by Write already
        }
    }
}
