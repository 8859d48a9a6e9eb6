/*
 * Fetches the three grid files (metadata, RT grid, m/z grid) and whole-spectrum files for a cloud
 * folder reference into a local shared-storage folder, then parses them into an MSGrid or
 * MSSpectrum. Each file comes from the object cache when caching is on, or else from a download
 * through fetchAndSaveRemoteFile. obtainGridForRawFolder gathers a download job for each missing
 * file through initFileOrAddJob, runs the jobs on a three-thread pool, and reads the result with
 * readGridFromFiles. A null grid or a non-positive RT or m/z bound triggers one more pass that
 * deletes the local copies and refetches without reading the cache. obtainWholeSpectrumIfAvailable
 * follows the same two-attempt pattern for a single file, and ensureFilePresent is the fetch step
 * that both paths share.
 */
package com.lanteno.msdata.server.impl;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.common.logging.LogMessageHolder;
import com.lanteno.msdata.image.MS1DataFile;
import com.lanteno.msdata.image.MSGrid;
import com.lanteno.msdata.image.MSGridMetaData;
import com.lanteno.msdata.image.MSRect;
import com.lanteno.msdata.image.MSSpectrum;
import com.lanteno.msdata.image.SpectrumType;
import com.lanteno.msdata.image.impl.PerFileLayoutHandler;
import com.lanteno.msdata.server.api.ObjectCache;
import com.lanteno.msdata.server.api.ObjectCacheId;
import com.lanteno.msdata.server.impl.cache.Caches;
import com.lanteno.msdata.server.impl.cache.S3ObjectMissingException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

/**
 * This version of RAW data access service keeps grid in well-known .bin files, in the well-known location according to
 * {@link PerFileLayoutHandler} impl
 */
public class PerFileRawDataAccessService extends AbstractS3DataAccessService {

    /**
     * When true, ensureFilePresent copies files out of the process-wide object cache on a hit and
     * stores downloaded files in it; when false, files come only from local disk or a remote
     * download.
     */
    private final boolean useCache;

    /**
     * Caching is off for services built through this constructor.
     */
    public PerFileRawDataAccessService(String sharedStoragePath) {
        this(sharedStoragePath, false);
    }

    public PerFileRawDataAccessService(String sharedStoragePath, boolean useCache) {
        // The layout handler turns a folder key into the keys of its metadata, RT grid and m/z
        // grid files.
        super(sharedStoragePath, defaultDataLayoutHandler());
        this.useCache = useCache;
    }

    public PerFileRawDataAccessService(String sharedStoragePath, LogMessageHolder logMessageHolder, boolean useCache) {
        super(sharedStoragePath, defaultDataLayoutHandler(), logMessageHolder);
        this.useCache = useCache;
    }

    @Override
    public MSGrid obtainGridForRawFolder(CloudStorageItemReference ref) throws IOException {

        loggerWrapper.debug("Obtaining grid for RAW folder: " + ref.asDelimitedPath());

        final String bucket = ref.getBucket();

        // All three keys derive from the same folder key, and the local copies mirror those keys
        // under the bucket folder inside sharedStoragePath.
        final String metaDataFileKey = dataLayoutHandler.getMetaDataFileKey(ref.getKey());
        final String rtGridFileKey = dataLayoutHandler.getLocalRtGridFileKey(ref.getKey());
        final String mzGridFileKey = dataLayoutHandler.getMzGridFileKey(ref.getKey());

        List<Callable<Object>> jobs = new ArrayList<>();

        File sharedStorageRoot = new File(sharedStoragePath);
        File bucketFolder = new File(sharedStorageRoot, bucket);

        // Each call returns the local File at once. A download job is added only when that file is
        // missing, so the list holds zero to three jobs, and readFromCache true lets a job take
        // the bytes from the cache.
        File metaDataFile = initFileOrAddJob(bucket, metaDataFileKey, jobs, bucketFolder, useCache, true);
        File rtGridFile = initFileOrAddJob(bucket, rtGridFileKey, jobs, bucketFolder, useCache, true);
        File mzGridFile = initFileOrAddJob(bucket, mzGridFileKey, jobs, bucketFolder, useCache, true);

        MSGrid msGrid = null;

        if (jobs.size() > 0) {
            // Three threads let up to three files download at once. invokeAll blocks until every
            // job has ended, and an exception thrown in a job stays in its Future, so a failed
            // download shows up only as a read error or through the bounds check below.
            ExecutorService executorService = Executors.newFixedThreadPool(3);
            try {
                executorService.invokeAll(jobs);
                msGrid = readGridFromFiles(metaDataFile, rtGridFile, mzGridFile);
            } catch (Exception e) {
                // The exception is logged and msGrid stays null, which sends control into the
                // retry branch below.
                loggerWrapper.warn("Error reading grid from files. Will retry. Ref = " + ref, e);
            } finally {
                executorService.shutdownNow();
            }
        } else {
            // An empty job list means all three files already exist locally, so they are read
            // directly; an IOException from this read reaches the caller without a retry.
            loggerWrapper.info("All grid files are already present in the storage for filter: " + ref);
            msGrid = readGridFromFiles(metaDataFile, rtGridFile, mzGridFile);
        }

        // in case we got null while reading from the cache - retry with no caching
        if (msGrid == null
                || msGrid.getMaxRt() <= 0 || msGrid.getMinRt() <= 0
                || msGrid.getMaxMz() <= 0 || msGrid.getMinMz() <= 0) {

            // A bound of zero or less, for example minRt of 0, is treated as a bad read in the
            // same way as a null grid.
            loggerWrapper.info("Grid files were read incorrectly. Retrying with no reads from cache. Ref = " + ref + ". Use cache = " + useCache);

            // The job list is cleared and the local files are removed, so every file is fetched
            // again without reading from the cache.
            jobs.clear();
            metaDataFile.delete();
            rtGridFile.delete();
            mzGridFile.delete();
            // Because the files were just deleted, each call normally adds a job again. With
            // readFromCache false, the jobs skip the cache lookup, download remotely and, when
            // caching is on, overwrite the cache entry with the fresh bytes.
            metaDataFile = initFileOrAddJob(bucket, metaDataFileKey, jobs, bucketFolder, useCache, false);
            rtGridFile = initFileOrAddJob(bucket, rtGridFileKey, jobs, bucketFolder, useCache, false);
            mzGridFile = initFileOrAddJob(bucket, mzGridFileKey, jobs, bucketFolder, useCache, false);

            final ExecutorService executorService = Executors.newFixedThreadPool(3);

            try {
                executorService.invokeAll(jobs);

                msGrid = readGridFromFiles(metaDataFile, rtGridFile, mzGridFile);
            } catch (Exception e) {
                loggerWrapper.error("Final error reading grid from files. Ref = " + ref, e);
                // A failure on the second pass is not retried again and reaches the caller as an
                // unchecked exception.
                throw new RuntimeException(e);
            } finally {
                executorService.shutdownNow();
            }

        }

        // A grid read on the second pass is returned without checking its bounds again.
        return msGrid;
    }

