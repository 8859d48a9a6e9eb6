/*
 * Static numeric helpers over primitive arrays: medians, index-of-min and index-of-max searches,
 * value ranges, and linear rescaling. normalizeMinMax chains the others: minMax finds the input
 * range, the slope and offset are derived from it, and rescale applies them to a new array. The
 * methods share no state, so each call stands alone.
 */
package com.lanteno.computations.api;

import com.lanteno.common.utils.array.FloatArray;
import com.lanteno.common.utils.array.IntArray;

import java.util.Collection;
import java.util.function.Function;

public class SimpleMath {

    /**
     * @param array values to take the median of
     * @return the median value, or NaN for an empty array
     */
    public static float median(float[] array) {
        // An empty array returns NaN before any sorting. The int overload has no such guard.
        final int arrayLen = array.length;
        if (arrayLen == 0) {
            return Float.NaN;
        }
        // Values are read through the index array that FloatArray.sort returns, with inds[k] used
        // as the index of the k-th smallest value.
        final int[] inds = FloatArray.sort(array);
        // With an odd length, such as 5, the middle sorted position 2 is returned. With an even
        // length, such as 4, positions 1 and 2 are averaged.
        if ((arrayLen % 2) == 1) {
            return array[inds[arrayLen / 2]];
        } else {
            int ind = arrayLen / 2;
            return (array[inds[ind - 1]] + array[inds[ind]]) / 2.0f;
        }
    }

    public static int median(int[] array) {
        int arrayLen = array.length;
        final int[] inds = IntArray.sort(array);
        if ((arrayLen % 2) == 1) {
            return array[inds[arrayLen / 2]];
        } else {
            int ind = arrayLen / 2;
            // Integer division truncates toward zero, so the middle values 3 and 4 give 3, and -3
            // and -4 give -3.
            return (array[inds[ind - 1]] + array[inds[ind]]) / 2;
        }
    }

    public static int min(double[] array)
    {

        final int arrayLen = array.length;
        //find min;
        double minValue = Double.MAX_VALUE;
        int minIndex = 0;


        for (int i = 0; i < arrayLen; ++i) {
            final double value = (array[i]);
            if (array[i] < minValue) {
                minValue = value;
                minIndex = i;
            }
        }
        return minIndex;
    }

    public static int min(float[] array)
    {

        final int arrayLen = array.length;
        //find min;
        float minValue = Float.MAX_VALUE;
        int minIndex = 0;
        for (int i = 0; i < arrayLen; ++i) {
            final float value = (array[i]);
            if (array[i] < minValue) {
                minValue = value;
                minIndex = i;
            }
        }
        return minIndex;
    }

    public static int min(int[] array)
    {

        final int arrayLen = array.length;
        //find min;
        int minValue = Integer.MAX_VALUE;
        int minIndex = 0;

        for (int i = 0; i < arrayLen; ++i) {
            final int value = (array[i]);
            if (array[i] < minValue) {
                minValue = value;
                minIndex = i;
            }
        }
        return minIndex;

    }

    public static int min(byte[] array)
    {

        final int arrayLen = array.length;
        //find min;
        byte minValue = Byte.MAX_VALUE;
        int minIndex = 0;

        for (int i = 0; i < arrayLen; ++i) {
            final byte value = (array[i]);
            if (array[i] < minValue) {
                minValue = value;
                minIndex = i;
            }
        }
        return minIndex;

    }

    public static int max(double[] array)
    {

        final int arrayLen = array.length;
        //find max;
        double maxValue = Double.NEGATIVE_INFINITY;
        int maxIndex = 0;


        for (int i = 0; i < arrayLen; ++i) {
            final double value = (array[i]);
            if (array[i] > maxValue) {
                maxValue = value;
                maxIndex = i;
            }
        }
        return maxIndex;
    }

    public static int max(float[] array)
    {

        final int arrayLen = array.length;
        //find max;
        float maxValue = Float.NEGATIVE_INFINITY;
        int maxIndex = 0;
        for (int i = 0; i < arrayLen; ++i) {
            final float value = (array[i]);
            if (array[i] > maxValue) {
                maxValue = value;
                maxIndex = i;
            }
        }
        return maxIndex;
    }

    public static int max(int[] array)
    {

        final int arrayLen = array.length;
        //find max;
        int maxValue = Integer.MIN_VALUE;
        int maxIndex = 0;

        for (int i = 0; i < arrayLen; ++i) {
            final int value = (array[i]);
            if (array[i] > maxValue) {
                maxValue = value;
                maxIndex = i;
            }
        }
        return maxIndex;

    }

    public static int max(byte[] array)
    {

        final int arrayLen = array.length;
        //find max;
        byte maxValue = Byte.MIN_VALUE;
        int maxIndex = 0;

        for (int i = 0; i < arrayLen; ++i) {
            final byte value = (array[i]);
            if (array[i] > maxValue) {
                maxValue = value;
                maxIndex = i;
            }
        }
        return maxIndex;

    }


    public static float[] minMax(float[] in) {
        // An empty array yields the range {0, 0}, which normalizeMinMax turns into a zero slope.
        if (in.length == 0) {
            return new float[]{0, 0};
        }
        // Seeding both bounds with the first element avoids sentinel values. The result is always
        // ordered {min, max}.
        float minVal = in[0];
        float maxVal = minVal;
        for (float v : in) {
            if (v > maxVal) {
                maxVal = v;
            }
            if (v < minVal) {
                minVal = v;
            }
        }
        return new float[]{minVal, maxVal};
    }

    public static <T> float[] minMax(Collection<T> collection, Function<T, Float> getFloat) {
        // The bounds start inverted, so an empty collection returns {Float.MAX_VALUE,
        // -Float.MAX_VALUE}, with min greater than max.
        final float minVal = Float.MAX_VALUE;
        final float maxVal = -Float.MAX_VALUE;
        float maxObservedVal = maxVal;
        float minObservedVal = minVal;
        for (T t : collection) {
            float v = getFloat.apply(t);
            if (v > maxObservedVal) {
                maxObservedVal = v;
            }
            if (v < minObservedVal) {
                minObservedVal = v;
            }
        }
        return new float[]{minObservedVal, maxObservedVal};
    }

    /**
     * Applies v * k + b to each element and writes the results into a new array of the same
     * length.
     */
    public static float[] rescale(float[] in, float k, float b) {
        float[] out = new float[in.length];
        for (int i = 0; i < in.length; i++) {
            float v = in[i];
            out[i] = v * k + b;
        }
        return out;
    }

    public static float[] normalizeMinMax(float[] in, float newMin, float newMax) {
        float[] minmax = minMax(in);
        // A zero or inverted range gives slope 0, so constant or empty input maps every value to
        // newMin. Example: {2, 4, 6} mapped into [0, 1] gives k = 0.25 and b = -0.5, producing 0,
        // 0.5 and 1.
        float k = minmax[1] > minmax[0] ? (newMax - newMin) / (minmax[1] - minmax[0]) : 0.f;
        float b = newMin - minmax[0] * k;
        return rescale(in, k, b);
    }

    public static float[] convert(int[] in) {
        float[] out = new float[in.length];
        for (int i = 0; i < in.length; i++) {
            // The widening conversion is exact only up to 2^24 in magnitude. Larger ints are
            // rounded to the nearest float.
            out[i] = in[i];

        }
        return out;
    }
}
