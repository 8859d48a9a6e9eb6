/*
 * Resamples intensity data onto ascending grids supplied by the caller, either by linear
 * interpolation between neighbouring raw points or by summing raw points into grid slots. Each
 * interpolateMz and interpolateRt overload walks pairs of raw points. For each pair it runs a
 * binary search, resumed from the last written grid index, to find the first grid value at or
 * above the left point. It then fills every grid value below the right point through the
 * interpolateFloat, interpolateShort or interpolateInt helpers. Raw axes and grids must both be
 * ascending, since the resumed search moves only forward. The private Peak type and the getPeaks
 * overloads split a spectrum into runs of positive intensity and give each run a centroid through
 * CentroidUtils.
 */
package com.lanteno.msdata.services;

import com.lanteno.msdata.image.CompressionType;
import com.lanteno.msdata.image.DataType;
import com.lanteno.msdata.image.MSGrid;
import com.lanteno.msdata.image.MSImageType;
import com.lanteno.msdata.image.TransformationType;
import com.lanteno.msdata.utils.CentroidUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Interpolator {

    /**
     * Returns the index of mz in mzGrid, searching from startIndex onward, or the insertion point
     * if mz is absent, so the result lies in [startIndex, mzGrid.length]. Example: grid
     * {100,110,120}, mz 105 and start 0 give a search result of -2, which becomes insertion point
     * 1.
     */
    private static int getMzGridIndex(int[] mzGrid, int mz, int startIndex){
        int gridIndex = Arrays.binarySearch(mzGrid, startIndex, mzGrid.length, mz);
        if (gridIndex < 0) {
            gridIndex = -1 - gridIndex;
        }
        return gridIndex;
    }

    //discrete data (int intensity array possible)
    public static float[] interpolateMz(int[] rawMzs, float[] rawIntensities, int[] mzGrid){
        // Interpolates a float spectrum onto mzGrid. Segment j-1..j runs from rawIntensities[j-1]
        // at rawMzs[j-1] to rawIntensities[j] at rawMzs[j]. Grid points that no segment reaches
        // stay 0, and fewer than three raw points leave the whole result at 0.
        final int gridSize = mzGrid.length;
        final float[] gridIntensity = new float[gridSize];
        int gridIndex = 0;
        // Example: mzs {100,110,120,130}, intensities {0,10,20,0} and grid {105,115,125}. At j=1,
        // grid 105 gets 5. At j=2 the search resumes at index 1 and grid 115 gets 15. The loop
        // ends before j=3, so 125 stays 0.
        for (int j = 1; j < rawMzs.length-1; j++) {
            final float leftIntensity = rawIntensities[j-1];
            final float midIntensity = rawIntensities[j];
            final float rightIntensity = rawIntensities[j+1];
            // With the next check, a segment is kept only when its left value is positive, or when
            // both the middle and right values are. Writing !(x > 0) also treats NaN as empty.
            if (!(midIntensity > 0) && !(leftIntensity > 0)) continue;
            if (!(rightIntensity > 0) && !(leftIntensity > 0)) continue;
            final int leftMz = rawMzs[j-1];
            final int rightMz = rawMzs[j];
            // Segments lying wholly below the first grid value, or at or above the last one,
            // cannot touch any grid point.
            if ((rightMz <= mzGrid[0]) || (leftMz >= mzGrid[gridSize-1])) continue;

            // The search resumes at the index left by the previous segment, which is valid only
            // because rawMzs and mzGrid are both ascending. It yields the first grid value at or
            // above leftMz.
            gridIndex = getMzGridIndex(mzGrid, leftMz, gridIndex);
            gridIndex = Math.max(0, gridIndex);
            int gridMz = mzGrid[gridIndex];
            // Fills every grid value in [leftMz, rightMz); a grid value equal to rightMz is found
            // exactly by the next segment's search. Breaking at mzGrid.length stops gridIndex from
            // running past the grid.
            while (gridMz < rightMz) {
                // With int m/z arguments the all-float overload of interpolateFloat is chosen, so
                // m/z values are widened to float.
                final float newIntensity = interpolateFloat(leftMz, rightMz, leftIntensity, midIntensity, gridMz);
                gridIntensity[gridIndex] = newIntensity;
                gridIndex++;
                if (mzGrid.length <= gridIndex) break;
                gridMz = mzGrid[gridIndex];
            }
        }
        return gridIntensity;
    }

    //discrete data (int intensity array possible)
    public static int[] interpolateMz(int[] rawMzs, int[] rawIntensities, int[] mzGrid){
        // Follows the same walk as the float overload, with values rounded to int by
        // interpolateInt. Here the skip rule uses <= 0 instead of !(x > 0).
        final int gridSize = mzGrid.length;
        final int[] gridIntensity = new int[gridSize];
        int gridIndex = 0;
        for (int j = 1; j < rawMzs.length-1; j++) {
            final int leftIntensity = rawIntensities[j-1];
            final int midIntensity = rawIntensities[j];
            final int rightIntensity = rawIntensities[j+1];
            if ((midIntensity <= 0) && (leftIntensity <= 0)) continue;
            if ((rightIntensity <= 0) && (leftIntensity <= 0)) continue;
            final int leftMz = rawMzs[j-1];
            final int rightMz = rawMzs[j];
            if ((rightMz <= mzGrid[0]) || (leftMz >= mzGrid[gridSize-1])) continue;

            gridIndex = getMzGridIndex(mzGrid, leftMz, gridIndex);
            gridIndex = Math.max(0, gridIndex);
            int gridMz = mzGrid[gridIndex];
            while (gridMz < rightMz) {
                // Int arguments resolve to the float-coordinate interpolateInt, whose Math.round
                // already returns an int.
                final int newIntensity = interpolateInt(leftMz, rightMz, leftIntensity, midIntensity, gridMz);
                gridIntensity[gridIndex] = newIntensity;
                gridIndex++;
                if (mzGrid.length <= gridIndex) break;
                gridMz = mzGrid[gridIndex];
            }
        }
        return gridIntensity;
    }

    public static short[] interpolateMz(int[] rawMzs, short[] rawIntensities, int[] mzGrid){
        // Follows the same walk for short intensities. interpolateShort rounds and then narrows,
        // so results outside the short range wrap.
        final int gridSize = mzGrid.length;
        final short[] gridIntensity = new short[gridSize];
        int gridIndex = 0;
        for (int j = 1; j < rawMzs.length-1; j++) {
            final short leftIntensity = rawIntensities[j-1];
            final short midIntensity = rawIntensities[j];
            final short rightIntensity = rawIntensities[j+1];
            if ((midIntensity <= 0) && (leftIntensity <= 0)) continue;
            if ((rightIntensity <= 0) && (leftIntensity <= 0)) continue;
            final int leftMz = rawMzs[j-1];
            final int rightMz = rawMzs[j];
            if ((rightMz <= mzGrid[0]) || (leftMz >= mzGrid[gridSize-1])) continue;
            gridIndex = getMzGridIndex(mzGrid, leftMz, gridIndex);
            gridIndex = Math.max(0, gridIndex);
            int gridMz = mzGrid[gridIndex];

            while (gridMz < rightMz) {
                final short newIntensity = interpolateShort(leftMz, rightMz, leftIntensity, midIntensity, gridMz);
                gridIntensity[gridIndex] = newIntensity;
                gridIndex++;
                if (mzGrid.length <= gridIndex) break;
                gridMz = mzGrid[gridIndex];
            }
        }
        return gridIntensity;
    }

    //floating-point m/z data
    public static int[] interpolateMz(double[] rawMzs, int[] rawIntensities, double[] mzGrid){
        // Interpolates spectra with double m/z values. Unlike the int overloads, segment j..j+1
        // spans rawMzs[j] to rawMzs[j+1] and reaches the last raw point. A segment is drawn only
        // when its left intensity is positive, so grid points on a rise from 0 are not written and
        // stay 0.
        final int gridSize = mzGrid.length;
        final int[] gridIntensity = new int[gridSize];
        int gridIndex = 0;
        for (int j = 0; j < rawMzs.length-1; j++) {
            final int leftIntensity = rawIntensities[j];
            final int rightIntensity = rawIntensities[j+1];
            if (leftIntensity <= 0) continue;
            final double leftMz = rawMzs[j];
            final double rightMz = rawMzs[j+1];

            // Only segments overlapping the grid range are searched, and the search again starts
            // from the previous gridIndex.
            if ((rightMz > mzGrid[0]) && (leftMz < mzGrid[gridSize-1])) {
                gridIndex = Arrays.binarySearch(mzGrid, gridIndex, gridSize, leftMz);
                if (gridIndex < 0) {
                    //not found: use the insertion point
                    gridIndex = -1 - gridIndex;
                }
                double gridMz = mzGrid[gridIndex];
                while (gridMz < rightMz) {
                    // Double arguments pick the double overload, which rounds through
                    // Math.round(double) and casts the long result to int.
                    final int newIntensity = interpolateInt(leftMz, rightMz, leftIntensity, rightIntensity,
                            gridMz);
                    gridIntensity[gridIndex] = newIntensity;
                    gridIndex++;
                    if (mzGrid.length <= gridIndex) break;
                    gridMz = mzGrid[gridIndex];
                }
            }
        }
        return gridIntensity;
    }


    /**
     * Adds each raw intensity into the grid slot that getClosestMzIndex returns for its m/z.
     * Several raw points landing on one slot are summed, and slots with no hits stay 0.
     */
    public static int[] binMz(int[] rawMzs, int[] rawIntensities, int[] mzGrid){
        final int gridSize = mzGrid.length;
        final int[] gridIntensity = new int[gridSize];
        // This MSGrid wraps mzGrid with an empty int array and fixed flags, and is used here only
        // for its getClosestMzIndex lookup.
        MSGrid grid = new MSGrid(new int[]{}, mzGrid, 0, MSImageType.INT_IMAGE, TransformationType.NO_TRANSFORMATION,
                CompressionType.NO_COMPRESSION, DataType.CENTROID, false);
        for (int j = 0; j < rawMzs.length; j++) {
            final int gridIndex = grid.getClosestMzIndex(rawMzs[j]);
            // Each raw point is looked up on its own, so this loop does not itself depend on the
            // order of rawMzs.
            gridIntensity[gridIndex] += rawIntensities[j];
        }
        return gridIntensity;
    }

    /**
     * Float version of the binning; each slot is a plain float sum.
     */
    public static float[] binMz(int[] rawMzs, float[] rawIntensities, int[] mzGrid){
        final int gridSize = mzGrid.length;
        final float[] gridIntensity = new float[gridSize];
        MSGrid grid = new MSGrid(new int[]{}, mzGrid, 0, MSImageType.FLOAT_IMAGE, TransformationType.NO_TRANSFORMATION,
                CompressionType.NO_COMPRESSION, DataType.CENTROID, false);
        for (int j = 0; j < rawMzs.length; j++) {
            final int gridIndex = grid.getClosestMzIndex(rawMzs[j]);
            gridIntensity[gridIndex] += rawIntensities[j];
        }
        return gridIntensity;
    }

    public static short[] binMz(int[] rawMzs, short[] rawIntensities, int[] mzGrid){
        final int gridSize = mzGrid.length;
        final short[] gridIntensity = new short[gridSize];
        MSGrid grid = new MSGrid(new int[]{}, mzGrid, 0, MSImageType.SHORT_IMAGE, TransformationType.NO_TRANSFORMATION,
                                        CompressionType.NO_COMPRESSION, DataType.CENTROID, false);
        for (int j = 0; j < rawMzs.length; j++) {
            final int gridIndex = grid.getClosestMzIndex(rawMzs[j]);
            // The compound += narrows each sum back to short, so a slot whose total passes 32767
            // wraps around.
            gridIntensity[gridIndex] += rawIntensities[j];
        }
        return gridIntensity;
    }

    /**
     * Interpolates a table indexed [raw point][column] along its first axis onto rtGrid,
     * separately for each column, and returns it indexed [grid point][column]. rawIntensities
     * needs at least one row, every row read must be at least as long as the first, and rawRts and
     * rtGrid must be ascending.
     */
    public static float[][] interpolateRt(float[][] rawIntensities, int[] rawRts, int[] rtGrid){
        final int gridSize = rtGrid.length;
        final int mzCount = rawIntensities[0].length;
        final int minRt = rtGrid[0];
        final int maxRt = rtGrid[gridSize-1];
        final float[][] intensities = new float[gridSize][mzCount];
        for (int i = 0; i < mzCount; i++) {
            // The search position restarts at 0 for each column because the resumed search moves
            // only forward along rtGrid.
            int gridIndex = 0;
            for (int j = 0; j < rawRts.length-1; j++) {
                final float leftIntensity = rawIntensities[j][i];
                final float rightIntensity = rawIntensities[j+1][i];
                // Float tables keep a segment when either end is positive, so rises from 0 and
                // falls to 0 are both drawn.
                if (!(leftIntensity > 0) && !(rightIntensity > 0)) continue;
                final int leftRt = rawRts[j];
                final int rightRt = rawRts[j+1];
                if ((rightRt <= minRt) || (leftRt >= maxRt)) continue;
                gridIndex = Arrays.binarySearch(rtGrid, gridIndex, gridSize, leftRt);
                if (gridIndex < 0) {
                    gridIndex = -1 - gridIndex;
                }
                int gridRt = rtGrid[gridIndex];
                // Grid values in [leftRt, rightRt) get the linear value. For example, 10 at rt 0
                // and 30 at rt 10 give 20 at grid value 5.
                while (gridRt < rightRt) {
                    final float newIntensity = interpolateFloat(leftRt, rightRt, leftIntensity, rightIntensity,
                                                                gridRt);
                    intensities[gridIndex][i] = newIntensity;
                    gridIndex++;
                    if (rtGrid.length <= gridIndex) break;
                    gridRt = rtGrid[gridIndex];
                }

            }
        }
        return intensities;
    }

    /**
     * Short version of interpolateRt, with the results rounded and narrowed by interpolateShort.
     */
    public static short[][] interpolateRt(short[][] rawIntensities, int[] rawRts, int[] rtGrid){
        final int gridSize = rtGrid.length;
        final int mzCount = rawIntensities[0].length;
        final int minRt = rtGrid[0];
        final int maxRt = rtGrid[gridSize-1];
        final short[][] intensities = new short[gridSize][mzCount];
        for (int i = 0; i < mzCount; i++) {
            int gridIndex = 0;
            for (int j = 0; j < rawRts.length-1; j++) {
                final short leftIntensity = rawIntensities[j][i];
                final short rightIntensity = rawIntensities[j+1][i];
                // Unlike the float version, a segment is drawn only when both ends are positive,
                // so grid values between a zero point and its neighbour stay 0.
                if ((leftIntensity <= 0) || (rightIntensity <= 0)) continue;
                final int leftRt = rawRts[j];
                final int rightRt = rawRts[j+1];
                if ((rightRt <= minRt) || (leftRt >= maxRt)) continue;
                gridIndex = Arrays.binarySearch(rtGrid, gridIndex, gridSize, leftRt);
                if (gridIndex < 0) {
                    gridIndex = -1 - gridIndex;
                }
                int gridRt = rtGrid[gridIndex];
                while (gridRt < rightRt) {
                    final short newIntensity = interpolateShort(leftRt, rightRt, leftIntensity, rightIntensity,
                            gridRt);
                    intensities[gridIndex][i] = newIntensity;
                    gridIndex++;
                    if (rtGrid.length <= gridIndex) break;
                    gridRt = rtGrid[gridIndex];
                }

            }
        }
        return intensities;
    }

    /**
     * Int version, using the same rule that both ends must be positive.
     */
    public static int[][] interpolateRt(int[][] rawIntensities, int[] rawRts, int[] rtGrid){
        final int gridSize = rtGrid.length;
        final int mzCount = rawIntensities[0].length;
        final int minRt = rtGrid[0];
        final int maxRt = rtGrid[gridSize-1];
        final int[][] intensities = new int[gridSize][mzCount];
        for (int i = 0; i < mzCount; i++) {
            int gridIndex = 0;
            for (int j = 0; j < rawRts.length-1; j++) {
                final int leftIntensity = rawIntensities[j][i];
                final int rightIntensity = rawIntensities[j+1][i];
                if ((leftIntensity <= 0) || (rightIntensity <= 0)) continue;
                final int leftRt = rawRts[j];
                final int rightRt = rawRts[j+1];
                if ((rightRt <= minRt) || (leftRt >= maxRt)) continue;
                gridIndex = Arrays.binarySearch(rtGrid, gridIndex, gridSize, leftRt);
                if (gridIndex < 0) {
                    gridIndex = -1 - gridIndex;
                }
                int gridRt = rtGrid[gridIndex];
                while (gridRt < rightRt) {
                    final int newIntensity = interpolateInt(leftRt, rightRt, leftIntensity, rightIntensity,
                            gridRt);
                    intensities[gridIndex][i] = newIntensity;
                    gridIndex++;
                    if (rtGrid.length <= gridIndex) break;
                    gridRt = rtGrid[gridIndex];
                }

            }
        }
        return intensities;
    }

    /**
     * Computes leftY + (rightY - leftY) / (rightX - leftX) * (newX - leftX) in double, then
     * narrows it to float; for example (100, 110, 0, 10, 105) gives 5. With ascending input the
     * loops above pass newX at or above leftX and below rightX, so leftX is then below rightX.
     */
    public static final float interpolateFloat(double leftX, double rightX, float leftY, float rightY, double newX) {
        final double dIntens = rightY - leftY;
        final double dMZs = rightX - leftX;
        return (float) (dIntens / dMZs * (newX - leftX) + leftY);
    }

    /**
     * All-float variant. Int coordinates land here, and ints above 2^24 lose precision once
     * widened to float.
     */
    public static final float interpolateFloat(float leftX, float rightX, float leftY, float rightY, float newX) {
        final float dIntens = rightY - leftY;
        final float dMZs = rightX - leftX;
        return dIntens / dMZs * (newX - leftX) + leftY;
    }

    /**
     * Taking the difference of two shorts in int cannot overflow. Math.round returns an int, and
     * the cast to short wraps values outside the short range.
     */
    public static final short interpolateShort(float leftX, float rightX, short leftY, short rightY, float newX) {
        final int dIntens =  rightY - leftY;
        final float dMZs = rightX - leftX;
        return (short) Math.round(dIntens / dMZs * (newX - leftX) + leftY);
    }

    /**
     * Double variant. Math.round(double) returns a long, which is narrowed straight to short.
     */
    public static final short interpolateShort(double leftX, double rightX, short leftY, short rightY, double newX) {
        final int dIntens =  rightY - leftY;
        final double dMZs = rightX - leftX;
        return (short) Math.round(dIntens / dMZs * (newX - leftX) + leftY);
    }

    /**
     * The int difference is promoted to float before the division, and Math.round(float) returns
     * an int, so no cast is needed.
     */
    public static final int interpolateInt(float leftX, float rightX, int leftY, int rightY, float newX) {
        final int dIntens =  rightY - leftY;
        final float dMZs = rightX - leftX;
        return Math.round(dIntens / dMZs * (newX - leftX) + leftY);
    }

    /**
     * Math.round(double) returns a long, and the cast to int keeps only its low 32 bits when the
     * result is out of int range.
     */
    public static final int interpolateInt(double leftX, double rightX, int leftY, int rightY, double newX) {
        final int dIntens =  rightY - leftY;
        final double dMZs = rightX - leftX;
        return (int) Math.round(dIntens / dMZs * (newX - leftX) + leftY);
    }

    /**
     * Holds a run of samples [startInd, endInd) with its summed intensity and its centroid.
     * centroid stays -1 until a computeCentroid call.
     */
    private static class Peak{
        int startInd, endInd;
        double intensity = 0;
        double centroid = -1;

        public Peak(int startInd, int endInd, double intensity) {
            this.startInd = startInd;
            this.endInd = endInd;
            this.intensity = intensity;
        }

        public int getPeakLength() {
            return endInd - startInd;
        }

        /**
         * Copies the samples from one before startInd to one after endInd, clamped to the array
         * bounds, and stores the center that CentroidUtils.calculateCentroid returns for them.
         * Example: startInd 2 and endInd 5 on ten points use indices 1 to 5.
         */
        public void computeCentroid(int[] mzs, float[] intensities){
            int s = Math.max(0, startInd - 1);
            int e = Math.min(mzs.length, endInd + 1);
            int peakLength = e - s;
            double[] x = new double[peakLength];
            double[] y = new double[peakLength];
            for (int i = s; i < e; i++) {
                x[i-s] = mzs[i];
                y[i-s] = intensities[i];
            }
            centroid = CentroidUtils.calculateCentroid(x, y).center;
        }

        /**
         * Scales the samples in [startInd, endInd) of the caller's array in place by k. It then
         * resets intensity to the sum of the stored values and recomputes the centroid from the
         * changed array.
         */
        public void correctIntensities(int[] mzs, float[] intensities, double k) {
            double newIntensity = 0;
            for (int i = startInd; i < endInd; i++) {
                double intens = intensities[i] * k;
                intensities[i] = (float) intens;
                newIntensity += intensities[i];
            }
            this.intensity = newIntensity;
            computeCentroid(mzs, intensities);
        }

        public void computeCentroid(int[] mzs, int[] intensities){
            int s = Math.max(0, startInd - 1);
            int e = Math.min(mzs.length, endInd + 1);
            int peakLength = e - s;
            double[] x = new double[peakLength];
            double[] y = new double[peakLength];
            for (int i = s; i < e; i++) {
                x[i-s] = mzs[i];
                y[i-s] = intensities[i];
            }
            centroid = CentroidUtils.calculateCentroid(x, y).center;
        }

        public void correctIntensities(int[] mzs, int[] intensities, double k) {
            double newIntensity = 0;
            for (int i = startInd; i < endInd; i++) {
                double intens = intensities[i] * k;
                // The cast truncates toward zero, so intensity sums the truncated values; for
                // example, 7 scaled by 0.5 is stored as 3.
                intensities[i] = (int) intens;
                newIntensity += intensities[i];
            }
            this.intensity = newIntensity;
            computeCentroid(mzs, intensities);
        }

        public void computeCentroid(int[] mzs, short[] intensities){
            int s = Math.max(0, startInd - 1);
            int e = Math.min(mzs.length, endInd + 1);
            int peakLength = e - s;
            double[] x = new double[peakLength];
            double[] y = new double[peakLength];
            for (int i = s; i < e; i++) {
                x[i-s] = mzs[i];
                y[i-s] = intensities[i];
            }
            centroid = CentroidUtils.calculateCentroid(x, y).center;
        }

        public void correctIntensities(int[] mzs, short[] intensities, double k) {
            double newIntensity = 0;
            for (int i = startInd; i < endInd; i++) {
                double intens = intensities[i] * k;
                // A double cast to short narrows through int, so scaled values beyond the short
                // range wrap.
                intensities[i] = (short) intens;
                newIntensity += intensities[i];
            }
            this.intensity = newIntensity;
            computeCentroid(mzs, intensities);
        }

    }

    /**
     * Scans for runs of positive intensity and returns one Peak per run, in ascending index order,
     * each with its centroid already computed. Example: intensities {0,5,7,3,0,0} give one Peak
     * with startInd 0 and endInd 4, covering the zero before the run through the last positive
     * sample.
     */
    private static List<Peak> getPeaks(int[] rawMzs, float[] rawIntensities){
        ArrayList<Peak> peaks = new ArrayList<>(10);
        for (int j = 0; j < rawMzs.length; j++) {
            float intensity = rawIntensities[j];
            if (!(intensity > 0)) continue;
            int startInd = j;
            double sumIntensity = intensity;
            j++;
            if (j < rawMzs.length) {
                intensity = rawIntensities[j];
                // The scan stops with j on the first non-positive sample or on the last index, and
                // the for loop's own j++ then steps past that index.
                while (intensity > 0 && j < rawMzs.length - 1) {
                    j++;
                    intensity = rawIntensities[j];
                    sumIntensity += intensity;
                }
            }
            // startInd is pulled back one sample and clamped to 0, and endInd is the index where
            // the scan stopped.
            Peak peak = new Peak(Math.max(startInd - 1, 0), Math.min(j, rawMzs.length), sumIntensity);
            peak.computeCentroid(rawMzs, rawIntensities);
            peaks.add(peak);
        }
        return peaks;
    }

    /**
     * Int version of the same run scan.
     */
    private static List<Peak> getPeaks(int[] rawMzs, int[] rawIntensities){
        ArrayList<Peak> peaks = new ArrayList<>(10);
        for (int j = 0; j < rawMzs.length; j++) {
            int intensity = rawIntensities[j];
            if (intensity <= 0) continue;
            int startInd = j;
            double sumIntensity = intensity;
            j++;
            if (j < rawMzs.length) {
                intensity = rawIntensities[j];
                while (intensity > 0 && j < rawMzs.length - 1) {
                    j++;
                    intensity = rawIntensities[j];
                    sumIntensity += intensity;
                }
            }
            Peak peak = new Peak(Math.max(startInd - 1, 0), Math.min(j, rawMzs.length), sumIntensity);
            peak.computeCentroid(rawMzs, rawIntensities);
            peaks.add(peak);
        }
        return peaks;
    }

    /**
     * Short version of the same run scan.
     */
    private static List<Peak> getPeaks(int[] rawMzs, short[] rawIntensities){
        ArrayList<Peak> peaks = new ArrayList<>(10);
        for (int j = 0; j < rawMzs.length; j++) {
            short intensity = rawIntensities[j];
            if (intensity <= 0) continue;
            int startInd = j;
            double sumIntensity = intensity;
            j++;
            if (j < rawMzs.length) {
                intensity = rawIntensities[j];
                while (intensity > 0 && j < rawMzs.length - 1) {
                    j++;
                    intensity = rawIntensities[j];
                    sumIntensity += intensity;
                }
            }
            Peak peak = new Peak(Math.max(startInd - 1, 0), Math.min(j, rawMzs.length), sumIntensity);
            peak.computeCentroid(rawMzs, rawIntensities);
            peaks.add(peak);
        }
        return peaks;
    }
}
