/*
 * Maps m/z index ranges of an MS1 grid onto fixed-width m/z chunks. It works out which chunks a
 * range touches, the index rectangle a run of chunks covers, and where a rectangle falls inside
 * one chunk. Chunk k spans m/z indices [k*size, (k+1)*size), the last chunk ends at mzCount, and
 * every chunk rectangle spans the full rt range. The deprecated overloads read chunk size and
 * counts from an MSGrid, while the others take MSGridMetaData plus explicit counts.
 * getChunkLocalIndexRect chains getIndexRectForChunk into getRelativeLocalIndexRect.
 */
package com.lanteno.msdata.services;

import com.lanteno.msdata.image.MSGrid;
import com.lanteno.msdata.image.MSGridMetaData;
import com.lanteno.msdata.image.MSIndexRect;
import com.lanteno.msdata.server.api.ChunkRange;

public class MS1DataService {
    /**
     * Deprecated variant that divides both m/z indices by the grid's chunk size to get the first
     * and last chunk.
     */
    @Deprecated
    public static ChunkRange calculateChunkRange(MSGrid msGrid, int startMzInd, int endMzInd) {
        int startChunk = (int) Math.floor(startMzInd / msGrid.getMzChunkSize());
        int endChunk = (int) Math.ceil(endMzInd / msGrid.getMzChunkSize());
        return new ChunkRange(startChunk, endChunk);
    }

    /**
     * @param msGrid     raw grid
     * @param chunkInd   index of the chunk
     * @param indexRect  full chunk index range to slice. NOTE: this range might spans over several chunks. This method handles
     *                   it like it is so and truncates (alters) it to the chunk specificeds
     * @return  range inside the chunk specified
     */
    @Deprecated
    public static MSIndexRect getChunkLocalIndexRect(MSGrid msGrid, int chunkInd, MSIndexRect indexRect) {
        // Takes the metadata and the rt and m/z counts from the grid and delegates to the metadata
        // overload.
        return getChunkLocalIndexRect(msGrid.getMetaData(), chunkInd, indexRect, msGrid.getRtCount(), msGrid.getMzCount());
    }

    @Deprecated
    public static MSIndexRect getIndexRectForChunk(MSGrid msGrid, int chunkInd) {
        return getIndexRectForChunks(msGrid, chunkInd, 1);
    }

    @Deprecated 
    public static MSIndexRect getIndexRectForChunks(MSGrid msGrid, int startChunkIndex, int chunkCount) {
        // The end chunk is inclusive, so a chunkCount of 1 yields the rectangle of exactly the
        // start chunk.
        final int endChunkIndex = startChunkIndex + chunkCount - 1;

        return new MSIndexRect(
                0,
                msGrid.getRtCount(),
                getStartMzIndex(msGrid, startChunkIndex),
                getEndMzIndex(msGrid, endChunkIndex)
        );
    }

    @Deprecated 
    public static int getStartMzIndex(MSGrid msGrid, int chunkInd) {
        return chunkInd * msGrid.getMzChunkSize();
    }

    @Deprecated 
    public static int getEndMzIndex(MSGrid msGrid, int chunkInd) {
        // Example with size 100 and mzCount 250: getChunkCount is 3, so chunks 0 and 1 end at 100
        // and 200, while chunk 2 ends at 250.
        if (chunkInd < getChunkCount(msGrid) - 1) {
            return (chunkInd + 1) * msGrid.getMzChunkSize();
        } else {
            return msGrid.getMzCount();
        }
    }

    @Deprecated
    public static int getChunkCount(MSGrid msGrid) {
        return msGrid.getMzCount() / msGrid.getMzChunkSize() + 1;
    }

    public static ChunkRange calculateChunkRange(MSGridMetaData metaData, int startMzInd, int endMzInd) {
        // The float casts make the division fractional so floor rounds down. The end index is
        // exclusive, so endMzInd - 1 finds the chunk holding the last index. Example with size
        // 100: start 150 and end 300 give chunks 1 to 2, since 299/100 floors to 2.
        int startChunk = (int) Math.floor((float) startMzInd / metaData.getMzChunkSize());
        int endChunk = (int) Math.floor((float) (endMzInd - 1) / metaData.getMzChunkSize());
        return new ChunkRange(startChunk, endChunk);
    }

