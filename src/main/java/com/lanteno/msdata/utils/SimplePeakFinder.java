/*
 * Finds local-maximum indexes in int, short or float intensity arrays. All three overloads share
 * the same plateau-aware scan, and the ArrayInterface overload picks one by concrete type.
 */
package com.lanteno.msdata.utils;

import com.lanteno.common.utils.array.ArrayInterface;
import com.lanteno.common.utils.array.FloatArray;
import com.lanteno.common.utils.array.IntArray;
import com.lanteno.common.utils.array.ShortArray;

public class SimplePeakFinder {



    /**
     * For each i, y[i+1] is compared with y[i] and with the first differing value after it. Equal
     * neighbours are walked forward as a plateau, and the plateau's first index is reported. A
     * plateau that runs to the end is never a peak. After a hit, i++ skips the next start. For
     * example, {0,2,2,1} gives [1]. The first and last elements are never reported.
     */
    public static int[] findPeaks(float[] y) {
        IntArray peakInds = new IntArray(10);
        int count = y.length;

        for (int i=0; i<count-2; i++) {
            double y2=y[i+1],y1 = y[i], y3 = y[i+2];
            int flatCount = 1;
            boolean isEq = y2 == y3;

            while (isEq && i+flatCount+2 < count) {
                flatCount++;
                y2 = y[i+flatCount];
                y3 = y[i+flatCount+1];
                isEq = y2 == y3;
            }
            boolean isUp = y2 > y1;
            boolean isDown = y2 > y3;
            if (isUp && isDown){
                peakInds.add(i+1);
                i++;

            }
        }
        return peakInds.getArray();
    }

    /**
     * Same scan as the float overload; values widen to double for the comparisons.
     */
    public static int[] findPeaks(short[] y) {
        IntArray peakInds = new IntArray(10);
        int count = y.length;

        for (int i=0; i<count-2; i++) {
            double y2=y[i+1],y1 = y[i], y3 = y[i+2];
            int flatCount = 1;
            boolean isEq = y2 == y3;

            while (isEq && i+flatCount+2 < count) {
                flatCount++;
                y2 = y[i+flatCount];
                y3 = y[i+flatCount+1];
                isEq = y2 == y3;
            }
            boolean isUp = y2 > y1;
            boolean isDown = y2 > y3;
            if (isUp && isDown){
                peakInds.add(i+1);
                i++;

            }
        }
        return peakInds.getArray();
    }

    /**
     * Any type other than IntArray or FloatArray is cast to ShortArray and throws
     * ClassCastException if it is not one.
     */
    public static int[] findPeaks(ArrayInterface intensities) {
        if (intensities instanceof IntArray) {
            return findPeaks(((IntArray)intensities).getArray());
        } else if (intensities instanceof FloatArray) {
            return findPeaks(((FloatArray)intensities).getArray());
        } else {
            return findPeaks(((ShortArray)intensities).getArray());
        }
    }

    /**
     * Same scan as the float overload, applied to int values.
     */
    public static int[] findPeaks(int[] y) {
        IntArray peakInds = new IntArray(10);
        int count = y.length;

        for (int i=0; i<count-2; i++) {
            double y2=y[i+1],y1 = y[i], y3 = y[i+2];
            int flatCount = 1;
            boolean isEq = y2 == y3;

            while (isEq && i+flatCount+2 < count) {
                flatCount++;
                y2 = y[i+flatCount];
                y3 = y[i+flatCount+1];
                isEq = y2 == y3;
            }
            boolean isUp = y2 > y1;
            boolean isDown = y2 > y3;
            if (isUp && isDown){
                peakInds.add(i+1);
                i++;

            }
        }
        return peakInds.getArray();
    }
}
