/*
 * Resolves relative file names against one root folder, creating it on construction if missing. It
 * gives FileStorage existence checks, deletion, prefix and suffix listing, and reader and writer
 * creation.
 */
package mitavo.analytics.monitor;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

class FileSystemAdapter {
    private final File m_rootFolder;

    /**
     * Throws IOException when the path exists but is not a directory.
     */
    FileSystemAdapter(String storageRoot) throws IOException {

        m_rootFolder = new File(storageRoot);
        if (m_rootFolder.exists() && !m_rootFolder.isDirectory()) {
            throw new IOException(String.format("The path %s does not specify a directory", m_rootFolder));
        }

        if (!m_rootFolder.exists()) {
            m_rootFolder.mkdirs();
        }

    }

    private File GetFullPath(String relativeFileName) {
        return new File(m_rootFolder, relativeFileName);
    }

    void DeleteFile(String path) {
        File fullPath = GetFullPath(path);
        if (fullPath.exists()) {
            // Deletion happens only if the file exists; the result of delete is ignored.
            fullPath.delete();
        }

    }

    boolean FileExists(String path) {
        File fullPath = GetFullPath(path);
        return fullPath.exists();
    }

    /**
     * Name-based filter, e.g. "storage_p_sessiondata_" and ".bin"; listFiles returns null when the
     * folder cannot be listed, which ReadAbandonedSessionData's catch turns into a null result.
     */
    File[] GetFiles(final String startsWith, final String endsWith) {
        return m_rootFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                boolean startsMatch = name.startsWith(startsWith);
                boolean endsMatch = name.endsWith(endsWith);
                return startsMatch && endsMatch;
            }
        });
    }

    /**
     * Callers treat a null result as "could not open" and skip the file.
     */
    IStorageFileReader TryOpenFileReader(String relativeFileName) {
        return StorageFileReader.CreateReader(GetFullPath(relativeFileName));
    }

    IStorageFileWriter TryOpenFileWriter(String relativeFileName) {
        return StorageFileWriter.CreateWriter(GetFullPath(relativeFileName));
    }
}