    @Override
    public MSSpectrum obtainWholeSpectrumIfAvailable(CloudStorageItemReference filterRef, SpectrumType spectrumType) {

        // The file name depends on the spectrum type, and the remote object is that name under the
        // filter folder.
        String spectrumKeyName = MS1DataFile.determineFilenameForSpectrum(spectrumType);
        CloudStorageItemReference reference = filterRef.childReference(spectrumKeyName);

        MSSpectrum spectrum = null;

        File sharedStorageRoot = new File(sharedStoragePath);
        File bucketFolder = new File(sharedStorageRoot, filterRef.getBucket());
        // Unlike the grid files, the local folder is named by the decimal hashCode of the filter's
        // delimited path rather than by mirroring its key.
        File filterFolder = new File(bucketFolder, String.valueOf(filterRef.asDelimitedPath().hashCode()));
        File targetFile = new File(filterFolder, spectrumKeyName);
        File spectrumFile;

        try {
            // ensureFilePresent declares no checked exceptions, so S3ObjectMissingException is
            // unchecked. On this first attempt it means the object is absent remotely, and the
            // method returns null to mean no whole spectrum is available.
            ensureFilePresent(reference.getBucket(), reference.getKey(), targetFile, useCache, true);
            spectrumFile = targetFile;
        } catch (S3ObjectMissingException e) {
            loggerWrapper.trace("Whole spectrum is MISSING at S3: " + reference.asDelimitedPath());
            // not warning here
            return null;
        }

        try {
            // Read errors are only logged so that control reaches the retry below with spectrum
            // still null.
            spectrum = MSSpectrum.read(spectrumFile, new MSRect());
        } catch (Exception e) {
            loggerWrapper.warn("Cannot read whole spectrum. Will retry. Ref = " + reference.asDelimitedPath(), e);
        }

        // A spectrum whose intensities are null counts as a bad read just like a null result.
        if (spectrum == null || spectrum.getIntensities() == null) {
            loggerWrapper.warn("Spectrum has been read incorrectly. Retrying: " + reference.asDelimitedPath());

            // This call reads nothing from the cache; the file left by the first attempt is
            // removed first so that it is downloaded again.
            targetFile.delete();
            // This second fetch is outside the try block, so a missing remote object here
            // propagates to the caller instead of returning null.
            ensureFilePresent(reference.getBucket(), reference.getKey(), targetFile, useCache, false);

            spectrumFile = targetFile;
            try {
                spectrum = MSSpectrum.read(spectrumFile, new MSRect());
            } catch (Exception e) {
                // The final failure is only logged, so the caller may get null or a spectrum with
                // null intensities.
                loggerWrapper.error("Final error reading whole spectrum: " + reference.asDelimitedPath(), e);
            }
        }

        return spectrum;
    }

