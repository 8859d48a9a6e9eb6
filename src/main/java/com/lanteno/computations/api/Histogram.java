/*
 * Sorts array elements into binCount equal-width bins between the array's minimum and maximum, and
 * returns for each bin the indices of the elements that fell into it. The double, float and byte
 * overloads follow the same scheme. They build ascending upper bounds, pin the last bound to the
 * maximum, and place each value by binary search over those bounds. The float and byte versions
 * find the extremes through SimpleMath.min and SimpleMath.max, using the results as array indices.
 */
package com.lanteno.computations.api;

import java.util.Arrays;

import org.apache.commons.math3.stat.StatUtils;
import org.joda.primitives.list.impl.ArrayIntList;

public class Histogram {

    public static ArrayIntList[] computeHistogram1d(double[] values, int binCount) {

        final double minValue = StatUtils.min(values);
        final double maxValue = StatUtils.max(values);
        // Example: values spanning 0 to 10 with binCount 4 give binSize 2.5 and upper bounds 2.5,
        // 5, 7.5 and 10.
        final double binSize = (maxValue - minValue) / binCount;

        final double[] binMaxValues = new double[binCount];
        for (int i = 0; i < binCount - 1; i++)
            binMaxValues[i] = minValue + binSize * (i + 1);
        // The last bound is set to maxValue exactly, so rounding in minValue + binSize * binCount
        // cannot leave the maximum above every bound.
        binMaxValues[binCount - 1] = maxValue;

        final ArrayIntList[] histogram = new ArrayIntList[binCount];
        for(int i=0;i<2;i++) {
            for (int j = 0; j < binCount; j++) {
                histogram[j] = new ArrayIntList(10);
            }
        }

        final int rows = values.length;
        for(int i=0;i<rows;i++) {
            final double value = values[i];
            // NaN values are skipped and end up in no bin.
            if(Double.isNaN(value)) continue;
            // A value equal to a bound is found at that bound's index, so each bound is an
            // inclusive upper limit. For any other value the insertion point is recovered as
            // -bin-1, the first bound above it. With the bounds above, 5 gives 1; 6 returns -3 and
            // becomes 2; 0 returns -1 and becomes 0.
            int bin = Arrays.binarySearch(binMaxValues, value);
            if(bin<0) bin = -bin-1;
            histogram[bin].add(i);
        }

        return histogram;
    }

    public static ArrayIntList[] computeHistogram1d(float[] values, int binCount) {

        final float minValue = values[SimpleMath.min(values)];
        final float maxValue = values[SimpleMath.max(values)];
        final float binSize = (maxValue - minValue) / binCount;

        final float[] binMaxValues = new float[binCount];
        for (int i = 0; i < binCount - 1; i++)
            binMaxValues[i] = minValue + binSize * (i + 1);
        binMaxValues[binCount - 1] = maxValue;

        final ArrayIntList[] histogram = new ArrayIntList[binCount];
        for(int i=0;i<2;i++) {
            for (int j = 0; j < binCount; j++) {
                histogram[j] = new ArrayIntList(10);
            }
        }

        final int rows = values.length;
        for(int i=0;i<rows;i++) {
            final float value = values[i];
            if(Float.isNaN(value)) continue;
            int bin = Arrays.binarySearch(binMaxValues, value);
            if(bin<0) bin = -bin-1;
            histogram[bin].add(i);
        }

        return histogram;
    }

    public static ArrayIntList[] computeHistogram1d(byte[] values, int binCount) {

        final double minValue = values[SimpleMath.min(values)];
        final double maxValue = values[SimpleMath.max(values)];
        final double binSize = (maxValue - minValue) / binCount;

        final double[] binMaxValues = new double[binCount];
        for (int i = 0; i < binCount - 1; i++)
            binMaxValues[i] = minValue + binSize * (i + 1);
        binMaxValues[binCount - 1] = maxValue;

        final ArrayIntList[] histogram = new ArrayIntList[binCount];
        for(int i=0;i<2;i++) {
            for (int j = 0; j < binCount; j++) {
                histogram[j] = new ArrayIntList(10);
            }
        }

        final int rows = values.length;
        for(int i=0;i<rows;i++) {
            final byte value = values[i];
            if(Float.isNaN(value)) continue;
            int bin = Arrays.binarySearch(binMaxValues, value);
            if(bin<0) bin = -bin-1;
            histogram[bin].add(i);
        }

        return histogram;
    }

}
