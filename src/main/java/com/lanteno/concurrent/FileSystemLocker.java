/*
 * Provides cross-process locking of named resources through lock files under a work directory. A
 * resource path is hashed into a three-level folder tree and a file name. The presence of that
 * file means the resource is locked, unless the file's last-modified time is older than the
 * expiration period. acquireLock first runs isLocked, which clears stale files, then relies on
 * atomic createNewFile to win the race. The returned Lock deletes the file when released. waitFor
 * polls isLocked until the resource is free or the timeout passes.
 */
package com.lanteno.concurrent;

import com.lanteno.common.logging.LogMessageHolder;
import com.lanteno.common.logging.LoggerWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;

import org.apache.log4j.Logger;

public class FileSystemLocker implements ResourceLocker {

    /**
     * 600000 ms. Lock files older than this are treated as stale.
     */
    final static long DEFAULT_LOCK_EXPIRATION_PERIOD = 10 * 60 * 1000; //10 min
    private final static long MIN_SLEEP_PERIOD_MILLIS = 100;
    /**
     * 32767, used as a modulus, so each folder name falls between 0 and 32766.
     */
    private final static long MAX_ITEMS_IN_FOLDER = Math.round(Math.pow(2, 15) - 1);
    private final static int SUBFOLDER_TREE_DEPTH = 3;
    private final static int MIN_CHAR_COUNT_FOR_FOLDER = 4;
    private final static Logger LOGGER = Logger.getLogger(FileSystemLocker.class.getName());

    private final File workDirectory;
    private final long lockExpirationPeriod;
    private final LoggerWrapper loggerWrapper;

    public FileSystemLocker(File workDirectory, long lockExpirationPeriodMillis) {
        this(workDirectory, lockExpirationPeriodMillis, LogMessageHolder.EMPTY_HOLDER);
    }

    /**
     * Creates the work directory if it is missing. A null directory, a failed creation, or a path
     * that exists but is not a folder each throw a different exception.
     */
    public FileSystemLocker(File workDirectory, long lockExpirationPeriodMillis, LogMessageHolder logMessageHolder) {
        if (workDirectory == null) {
            throw new NullPointerException("Work directory is null.");
        }
        if (!workDirectory.exists() && !workDirectory.mkdirs()) {
            throw new IllegalStateException("Cannot create directory: " + workDirectory);
        }
        if (!workDirectory.isDirectory()) {
            throw new IllegalArgumentException("Work directory is not a folder.");
        }
        this.workDirectory = workDirectory;
        this.lockExpirationPeriod = lockExpirationPeriodMillis;
        this.loggerWrapper = new LoggerWrapper(LOGGER, logMessageHolder);
    }

    public FileSystemLocker(File workDirectory) {
        this(workDirectory, DEFAULT_LOCK_EXPIRATION_PERIOD);
    }

    @Override
    public Lock acquireLock(final String resourcePath) {
        if (resourcePath == null || resourcePath.trim().length() == 0) {
            throw new IllegalArgumentException("Invalid resource path: " + resourcePath);
        }

        // This check can delete an expired lock file, letting createNewFile below succeed over a
        // stale lock. getLockFile and isLocked run outside the try, so their exceptions propagate
        // to the caller.
        if (isLocked(resourcePath)) {
            return null;
        }

        final File lockFile = getLockFile(resourcePath);
        try {
            // createNewFile is atomic, so when two callers race, the one that gets false returns
            // null.
            if (!lockFile.createNewFile()) {
                return null;
            }
            final FileOutputStream outputStream = new FileOutputStream(lockFile);
            try {
                final FileChannel fileChannel = outputStream.getChannel();
                // The byte is written and forced to disk while holding a channel lock, so the
                // file's content and metadata are durable before the handle is returned.
                final FileLock lock = fileChannel.lock();
                try {
                    outputStream.write(' ');
                    outputStream.flush();
                    fileChannel.force(true);
                } finally {
                    lock.close();
                    fileChannel.close();
                }
            } finally {
                outputStream.close();
            }

            return new Lock() {
                @Override
                public void release() {
                    // A file already removed, for example as expired by another caller's isLocked,
                    // is only logged. A failed delete is also only logged, never thrown.
                    if (!lockFileExists(lockFile)) {
                        loggerWrapper.warn("Lock file doesn't exist: " + lockFile);
                    } else {
                        final boolean deleted = lockFile.delete();
                        if (!deleted) {
                            loggerWrapper.warn("Cannot delete lock file for resource: " + resourcePath);
                        }
                    }
                }
            };
        } catch (Exception e) {
            // Any failure from file creation onward yields null, the same result as losing the
            // race.
            return null;
        }

    }

