/*
 * Persists byte arrays per product and data type as files under one root folder through
 * FileSystemAdapter. Session data goes to a file named with this instance's random UUID through a
 * writer kept open in m_sessionFile between saves; other types are opened, written and closed on
 * each save. Loads fall back to a per-product legacy file, which is read and deleted on the first
 * attempt and then served from memory. ReadAbandonedSessionData picks up session files left by
 * other instances and deletes each one it reads. Every public method takes m_lock for its file
 * work.
 */
package mitavo.analytics.monitor;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.UUID;

public class FileStorage implements IStorage, IDisposable {
    private final Object m_lock = new Object();
    /**
     * The legacy attempt happens once per instance; the cached bytes, or null, answer every later
     * fallback whatever data type is asked.
     */
    private boolean m_hasAttemptedToLoadLegacyFile;
    private byte[] m_legacyFileBytes = null;
    private IStorageFileWriter m_sessionFile;
    /**
     * Failure flag and uptime of the last failed session write, used to space out reopen attempts.
     */
    private boolean m_sessionFileFailed;
    private TimeSpan m_uptimeForLastSessionFileFailure;
    private FileSystemAdapter m_filesystemAdapter;
    /**
     * Separates this instance's session file from other session files with the same prefix.
     */
    private final String m_uniqueId = UUID.randomUUID().toString();

    FileStorage(FileSystemAdapter filesystemAdapter) throws IOException {
        this.m_filesystemAdapter = filesystemAdapter;
    }

    public FileStorage(File rootFolder) throws IOException {
        this(new FileSystemAdapter(rootFolder.getAbsolutePath()));
    }

    public FileStorage(String rootFolder) throws IOException {
        this(new FileSystemAdapter(rootFolder));
    }

    private String GetFileName(String productId, StorageDataType dataType) {
        String typeName = GetTypeName(dataType);
        // Session data becomes "storage_<product>_<type name>_<uuid>.bin", any other type
        // "storage_<product>_<type name>.bin".
        return dataType == StorageDataType.SessionData ? String.format("storage_%s_%s_%s.bin", productId, typeName, this.m_uniqueId) : String.format("storage_%s_%s.bin", productId, typeName);
    }

    /**
     * Prefix shared by the session files of every instance for that product.
     */
    static String GetStartsWith(String productId, StorageDataType dataType) {
        return String.format("storage_%s_%s_", productId, GetTypeName(dataType));
    }

    static String GetTypeName(StorageDataType dataType) {
        return dataType.toString().toLowerCase();
    }

    /**
     * A missing or unopenable file falls back to the legacy bytes.
     */
    private byte[] LoadFromFile(StorageDataDescriptor descriptor) {
        String filename = GetFileName(descriptor.getProductId(), descriptor.getDataType());
        synchronized (m_lock) {
            byte[] bytes = ReadBinaryFile(filename);
            if (bytes == null) {
                bytes = LoadFromLegacyFile(descriptor);
            }

            return bytes;
        }
    }

    /**
     * If the session file exists, the open writer is closed before reading, and the next
     * WriteSessionData opens a new one.
     */
    private byte[] LoadFromFileOtherwiseFromLegacyFile(StorageDataDescriptor descriptor) {
        String filename = GetFileName(descriptor.getProductId(), descriptor.getDataType());
        if (m_filesystemAdapter.FileExists(filename)) {
            synchronized (m_lock) {
                if (m_sessionFile != null) {
                    m_sessionFile.Dispose();
                }

                m_sessionFile = null;
                return LoadFromFile(descriptor);
            }
        } else {
            return LoadFromLegacyFile(descriptor);
        }
    }

    private byte[] LoadFromLegacyFile(StorageDataDescriptor descriptor) {
        if (!m_hasAttemptedToLoadLegacyFile) {
            m_hasAttemptedToLoadLegacyFile = true;
            String filename = GetLegacyFileName(descriptor);
            if (m_filesystemAdapter.FileExists(filename)) {
                m_legacyFileBytes = ReadBinaryFile(filename);
                m_filesystemAdapter.DeleteFile(filename);
            }
        }

        return m_legacyFileBytes;
    }

    /**
     * Returns null when the file is missing or no reader could be opened; an opened reader is
     * disposed even if Read throws.
     */
    private byte[] ReadBinaryFile(String filename) {

        byte[] data = null;
        if (m_filesystemAdapter.FileExists(filename)) {
            IStorageFileReader reader = null;
            try {
                reader = this.m_filesystemAdapter.TryOpenFileReader(filename);
                if (reader != null) {
                    data = reader.Read();
                }
            } finally {
                if (reader != null) {
                    reader.Dispose();
                }
            }
        }

        return data;

    }

