/*
 * Base for raw data services that copy cloud storage objects into a shared local folder, with
 * concurrent downloaders coordinating through file-system locks. The constructor creates a
 * lock-tmp folder under the shared path and puts a FileSystemLocker on it. Both
 * fetchAndSaveRemoteFile overloads go through fetchFile. fetchFile mirrors the bucket and key as a
 * local path, locks the destination file by its absolute path, reads the object into a temp file
 * and renames that file into place. Grid and spectrum lookups are left to subclasses.
 */
package com.lanteno.msdata.server.impl;

import com.lanteno.analysis.storage.cloud.CloudStorageFactory;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.analysis.storage.cloud.CloudStorageService;
import com.lanteno.common.logging.LogMessageHolder;
import com.lanteno.common.logging.LoggerWrapper;
import com.lanteno.concurrent.FileSystemLocker;
import com.lanteno.concurrent.Lock;
import com.lanteno.concurrent.ResourceLocker;
import com.lanteno.msdata.image.api.RawDataLayoutHandler;
import com.lanteno.msdata.server.api.RawDataAccessService;
import com.lanteno.msdata.server.impl.cache.S3ObjectMissingException;

import java.io.File;

import org.apache.log4j.Logger;

public abstract class AbstractS3DataAccessService implements RawDataAccessService {

    private static final Logger LOGGER = Logger.getLogger(AbstractS3DataAccessService.class);

    /**
     * Limits the wait-and-retry rounds in fetchFile, which start after two immediate acquisition
     * attempts have failed.
     */
    public static final int ACQUISITION_RETRIALS = 10;
    /**
     * Milliseconds passed to locker.waitFor in each retry round; ten rounds give up to 50 seconds
     * of waiting before fetchFile throws.
     */
    public static final int LOCK_WAIT_TIME = 5000;

    protected final String sharedStoragePath;
    protected final ResourceLocker locker;
    protected final RawDataLayoutHandler dataLayoutHandler;
    protected final LoggerWrapper loggerWrapper;

    /**
     * Obtained once from CloudStorageFactory in the constructor and used for every download.
     */
    private CloudStorageService storageService;

    /**
     * Delegates with LogMessageHolder.EMPTY_HOLDER as the log message holder.
     */
    public AbstractS3DataAccessService(final String sharedStoragePath, final RawDataLayoutHandler dataLayoutHandler) {
        this(sharedStoragePath, dataLayoutHandler, LogMessageHolder.EMPTY_HOLDER);
    }

    public AbstractS3DataAccessService(final String sharedStoragePath,
                                       final RawDataLayoutHandler dataLayoutHandler,
                                       final LogMessageHolder logMessageHolder) {
        this.sharedStoragePath = sharedStoragePath;
        this.dataLayoutHandler = dataLayoutHandler;
        storageService=CloudStorageFactory.service();

        File sharedStorageFolder = new File(sharedStoragePath);
        File lockTmpFolder = new File(sharedStorageFolder, "lock-tmp");
        boolean setupResult =  lockTmpFolder.mkdirs();
        // mkdirs returns false when the folder already exists, so this fails only if no directory
        // is present afterwards, which also covers another process creating it at the same moment.
        if (!setupResult && !(lockTmpFolder.isDirectory() && lockTmpFolder.exists())) {
            throw new RuntimeException("Cannot create temp folder for locks at " + lockTmpFolder.getAbsolutePath());
        }
        // acquireLock and waitForLock request locks by absolute destination path, and the locker
        // manages them inside lock-tmp.
        locker = new FileSystemLocker(lockTmpFolder,20000L, logMessageHolder);

        loggerWrapper = new LoggerWrapper(LOGGER, logMessageHolder);

    }

    @Override
    public File fetchAndSaveRemoteFile(final CloudStorageItemReference objectReference) {
        // A null target makes fetchFile choose the default destination under the shared storage
        // path and return it.
        return fetchFile(objectReference, null);
    }

    @Override
    public void fetchAndSaveRemoteFile(final CloudStorageItemReference objectReference, final File targetFile) {
        // The returned file is dropped because the caller already holds targetFile.
        fetchFile(objectReference, targetFile);
    }