    /**
     * Maps fileKey to a path under bucketFolder and returns it at once. If the file is absent, it
     * appends a Callable that fills the file through ensureFilePresent, so the caller must run the
     * jobs before reading the file. A file that already exists is reused without consulting the
     * cache or the remote store.
     */
    private File initFileOrAddJob(final String bucket, final String fileKey, List<Callable<Object>> jobs, File bucketFolder, final boolean useCache, final boolean readFromCache) {
        File metaDataFile = new File(bucketFolder, fileKey);
        if (!metaDataFile.exists()) {
            final File finalMetaDataFile = metaDataFile;
            jobs.add(new Callable<Object>() {

                @Override
                public Object call() {
                    loggerWrapper.debug("File is not present on storage: " + fileKey);

                    ensureFilePresent(bucket, fileKey, finalMetaDataFile, useCache, readFromCache);

                    return null;
                }

            });
        }
        return metaDataFile;
    }

    /**
     * Works in two stages. With caching on and readFromCache set, a cache hit is copied into
     * targetFile, creating parent folders first. If targetFile still does not exist afterwards, it
     * is downloaded and, with caching on, its bytes are stored in the cache. Cache I/O errors are
     * only logged, so a failed cache read falls through to the download.
     */
    private void ensureFilePresent(final String bucket, final String key, File targetFile, final boolean useCache, boolean readFromCache) {
        CloudStorageItemReference ref = new CloudStorageItemReference(bucket, key);

        if (useCache) {

            ObjectCache objectCache = Caches.getObjectCache();
            ObjectCacheId id = toObjectCacheId(ref);

            FileOutputStream fos = null;

            if (readFromCache) {

                try {
                    // The cached value is cast to byte[], which is the form the put below stores.
                    if (objectCache.containsKey(id)) {
                        loggerWrapper.debug("Cache is present for key = " + ref + ". ID = " + id);

                        Object rawObject = objectCache.get(id);
                        final byte[] rawBytes = (byte[]) rawObject;

                        // If mkdirs fails, only a warning is logged; the FileOutputStream then
                        // throws an IOException, which is caught below, and the download branch
                        // runs because targetFile does not exist.
                        if (!targetFile.getParentFile().exists()) {
                            if (!targetFile.getParentFile().mkdirs()) {
                                loggerWrapper.warn("Cache item fetch: cannot create parent folder for file " + targetFile.getAbsolutePath());
                            }
                        }

                        fos = new FileOutputStream(targetFile);
                        IOUtils.copy(new ByteArrayInputStream(rawBytes), fos);
                    }
                } catch (IOException e) {
                    loggerWrapper.warn("Cannot fetch object from the cache. Ref = " + ref, e);
                } finally {
                    IOUtils.closeQuietly(fos);
                }
            }
        }

        // This branch also runs when readFromCache is false or caching is off. With readFromCache
        // false the cache is never read, but it is still written after the download, which
        // replaces any existing entry.
        if (!targetFile.exists()) {
            loggerWrapper.debug("Cache is not present for key. Downloading " + ref);

            // TODO: retry here before putting in the cache?
            fetchAndSaveRemoteFile(ref, targetFile);

            if (this.useCache) {
                // put to cache
                FileInputStream fis = null;

                try {
                    fis = new FileInputStream(targetFile);
                    // The whole downloaded file is loaded into memory and cached as one byte array
                    // under the same id used for lookups.
                    final byte[] bytes = IOUtils.toByteArray(fis);

                    ObjectCacheId id = toObjectCacheId(ref);

                    final ObjectCache objectCache = Caches.getObjectCache();
                    objectCache.put(id, bytes);

                    loggerWrapper.debug("Object has been put into the cache. Object size = " + bytes.length + " bytes." +
                            "Cache ID = " + id + ". Ref = " + ref);

                } catch (IOException e) {
                    loggerWrapper.warn("Cannot put object from the cache. Ref = " + ref, e);
                } finally {
                    IOUtils.closeQuietly(fis);
                }
            }
        }
    }

    /**
     * The id is the decimal String.hashCode of the delimited path, so any two references whose
     * paths share a hashCode map to the same cache entry.
     */
    private static ObjectCacheId toObjectCacheId(CloudStorageItemReference ref) {
        String stringHash = Integer.toString(ref.asDelimitedPath().hashCode());
        return new ObjectCacheId(stringHash);
    }

    /**
     * The metadata is parsed from the file's channel, and its stream is closed before the MSGrid
     * is built; the two grid files are passed on as File objects.
     */
    private static MSGrid readGridFromFiles(File metaDataFile, File rtGridFile, File mzGridFile) throws IOException {
        MSGridMetaData metaData = new MSGridMetaData();
        try (FileInputStream metaDataStream = new FileInputStream(metaDataFile)) {
            metaData.readMetaData(metaDataStream.getChannel());
        }
        return new MSGrid(metaData, rtGridFile, mzGridFile);
    }

    // multiple instances not supported yet
    private static PerFileLayoutHandler defaultDataLayoutHandler() {
        // Each service instance gets its own new handler.
        return new PerFileLayoutHandler();
    }

}