    private void SaveToFile(StorageDataDescriptor descriptor, byte[] data) {
        String filename = GetFileName(descriptor.getProductId(), descriptor.getDataType());
        synchronized (m_lock) {
            IStorageFileWriter writer = null;
            try {
                writer = this.m_filesystemAdapter.TryOpenFileWriter(filename);
                if (writer != null) {
                    writer.Write(data);
                }
            } finally {
                if (writer != null) {
                    writer.Dispose();
                }
            }
        }
    }

    /**
     * After a failure, a reopen is tried only once more than a random 0 to 4 seconds of uptime
     * have passed; until then the data is dropped. Example: failure at 10 s, now 12 s: with a
     * random 3 it returns, with a random 1 it reopens.
     */
    private void WriteSessionData(StorageDataDescriptor descriptor, byte[] data) {
        String filename = GetFileName(descriptor.getProductId(), descriptor.getDataType());
        if (m_sessionFile == null) {
            if (!m_sessionFileFailed) {
                m_sessionFile = m_filesystemAdapter.TryOpenFileWriter(filename);
            } else {
                TimeSpan now = Timing.Uptime();
                Random r = new Random();
                TimeSpan res = now.Subtract(m_uptimeForLastSessionFileFailure);
                if (res.IsLessThanOrEqual(TimeSpan.FromSeconds(r.nextInt(5)))) {
                    return;
                }

                m_sessionFile = m_filesystemAdapter.TryOpenFileWriter(filename);
            }
        }

        synchronized (m_lock) {
            // A failed open or write disposes the writer and records the failure time; a success
            // keeps the writer open for the next save.
            if (m_sessionFile == null || !m_sessionFile.Write(data)) {
                if (m_sessionFile != null) {
                    m_sessionFile.Dispose();
                }

                m_sessionFile = null;
                m_sessionFileFailed = true;
                m_uptimeForLastSessionFileFailure = Timing.Uptime();
            } else {
                m_sessionFileFailed = false;
            }
        }
    }

    @Override
    public void Dispose() {
        // Only the session writer stays open between calls, so it is the only thing to close.
        if (m_sessionFile != null) {
            synchronized (m_lock) {
                m_sessionFile.Dispose();
                m_sessionFile = null;
            }

        }
    }

    protected String GetLegacyFileName(StorageDataDescriptor descriptor) {
        return String.format("storage_%1$s.bin", descriptor.getProductId());

    }

    /**
     * Session data may first need its open writer closed, so it takes a separate path from the
     * other types.
     */
    @Override
    public byte[] Load(StorageDataDescriptor descriptor) {
        synchronized (m_lock) {
            return descriptor.getDataType() == StorageDataType.SessionData ? LoadFromFileOtherwiseFromLegacyFile(descriptor) : LoadFromFile(descriptor);
        }
    }

    /**
     * Lists every session file for the product except this instance's own. The first readable file
     * with data is returned. Each file read is deleted even when its data is null, and a listing
     * failure gives null.
     */
    @Override
    public byte[] ReadAbandonedSessionData(UUID productId) {
        String fileName;
        File[] files;
        int fileCount;
        try {
            StorageDataType sessionDataType = StorageDataType.SessionData;
            String startsWith = GetStartsWith(productId.toString(), sessionDataType);
            fileName = GetFileName(productId.toString(), sessionDataType);
            files = this.m_filesystemAdapter.GetFiles(startsWith, ".bin");
            fileCount = files.length;
        } catch (Exception ex) {
            return null;
        }

        for (int index = 0; index < fileCount; ++index) {
            File file = files[index];
            if (!fileName.equalsIgnoreCase(file.getName())) {
                IStorageFileReader reader = null;

                try {
                    byte[] data;
                    try {
                        reader = this.m_filesystemAdapter.TryOpenFileReader(file.getName());
                        if (reader == null) {
                            continue;
                        }

                        data = reader.Read();
                    } finally {
                        if (reader != null) {
                            reader.Dispose();
                        }
                    }

                    // Deleting before returning means the same data cannot be handed out twice.
                    this.m_filesystemAdapter.DeleteFile(file.getName());
                    if (data != null) {
                        return data;
                    }
                } catch (Exception ex) {
                    // a file that cannot be read is skipped
                }
            }
        }

        return null;
    }

    @Override
    public void Save(StorageDataDescriptor descriptor, byte[] data) {
        // Null data is ignored.
        if (data != null) {
            synchronized (m_lock) {
                if (descriptor.getDataType() == StorageDataType.SessionData) {
                    WriteSessionData(descriptor, data);
                } else {
                    SaveToFile(descriptor, data);
                }
            }
        }
    }
}
