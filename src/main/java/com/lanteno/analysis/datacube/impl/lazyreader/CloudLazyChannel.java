/*
 * Reads typed values from one cloud-stored item lazily: each read method only reserves the byte
 * range at the current position, queues a PendingOperation for it and returns a
 * LazyCloudReadResult that can decode the bytes later. The queued operations share
 * pendingOperations and channelCache. optimizeAndExec is handed to every result and also run by
 * executeAllPending. It drops operations that already hold bytes, sorts the rest and merges those
 * separated by at most MAX_GAP_BETWEEN_CHUNKS_BYTES into groups, then fetches each group with one
 * ranged read on a thread pool and slices the bytes back onto its operations. Because the position
 * advances as reads are declared, values must be requested in the order they lie in the item, or
 * position must be set first.
 */
package com.lanteno.analysis.datacube.impl.lazyreader;

import com.lanteno.analysis.datacube.DataCubeException;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.analysis.storage.cloud.CloudStorageService;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.Charsets;
import org.apache.log4j.Logger;

public class CloudLazyChannel implements LazyChannel {

    /**
     * Largest gap in bytes between a group's end and the next operation's start that still lets
     * the operation join that group; with 1,000,000, a group ending at 5,000 and an operation at
     * 900,000 are fetched in one read, gap bytes included.
     */
    public static final int MAX_GAP_BETWEEN_CHUNKS_BYTES = 1000 * 1000;
    private static final Logger LOGGER = Logger.getLogger(CloudLazyChannel.class);
    /**
     * The stored item that every read of this channel targets.
     */
    private final CloudStorageItemReference reference;
    /**
     * Reads that have been declared but not yet filled; synchronized because pool jobs remove
     * entries from other threads while callers may add entries or take snapshots.
     */
    private final List<PendingOperation> pendingOperations = Collections.synchronizedList(new LinkedList<>());
    /**
     * Passed to every PendingOperation this channel creates and filled by precache.
     */
    private final CloudChannelCache channelCache = new CloudChannelCache();
    private final CloudStorageService cloudStorageService;
    /**
     * Thread count of the pool built for each batch; it must be at least 1 or
     * Executors.newFixedThreadPool throws IllegalArgumentException.
     */
    private final int readParallelism;
    /**
     * Offset of the next byte to read; every read method moves it to the end of the range it
     * reserves.
     */
    private long currentPosition = 0;

    public CloudLazyChannel(CloudStorageItemReference reference, CloudStorageService cloudStorageService, int readParallelism) {
        this.reference = reference;
        this.cloudStorageService = cloudStorageService;
        this.readParallelism = readParallelism;
    }

    /**
     * Copies one operation's slice out of a group's combined bytes: with commonStartByte 1,000 and
     * an operation covering [1,008, 1,016), it takes bigPiece[8..16). The int casts assume offsets
     * within one group fit an int.
     */
    private static void mapOntoOperation(PendingOperation operation, long commonStartByte, byte[] bigPiece) {
        long operationStartByte = operation.getStartByte();
        long operationEndByte = operation.getEndByte();
        int startPositionInBigPiece = (int) (operationStartByte - commonStartByte);
        int operationResultLength = (int) (operationEndByte - operationStartByte);
        byte[] rawResultForOperation = Arrays.copyOfRange(bigPiece, startPositionInBigPiece, startPositionInBigPiece + operationResultLength);

        operation.setResult(rawResultForOperation);
    }

