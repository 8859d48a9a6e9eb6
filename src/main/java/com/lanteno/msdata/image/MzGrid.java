/*
 * Holds an ascending array of integer mz values and maps between mz values and positions in it.
 * The array is either given directly or generated by MZGrider from a step or from polynomial
 * parameters over [mzStart, mzEnd]. Every lookup reads the mzs array, so a constructor or
 * readMzGrid must fill it before use. readMzGrid and writeMzGrid share one layout: a grid-type
 * int, then that type's fields. Function and regular grids store only their parameters and
 * regenerate the array on read, while array grids store the array Snappy-compressed.
 */
package com.lanteno.msdata.image;

import com.lanteno.common.io.FileChannelHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import org.xerial.snappy.Snappy;

public class MzGrid implements Serializable {
    /**
     * Defaults to ARRAY, so a grid built with the no-argument constructor behaves as an array grid
     * once mzs is set.
     */
    GridType gridType = GridType.ARRAY;
    /**
     * mzStart and mzEnd are set only for REGULAR and POLYNOMIAL4_FUNCTION grids and stay 0 for
     * array grids.
     */
    private int mzStart;
    private int mzEnd;
    //fields for Polynomial4Function Grid
    double[] params = null;
    //fields for Regular Grid
    int step = -1;
    //fields for Arrays
    int[] mzs = null;

    public MzGrid() {
    }

    /**
     * readMzGrid closes the channel it reads from, so no stream is left open after construction.
     */
    public MzGrid(File mzGridFile) throws IOException {
        final FileChannel fileChannel = new FileInputStream(mzGridFile).getChannel();
        readMzGrid(fileChannel);
    }

    public MzGrid(int[] mzs) {
        this.gridType = GridType.ARRAY;
        this.mzs = mzs;
    }

    public MzGrid(int step, int mzStart, int mzEnd) {
        this.gridType = GridType.REGULAR;
        this.step = step;
        this.mzStart = mzStart;
        this.mzEnd = mzEnd;
        // The array is generated once here; every later lookup uses it and does not recompute it.
        mzs = MZGrider.generateRegularGrid(step, mzStart, mzEnd);
    }

    public MzGrid(double[] params, int mzStart, int mzEnd) {
        this.gridType = GridType.POLYNOMIAL4_FUNCTION;
        this.mzStart = mzStart;
        this.mzEnd = mzEnd;
        this.params = params;
        mzs = MZGrider.generateGridFromFunction(params, mzStart, mzEnd);
    }

    /**
     * Returns the internal array itself, so callers that modify it change this grid.
     */
    public int[] getMzs() {
        return mzs;
    }

    public int getSize() {
        return getMzs().length;
    }

    /**
     * Relies on ascending order, so the last element is the largest; an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getMaxMz() {
        return getMzs()[getSize() - 1];
    }

    public int getMinMz() {
        return getMzs()[0];
    }

    public int getMz(int index) {
        return getMzs()[index];
    }

    /**
     * Function and regular grids regenerate a sub-grid for the new bounds, while array grids slice
     * their own array between the two insertion indexes, so an mzEnd present in the array is left
     * out because the slice end is exclusive.
     */
    public int[] generateGrid(int mzStart, int mzEnd) {
        switch (gridType) {
            case POLYNOMIAL4_FUNCTION:
                return MZGrider.generateGridFromFunction(params, mzStart, mzEnd);
            case REGULAR:
                return MZGrider.generateRegularGrid(step, mzStart, mzEnd);
            default:
                return getMzs(getMzIndex(mzStart), getMzIndex(mzEnd));
        }
    }

    /**
     * Returns the index of mz if present, otherwise the index of the first larger value; for
     * example, with {100, 200, 300} and mz 180, binarySearch returns -2, which becomes 1. Values
     * outside the first and last elements throw MzOutOfRangeException carrying the side they fell
     * past.
     */
    public int getMzIndex(int mz) {
        boolean belowLowBorder = mz < mzs[0];
        boolean aboveHighBorder = mz > mzs[mzs.length-1];
        if(belowLowBorder || aboveHighBorder) {
            MzOutOfRangeException.ClosestBorder closestBorder =
                    belowLowBorder ? MzOutOfRangeException.ClosestBorder.LOW : MzOutOfRangeException.ClosestBorder.HIGH;
            throw new MzOutOfRangeException("mz " + mz + " is outside of the range: [" + mzs[0] + ", " + mzs[mzs.length - 1] + "]",
                    closestBorder);

        }
        int startInd = Arrays.binarySearch(mzs, mz);
        if (startInd < 0) startInd = -startInd - 1;
        return startInd;
    }

