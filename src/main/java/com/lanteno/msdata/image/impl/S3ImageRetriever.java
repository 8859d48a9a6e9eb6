/*
 * Reads mass-spectrometry images and spectra from translated data held in cloud storage by
 * splitting each request into per-chunk reads and running them on a fixed thread pool. A path
 * string is parsed into a bucket and key reference. A key that contains "translated-per-file"
 * selects the per-file access service and layout handler; any other key throws
 * IllegalStateException. The grid for the folder gives an m/z chunk range, one job runs per chunk,
 * and the results are sorted by chunk index and joined into one image or spectrum. Spectrum jobs
 * first check a spectrum file cache rooted at the shared storage folder. release shuts the pool
 * down for every later multi-chunk read.
 */
package com.lanteno.msdata.image.impl;

import com.google.common.collect.Lists;
import com.lanteno.analysis.storage.cloud.CloudStorageFactory;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.common.logging.LogMessageHolder;
import com.lanteno.common.logging.LoggerWrapper;
import com.lanteno.msdata.image.MS1DataFile;
import com.lanteno.msdata.image.MSGrid;
import com.lanteno.msdata.image.MSGridMetaData;
import com.lanteno.msdata.image.MSImage;
import com.lanteno.msdata.image.MSImageFactory;
import com.lanteno.msdata.image.MSIndexRect;
import com.lanteno.msdata.image.MSRect;
import com.lanteno.msdata.image.MSSpectrum;
import com.lanteno.msdata.image.SpectrumType;
import com.lanteno.msdata.image.api.ImageRetriever;
import com.lanteno.msdata.image.api.RawDataLayoutHandler;
import com.lanteno.msdata.server.api.ChunkCollectionId;
import com.lanteno.msdata.server.api.ChunkRange;
import com.lanteno.msdata.server.api.MSImageId;
import com.lanteno.msdata.server.api.MSSpectrumId;
import com.lanteno.msdata.server.api.RawDataAccessService;
import com.lanteno.msdata.server.impl.PerFileRawDataAccessService;
import com.lanteno.msdata.server.impl.RemoteChunkCollection;
import com.lanteno.msdata.server.impl.cache.SpectrumFileCache;
import com.lanteno.msdata.services.MS1DataService;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * An instance owns its thread pool and can serve any number of requests until release is called.
 * The single access service and layout handler are shared by all calls and by every worker thread.
 */
public class S3ImageRetriever implements ImageRetriever {

    private static final Logger LOGGER = Logger.getLogger(S3ImageRetriever.class);

    /**
     * The only access service this class hands out. It loads grids and whole spectra and fetches
     * chunk files to local disk.
     */
    private final RawDataAccessService perFileDataAccessService;
    /**
     * Maps a folder key and chunk index to a chunk file key and resolves parent folders. One
     * instance serves all threads.
     */
    private final RawDataLayoutHandler perFileLayoutHandler = new PerFileLayoutHandler();
    /**
     * Each multi-chunk image or spectrum read submits its jobs here. release shuts it down, and
     * the pool is not recreated.
     */
    private final ExecutorService executorService;
    //This folder will contain spectrum cache files among other things
    private final String sharedStorage;

    private final LoggerWrapper loggerWrapper;

    /**
     * Uses a parallelism of 1, so the chunk jobs of a request run one after another on a single
     * worker thread. Log messages are not collected, because the wrapper gets EMPTY_HOLDER.
     */
    public S3ImageRetriever(String localCacheFolder, boolean useCache) {
        this(localCacheFolder, 1, useCache);
    }

    /**
     * parallelism must be at least 1, or newFixedThreadPool throws IllegalArgumentException. The
     * same folder serves as the access service's local cache and as the root of the spectrum file
     * cache.
     */
    public S3ImageRetriever(String localCacheFolder, int parallelism, boolean useCache) {
        this.sharedStorage = localCacheFolder;
        this.perFileDataAccessService = new PerFileRawDataAccessService(localCacheFolder, useCache);
        this.executorService = Executors.newFixedThreadPool(parallelism);
        this.loggerWrapper = new LoggerWrapper(LOGGER, LogMessageHolder.EMPTY_HOLDER);
    }