    @Override
    public LazyReadResult<Integer> readInt() {
        final long startByte = getCurrentPosition();
        final long endByte = startByte + Integer.BYTES;
        // Single-range reader for this operation; ranges here are half-open, so the last byte
        // passed is endByte - 1 and [100, 104) asks for bytes 100 to 103.
        final PendingOperation currentOperation = new PendingOperation(startByte, endByte, channelCache) {
            @Override
            public byte[] read() {
                LOGGER.info("Reading bytes for a single operation. " + reference.asDelimitedPath() + " [" + startByte + ", " + endByte + "]");
                return cloudStorageService.readFromCloud(reference, startByte, endByte - 1);
            }
        };

        // Queued so the next optimizeAndExec call fetches this range together with the other
        // pending ones.
        pendingOperations.add(currentOperation);

        // The result receives the operation that will hold the bytes and optimizeAndExec as the
        // batch reader; transform decodes 4 bytes in ByteBuffer's default big-endian order.
        LazyCloudReadResult<Integer> lazyCloudReadResult = new LazyCloudReadResult<Integer>(reference, startByte, endByte, currentOperation, this::optimizeAndExec) {
            @Override
            public Integer transform(byte[] rawValue) {
                return ByteToTypeTransformer.toInt(rawValue);
            }
        };

        // Advancing here makes the next read start right after this one, e.g. readInt at 100 and
        // then readLong at 104.
        position(endByte);
        return lazyCloudReadResult;
    }

    @Override
    public LazyReadResult<Long> readLong() {
        final long startByte = getCurrentPosition();
        final long endByte = startByte + Long.BYTES;
        final PendingOperation currentOperation = new PendingOperation(startByte, endByte, channelCache) {
            @Override
            public byte[] read() {
                LOGGER.info("Reading bytes for a single operation. " + reference.asDelimitedPath() + " [" + startByte + ", " + endByte + "]");
                return cloudStorageService.readFromCloud(reference, startByte, endByte - 1);
            }
        };

        pendingOperations.add(currentOperation);

        LazyCloudReadResult<Long> lazyCloudReadResult = new LazyCloudReadResult<Long>(reference, startByte, endByte, currentOperation, this::optimizeAndExec) {
            @Override
            public Long transform(byte[] rawValue) {
                return ByteToTypeTransformer.toLong(rawValue);
            }
        };

        position(endByte);
        return lazyCloudReadResult;
    }

    @Override
    public LazyReadResult<Byte> readByte() {
        final long startByte = getCurrentPosition();
        final long endByte = startByte + Byte.BYTES;
        final PendingOperation currentOperation = new PendingOperation(startByte, endByte, channelCache) {
            @Override
            public byte[] read() {
                LOGGER.info("Reading bytes for a single operation. " + reference.asDelimitedPath() + " [" + startByte + ", " + endByte + "]");
                return cloudStorageService.readFromCloud(reference, startByte, endByte - 1);
            }
        };

        pendingOperations.add(currentOperation);

        LazyCloudReadResult<Byte> lazyCloudReadResult = new LazyCloudReadResult<Byte>(reference, startByte, endByte, currentOperation, this::optimizeAndExec) {
            @Override
            public Byte transform(byte[] rawValue) {
                return ByteToTypeTransformer.toByte(rawValue);
            }
        };

        position(endByte);
        return lazyCloudReadResult;
    }

    @Override
    public LazyReadResult<Float> readFloat() {
        final long startByte = getCurrentPosition();
        final long endByte = startByte + Float.BYTES;
        final PendingOperation currentOperation = new PendingOperation(startByte, endByte, channelCache) {
            @Override
            public byte[] read() {
                LOGGER.info("Reading bytes for a single operation. " + reference.asDelimitedPath() + " [" + startByte + ", " + endByte + "]");
                return cloudStorageService.readFromCloud(reference, startByte, endByte - 1);
            }
        };

        pendingOperations.add(currentOperation);

        LazyCloudReadResult<Float> lazyCloudReadResult = new LazyCloudReadResult<Float>(reference, startByte, endByte, currentOperation, this::optimizeAndExec) {
            @Override
            public Float transform(byte[] rawValue) {
                return ByteToTypeTransformer.toFloat(rawValue);
            }
        };

        position(endByte);
        return lazyCloudReadResult;
    }

