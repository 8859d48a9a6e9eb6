/*
 * Builds File paths inside newly created temporary directories and deletes files or whole
 * directory trees, logging failures instead of throwing them. Each creating call makes a new
 * directory through Guava's createTempDir but returns only a path; the file itself is not created.
 */
package com.lanteno.common.io;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class FileOperations {

    private static final Logger LOG = Logger.getLogger(FileOperations.class);

    public static File createTempFile() {
        final File tempDir = Files.createTempDir();
        // The name is the current time in milliseconds; the path stays distinct because each call
        // uses a fresh directory.
        return new File(tempDir, System.currentTimeMillis() + "");
    }

    public static File createTempFile(String filename) {
        if(filename == null || filename.isEmpty()) {
            return createTempFile();
        } else {
            final File tempDir = Files.createTempDir();
            return new File(tempDir, filename);
        }
    }

    /**
     * A temporary directory is created only to find its parent, the system temp folder, and is
     * removed at once, so the returned file sits directly in that parent.
     */
    public static File createFileInRootTempFolder(String filename) {
        final File tempDir = Files.createTempDir();
        cleanupFile(tempDir);
        return new File(tempDir.getParentFile(), filename);
    }

    public static void cleanupFile(String tempContentsPath) {
        if(tempContentsPath != null) {
            final File toDelete = new File(tempContentsPath);
            cleanupFile(toDelete);
        }
    }

    public static void cleanupFiles(List<File> files) {
        for(File file : files) {
            cleanupFile(file);
        }
    }

    /**
     * Missing paths are ignored. Regular files are deleted, and directories are removed together
     * with their contents. Failures are only logged, so callers cannot tell whether cleanup
     * succeeded. A path that is neither a file nor a directory only produces a warning.
     */
    public static void cleanupFile(File toDelete) {
        if(!toDelete.exists()) return;
        if(toDelete.isFile()) {
            final boolean delete = toDelete.delete();
            if(!delete) {
                LOG.error("Cannot cleanup file: " + toDelete.getAbsolutePath());
            }
        } else if(toDelete.isDirectory()) {
            try {
                FileUtils.deleteDirectory(toDelete);
            } catch (IOException e) {
                LOG.error("Cannot cleanup folder: " + toDelete.getAbsolutePath(), e);
            }
        } else {
            LOG.warn("Cannot cleanup file: " + toDelete);
        }
    }
}
