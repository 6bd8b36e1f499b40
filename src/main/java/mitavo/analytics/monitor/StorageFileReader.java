/*
 * Reads a file completely through an input stream opened when the reader is created. A failure to
 * open or to read gives null instead of an exception, and the caller disposes the reader to close
 * the stream.
 */
package mitavo.analytics.monitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class StorageFileReader implements IStorageFileReader {
    /**
     * Opened in CreateReader and closed only by Dispose.
     */
    private final FileInputStream m_stream;

    private StorageFileReader(FileInputStream stream) {
        m_stream = stream;
    }

    /**
     * Returns null when the file can't be opened.
     */
    static IStorageFileReader CreateReader(File file) {
        try {
            return new StorageFileReader(new FileInputStream(file));
        } catch (IOException e) {
            // FileNotFoundException is an IOException, so a missing file ends here.
            return null;
        }
    }

    @Override
    public byte[] Read() {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // The loop stops when read returns -1 at the end of the file.
            while ((count = m_stream.read(buffer)) > 0) {
                data.write(buffer, 0, count);
            }
            return data.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void Dispose() {
        try {
            m_stream.close();
        } catch (IOException e) {
            // nothing is lost by a failed close of a reader
        }
    }
}