    @Override
    public LazyReadResult<Double> readDouble() {
        final long startByte = getCurrentPosition();
        final long endByte = startByte + Double.BYTES;
        final PendingOperation currentOperation = new PendingOperation(startByte, endByte, channelCache) {
            @Override
            public byte[] read() {
                LOGGER.info("Reading bytes for a single operation. " + reference.asDelimitedPath() + " [" + startByte + ", " + endByte + "]");
                return cloudStorageService.readFromCloud(reference, startByte, endByte - 1);
            }
        };

        pendingOperations.add(currentOperation);

        LazyCloudReadResult<Double> lazyCloudReadResult = new LazyCloudReadResult<Double>(reference, startByte, endByte, currentOperation, this::optimizeAndExec) {
            @Override
            public Double transform(byte[] rawValue) {
                return ByteToTypeTransformer.toDouble(rawValue);
            }
        };

        position(endByte);
        return lazyCloudReadResult;
    }

    @Override
    public LazyReadResult<String> readString(final int stringLength) {
        final long startByte = getCurrentPosition();
        final long endByte = startByte + Character.BYTES * stringLength;
        final PendingOperation currentOperation = new PendingOperation(startByte, endByte, channelCache) {
            @Override
            public byte[] read() {
                LOGGER.info("Reading bytes for a single operation. " + reference.asDelimitedPath() + " [" + startByte + ", " + endByte + "]");
                return cloudStorageService.readFromCloud(reference, startByte, endByte - 1);
            }
        };

        pendingOperations.add(currentOperation);

        LazyCloudReadResult<String> lazyCloudReadResult = new LazyCloudReadResult<String>(reference, startByte, endByte, currentOperation, this::optimizeAndExec) {
            @Override
            public String transform(byte[] rawValue) {
                return ByteToTypeTransformer.toString(rawValue, stringLength);
            }
        };

        position(endByte);
        return lazyCloudReadResult;
    }

    @Override
    public LazyReadResult<String> readStringUtf8(final int stringLength) {
        final long startByte = getCurrentPosition();
        final long endByte = startByte + stringLength;
        final PendingOperation currentOperation = new PendingOperation(startByte, endByte, channelCache) {
            @Override
            public byte[] read() {
                LOGGER.info("Reading bytes for a single operation. " + reference.asDelimitedPath() + " [" + startByte + ", " + endByte + "]");
                return cloudStorageService.readFromCloud(reference, startByte, endByte - 1);
            }
        };

        pendingOperations.add(currentOperation);

        LazyCloudReadResult<String> lazyCloudReadResult = new LazyCloudReadResult<String>(reference, startByte, endByte, currentOperation, this::optimizeAndExec) {
            @Override
            public String transform(byte[] rawValue) {
                return ByteToTypeTransformer.toStringUtf8(rawValue);
            }
        };

        position(endByte);
        return lazyCloudReadResult;
    }

    @Override
    public LazyReadResult<byte[]> readByteArray(int arraySize) {
        final long startByte = getCurrentPosition();
        final long endByte = startByte + (arraySize * Byte.BYTES);
        final PendingOperation currentOperation = new PendingOperation(startByte, endByte, channelCache) {
            @Override
            public byte[] read() {
                LOGGER.info("Reading bytes for a single operation. " + reference.asDelimitedPath() + " [" + startByte + ", " + endByte + "]");
                return cloudStorageService.readFromCloud(reference, startByte, endByte - 1);
            }
        };

        pendingOperations.add(currentOperation);

        LazyCloudReadResult<byte[]> lazyCloudReadResult = new LazyCloudReadResult<byte[]>(reference, startByte, endByte, currentOperation, this::optimizeAndExec) {
            @Override
            public byte[] transform(byte[] rawValue) {
                return rawValue;
            }
        };

        position(endByte);
        return lazyCloudReadResult;
    }

    @Override
    public LazyReadResult<int[]> readIntArray(final int arraySize) {
        final long startByte = getCurrentPosition();
        final long endByte = startByte + (arraySize * Integer.BYTES);
        final PendingOperation currentOperation = new PendingOperation(startByte, endByte, channelCache) {
            @Override
            public byte[] read() {
                LOGGER.info("Reading bytes for a single operation. " + reference.asDelimitedPath() + " [" + startByte + ", " + endByte + "]");
                return cloudStorageService.readFromCloud(reference, startByte, endByte - 1);
            }
        };

        pendingOperations.add(currentOperation);

        LazyCloudReadResult<int[]> lazyCloudReadResult = new LazyCloudReadResult<int[]>(reference, startByte, endByte, currentOperation, this::optimizeAndExec) {
            @Override
            public int[] transform(byte[] rawValue) {
                return ByteToTypeTransformer.toIntArray(rawValue, arraySize);
            }
        };

        position(endByte);
        return lazyCloudReadResult;
    }