    public static MSIndexRect getChunkLocalIndexRect(
            MSGridMetaData gridMetaData,
            int chunkInd, MSIndexRect indexRect, int rtCount, int mzCount
    ) {
        // chunkRect holds the chunk's m/z bounds in grid coordinates, and its start is the offset
        // subtracted in the next step.
        final MSIndexRect chunkRect = getIndexRectForChunk(gridMetaData, chunkInd, rtCount, mzCount);
        return getRelativeLocalIndexRect(indexRect, chunkRect, gridMetaData, rtCount, mzCount);
    }

    /**
     * Converts indexRect's m/z bounds to offsets from baseRect.startMz. The rt bounds are kept as
     * returned by MSGrid.campMSIndexRect with the grid counts. Throws IllegalStateException when
     * the start lies past baseRect.endMz or the end lies before baseRect.startMz.
     */
    public static MSIndexRect getRelativeLocalIndexRect(MSIndexRect indexRect, MSIndexRect baseRect, MSGridMetaData gridMetaData, int rtCount, int mzCount) {
        indexRect = MSGrid.campMSIndexRect(indexRect, mzCount, rtCount);

        final int startMz;
        // A start at or before the base start maps to 0. Example with base [100, 200): start 150
        // gives 50, and start 50 gives 0.
        if (indexRect.startMz <= baseRect.startMz) {
            startMz = 0;
        } else if (indexRect.startMz > baseRect.startMz && indexRect.startMz <= baseRect.endMz) {
            startMz = indexRect.startMz - baseRect.startMz;
        } else {
            throw new IllegalStateException("Rect mz " + indexRect.startMz + " is outside of the chunk [" + baseRect.startMz + ", " + baseRect.endMz + "]");
        }

        final int endMz;
        // An end at or past the base end maps to the configured chunk size. Example with size 100
        // and base [100, 200): end 320 gives 100, and end 180 gives 80.
        if (indexRect.endMz >= baseRect.endMz) {
            endMz = gridMetaData.getMzChunkSize();
        } else if (indexRect.endMz >= baseRect.startMz && indexRect.endMz < baseRect.endMz) {
            endMz = indexRect.endMz - baseRect.startMz;
        } else {
            throw new IllegalStateException("Rect mz " + indexRect.endMz + " is outside of the chunk [" + baseRect.startMz + ", " + baseRect.endMz + "]");
        }

        return new MSIndexRect(
                indexRect.startRt,
                indexRect.endRt,
                startMz,
                endMz
        );
    }

    public static MSIndexRect getIndexRectForChunk(MSGridMetaData metaData, int chunkInd, int rtCount, int mzCount) {
        return getIndexRectForChunks(metaData, chunkInd, 1, rtCount, mzCount);
    }

    public static MSIndexRect getIndexRectForChunks(MSGridMetaData metaData, int startChunkIndex, int chunkCount, int rtCount, int mzCount) {
        // The end chunk is inclusive here too. The m/z bounds run from the start of the first
        // chunk to the end of the last.
        final int endChunkIndex = startChunkIndex + chunkCount - 1;

        return new MSIndexRect(
                0,
                rtCount,
                getStartMzIndex(metaData, startChunkIndex),
                getEndMzIndex(metaData, endChunkIndex, mzCount)
        );
    }

    public static int getStartMzIndex(MSGridMetaData metaData, int chunkInd) {
        return chunkInd * metaData.getMzChunkSize();
    }

    private static int getEndMzIndex(MSGridMetaData metaData, int chunkInd, int mzCount) {
        // Any chunk index at or beyond the last chunk gets mzCount, so the final, possibly shorter
        // chunk is capped at the grid width.
        if (chunkInd < getChunkCount(metaData, mzCount) - 1) {
            return (chunkInd + 1) * metaData.getMzChunkSize();
        } else {
            return mzCount;
        }
    }

    private static int getChunkCount(MSGridMetaData metaData, int mzCount) {
        // Integer division plus one, so mzCount 250 with size 100 gives 3.
        return mzCount / metaData.getMzChunkSize() + 1;
    }
}