    /**
     * Picks whichever neighbour is nearer: with {100, 200, 300} and mz 180, getMzIndex gives 1,
     * and 180-100 = 80 > 200-180 = 20, so 1 is returned; on a tie the lower index wins.
     */
    public int getClosestMzIndex(int mz) {
        int mzIndex;
        try {
            mzIndex = getMzIndex(mz);
        }
        catch (MzOutOfRangeException e) {
            // Out-of-range values clamp to the first or last index before the neighbour comparison
            // runs.
            MzOutOfRangeException.ClosestBorder closestBorder = e.getClosestBorder();
            if(closestBorder.equals(MzOutOfRangeException.ClosestBorder.LOW)) mzIndex = 0;
            else mzIndex = mzs.length - 1;
        }
        if(mzIndex == 0) return 0;
        if(mz - mzs[mzIndex - 1] > mzs[mzIndex] - mz) return mzIndex;
        else return mzIndex - 1;
    }

    /**
     * Returns a fractional index by linear interpolation between the two enclosing entries: with
     * {100, 200, 300} and mz 150 the insertion point is 1, so the result is 0 +
     * (150-100)/(200-100) = 0.5. Exact hits return a whole number.
     */
    public float getMzIndexPrecise(int mz) {
        boolean belowLowBorder = mz < mzs[0];
        boolean aboveHighBorder = mz > mzs[mzs.length-1];
        if(belowLowBorder || aboveHighBorder) {
            MzOutOfRangeException.ClosestBorder closestBorder =
                    belowLowBorder ? MzOutOfRangeException.ClosestBorder.LOW : MzOutOfRangeException.ClosestBorder.HIGH;
            throw new MzOutOfRangeException("mz " + mz + " is outside of the range: [" + mzs[0] + ", " + mzs[mzs.length - 1] + "]",
                    closestBorder);

        }
        int startInd = Arrays.binarySearch(mzs, mz);
        if (startInd < 0) {
            startInd = -startInd - 1;
            // startInd is at least 1 here because values below mzs[0] were already rejected, so
            // startInd - 1 is a valid index.
            int mz1 = mzs[startInd - 1];
            int mz2 = mzs[startInd];
            float fraction = (float)(mz - mz1) / (float)(mz2 - mz1);
            return startInd - 1 + fraction;
        }
        else return startInd;
    }

    /**
     * Rounds up, so 0.5 maps to 1 and an exact 2.0 stays 2.
     */
    public int getMzIndexFromPreciseIndex(float mzPrecise) {
        return (int)Math.ceil(mzPrecise);
    }

    /**
     * Inverse of getMzIndexPrecise: index 0.5 over {100, 200, 300} gives 100 + 100*0.5 = 150,
     * truncated to int.
     */
    public int getMzPrecise(float index) {
        int intIndex = (int)index;
        float fraction = index - intIndex;
        // Near-whole indexes return the entry directly, which also avoids reading intIndex + 1
        // past the end for the last index.
        if(fraction < 0.001f) return mzs[intIndex];
        int mz0 = mzs[intIndex];
        int mz1 = mzs[intIndex + 1];
        return (int)(mz0 + (mz1 - mz0) * fraction);
    }

    /**
     * A negative bound means unbounded: the start becomes 0 and the end becomes mzs.length, which
     * fits the exclusive end that getMzs(int, int) expects.
     */
    public int[] getMzRangeIndexes(int startMz, int endMz) {
        int startMzInd = 0;
        if (startMz >= 0) startMzInd = getMzIndex(startMz);
        int endMzInd = mzs.length;
        if (endMz >= 0) endMzInd = getMzIndex(endMz);
        return new int[]{startMzInd, endMzInd};
    }