    @Override
    public LazyReadResult<long[]> readLongArray(final int arraySize) {
        final long startByte = getCurrentPosition();
        final long endByte = startByte + (arraySize * Long.BYTES);
        final PendingOperation currentOperation = new PendingOperation(startByte, endByte, channelCache) {
            @Override
            public byte[] read() {
                LOGGER.info("Reading bytes for a single operation. " + reference.asDelimitedPath() + " [" + startByte + ", " + endByte + "]");
                return cloudStorageService.readFromCloud(reference, startByte, endByte - 1);
            }
        };

        pendingOperations.add(currentOperation);

        LazyCloudReadResult<long[]> lazyCloudReadResult = new LazyCloudReadResult<long[]>(reference, startByte, endByte, currentOperation, this::optimizeAndExec) {
            @Override
            public long[] transform(byte[] rawValue) {
                return ByteToTypeTransformer.toLongArray(rawValue, arraySize);
            }
        };

        position(endByte);
        return lazyCloudReadResult;
    }

    @Override
    public LazyReadResult<float[]> readFloatArray(final int arraySize) {
        final long startByte = getCurrentPosition();
        final long endByte = startByte + (arraySize * Float.BYTES);
        final PendingOperation currentOperation = new PendingOperation(startByte, endByte, channelCache) {
            @Override
            public byte[] read() {
                LOGGER.info("Reading bytes for a single operation. " + reference.asDelimitedPath() + " [" + startByte + ", " + endByte + "]");
                return cloudStorageService.readFromCloud(reference, startByte, endByte - 1);
            }
        };

        pendingOperations.add(currentOperation);

        LazyCloudReadResult<float[]> lazyCloudReadResult = new LazyCloudReadResult<float[]>(reference, startByte, endByte, currentOperation, this::optimizeAndExec) {
            @Override
            public float[] transform(byte[] rawValue) {
                return ByteToTypeTransformer.toFloatArray(rawValue, arraySize);
            }
        };

        position(endByte);
        return lazyCloudReadResult;
    }

    @Override
    public LazyReadResult<double[]> readDoubleArray(final int arraySize) {
        final long startByte = getCurrentPosition();
        final long endByte = startByte + (arraySize * Double.BYTES);
        final PendingOperation currentOperation = new PendingOperation(startByte, endByte, channelCache) {
            @Override
            public byte[] read() {
                LOGGER.info("Reading bytes for a single operation. " + reference.asDelimitedPath() + " [" + startByte + ", " + endByte + "]");
                return cloudStorageService.readFromCloud(reference, startByte, endByte - 1);
            }
        };

        pendingOperations.add(currentOperation);

        LazyCloudReadResult<double[]> lazyCloudReadResult = new LazyCloudReadResult<double[]>(reference, startByte, endByte, currentOperation, this::optimizeAndExec) {
            @Override
            public double[] transform(byte[] rawValue) {
                return ByteToTypeTransformer.toDoubleArray(rawValue, arraySize);
            }
        };

        position(endByte);
        return lazyCloudReadResult;
    }

    @Override
    public synchronized long getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public synchronized void position(long newPosition) {
        currentPosition = newPosition;
    }

    @Override
    public void close() {
        pendingOperations.clear();
    }

    @Override
    public void executeAllPending() {
        optimizeAndExec();
    }

    @Override
    public void clearCache() {
        for (PendingOperation pendingOperation : new ArrayList<>(pendingOperations)) {
            pendingOperation.rawResultHolder.set(null);
        }
    }

    /**
     * Passes -1 unchanged as the end byte to the two-argument form.
     */
    public void precache(long fromByte) {
        LOGGER.trace("Precaching stream from byte " + fromByte);
        precache(fromByte, -1);
    }