    /**
     * Passes messageHolder to both the access service and the logger wrapper, so messages from
     * both reach the same holder.
     */
    public S3ImageRetriever(String localCacheFolder, int parallelism,
                            LogMessageHolder messageHolder, boolean useCache) {
        this.sharedStorage = localCacheFolder;
        this.perFileDataAccessService = new PerFileRawDataAccessService(localCacheFolder, messageHolder, useCache);
        this.executorService = Executors.newFixedThreadPool(parallelism);
        this.loggerWrapper = new LoggerWrapper(LOGGER, messageHolder);
    }

    @Override
    public MSGrid obtainGrid(String pathToTranslatedFile) throws IOException {
        loggerWrapper.debug(" Obtaining grid from: " + pathToTranslatedFile);
        // A key without "translated-per-file" makes dataAccessServiceFor throw
        // IllegalStateException before any remote access happens.
        final CloudStorageItemReference fileRef = CloudStorageItemReference.parseFileReference(pathToTranslatedFile);
        final RawDataAccessService rawDataAccessService = dataAccessServiceFor(fileRef.getKey());
        loggerWrapper.trace("Parsed reference to S3 is: " + fileRef);
        loggerWrapper.trace("Obtaining grid for folder: " + fileRef);
        // The grid comes from the folder named by the path itself, unlike the MSIndexRect
        // overload, which reads it from the parent folder.
        return rawDataAccessService.obtainGridForRawFolder(fileRef);
    }

    @Override
    public MSImage obtainImage(String pathToTranslatedFile, MSRect rect) throws IOException {
        loggerWrapper.debug(" *********   Obtaining image from: " + pathToTranslatedFile + " within rect: " + rect);
        final CloudStorageItemReference fileRef = CloudStorageItemReference.parseFileReference(pathToTranslatedFile);
        final RawDataAccessService rawDataAccessService = dataAccessServiceFor(fileRef.getKey());
        loggerWrapper.trace("Parsed reference to S3 is: " + fileRef);
        loggerWrapper.trace("Obtaining grid for folder: " + fileRef);
        // The grid has to be loaded first, because converting the rect into index space needs it.
        final MSGrid grid = rawDataAccessService.obtainGridForRawFolder(fileRef);
        // The m/z start and end of this index rect decide which chunks are read.
        final MSIndexRect msIndexRect = grid.getMSIndexRect(rect);
        return obtainImageForMsIndexRect(fileRef, grid, msIndexRect);
    }

    @Override
    public MSImage obtainImage(String pathToTranslatedFile, MSGrid grid, MSRect rect) throws IOException {
        loggerWrapper.debug(" *********   Obtaining image from: " + pathToTranslatedFile + " within rect: " + rect);
        final CloudStorageItemReference fileRef = CloudStorageItemReference.parseFileReference(pathToTranslatedFile);
        loggerWrapper.trace("Parsed reference to S3 is: " + fileRef);
        final MSIndexRect msIndexRect = grid.getMSIndexRect(rect);
        return obtainImageForMsIndexRect(fileRef, grid, msIndexRect);
    }

    /**
     * This method does simple thing. It reads an image for a predefined MS index rect from the predefined chunk.
     *
     * @param pathToFilter the path to filter folder in the storage. This is the whole S3 path including protocol,
     *                     bucket name and key.
     * @param indexRect    index rect that defining the region of interest in the chunk
     * @param chunkIndex   the index of the chunk to read the image from
     * @return MSImage read from the given chunk
     */
    @Override
    public MSImage obtainImage(String pathToFilter, MSIndexRect indexRect, int chunkIndex) throws IOException {
        loggerWrapper.trace("Obtaining image from: " + pathToFilter + "; chunk index =  " + chunkIndex);
        final CloudStorageItemReference filterRef = CloudStorageItemReference.parseFileReference(pathToFilter);
        final RawDataAccessService rawDataAccessService = dataAccessServiceFor(filterRef.getKey());
        loggerWrapper.trace("Obtaining grid for folder: " + filterRef);
        final MSGrid grid = rawDataAccessService.obtainGridForRawFolder(filterRef);
        return readImageFromChunk(filterRef, grid, indexRect, chunkIndex);
    }

