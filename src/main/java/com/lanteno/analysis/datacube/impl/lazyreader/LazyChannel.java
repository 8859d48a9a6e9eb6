/*
 * Declares a reader that hands out LazyReadResult placeholders for typed values and arrays at a
 * movable position, along with the types that describe the byte reads behind them. A
 * PendingOperation covers one byte range and fills its LazyRawResultHolder either from
 * CloudChannelCache, looked up by a Range with the same bounds, or from its own read().
 * LazyCloudReadResult later takes the bytes from that holder. GroupedPendingOperation gathers
 * operations into one span, and sorting operations by their natural order gives the ascending
 * order that the group expects.
 */
package com.lanteno.analysis.datacube.impl.lazyreader;

import java.util.LinkedList;
import java.util.List;

/**
 * Represents abstraction over IO components for reading of data on demand
 */
public interface LazyChannel {

    /**
     * One requested byte range whose bytes are fetched on demand; subclasses supply the actual
     * fetch in read().
     */
    public abstract class PendingOperation implements Comparable<PendingOperation> {

        /**
         * Shared with LazyCloudReadResult through getRawResultHolder. It stays empty until a cache
         * hit, performOperation or setResult fills it.
         */
        protected final LazyRawResultHolder rawResultHolder = new LazyRawResultHolder();

        private final long startByte;
        private final long endByte;
        private final CloudChannelCache channelCache;

        protected PendingOperation(long startByte, long endByte, CloudChannelCache channelCache) {
            this.startByte = startByte;
            this.endByte = endByte;
            this.channelCache = channelCache;
        }

        /**
         * Called by performOperation only when neither the holder nor the cache has bytes;
         * whatever it returns is stored as is.
         */
        protected abstract byte[] read();

        public long getStartByte() {
            return startByte;
        }

        public long getEndByte() {
            return endByte;
        }

        /**
         * Checks the holder first, then asks the cache for a Range with the same start and end. A
         * cache hit is copied into the holder so later calls skip the cache. Returns null when
         * neither source has the bytes.
         */
        public byte[] readCachedResult() {
            if (rawResultHolder.present()) {
                return rawResultHolder.get();
            }

            final byte[] cachedResult = channelCache.getForRange(new Range(startByte, endByte));
            if (cachedResult != null) {
                setResult(cachedResult);
            }
            return cachedResult;
        }

        /**
         * After this call the holder is filled, unless read() itself returned null.
         */
        public void performOperation() {
            final byte[] bytes = readCachedResult();
            if (bytes == null) {
                final byte[] rawResult = read();
                setResult(rawResult);
            }
        }

        /**
         * Replaces any bytes stored earlier.
         */
        public void setResult(byte[] rawResult) {
            rawResultHolder.set(rawResult);
        }

        public LazyRawResultHolder getRawResultHolder() {
            return rawResultHolder;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PendingOperation that = (PendingOperation) o;

            if (startByte != that.startByte) return false;
            return endByte == that.endByte;
        }

        @Override
        public int hashCode() {
            int result = (int) (startByte ^ (startByte >>> 32));
            result = 31 * result + (int) (endByte ^ (endByte >>> 32));
            return result;
        }

        @Override
        public int compareTo(PendingOperation o) {
            final int startByteComparison = Long.compare(getStartByte(), o.getStartByte());
            final int endByteComparison = Long.compare(getEndByte(), o.getEndByte());

            return startByteComparison != 0 ? startByteComparison : endByteComparison;
        }
    }

    /**
     * A run of operations read together. The group start assumes the list is already in ascending
     * order; the span runs from the first start to the largest end.
     */
    public static class GroupedPendingOperation {

        /**
         * The group owns its own LinkedList, so the order of this list is the order the group
         * start relies on.
         */
        public final List<PendingOperation> operations = new LinkedList<>();

        public GroupedPendingOperation() {
        }

        /**
         * Copies the elements, so later changes to the caller's list do not reach the group.
         */
        public GroupedPendingOperation(List<PendingOperation> operations) {
            this.operations.addAll(operations);
        }

        public Long getGroupStartByte() {
            return operations.isEmpty() ? null : operations.get(0).getStartByte();
        }

        /**
         * Scans every operation for the largest end: for [0,10], [5,8] and [9,12] the span is 0 to
         * 12. Both bounds are null for an empty group.
         */
        public Long getGroupEndByte() {
            return operations.isEmpty() ? null : operations.stream().mapToLong(PendingOperation::getEndByte).max().getAsLong();
        }
    }
    /**
     * Value pair used as the cache lookup key; two instances with the same bounds are equal and
     * share a hash code.
     */
    public static class Range {
        public final long startByte;
        public final long endByte;

        public Range(long startByte, long endByte) {
            this.startByte = startByte;
            this.endByte = endByte;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Range range = (Range) o;

            if (startByte != range.startByte) return false;
            return endByte == range.endByte;
        }

        @Override
        public int hashCode() {
            int result = (int) (startByte ^ (startByte >>> 32));
            result = 31 * result + (int) (endByte ^ (endByte >>> 32));
            return result;
        }

        @Override
        public String toString() {
            return "Range{" +
                    "startByte=" + startByte +
                    ", endByte=" + endByte +
                    '}';
        }
    }

    public LazyReadResult<Integer> readInt();

    public LazyReadResult<Long> readLong();

    public LazyReadResult<Byte> readByte();

    public LazyReadResult<Float> readFloat();

    public LazyReadResult<Double> readDouble();

    public LazyReadResult<String> readString(int length);

    public LazyReadResult<String> readStringUtf8(int length);

    public LazyReadResult<byte[]> readByteArray(int length);

    public LazyReadResult<int[]> readIntArray(int length);

    public LazyReadResult<long[]> readLongArray(int length);

    public LazyReadResult<float[]> readFloatArray(int length);

    public LazyReadResult<double[]> readDoubleArray(int length);

    public long getCurrentPosition();

    public void position(long position);

    public void close();

    public void executeAllPending();

    public void clearCache();
}