    /**
     * Caches a chunk of bytes from {@code fromByte} to {@code toByte}.
     */
    public void precache(long fromByte, long toByte) {
        // Reads at once, unlike the read methods, and stores the bytes under the half-open range
        // [fromByte, toByte) in the cache shared with this channel's operations.
        byte[] bytes = cloudStorageService.readFromCloud(reference, fromByte, toByte - 1, false);
        channelCache.add(new Range(fromByte, toByte), bytes);
    }

    /**
     * Does nothing when the queue is empty. Otherwise it fetches every unanswered operation in as
     * few ranged reads as the gap limit allows, and it does not return until all group jobs have
     * finished or the wait is interrupted.
     */
    private void optimizeAndExec() {

        if (pendingOperations.size() > 0) {
            List<PendingOperation> filtered = new LinkedList<>();
            List<PendingOperation> alreadyProcessed = new LinkedList<>();
            // Iterates a snapshot so that adds and removes from other threads do not disturb the
            // loop.
            for (PendingOperation operation : new ArrayList<>(pendingOperations)) {
                // An operation whose readCachedResult() already returns bytes needs no fetch and
                // is removed from the queue below.
                if (operation.readCachedResult() == null) {
                    filtered.add(operation);
                } else {
                    alreadyProcessed.add(operation);
                }
            }
            pendingOperations.removeAll(alreadyProcessed);

            if (!filtered.isEmpty()) {
                LOGGER.trace("Optimizing operations. Total: " + filtered.size());

                // Sorted by PendingOperation's own ordering; the loop below compares each
                // operation only with the end of the group built so far.
                Collections.sort(filtered);

                List<GroupedPendingOperation> groups = new LinkedList<>();
                GroupedPendingOperation currentGroup = new GroupedPendingOperation();
                for (PendingOperation operation : filtered) {
                    // The first operation always opens the group.
                    if (currentGroup.operations.isEmpty()) {
                        currentGroup.operations.add(operation);
                    } else {
                        // A gap above the limit closes the group: a group ending at 5,000 and an
                        // operation at 1,200,000 give 1,195,000 > 1,000,000, so the operation
                        // opens a new group. Overlapping ranges give a negative gap and always
                        // join.
                        if ((operation.getStartByte() - currentGroup.getGroupEndByte()) > MAX_GAP_BETWEEN_CHUNKS_BYTES) {
                            groups.add(new GroupedPendingOperation(currentGroup.operations));
                            currentGroup.operations.clear();
                        }
                        currentGroup.operations.add(operation);
                    }
                }

                // The last group is never closed inside the loop, so it is added here.
                if (!currentGroup.operations.isEmpty()) {
                    groups.add(currentGroup);
                }

                LOGGER.trace("Total groups: " + groups.size());

                // One job per group, so separate groups are read in parallel.
                List<Callable<Object>> jobs = new ArrayList<>(groups.size());
                for (GroupedPendingOperation group : groups) {
                    jobs.add(() -> {
                        long commonStartByte = group.getGroupStartByte();
                        long commonEndByte = group.getGroupEndByte();

                        LOGGER.trace("Reading bytes for an optimized operation. " + reference.asDelimitedPath() + " [" + commonStartByte + ", " + commonEndByte + "]");

                        // One ranged read from the group's start to its end minus one covers every
                        // operation in the group.
                        byte[] bigPiece = cloudStorageService.readFromCloud(reference, commonStartByte, commonEndByte - 1, false);

                        for (PendingOperation operation : group.operations) {
                            mapOntoOperation(operation, commonStartByte, bigPiece);
                            // Removing each operation after it is filled leaves only unfilled
                            // ranges queued; removes from several jobs at once go through the
                            // synchronized list.
                            pendingOperations.remove(operation);
                        }

                        return null;
                    });
                }

                // A new pool is built for every batch, sized by readParallelism, and shut down in
                // the finally block.
                ExecutorService executorService = Executors.newFixedThreadPool(readParallelism);
                try {
                    // invokeAll blocks until every job has finished.
                    executorService.invokeAll(jobs);
                } catch (InterruptedException e) {
                    // An interrupt while waiting is rethrown as a DataCubeException, with the
                    // InterruptedException as its cause.
                    throw new DataCubeException("Error reading parts from the cloud channel", e);
                } finally {
                    executorService.shutdownNow();
                }
            }
        }
    }