    /**
     * This method does simple thing. It reads an image for a predefined MS index rect from the predefined chunk.
     *
     * @param pathToFilter the path to filter folder in the storage. This is the whole S3 path including protocol,
     *                     bucket name and key.
     * @param indexRect    index rect that defining the region of interest in the chunk
     * @param chunkIndex   the index of the chunk to read the image from
     * @param gridForFilter metadata of the used filter
     * @return MSImage read from the given chunk
     */
    public MSImage obtainImage(String pathToFilter, MSIndexRect indexRect, int chunkIndex, MSGrid gridForFilter)
            throws IOException {
        loggerWrapper.trace("Obtaining image from: " + pathToFilter + "; chunk index =  " + chunkIndex);
        final CloudStorageItemReference filterRef = CloudStorageItemReference.parseFileReference(pathToFilter);
        // The grid is not fetched here. The key check happens in readImageFromChunk, which
        // resolves the service and handler from filterRef.
        return readImageFromChunk(filterRef, gridForFilter, indexRect, chunkIndex);
    }

    /**
     * Unlike the MSRect overloads, this one treats the path as a file inside a folder and reads
     * the grid and chunks from that folder.
     */
    @Override
    public MSImage obtainImage(String pathToTranslatedFile, MSIndexRect msIndexRect) throws IOException {
        loggerWrapper.debug("Obtaining image from: " + pathToTranslatedFile + " within ms Index rect: " + msIndexRect);
        final CloudStorageItemReference fileRef = CloudStorageItemReference.parseFileReference(pathToTranslatedFile);
        final RawDataLayoutHandler layoutHandler = layoutHandlerFor(fileRef.getKey());
        final RawDataAccessService rawDataAccessService = dataAccessServiceFor(fileRef.getKey());
        // Goes one level up from the file. Chunk files are read relative to this folder, and
        // obtainImageForMsIndexRect checks its key again, so the parent key must also contain
        // "translated-per-file".
        final CloudStorageItemReference experimentRef = layoutHandler.getParentFolder(fileRef, 1);
        loggerWrapper.trace("Parsed reference to S3 is: " + fileRef);
        loggerWrapper.trace("Obtaining grid for folder: " + experimentRef);
        final MSGrid grid = rawDataAccessService.obtainGridForRawFolder(experimentRef);
        // The requested rect goes through campMSIndexRect on the grid before the chunk range is
        // computed from it.
        return obtainImageForMsIndexRect(experimentRef, grid, grid.campMSIndexRect(msIndexRect));
    }

    @Override
    public MS1DataFile obtainWholeDataFile(String pathToTranslatedFunction, File targetDir) {
        loggerWrapper.debug(" *********   Obtaining the WHOLE image from: " + pathToTranslatedFunction);
        final CloudStorageItemReference fnRef = CloudStorageItemReference.parseFileReference(pathToTranslatedFunction);
        // Bypasses the access service, its cache and the key check. The whole folder under the key
        // is copied into targetDir, and the directory is then wrapped.
        CloudStorageFactory.service().readFolderFromCloud(fnRef.getBucket(), fnRef.getKey(), targetDir);
        return new MS1DataFile(targetDir);
    }

    @Override
    public MSSpectrum obtainWholeSpectrumIfAvailable(String functionPath, SpectrumType spectrumType) {
        loggerWrapper.debug("Retrieving whole spectrum of type " + spectrumType + " for path " + functionPath);
        final CloudStorageItemReference ms1FunctionReference = CloudStorageItemReference.parseFileReference(functionPath);
        final RawDataAccessService rawDataAccessService = dataAccessServiceFor(ms1FunctionReference.getKey());
        // No chunk fan-out here. The whole spectrum comes from the access service in one call.
        return rawDataAccessService.obtainWholeSpectrumIfAvailable(ms1FunctionReference, spectrumType);
    }

    @Override
    public MSSpectrum obtainSpectrum(String pathToTranslatedFile,
                                     SpectrumType spectrumType,
                                     MSGrid grid,
                                     MSRect rect) {
        loggerWrapper.debug(" *********   Obtaining " + spectrumType + " from: "
                + pathToTranslatedFile + " within rect: " + rect);
        final CloudStorageItemReference fileRef = CloudStorageItemReference.parseFileReference(pathToTranslatedFile);
        loggerWrapper.trace("Parsed reference to S3 is: " + fileRef);
        // Uses the grid the caller passes in, so no grid fetch happens. The chunk jobs then run on
        // the pool.
        final MSIndexRect msIndexRect = grid.getMSIndexRect(rect);
        return obtainSpectrumForMsIndexRect(fileRef, spectrumType, grid, msIndexRect);
    }

