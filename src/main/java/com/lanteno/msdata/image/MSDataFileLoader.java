/*
 * Reads an inclusive range of chunk indexes from one MS1DataFile and returns the images lazily as
 * a single Iterable. The sequential strategy reads each chunk in the calling thread when iteration
 * reaches it. The multithreaded strategy splits the range into batches of four that run on a
 * shared pool only when the iteration reaches each batch. Results always come back in index order,
 * and each new iteration reads the chunks again.
 */
package com.lanteno.msdata.image;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class MSDataFileLoader {

    /**
     * Sets both the pool size and the batch size, so one batch can use every pool thread at once.
     */
    private static final int PROCESSORS_COUNT = 4;
    /**
     * A shared static pool of daemon threads, so it does not keep the process alive.
     */
    private static final ExecutorService FILE_LOADER = Executors.newFixedThreadPool(PROCESSORS_COUNT, new ThreadFactory() {
        private final ThreadFactory delegate = Executors.defaultThreadFactory();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = delegate.newThread(r);
            thread.setDaemon(true);
            return thread;
        }
    });

    private final MS1DataFile dataFile;
    private final Strategy strategy;

    public enum Strategy {
        CONSECUTIVE_IN_CURRENT_THREAD, USING_MULTITHREADING;
    }

    public MSDataFileLoader(MS1DataFile dataFile, Strategy strategy) {
        if (dataFile == null) {
            throw new NullPointerException("Data file is null.");
        }
        if (strategy == null) {
            throw new NullPointerException("Strategy is null");
        }

        this.dataFile = dataFile;
        this.strategy = strategy;
    }


    public Iterable<MSImage> loadChunks(final int startIndex, final int endIndex, final MSIndexRect rect) {
        switch (strategy) {
            case CONSECUTIVE_IN_CURRENT_THREAD: {
                List<Integer> indexes = Lists.newArrayListWithExpectedSize(endIndex - startIndex + 1);
                for (int i = startIndex; i <= endIndex; i++) indexes.add(i);
                // The transform is lazy, so no chunk is read until it is iterated; checked
                // exceptions are wrapped with the failing index.
                return Iterables.transform(indexes, new Function<Integer, MSImage>() {
                    @Override
                    public MSImage apply(final Integer index) {
                        try {
                            return dataFile.readChunk(index, rect);
                        } catch (Exception e) {
                            throw new RuntimeException("Unexpected error occurred while reading chunks. Index: " + index, e);
                        }
                    }
                });
            }
            case USING_MULTITHREADING: {
                final int batchSize = PROCESSORS_COUNT;
                final int numberOfChunks = endIndex - startIndex + 1;
                // Ceiling division; for example, 10 chunks give 10/4 + 1 = 3 batches.
                final int batchCount = numberOfChunks % PROCESSORS_COUNT != 0 ? numberOfChunks / batchSize + 1 : numberOfChunks / batchSize;

                int batchIndex = 0;
                List<Callable<MSImage>> currentBatch = Lists.newArrayListWithCapacity(batchSize);
                final List<Iterable<MSImage>> batchPool = Lists.newArrayListWithCapacity(batchCount);

                for (int i = startIndex; i <= endIndex; i++) {
                    currentBatch.add(new ReadFileJob(i, rect));
                    // Closes a batch each time the running count reaches a multiple of 4; for
                    // example, with startIndex 5, batches close at i = 8 and i = 12.
                    if (i - startIndex + 1 == batchSize * batchIndex + batchSize) {
                        batchPool.add(executeBatch(currentBatch));
                        currentBatch = Lists.newArrayListWithCapacity(batchSize);
                        batchIndex++;
                    }
                }

                // Adds the partial last batch, for example two jobs when there are 10 chunks.
                if (!currentBatch.isEmpty()) {
                    batchPool.add(executeBatch(currentBatch));
                }

                // Concatenation asks for each batch's iterator only after the previous batch is
                // used up, so at most one batch is loading at a time.
                return Iterables.concat(batchPool);
            }
            default:
                throw new IllegalStateException("Strategy is not supported yet: " + strategy);
        }
    }

    private class ReadFileJob implements Callable<MSImage> {
        private final int chunkIndex;
        private final MSIndexRect rect;

        private ReadFileJob(int chunkIndex, MSIndexRect rect) {
            this.chunkIndex = chunkIndex;
            this.rect = rect;
        }

        @Override
        public MSImage call() throws Exception {
            // Runs on pool threads, so up to four readChunk calls on the same dataFile can run at
            // once.
            return dataFile.readChunk(chunkIndex, rect);
        }
    }

    private static Iterable<MSImage> executeBatch(List<Callable<MSImage>> jobs) {
        return Iterables.transform(new BatchExecutor(jobs), new Function<Future<MSImage>, MSImage>() {
            @Override
            public MSImage apply(Future<MSImage> msImageFuture) {
                try {
                    // invokeAll has already waited for every job, so get does not block; a failed
                    // job surfaces as an ExecutionException, which is wrapped here.
                    return msImageFuture.get();
                } catch (Exception e) {
                    throw new RuntimeException("Unexpected error occurred while reading chunks.", e);
                }
            }
        });
    }

    private static class BatchExecutor implements Iterable<Future<MSImage>> {

        private final List<Callable<MSImage>> jobs;

        private BatchExecutor(List<Callable<MSImage>> jobs) {
            this.jobs = jobs;
        }

        @Override
        public Iterator<Future<MSImage>> iterator() {
            try {
                //TODO handle interruption
                return FILE_LOADER.invokeAll(jobs).iterator();
            } catch (InterruptedException e) {
                throw new RuntimeException("Unexpected error occurred while reading chunks.", e);
            }
        }
    }
}