    /**
     * Decoders for the fetched bytes; every ByteBuffer view here uses the buffer's default
     * big-endian order.
     */
    private static class ByteToTypeTransformer {

        /**
         * Turns System.nanoTime differences into whole milliseconds for the trace logs.
         */
        private static final int NANO_SECONDS_IN_MILLISECOND = 1000000;

        private static int toInt(byte[] rawValue) {
            return ByteBuffer.wrap(rawValue).getInt();
        }

        private static long toLong(byte[] rawValue) {
            return ByteBuffer.wrap(rawValue).getLong();
        }

        private static byte toByte(byte[] rawValue) {
            return rawValue[0];
        }

        private static float toFloat(byte[] rawValue) {
            return ByteBuffer.wrap(rawValue).getFloat();
        }

        private static double toDouble(byte[] rawValue) {
            return ByteBuffer.wrap(rawValue).getDouble();
        }

        /**
         * Fills exactly stringLength chars from the UTF-16 view; trim then strips leading and
         * trailing characters up to U+0020, such as spaces or zero padding.
         */
        private static String toString(byte[] rawValue, int stringLength) {
            char[] rawChars = new char[stringLength];
            ByteBuffer.wrap(rawValue).asCharBuffer().get(rawChars);
            String rawString = new String(rawChars);
            return rawString.trim();
        }


        /**
         * Decodes all the bytes as UTF-8 and then trims both ends the same way.
         */
        private static String toStringUtf8(byte[] rawValue) {
            return new String(rawValue, Charsets.UTF_8).trim();
        }

        /**
         * Copies arraySize ints from the buffer view. The logged time uses integer division, so
         * 2,500,000 ns is logged as 2.
         */
        private static int[] toIntArray(byte[] rawValue, int arraySize) {

            LOGGER.trace("Transforming INT array. Target size = " + arraySize);
            long start = System.nanoTime();

            int[] array = new int[arraySize];
            ByteBuffer.wrap(rawValue).asIntBuffer().get(array);

            long end = System.nanoTime();
            LOGGER.trace("INT array[" + arraySize + "] transformed for " + (end - start) / NANO_SECONDS_IN_MILLISECOND);

            return array;
        }

        /**
         * Same as toIntArray, for 8-byte longs.
         */
        private static long[] toLongArray(byte[] rawValue, int arraySize) {

            LOGGER.trace("Transforming LONG array. Target size = " + arraySize);
            long start = System.nanoTime();

            long[] array = new long[arraySize];
            ByteBuffer.wrap(rawValue).asLongBuffer().get(array);

            long end = System.nanoTime();
            LOGGER.trace("LONG array[" + arraySize + "] transformed for " + (end - start) / NANO_SECONDS_IN_MILLISECOND);

            return array;
        }

        /**
         * Same as toIntArray, for 4-byte floats.
         */
        private static float[] toFloatArray(byte[] rawValue, int arraySize) {

            LOGGER.trace("Transforming FLOAT array. Target size = " + arraySize);
            long start = System.nanoTime();

            float[] array = new float[arraySize];
            ByteBuffer.wrap(rawValue).asFloatBuffer().get(array);

            long end = System.nanoTime();
            LOGGER.trace("FLOAT array[" + arraySize + "] transformed for " + (end - start) / NANO_SECONDS_IN_MILLISECOND);

            return array;
        }

        /**
         * Same as toIntArray, for 8-byte doubles.
         */
        private static double[] toDoubleArray(byte[] rawValue, int arraySize) {

            LOGGER.trace("Transforming DOUBLE array. Target size = " + arraySize);
            long start = System.nanoTime();

            double[] array = new double[arraySize];
            ByteBuffer.wrap(rawValue).asDoubleBuffer().get(array);

            long end = System.nanoTime();
            LOGGER.trace("DOUBLE array[" + arraySize + "] transformed for " + (end - start) / NANO_SECONDS_IN_MILLISECOND);

            return array;
        }
    }
}
