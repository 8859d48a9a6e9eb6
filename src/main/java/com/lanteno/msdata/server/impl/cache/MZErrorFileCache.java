/*
 * File-backed cache of MZErrorHolder values, with one .bin file per spectrum ID under
 * sharedStoragePath/spectrum-cache; an entry counts as present exactly when its file exists.
 * Writes go through internalPut, which writes a temp file and renames it onto the target. Reads
 * use MZErrorHolder.read, and the callback methods compute and store a value when the file is
 * missing.
 */
package com.lanteno.msdata.server.impl.cache;

import com.lanteno.common.logging.LoggingUtil;
import com.lanteno.msdata.server.api.CacheEmptyCallback;
import com.lanteno.msdata.server.api.MSSpectrumId;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class MZErrorFileCache {

    private final static Logger LOG = Logger.getLogger(MZErrorFileCache.class);

    private static final String TAG = LoggingUtil.wrapTag("MZErrorFileCache");

    private final String sharedStoragePath;

    public MZErrorFileCache(String sharedStoragePath) {
        this.sharedStoragePath = sharedStoragePath;
    }

    /**
     * The file name holds the spectrum ID itself, so each ID has a file of its own; the image folder
     * is added only when an image name is set.
     */
    public File getFileForSpectrumId(MSSpectrumId id) {
        // ID "42" in collection "c" with image "img" maps to
        // <root>/spectrum-cache/c/img/mzer-42.bin; a null image name gives
        // <root>/spectrum-cache/c/mzer-42.bin.
        final String filename = "mzer-" + id.getId() + ".bin";
        final String pathToCollection = sharedStoragePath + "/spectrum-cache/" + id.getCollectionName() + "/";
        final String fullPathToFolder;
        if (id.getImageName() != null) {
            fullPathToFolder = pathToCollection + id.getImageName() + "/";
        } else {
            fullPathToFolder = pathToCollection;
        }
        return new File(fullPathToFolder, filename);
    }

    /**
     * The callback runs only when the file is absent. A null holder or null mzErrors is never
     * written, so the next call computes the value again.
     */
    public void putIfAbsent(MSSpectrumId id, CacheEmptyCallback<MZErrorHolder> cacheEmptyCallback) {
        final File targetFile = getFileForSpectrumId(id);
        if (targetFile.exists()) {
            return;
        }

        final MZErrorHolder mzErrorHolder = cacheEmptyCallback.provideValue();
        internalPut(targetFile, mzErrorHolder);
    }

    public void put(MSSpectrumId id, MZErrorHolder mzErrorHolder) {
        // Null holders and holders with null mzErrors are dropped without writing, so no file
        // appears for them.
        if (mzErrorHolder != null && mzErrorHolder.mzErrors != null) {
            final File targetFile = getFileForSpectrumId(id);
            internalPut(targetFile, mzErrorHolder);
        }
    }

    private static void internalPut(File targetFile, MZErrorHolder mzErrorHolder) {

        if (mzErrorHolder == null || mzErrorHolder.mzErrors == null) {
            return;
        }

        // Writing to a temp file and renaming keeps readers from seeing a half-written target; each
        // writer gets its own uniquely named temp file in the target folder.
        targetFile.getParentFile().mkdirs();

        // mkdirs also returns false when the folder already exists, for example after another
        // writer made it, so existence is checked rather than its result.
        if (!targetFile.getParentFile().exists()) {
            throw new RuntimeException("Cannot create parent folders for file: " + targetFile.getAbsolutePath());
        }

        final File tempFile;
        try {
            // The temp name starts with the target name, has a unique middle part and ends in
            // .tmp. It sits in the target's own folder, so the rename stays inside one folder.
            tempFile = File.createTempFile(targetFile.getName(), ".tmp", targetFile.getParentFile());
        } catch (IOException e) {
            throw new RuntimeException("Cannot create mz error temp file for: " + targetFile.getAbsolutePath(), e);
        }
        // If the process ends before cleanup, deleteOnExit removes a leftover temp file.
        tempFile.deleteOnExit();

        try {
            // A failed rename is accepted when the target now exists, because renameTo can fail on
            // some platforms when the target is already present.
            mzErrorHolder.write(tempFile);
            // another writer may have already produced the target file
            if (!tempFile.renameTo(targetFile) && !targetFile.exists()) {
                throw new RuntimeException("Cannot rename mz error temp file to " + targetFile.getAbsolutePath());
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot serialize mz error to file: " + tempFile.getAbsolutePath(), e);
        } finally {
            // After a successful rename the temp file no longer exists, so this deletion only
            // happens after a failed write or rename.
            if (tempFile.exists()) {
                if (!tempFile.delete()) {
                    LOG.warn(TAG + "WARNING: cannot delete mz error temp file: " + tempFile);
                }
            }
        }

    }

    /**
     * Returns null with a warning when no file exists; a file that exists but cannot be read
     * becomes a RuntimeException.
     */
    public MZErrorHolder get(MSSpectrumId id) {
        if (!containsSpectrum(id)) {
            LOG.warn(TAG + "WARNING: cannot FIND mz error local cache file: " + getFileForSpectrumId(id));
            return null;
        }

        final File targetFile = getFileForSpectrumId(id);
        try {
            return MZErrorHolder.read(targetFile);
        } catch (Exception e) {
            throw new RuntimeException("Cannot read serialized mz error from file: " + targetFile.getAbsolutePath(), e);
        }
    }

    /**
     * On a miss, the computed value is returned even when it is null, in which case put stores
     * nothing.
     */
    public MZErrorHolder getAndPutIfAbsent(MSSpectrumId id, CacheEmptyCallback<MZErrorHolder> cacheEmptyCallback) {
        if (!containsSpectrum(id)) {
            final MZErrorHolder mzErrorHolder = cacheEmptyCallback.provideValue();
            put(id, mzErrorHolder);
            return mzErrorHolder;
        } else {
            File targetFile = getFileForSpectrumId(id);
            try {
                return MZErrorHolder.read(targetFile);
            } catch (Exception e) {
                throw new RuntimeException("Cannot read serialized mz error from file: " + targetFile.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Only the file's existence is checked; its contents are not validated.
     */
    public boolean containsSpectrum(MSSpectrumId id) {
        final File targetFile = getFileForSpectrumId(id);
        return targetFile.exists();
    }
}
