/*
 * Immutable pair of start and end chunk indices, with equality, hashing and string form based on
 * both values.
 */
package com.lanteno.msdata.server.api;

public class ChunkRange {
    private final int startChunk;
    private final int endChunk;

    /**
     * Both values are stored as given, so nothing requires the start to be at most the end.
     */
    public ChunkRange(final int startChunk, final int endChunk) {
        this.endChunk = endChunk;
        this.startChunk = startChunk;
    }

    public int getStartChunk() {
        return startChunk;
    }

    public int getEndChunk() {
        return endChunk;
    }

    @Override
    public String toString() {
        return "ChunkRange{" +
                "startChunk=" + startChunk +
                ", endChunk=" + endChunk +
                '}';
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Because getClass is compared, an instance of a subclass never equals a plain ChunkRange.
        if (o == null || getClass() != o.getClass()) return false;

        ChunkRange that = (ChunkRange) o;

        if (endChunk != that.endChunk) return false;
        if (startChunk != that.startChunk) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The hash combines both indices with multiplier 31; for example, start 2 and end 5 give
        // 2*31+5 = 67.
        int result = startChunk;
        result = 31 * result + endChunk;
        return result;
    }
}
