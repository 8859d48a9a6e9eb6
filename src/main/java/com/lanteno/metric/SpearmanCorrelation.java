/*
 * Computes Spearman's rank correlation with commons-math on only the pairs that pass both masks
 * and have no NaN. The result also reports how many pairs were used.
 */
package com.lanteno.metric;

import java.util.Arrays;

import org.apache.commons.math3.stat.correlation.SpearmansCorrelation;

/**
 * This class computes the Spearman's rank correlation coefficient between two
 * vectors, x and y of floating point numbers.
 * <p>
 * Pairs in which either value is NaN are skipped.
 */
public class SpearmanCorrelation extends CorrelationMetric {
    @Override
    public MetricResult applyMetric(float[] pX, float[] pY) {
        return applyMetric(pX, null, pY, null);
    }

    @Override
    public MetricResult applyMetric(float[] pX, boolean[] maskX, float[] pY, boolean[] maskY) {
        // Unlike the other metrics' helpers, this getXY takes both vectors first and then both
        // masks.
        final double[][] xy = getXY(pX, pY, maskX, maskY);
        SpearmansCorrelation spearmanCorrelation = new SpearmansCorrelation();

        // commons-math rejects inputs of fewer than two pairs with an exception rather than
        // returning NaN.
        final float value = (float) spearmanCorrelation.correlation(xy[0], xy[1]);

        return new MetricResult(value, xy[0].length);
    }

    /**
     * A null mask keeps every position. Example: x = [1, NaN, 3, 4] and y = [2, 5, NaN, 8] keep
     * the pairs (1, 2) and (4, 8). The buffers are then trimmed to j = 2.
     */
    private static double[][] getXY(float[] x, float[] y, boolean[] maskX, boolean[] maskY) {
        int rows = x.length;
        double[][] xy = new double[2][rows+1];
        int j=0;
        for (int i=0; i<rows; ++i) {
            if ((maskX == null || maskX[i]) && (maskY == null || maskY[i])) {
                float xValue = x[i];
                float yValue = y[i];
                if (!Float.isNaN(yValue) && !Float.isNaN(xValue)) {
                    xy[0][j] = xValue;
                    xy[1][j] = yValue;
                    ++j;
                }
            }
        }
        xy[0] = Arrays.copyOf(xy[0], j);
        xy[1] = Arrays.copyOf(xy[1], j);
        return xy;
    }
}