    private File fetchFile(final CloudStorageItemReference objectReference, final File targetFile) {
        String key = objectReference.getKey();
        String fileName;
        String folderPart = "";
        // Splits the key at its last separator into a folder part and a file name; a key with no
        // separator keeps an empty folder part and is used whole as the name.
        int nameStart = key.lastIndexOf(CloudStorageItemReference.CLOUD_REFERENCE_URL_SEPARATOR);
        if (nameStart >= 0) {
            fileName = key.substring(nameStart + 1);
            folderPart = key.substring(0, nameStart);
        } else {
            fileName = key;
        }

        // The default layout is sharedStoragePath, then bucket, then folder part, so objects from
        // different buckets get separate local folders. The temp file is placed here even when an
        // explicit targetFile lies elsewhere.
        File destinationParentFolder = new File(sharedStoragePath +
                CloudStorageItemReference.CLOUD_REFERENCE_URL_SEPARATOR + objectReference.getBucket() +
                CloudStorageItemReference.CLOUD_REFERENCE_URL_SEPARATOR + folderPart);
        File destinationFile = targetFile == null ? new File(destinationParentFolder, fileName) : targetFile;

        // The millisecond timestamp keeps temp names apart between attempts, and deleteOnExit
        // removes a leftover temp file when the JVM exits normally if no rename consumed it.
        String tempFileName = fileName + "-" + System.currentTimeMillis() + ".tmp";
        File chunkTmpFile = new File(destinationParentFolder, tempFileName);
        chunkTmpFile.deleteOnExit();

        // When the destination already exists, no lock is taken and the existing file is returned
        // unchanged.
        if (!destinationFile.exists()) {

            Lock lock = acquireLock(destinationFile);
            if (lock == null) {

                // After the first attempt fails, a second attempt follows at once, then up to
                // ACQUISITION_RETRIALS rounds of wait and retry: at most twelve attempts and ten
                // waits before the exception.
                int acquisitionCount = 0;

                lock = acquireLock(destinationFile);
                while (lock == null && acquisitionCount < ACQUISITION_RETRIALS) {
                    waitForLock(destinationFile, LOCK_WAIT_TIME);
                    lock = acquireLock(destinationFile);
                    acquisitionCount++;
                }
                if (lock == null) {
                    throw new RuntimeException("Cannot acquire lock for file '" + destinationFile.getAbsolutePath() + "'" +
                            "for " + ACQUISITION_RETRIALS + " times (" + LOCK_WAIT_TIME + " ms each). POTENTIAL DEADLOCK!");
                }
            }
            try {

                // Checked again under the lock because another process may have completed the
                // download during the wait; in that case nothing is fetched.
                if (!destinationFile.exists()) {
                    loggerWrapper.trace("Obtained lock for file download: " + objectReference);

                    // If mkdirs fails, a 50 ms pause gives a concurrent creator time to finish,
                    // and only a folder that is still missing counts as an error.
                    if (!destinationParentFolder.exists() && !destinationParentFolder.mkdirs()) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        if (!destinationParentFolder.exists()) {
                            throw new IllegalStateException("Cannot create folder for file " + destinationFile.getAbsolutePath());
                        }
                    }
                    loggerWrapper.trace("Reading file into SHARED STORAGE folder from " +
                            objectReference);

                    try {
                        // readFromCloud returns the file it wrote, and that file replaces
                        // chunkTmpFile as the source of the rename below.
                        chunkTmpFile = storageService.readFromCloud(
                                objectReference, chunkTmpFile, false);
                    } catch (Exception e) {
                        // Every failure from the cloud read is logged and rethrown as
                        // S3ObjectMissingException carrying the delimited path, whatever its
                        // actual cause.
                        loggerWrapper.error("Error reading object from cloud: " + objectReference, e);
                        throw new S3ObjectMissingException(objectReference.asDelimitedPath());
                    }

                    // Needed when targetFile lies outside destinationParentFolder, because the
                    // folder creation above covers only the default layout.
                    if (!destinationFile.getParentFile().exists()) {
                        boolean mkdirs = destinationFile.getParentFile().mkdirs();
                        if (!mkdirs && !destinationFile.getParentFile().exists()){
                            throw new RuntimeException("Cannot create parent folder(s) for the target file: " +
                                    destinationFile.getAbsolutePath());
                        }
                    }
                    if (!destinationFile.exists()) {
                        // Reading under a temp name and renaming means the final name appears only
                        // after the read has finished, which the exists() checks above rely on.
                        boolean renameResult = chunkTmpFile.renameTo(destinationFile);
                        if (!renameResult) {
                            throw new RuntimeException("Cannot rename downloaded temp file to " + destinationFile.getAbsolutePath());
                        }
                    }
                }

            } finally {
                // Released in finally so that a failed read or rename does not leave the path
                // locked for processes waiting on it.
                lock.release();
            }
        }
        return destinationFile;
    }

    /**
     * The lock key is the absolute path, so different relative paths to the same file share one
     * lock; a null result counts as a failed attempt in fetchFile.
     */
    private Lock acquireLock(final File chunkDestinationFile) {
        String absolutePath = chunkDestinationFile.getAbsolutePath();
        loggerWrapper.trace("Trying to acquire lock for: " + absolutePath);
        Lock lock = locker.acquireLock(absolutePath);
        loggerWrapper.trace("Lock acquired: " + absolutePath);
        return lock;
    }

    /**
     * Delegates to locker.waitFor with the path and the timeout; fetchFile tries to acquire again
     * after each call whatever the outcome.
     */
    private void waitForLock(final File chunkDestinationFile, final int millisTimeout) {
        String absolutePath = chunkDestinationFile.getAbsolutePath();
        loggerWrapper.trace("Waiting for lock: " + absolutePath + " for " + millisTimeout + " ms.");
        locker.waitFor(absolutePath, millisTimeout);
    }
}
