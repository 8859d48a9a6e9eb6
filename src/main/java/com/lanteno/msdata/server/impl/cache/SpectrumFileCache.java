/*
 * Keeps MSSpectrum objects as files on shared storage, one file per spectrum id, at
 * sharedStoragePath/spectrum-cache/<collection>/[<image>/]sp-<id>.bin. Each write goes to a
 * uniquely named temp file in the target folder, which is then renamed to the final name. If the
 * rename fails but the target already exists, the write is accepted. Reads check that the file
 * exists and return null on a miss, and putIfAbsent calls its callback only when no file is there.
 */
package com.lanteno.msdata.server.impl.cache;

import com.lanteno.common.logging.LoggingUtil;
import com.lanteno.msdata.image.MSRect;
import com.lanteno.msdata.image.MSSpectrum;
import com.lanteno.msdata.server.api.CacheEmptyCallback;
import com.lanteno.msdata.server.api.MSSpectrumId;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.log4j.Logger;

public class SpectrumFileCache {
    private static final Logger LOG = Logger.getLogger(SpectrumFileCache.class);
    private static final String TAG = LoggingUtil.wrapTag("StormSpectrumCache");

    private final String sharedStoragePath;

    public SpectrumFileCache(String sharedStoragePath) {
        this.sharedStoragePath = sharedStoragePath;
    }

    /**
     * The file name holds the id itself, so each id in a folder has a file of its own.
     */
    public File getFileForSpectrumId(MSSpectrumId id) {
        final String filename = "sp-" + id.getId() + ".bin";

        String pathToCollection = sharedStoragePath + "/spectrum-cache/" + id.getCollectionName() + "/";

        final String fullPathToFolder;
        // With image name "img" and id "42", the file is <collection folder>/img/sp-42.bin;
        // without an image name it sits directly in the collection folder.
        if (id.getImageName() != null) {
            fullPathToFolder = pathToCollection + id.getImageName() + "/";
        } else {
            fullPathToFolder = pathToCollection;
        }

        return new File(fullPathToFolder, filename);
    }

    public void putIfAbsent(MSSpectrumId id, CacheEmptyCallback<MSSpectrum> cacheEmptyCallback) {
        final File targetFile = getFileForSpectrumId(id);
        // Checking existence and then writing is not one step, so two callers may both build and
        // write the spectrum; internalPut tolerates the second rename failing against an existing
        // file.
        if (targetFile.exists()) {
            return;
        }

        MSSpectrum msSpectrum = cacheEmptyCallback.provideValue();

        internalPut(targetFile, msSpectrum);
    }

    public void put(MSSpectrumId id, MSSpectrum msSpectrum) {
        final File targetFile = getFileForSpectrumId(id);

        internalPut(targetFile, msSpectrum);
    }

    private static void internalPut(File targetFile, MSSpectrum msSpectrum) {
        // The random UUID keeps concurrent writers of the same id from sharing one temp file.
        final File tempFile = new File(targetFile.getParentFile(), targetFile.getName() + "." + UUID.randomUUID() + ".tmp");
        tempFile.deleteOnExit();
        // The mkdirs result is ignored because the folders may already exist or be made by another
        // writer; the existence check below decides.
        tempFile.getParentFile().mkdirs();

        if (!tempFile.getParentFile().exists()) {
            throw new RuntimeException("Cannot create parent folders for file: " + tempFile.getAbsolutePath());
        }

        try {
            msSpectrum.write(tempFile);

            if (!tempFile.renameTo(targetFile)) {
                if (!targetFile.exists()) {
                    throw new RuntimeException("Cannot rename spectrum temp file to " + targetFile.getAbsolutePath());
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot serialize msSpectrum to file: " + tempFile.getAbsolutePath(), e);
        } finally {
            // After a successful rename the temp file is gone, so this only removes it after a
            // failed write or rename.
            if (tempFile.exists() && !tempFile.delete()) {
                LOG.warn(TAG + "WARNING: cannot delete msspectrum temp file: " + tempFile);
            }
        }
    }

    public MSSpectrum get(MSSpectrumId id) {
        return get(id, new MSRect());
    }

    public MSSpectrum get(MSSpectrumId id, MSRect rect) {
        // A missing file yields null with a warning, while a file that cannot be read throws.
        if (!containsSpectrum(id)) {
            LOG.warn(TAG + "WARNING: cannot FIND spectrum local cache file: " + getFileForSpectrumId(id));
            return null;
        }

        File targetFile = getFileForSpectrumId(id);

        try {
            return MSSpectrum.read(targetFile, rect);
        } catch (Exception e) {
            throw new RuntimeException("Cannot read serialized spectrum from file: " + targetFile.getAbsolutePath(), e);
        }
    }

    public boolean containsSpectrum(MSSpectrumId id) {
        File targetFile = getFileForSpectrumId(id);
        return targetFile.exists();
    }
}