    @Override
    public void release(String pathToTranslatedFile) {
        // The path argument is ignored. shutdownNow interrupts running chunk jobs and stops the
        // pool for every path, so a later multi-chunk read fails with RejectedExecutionException
        // from invokeAll. Single-chunk obtainImage calls are unaffected because they do not use
        // the pool.
        if (executorService != null) {
            try {
                executorService.shutdownNow();
            } catch (Exception e) {
                loggerWrapper.warn("Cannot stop executor service properly: ", e);
            }
        }
    }

    private MSSpectrum obtainSpectrumForMsIndexRect(final CloudStorageItemReference fileRef,
                                                    final SpectrumType spectrumType,
                                                    final MSGrid grid,
                                                    final MSIndexRect msIndexRect) {
        final MSGridMetaData metaData = grid.getMetaData();
        // The loop below treats both ends of the chunk range as inclusive.
        final ChunkRange chunkRange = MS1DataService.calculateChunkRange(metaData, msIndexRect.getMzStart(), msIndexRect.getMzEnd());
        loggerWrapper.trace("Calculated chunk range is: " + chunkRange);
        final RawDataLayoutHandler layoutHandler = layoutHandlerFor(fileRef.getKey());
        final RawDataAccessService rawDataAccessService = dataAccessServiceFor(fileRef.getKey());
        // A new cache object is built for each call, but it always points at the same shared
        // folder.
        final SpectrumFileCache spectrumFileCache = new SpectrumFileCache(sharedStorage);
        // The returned function binds the reference, grid, handler, service and logger, so each
        // job only supplies its rect and chunk index.
        final ImageChunkRetrieveFunction chunkImageFunction = getChunkImageFunction(fileRef, grid, layoutHandler, rawDataAccessService, loggerWrapper);
        // The capacity equals the number of jobs. For example, chunks 3 to 5 give 5 - 3 + 1 = 3.
        final List<SpectrumRetrievalJob> chunkReadJobs = Lists.newArrayListWithCapacity(chunkRange.getEndChunk() - chunkRange.getStartChunk() + 1);
        for (int chunkIndex = chunkRange.getStartChunk(); chunkIndex <= chunkRange.getEndChunk(); chunkIndex++) {
            // Every job gets the same inputs except its chunkIndex. The job builds its cache key
            // from that index and the chunk-local part of msIndexRect.
            chunkReadJobs.add(new SpectrumRetrievalJob(chunkImageFunction, spectrumFileCache, spectrumType, fileRef, msIndexRect,
                    chunkIndex, grid.getMetaData(), grid.getRtCount(), grid.getMzCount(), loggerWrapper));
        }
        final List<Future<SpectrumReadResult>> futures;
        try {
            // invokeAll blocks until every job has finished, normally or by throwing.
            futures = executorService.invokeAll(chunkReadJobs);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Lists.transform returns a lazy view, so get() runs when the TreeSet below copies the
        // list. The futures are already done, so nothing waits. A failed job surfaces as a
        // RuntimeException wrapping its ExecutionException, and the whole spectrum is abandoned.
        final List<SpectrumReadResult> readResults = Lists.transform(futures, future -> {
            try {
                return future.get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        MSSpectrum.SpectrumAppendFunction spectrumAppendFunction = MSSpectrum.appendFunctionFor(spectrumType);
        // Sorts results by ascending chunk index, so spectra are appended in chunk order.
        // Comparison uses only the index, and each index occurs once per call, so no result is
        // dropped.
        final TreeSet<SpectrumReadResult> sortedResults = new TreeSet<>(readResults);
        MSSpectrum resultingSpectrum = null;
        for (final SpectrumReadResult sortedResult : sortedResults) {
            final MSSpectrum currentSpectrum = sortedResult.spectrum;
            // The lowest chunk's spectrum becomes the accumulator, and later ones are appended
            // into it in place. For chunks 2, 3 and 4, the result is spectrum 2 with 3 and then 4
            // appended.
            if (resultingSpectrum == null) {
                resultingSpectrum = currentSpectrum;
            } else {
                spectrumAppendFunction.appendSpectrum(resultingSpectrum, currentSpectrum);
            }
        }
        loggerWrapper.trace("All spectrums from chunks have been read. Returning the result...");
        // Returns null when the range held no chunks, for example when the end is one below the
        // start: the capacity is then 0 and the loop never runs.
        return resultingSpectrum;
    }

    /**
     * Same fan-out, gather and sort as the spectrum path, but with no cache: every chunk file is
     * fetched and read on each call.
     */
    private MSImage obtainImageForMsIndexRect(CloudStorageItemReference fileRef, MSGrid grid, MSIndexRect msIndexRect) throws IOException {
        final MSGridMetaData metaData = grid.getMetaData();
        final ChunkRange chunkRange = MS1DataService.calculateChunkRange(metaData, msIndexRect.getMzStart(), msIndexRect.getMzEnd());
        loggerWrapper.trace("Calculated chunk range is: " + chunkRange);
        final RawDataLayoutHandler layoutHandler = layoutHandlerFor(fileRef.getKey());
        final RawDataAccessService rawDataAccessService = dataAccessServiceFor(fileRef.getKey());
        final ImageChunkRetrieveFunction chunkImageFunction = getChunkImageFunction(fileRef, grid, layoutHandler, rawDataAccessService, loggerWrapper);
        final List<ChunkImageRetrievalJob> chunkReadJobs = Lists.newArrayListWithCapacity(chunkRange.getEndChunk() - chunkRange.getStartChunk() + 1);
        for (int chunkIndex = chunkRange.getStartChunk(); chunkIndex <= chunkRange.getEndChunk(); chunkIndex++) {
            chunkReadJobs.add(new ChunkImageRetrievalJob(chunkImageFunction, msIndexRect, chunkIndex));
        }
        final List<Future<MSImageReadResult>> futures;
        try {
            futures = executorService.invokeAll(chunkReadJobs);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Evaluated lazily when the TreeSet copies it. A failed chunk job becomes a
        // RuntimeException, and no partial image is returned.
        final List<MSImageReadResult> readResults = Lists.transform(futures, future -> {
            try {
                return future.get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Orders images by chunk index, so appendImage joins them in chunk order.
        final TreeSet<MSImageReadResult> sortedResults = new TreeSet<>(readResults);
        MSImage resultingImage = null;
        for (final MSImageReadResult imageReadResult : sortedResults) {
            if (resultingImage == null) {
                // The first chunk's image is the accumulator, and each later image is appended
                // into it.
                resultingImage = imageReadResult.msImage;
            } else {
                resultingImage.appendImage(imageReadResult.msImage);
            }
        }
        loggerWrapper.trace("All chunks have been read. Returning the result...");
        // Returns null when the chunk range produced no jobs.
        return resultingImage;
    }

    /**
     * Resolves the service and handler from the reference key, throwing IllegalStateException for
     * keys without the per-file marker, then reads one chunk synchronously.
     */
    public MSImage readImageFromChunk(CloudStorageItemReference experimentRef,
                                      MSGrid grid,
                                      MSIndexRect msIndexRect,
                                      int chunkIndex) throws IOException {
        final RawDataLayoutHandler layoutHandler = layoutHandlerFor(experimentRef.getKey());
        final RawDataAccessService rawDataAccessService = dataAccessServiceFor(experimentRef.getKey());
        return doReadImageFromChunk(experimentRef, grid, msIndexRect, chunkIndex, layoutHandler, rawDataAccessService, loggerWrapper);
    }

    /**
     * Static and given every collaborator as a parameter, so it reads no instance state. Worker
     * threads call it through the bound chunk function.
     */
    private static MSImage doReadImageFromChunk(CloudStorageItemReference experimentRef,
                                                MSGrid grid,
                                                MSIndexRect msIndexRect,
                                                int chunkIndex,
                                                RawDataLayoutHandler layoutHandler,
                                                RawDataAccessService rawDataAccessService,
                                                LoggerWrapper loggerWrapper) throws IOException {
        loggerWrapper.trace(" + Processing chunk #" + chunkIndex + "...");
        final int mzCount = grid.getMzCount();
        final int rtCount = grid.getRtCount();
        final MSGridMetaData metaData = grid.getMetaData();
        // The part of the requested region that falls inside this chunk, in the chunk's own
        // coordinates. It limits which intensities are read from the chunk file.
        final MSIndexRect chunkLocalIndexRect = MS1DataService.getChunkLocalIndexRect(metaData, chunkIndex, msIndexRect, rtCount, mzCount);
        // The chunk's full extent in grid index space. It is used to cut out the chunk's own
        // sub-grid, so the image has the chunk's dimensions.
        final MSIndexRect indexRectForChunk = MS1DataService.getIndexRectForChunk(metaData, chunkIndex, rtCount, mzCount);
        final MSGrid chunkGrid = grid.getMSGrid(indexRectForChunk);
        // The layout handler derives the chunk file key from the folder key. The file is then
        // fetched from the same bucket and saved to a local File by the access service.
        final String chunkFileKey = layoutHandler.getChunkFileKey(experimentRef.getKey(), chunkIndex);
        final File chunkDestinationFile = rawDataAccessService.fetchAndSaveRemoteFile(
                new CloudStorageItemReference(experimentRef.getBucket(), chunkFileKey));
        // Creates an image shaped for the chunk's sub-grid, then fills in only the intensities
        // inside the chunk-local rect.
        final MSImage chunkImage = MSImageFactory.forGrid(chunkGrid);
        loggerWrapper.debug(" ---- Reading intensities from chunk file: \n" + chunkDestinationFile.getName()
                + "\n Chunk local index rect: " + chunkLocalIndexRect + "\n Index rect: " + msIndexRect);
        chunkImage.readIntensities(chunkDestinationFile, chunkLocalIndexRect);
        return chunkImage;
    }

    /**
     * Plain substring test on the key. Only per-file data is served; every other key throws.
     */
    private RawDataAccessService dataAccessServiceFor(String key) {
        if (key.contains("translated-per-file")) {
            return perFileDataAccessService;
        } else {
            throw new IllegalStateException("Per-experiment data access service is not supported, though it was" +
                    " detected from the reference: " + key);
        }
    }

    /**
     * Uses the same test as dataAccessServiceFor, so for any key both resolve or both throw.
     */
    private RawDataLayoutHandler layoutHandlerFor(String key) {
        if (key.contains("translated-per-file")) {
            return perFileLayoutHandler;
        } else {
            throw new IllegalStateException("Per-experiment layout is not supported, though it was detected from" +
                    " the reference: " + key);
        }
    }

    /**
     * An anonymous class that captures the arguments, so jobs can read a chunk without a reference
     * to this retriever's fields.
     */
    private ImageChunkRetrieveFunction getChunkImageFunction(CloudStorageItemReference source, MSGrid grid,
                                                             RawDataLayoutHandler layoutHandler,
                                                             RawDataAccessService rawDataAccessService,
                                                             LoggerWrapper loggerWrapper) {
        return new ImageChunkRetrieveFunction() {
            @Override
            public MSImage obtainImage(MSIndexRect indexRect, int chunkIndex) throws IOException {
                return doReadImageFromChunk(source, grid, indexRect, chunkIndex, layoutHandler,
                        rawDataAccessService, loggerWrapper);
            }
        };
    }

    /**
     * Reads the image for one chunk, limited to an index rect given in grid coordinates.
     */
    private interface ImageChunkRetrieveFunction {
        MSImage obtainImage(MSIndexRect indexRect, int chunkIndex) throws IOException;
    }

    /**
     * Pairs a chunk's spectrum with its index. compareTo looks only at the index, so a TreeSet
     * keeps just one result per chunk index.
     */
    private static final class SpectrumReadResult implements Comparable<SpectrumReadResult> {
        private final MSSpectrum spectrum;
        private final int chunkIndex;

        private SpectrumReadResult(MSSpectrum spectrum, int chunkIndex) {
            this.spectrum = spectrum;
            this.chunkIndex = chunkIndex;
        }

        @Override
        public int compareTo(SpectrumReadResult o) {
            return Integer.compare(this.chunkIndex, o.chunkIndex);
        }
    }

    /**
     * One job per chunk on the spectrum path. It returns a cached spectrum when one exists.
     * Otherwise it reads the chunk image, derives the spectrum of the requested type and stores it
     * in the cache.
     */
    private static class SpectrumRetrievalJob implements Callable<SpectrumReadResult> {
        private final LoggerWrapper loggerWrapper;
        private final ImageChunkRetrieveFunction imageRetrieveFunction;
        private final SpectrumFileCache spectrumFileCache;
        private final SpectrumType spectrumType;
        private final CloudStorageItemReference functionRef;
        private final MSIndexRect indexRect;
        private final int chunkIndex;
        private final MSGridMetaData gridMetaData;
        private final int rtCount;
        private final int mzCount;

        private SpectrumRetrievalJob(ImageChunkRetrieveFunction imageRetrieveFunction,
                                     SpectrumFileCache spectrumFileCache, SpectrumType spectrumType,
                                     CloudStorageItemReference functionRef,
                                     MSIndexRect indexRect,
                                     int chunkIndex,
                                     MSGridMetaData gridMetaData,
                                     int rtCount,
                                     int mzCount,
                                     LoggerWrapper loggerWrapper) {
            this.imageRetrieveFunction = imageRetrieveFunction;
            this.spectrumFileCache = spectrumFileCache;
            this.spectrumType = spectrumType;
            this.functionRef = functionRef;
            this.indexRect = indexRect;
            this.chunkIndex = chunkIndex;
            this.gridMetaData = gridMetaData;
            this.rtCount = rtCount;
            this.mzCount = mzCount;
            this.loggerWrapper = loggerWrapper;
        }

        @Override
        public SpectrumReadResult call() throws Exception {
            // The cache key is computed before the lookup, so hits and misses use the same
            // identity.
            final MSSpectrumId spectrumId = getMsSpectrumId(functionRef, spectrumType);
            final MSSpectrum spectrum;
            // On a hit, the chunk file is not fetched or read.
            if (spectrumFileCache.containsSpectrum(spectrumId)) {
                loggerWrapper.trace("Spectrum file cache contains spectrum for ID " + spectrumId);
                spectrum = spectrumFileCache.get(spectrumId);
            } else {
                loggerWrapper.trace("Spectrum file is MISSING spectrum for ID " + spectrumId + ". Reading image...");
                // On a miss, the chunk is fetched and read for the requested rect, and only the
                // spectrum of the requested type is kept.
                final MSImage image = imageRetrieveFunction.obtainImage(indexRect, chunkIndex);
                spectrum = image.getSpectrumOfType(spectrumType);
                // Stores the spectrum, so a later request with the same source, chunk, chunk-local
                // rect and type is served from the cache.
                spectrumFileCache.put(spectrumId, spectrum);
            }
            return new SpectrumReadResult(spectrum, chunkIndex);
        }

        /**
         * The identity combines the source collection, chunk index, chunk-local rect and spectrum
         * type. Because the rect is chunk-local, two requests that differ only outside this chunk
         * map to the same entry.
         */
        private MSSpectrumId getMsSpectrumId(CloudStorageItemReference fileRef, SpectrumType spectrumType) {
            final RemoteChunkCollection collection = new RemoteChunkCollection(fileRef);
            final ChunkCollectionId collectionId = new ChunkCollectionId(collection);
            final MSIndexRect chunkLocalIndexRect = MS1DataService.getChunkLocalIndexRect(gridMetaData, chunkIndex, indexRect, rtCount, mzCount);
            final MSImageId msImageId = new MSImageId(collectionId, chunkIndex, chunkLocalIndexRect);
            return new MSSpectrumId(msImageId, spectrumType);
        }
    }

    /**
     * Pairs a chunk image with its index. Ordering uses only the index, as SpectrumReadResult
     * does.
     */
    private static final class MSImageReadResult implements Comparable<MSImageReadResult> {
        private final MSImage msImage;
        private final int chunkIndex;

        private MSImageReadResult(MSImage msImage, int chunkIndex) {
            this.msImage = msImage;
            this.chunkIndex = chunkIndex;
        }

        @Override
        public int compareTo(MSImageReadResult o) {
            return Integer.compare(this.chunkIndex, o.chunkIndex);
        }
    }

    /**
     * One job per chunk on the image path, with no cache involved.
     */
    private static final class ChunkImageRetrievalJob implements Callable<MSImageReadResult> {
        private final ImageChunkRetrieveFunction imageChunkRetrieveFn;
        private final MSIndexRect indexRect;
        private final int chunkIndex;

        private ChunkImageRetrievalJob(ImageChunkRetrieveFunction imageChunkRetrieveFn,
                                       MSIndexRect indexRect,
                                       int chunkIndex) {
            this.imageChunkRetrieveFn = imageChunkRetrieveFn;
            this.chunkIndex = chunkIndex;
            this.indexRect = indexRect;
        }

        @Override
        public MSImageReadResult call() throws Exception {
            // Exceptions thrown by the read leave call() and are held in the Future, where the
            // gathering step rethrows them.
            final MSImage image = imageChunkRetrieveFn.obtainImage(indexRect, chunkIndex);
            return new MSImageReadResult(image, chunkIndex);
        }
    }
}