    @Override
    public boolean isLocked(String resourcePath) {
        final File lockFile = getLockFile(resourcePath);
        if (!lockFileExists(lockFile)) {
            //no lock file
            return false;
        } else {
            // Example: with the default period, a file modified at time t is still locked at t +
            // 600000 ms and expired at t + 600001 ms. If the file vanishes between the checks,
            // lastModified returns 0, which reads as expired.
            if (lockFile.lastModified() + lockExpirationPeriod < System.currentTimeMillis()) {
                //delete lock file
                try {
                    Files.deleteIfExists(lockFile.toPath());
                } catch (Exception e) {
                    // A delete error is only rethrown if the file is still present, so a
                    // concurrent removal counts as success.
                    if (lockFileExists(lockFile)) {
                        throw new IllegalStateException("Cannot delete lock file: " + lockFile, e);
                    }
                }
                if (lockFileExists(lockFile)) {
                    throw new IllegalStateException("Cannot delete lock file for unknown reason: " + lockFile);
                }
                return false;
            } else {
                //lock file exists and locking is not expired
                return true;
            }
        }
    }

    private boolean lockFileExists(File lockFile) {
        return Files.exists(lockFile.toPath());
    }

    @Override
    public void waitFor(String resourcePath, long waitTimeoutMillis) {
        loggerWrapper.trace(" * Waiting for resource at " + resourcePath + " for " + waitTimeoutMillis + "ms");
        final long startTime = System.currentTimeMillis();
        // Returns either as soon as the resource is free or when the timeout has elapsed, without
        // telling the caller which happened. Each check can also purge an expired lock.
        while (startTime + waitTimeoutMillis > System.currentTimeMillis()) {
            if (!isLocked(resourcePath)) {
                return;
            } else {
                try {
                    Thread.sleep(MIN_SLEEP_PERIOD_MILLIS);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    private File getLockFile(String resourcePath) {
        final File folder = new File(workDirectory, generateSubDirectoryTree(resourcePath));
        // mkdirs returns false when the folders already exist, so a failure is reported only if no
        // directory is present. Even isLocked creates this folder tree.
        boolean creationResult = folder.mkdirs();
        if (!creationResult && !(folder.exists() && folder.isDirectory())) {
            throw new IllegalStateException("Cannot create folder for the lock file at " + folder.getAbsolutePath());
        } else {
            return new File(folder, generateFileName(resourcePath));
        }
    }

    static String generateSubDirectoryTree(String resourceName) {
        // Short names are doubled until they reach at least 12 characters, so "abc" becomes
        // "abcabcabcabc". That gives step 4 and the segments "abca", "bcab" and "cabc".
        while (resourceName.length() < 4 * SUBFOLDER_TREE_DEPTH) {
            resourceName += resourceName;
        }
        final StringBuilder builder = new StringBuilder();
        // Characters past 3 * step are ignored. A 13-character name has step 4, so its last
        // character is unused.
        final int step = resourceName.length() / SUBFOLDER_TREE_DEPTH;
        for (int i = 0; i < SUBFOLDER_TREE_DEPTH; i++) {
            if (builder.length() != 0) {
                builder.append("/");
            }
            // The remainder keeps the sign of the hash and is always smaller than 32767 in
            // magnitude, so abs safely yields a folder index from 0 to 32766.
            builder.append(Math.round(Math.abs(resourceName.substring(i * (step), (i * (step)) + step)
                    .hashCode() % MAX_ITEMS_IN_FOLDER)));
        }
        return builder.toString();
    }

    static String generateFileName(String resourcePath) {
        // The file name is the decimal hash of the full path and may carry a minus sign.
        return String.valueOf(resourcePath.hashCode());
    }
}
