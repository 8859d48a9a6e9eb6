/*
 * Serves byte ranges of cloud-stored files for chunk tasks while downloading each region of a file
 * only once. At construction it merges the chunk ranges requested per file into connected ranges.
 * readFromCloud first searches a shared cache of downloaded ranges for one enclosing the chunk. On
 * a miss it downloads the whole merged range that encloses the chunk, caches it, and returns a
 * buffer positioned at the chunk's start. The cache is shared between callers through a
 * synchronized list, and entries are only ever added.
 */
package com.lanteno.analysis.datacube.impl;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;
import com.lanteno.analysis.datacube.DataCubeException;
import com.lanteno.analysis.datacube.impl.CloudDataCubeDownloader.ChunkTask;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.analysis.storage.cloud.CloudStorageService;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.log4j.Logger;

public class DownloadFilesRangeManager {

    private static final Logger LOGGER = Logger.getLogger(DownloadFilesRangeManager.class);

    /**
     * Per file, the merged connected ranges in canonical closed-open form; built once and only
     * read afterwards.
     */
    private final ImmutableMap<CloudStorageItemReference, RangeSet<Long>> filesWithRanges;
    private final CloudStorageService cloudStorageService;

    /**
     * Synchronized because readFromCloud may add entries while other callers search; the search
     * itself iterates while holding the list lock.
     */
    private List<FileCache> fileCache = Collections.synchronizedList(Lists.<FileCache>newLinkedList());

    /**
     * Only chunks enclosed by one of the ranges computed here can later be downloaded.
     */
    public DownloadFilesRangeManager(CloudStorageService cloudStorageService, List<ChunkTask> chunkTasks) {
        this.cloudStorageService = cloudStorageService;
        filesWithRanges = initRanges(chunkTasks);
    }

    private ImmutableMap<CloudStorageItemReference, RangeSet<Long>> initRanges(List<ChunkTask> chunkTasks) {
        Map<CloudStorageItemReference, RangeSet<Long>> filesWithRangesLocal = Maps.newHashMap();
        ImmutableListMultimap<CloudStorageItemReference, ChunkTask> files = Multimaps.index(chunkTasks, new Function<ChunkTask, CloudStorageItemReference>() {
            @Override
            public CloudStorageItemReference apply(ChunkTask input) {
                return input.file;
            }
        });

        // merge the requested chunks of every file into connected download ranges
        for (Map.Entry<CloudStorageItemReference, ChunkTask> entry : files.entries()) {
            CloudStorageItemReference key = entry.getKey();
            RangeSet<Long> rangeSet = filesWithRangesLocal.get(key);
            if (rangeSet == null) {
                rangeSet = TreeRangeSet.<Long>create();
                filesWithRangesLocal.put(key, rangeSet);
            }
            // Canonicalising makes adjacent chunks connect. For example, closed [10,20] becomes
            // [10,21) and closed [21,30] becomes [21,31), which the TreeRangeSet coalesces into
            // [10,31).
            rangeSet.add(Range.closed(entry.getValue().from, entry.getValue().to).canonical(DiscreteDomain.longs()));
        }

        return ImmutableMap.<CloudStorageItemReference, RangeSet<Long>>builder().putAll(filesWithRangesLocal).build();
    }

    public ByteBuffer readFromCloud(final ChunkTask chunkTask) {
        final CloudStorageItemReference file = chunkTask.file;
        // Uses the same canonical form as the stored ranges so the encloses checks compare like
        // with like.
        final Range<Long> range = Range.closed(chunkTask.from, chunkTask.to).canonical(DiscreteDomain.longs());

        try {
            FileCache fileCache;
            // A synchronized list must be locked manually while iterating, so the search holds the
            // list's monitor.
            synchronized (this.fileCache) {
                // Without a default, find throws NoSuchElementException on a miss, which routes
                // control to the download branch.
                fileCache = Iterables.find(this.fileCache, new Predicate<FileCache>() {
                    @Override
                    public boolean apply(FileCache input) {
                        return input.file.equals(file) && input.range.encloses(range);
                    }
                });
            }

            // Canonical upper endpoints are exclusive, so subtracting one logs the inclusive last
            // byte.
            LOGGER.debug("Returning from cache file " + file.getKey() +" ["+ range.lowerEndpoint() + "," + (range.upperEndpoint() - 1) +"]");

            ByteBuffer wrap = ByteBuffer.wrap(fileCache.result);
            // The position is the chunk's offset inside the cached bytes, e.g. cache [10,31) and
            // chunk from 15 give position 5.
            wrap.position((int) (chunkTask.from - fileCache.range.lowerEndpoint()));
            return wrap;
        } catch (NoSuchElementException e) {
            // The file must have appeared among the constructor's chunk tasks for a range set to
            // exist here.
            RangeSet<Long> longRangeSet = filesWithRanges.get(file);
            Set<Range<Long>> ranges = longRangeSet.asRanges();
            try {
                final Range<Long> rangeForDownload = Iterables.find(ranges, new Predicate<Range<Long>>() {
                    @Override
                    public boolean apply(Range<Long> input) {
                        return input.encloses(range);
                    }
                });

                LOGGER.debug("Downloading file " + file.getKey() +" ["+ range.lowerEndpoint() + "," + (range.upperEndpoint() - 1) +"]");

                // Passes an inclusive end, so merged range [10,31) requests bytes 10 through 30.
                byte[] bytes = cloudStorageService.readFromCloud(file, rangeForDownload.lowerEndpoint(), rangeForDownload.upperEndpoint() - 1);
                // The synchronized wrapper locks add itself, so no explicit block is needed here.
                fileCache.add(new FileCache(file, rangeForDownload, bytes));

                ByteBuffer wrap = ByteBuffer.wrap(bytes);
                wrap.position((int) (chunkTask.from - rangeForDownload.lowerEndpoint()));
                return wrap;
            } catch (NoSuchElementException e1) {
                // Reached when no merged range encloses the chunk, such as a chunk not listed at
                // construction.
                throw new DataCubeException(e1);
            }
        }
    }

    /**
     * One downloaded merged range of a file together with its bytes, indexed from the range's
     * lower endpoint.
     */
    private class FileCache {
        public final CloudStorageItemReference file;
        public final Range<Long> range;
        public final byte[] result;

        public FileCache(CloudStorageItemReference file, Range<Long> range, byte[] result) {
            this.file = file;
            this.range = range;
            this.result = result;
        }
    }

}