    /**
     * Both arguments are array indexes with an exclusive end, and the result is a new array.
     */
    public synchronized int[] getMzs(int startMz, int endMz) {
        int newMzCount = endMz - startMz;
        int[] mzArray = new int[newMzCount];
        System.arraycopy(mzs, startMz, mzArray, 0, newMzCount);
        return mzArray;
    }

    public void readMzGrid(FileChannel inChannel) throws IOException {
        // The first int is taken as a grid type; if it matches none, the file is treated as a
        // headerless compressed array.
        gridType = GridType.fromInt(FileChannelHelper.readInt(inChannel));
        if(gridType == null) {
            // no grid type header: the file holds only the compressed mz array
            inChannel.position(0);
            int compressedMzsLength = FileChannelHelper.readInt(inChannel);
            byte[] compressedMzs = FileChannelHelper.readByteArray(inChannel, compressedMzsLength);
            mzs = Snappy.uncompressIntArray(compressedMzs);
        } else switch(gridType) {
            case POLYNOMIAL4_FUNCTION:
                mzStart = FileChannelHelper.readInt(inChannel);
                mzEnd = FileChannelHelper.readInt(inChannel);
                int paramsLength = FileChannelHelper.readInt(inChannel);
                params = FileChannelHelper.readDoubleArray(inChannel, paramsLength);
                mzs = MZGrider.generateGridFromFunction(params, mzStart, mzEnd);
                break;
            case REGULAR:
                mzStart = FileChannelHelper.readInt(inChannel);
                mzEnd = FileChannelHelper.readInt(inChannel);
                step = FileChannelHelper.readInt(inChannel);
                mzs = MZGrider.generateRegularGrid(step, mzStart, mzEnd);
                break;
            case ARRAY:
                int compressedMzsLength = FileChannelHelper.readInt(inChannel);
                byte[] compressedMzs = FileChannelHelper.readByteArray(inChannel, compressedMzsLength);
                mzs = Snappy.uncompressIntArray(compressedMzs);
                break;
        }
        // Closes the channel even though it was passed in, so the caller cannot read further from
        // it.
        inChannel.close();
    }

    /**
     * Field order must match readMzGrid case by case, or reading back will misparse the file.
     */
    public void writeMzGrid(FileChannel outChannel) throws IOException {
        FileChannelHelper.writeInt(outChannel, gridType.intValue());
        switch(gridType) {
            case POLYNOMIAL4_FUNCTION:
                FileChannelHelper.writeInt(outChannel, mzStart);
                FileChannelHelper.writeInt(outChannel, mzEnd);
                FileChannelHelper.writeInt(outChannel, params.length);
                FileChannelHelper.writeDoubleArray(outChannel, params);
                break;
            case REGULAR:
                FileChannelHelper.writeInt(outChannel, mzStart);
                FileChannelHelper.writeInt(outChannel, mzEnd);
                FileChannelHelper.writeInt(outChannel, step);
                break;
            case ARRAY:
                byte[] compressedMzs = Snappy.compress(mzs);
                FileChannelHelper.writeInt(outChannel, compressedMzs.length);
                FileChannelHelper.writeByteArray(outChannel, compressedMzs);
                break;
        }
        FileChannelHelper.writeEndOfFile(outChannel);
        // Closes the caller's channel after writing the end-of-file marker.
        outChannel.close();
    }

    /**
     * Equality uses only the fields relevant to this grid's type. hashCode is derived from the
     * generated array, which equal grids share.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == this)
            return true;
        if((obj == null) || (obj.getClass() != this.getClass()))
            return false;
        MzGrid mzGrid = (MzGrid)obj;
        switch(gridType) {
            case POLYNOMIAL4_FUNCTION:
                return Arrays.equals(params, mzGrid.getParams()) && (mzStart == mzGrid.mzStart) && (mzEnd == mzGrid.mzEnd);
            case REGULAR:
                return (step == mzGrid.step) && (mzStart == mzGrid.mzStart) && (mzEnd == mzGrid.mzEnd);
            default:
                return Arrays.equals(mzs, mzGrid.getMzs());
        }
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mzs);
    }

    public GridType getGridType() {
        return gridType;
    }

    public double[] getParams() {
        return params;
    }

    public int getStep() {
        return step;
    }

    public int getMzStart() {
        return mzStart;
    }

    public int getMzEnd() {
        return mzEnd;
    }
}
