/*
 * Queues whole-object downloads and byte-range reads from cloud storage and runs them on a fixed
 * pool of parallelTasks threads. Callers register work with addFile or addChunk, then call
 * download or downloadChunks. Each of these builds one Callable per queued item and waits for all
 * of them. It rethrows the first failure in job order as DataCubeException and clears its queue
 * only when every item succeeded. Chunk reads go through one DownloadFilesRangeManager given the
 * full chunk list, and each chunk's bytes are handed to its Action on a pool thread.
 */
package com.lanteno.analysis.datacube.impl;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lanteno.analysis.datacube.DataCubeException;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.analysis.storage.cloud.CloudStorageService;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class CloudDataCubeDownloader {

    private final int parallelTasks;

    private CloudStorageService cloudStorageService;
    /**
     * Target local file per cloud object; a HashMap, so download jobs are not created in insertion
     * order.
     */
    private Map<CloudStorageItemReference, File> files = Maps.newHashMap();
    private List<ChunkTask> chunkTasks = Lists.newLinkedList();

    public CloudDataCubeDownloader(CloudStorageService cloudStorageService, int parallelTasks) {
        this.cloudStorageService = cloudStorageService;
        this.parallelTasks = parallelTasks;
    }

    /**
     * Returns false and keeps the first file when the object is already registered, so one object
     * is written to only one local file.
     */
    public boolean addFile(CloudStorageItemReference cloudStorageItemReference, File file){
        if(! files.containsKey(cloudStorageItemReference)){
            files.put(cloudStorageItemReference, file);
            return true;
        }
        return false;
    }

    public void addChunk(CloudStorageItemReference cloudStorageItemReference, long from, long to, Action action){
        chunkTasks.add(new ChunkTask(cloudStorageItemReference, from, to, action));
    }

    public void downloadChunks(){
        // newFixedThreadPool throws IllegalArgumentException when parallelTasks is zero or less.
        ExecutorService executorService = Executors.newFixedThreadPool(parallelTasks);
        final DownloadFilesRangeManager downloadFilesRangeManager = new DownloadFilesRangeManager(cloudStorageService, chunkTasks);
        // Lists.newArrayList copies the lazy transform view, so each Callable is created once.
        List<Callable<Void>> jobs = Lists.newArrayList(Collections2.transform(chunkTasks, new Function<ChunkTask, Callable<Void>>() {
            @Override
            public Callable<Void> apply(final ChunkTask chunkTask) {
                return new Callable<Void>() {
                    @Override
                    public Void call() {
                        Action action = chunkTask.action;
                        ByteBuffer byteBuffer = downloadFilesRangeManager.readFromCloud(chunkTask);
                        // Actions of different chunks may run at the same time on different pool
                        // threads.
                        action.apply(byteBuffer);
                        return null;
                    }
                };
            }
        }));
        try {
            // invokeAll waits for all jobs; a failing chunk does not stop the others, but its
            // failure is rethrown here, wrapped in DataCubeException, once all have finished.
            List<Future<Void>> results = executorService.invokeAll(jobs);
            executorService.shutdown();
            // invokeAll has already waited for every job, so this only waits for the pool threads
            // to exit.
            executorService.awaitTermination(1, TimeUnit.HOURS);
            for(Future<Void> result : results){
                result.get();
            }
            chunkTasks.clear();
        } catch (InterruptedException e) {
            throw new DataCubeException(e);
        } catch (ExecutionException e) {
            throw new DataCubeException(e);
        }
    }

    public void download(){
        ExecutorService executorService = Executors.newFixedThreadPool(parallelTasks);
        List<Callable<Void>> jobs = Lists.newArrayList(Collections2.transform(files.entrySet(), new Function<Map.Entry<CloudStorageItemReference, File>, Callable<Void>>() {
            @Override
            public Callable<Void> apply(final Map.Entry<CloudStorageItemReference, File> entry) {
                return new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // Objects that do not exist in the cloud are skipped without error, and
                        // readFromCloud is not called for them.
                        if(cloudStorageService.existsAtCloud(entry.getKey())){
                            cloudStorageService.readFromCloud(entry.getKey(), entry.getValue());
                        }
                        return null;
                    }
                };
            }
        }));
        try {
            List<Future<Void>> results = executorService.invokeAll(jobs);
            executorService.shutdown();
            for(Future<Void> result : results){
                result.get();
            }
            files.clear();
        } catch (Exception e) {
            throw new DataCubeException(e);
        }
    }

    /**
     * Callback that receives the bytes read for one chunk.
     */
    public interface Action {
        void apply(ByteBuffer buffer);
    }

    /**
     * One range read: the cloud object, the from and to offsets handed to the range manager, and
     * the callback for its bytes.
     */
    public static class ChunkTask {
        public CloudStorageItemReference file;
        public long from;
        public long to;
        public Action action;

        public ChunkTask(CloudStorageItemReference file, long from, long to, Action action) {
            this.file = file;
            this.from = from;
            this.to = to;
            this.action = action;
        }
    }

}
