/*
 * Pins down numeric helpers from SimpleMath, Regression, Histogram, Average and Names using small
 * inputs whose results can be worked out by hand.
 */
package com.lanteno.computations.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.joda.primitives.list.impl.ArrayIntList;
import org.junit.jupiter.api.Test;

class SimpleMathTest {

    @Test
    void medianMinMaxAndRescaling() {
        float[] values = {4f, 1f, 3f, 2f};
        // With four values the median is the mean of the middle two of 1, 2, 3, 4, which is (2 +
        // 3) / 2.
        assertEquals(2.5f, SimpleMath.median(values));
        assertArrayEquals(new float[]{4f, 1f, 3f, 2f}, values);   // input left as it was
        assertEquals(3, SimpleMath.median(new int[]{5, 3, 1}));
        // min and max return positions, not values: the smallest value, 1, is at index 1 and the
        // largest, 4, is at index 0.
        assertEquals(1, SimpleMath.min(values));
        assertEquals(0, SimpleMath.max(values));
        // Each value maps to (v - 1) / (4 - 1), so 4 becomes 1 and 3 becomes 2/3.
        assertArrayEquals(new float[]{1f, 0f, 2f / 3f, 1f / 3f}, SimpleMath.normalizeMinMax(values, 0f, 1f), 1e-6f);
    }

    @Test
    void regressionOfAShiftedScaledSignal() {
        double[] base = {0, 2, 4, 6, 0};
        double[] signal = {1, 2, 3};   // base[i] = 2 * signal[i - 1]
        // With offset 1, base[1..3] = 2, 4, 6 lines up with the signal 1, 2, 3, which gives factor
        // 2 and, once scaled by that factor, cosine 1.
        assertEquals(2.0, Regression.fitAmplification(base, signal, 1), 1e-12);
        assertEquals(1.0, Regression.innerProductCosine(base, signal, 2.0, 1), 1e-12);
        // population standard deviation of {2, 4, 4, 4, 5, 5, 7, 9} is 2
        float[] data = {2, 4, 4, 4, 5, 5, 7, 9};
        assertEquals(5f, Regression.average(data));
        assertEquals(2f, Regression.stdDev(data, 5f), 1e-6f);
        assertEquals(17f / 3f, Regression.getWindowedAverage(data, 5, 2), 1e-6f);   // (5 + 5 + 7) / 3
    }

    @Test
    void histogramBinsHoldIndices() {
        // min 0, max 10, 5 bins with upper edges 2, 4, 6, 8, 10
        ArrayIntList[] bins = Histogram.computeHistogram1d(new double[]{0, 3, 10, 4, Double.NaN, 9.9}, 5);
        assertArrayEquals(new int[]{0}, bins[0].toIntArray());
        assertArrayEquals(new int[]{1, 3}, bins[1].toIntArray());
        // Both 10, the maximum, and 9.9 fall into the last bin, and the NaN at index 4 is in none
        // of the bins checked.
        assertArrayEquals(new int[]{2, 5}, bins[4].toIntArray());
        assertArrayEquals(new int[]{1, 3}, Histogram.computeHistogram1d(new float[]{0, 3, 10, 4}, 5)[1].toIntArray());
    }

    @Test
    void gaussAverageAndLegendName() {
        float[] kernel = Average.createGaussKernel(1f);
        assertEquals(9, kernel.length);
        // kernel[3] is one step from the middle entry, index 4 of nine, and holds exp(-1/2) for
        // sigma 1.
        assertEquals((float) Math.exp(-0.5), kernel[3], 1e-6f);
        // a linear ramp stays linear under a symmetric kernel away from the edges
        float[] ramp = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        assertEquals(5f, Average.average(ramp, kernel)[5], 1e-5f);
        assertEquals(5f, Average.mean(ramp), 1e-6f);
        // The legend name is the folder that holds the file; a bare file name has no folder and
        // throws.
        assertEquals("sample", Names.nameForLegend("bucket|experiments/sample/data.bin"));
        assertThrows(IllegalStateException.class, () -> Names.nameForLegend("data.bin"));
    }
}
