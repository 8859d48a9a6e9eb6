package com.lanteno.metric;

import java.util.Arrays;

import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;

/**
 * This class computes the Pearson's Correlation coefficient between two
 * vectors, x and y of floating point numbers.
 * <p>
 * Pairs in which either value is NaN are skipped.
 */
public final class PearsonCorrelation extends CorrelationMetric {

    /**
     * Get the Pearson's Correlation coefficient between x and y.
     *
     * @param pX The first data vector
     * @param pY The second data vector
     * @return The correlation between x and y
     */
    @Override
    public MetricResult applyMetric(float[] pX, float[] pY) {
        // Null masks mean every index is considered.
        return applyMetric(pX, null, pY, null);
    }

    /**
     * Get the Pearson's Correlation coefficient between x and y.
     *
     * @param pX     The first data vector
     * @param maskX mask [i] indicates whether pX[i] has a meaningful value or not
     * @param pY     The second data vector
     * @param maskY mask [i] indicates whether pY[i] has a meaningful value or not
     * @return The correlation between x and y
     */
    @Override
    public MetricResult applyMetric(float[] pX, boolean[] maskX, float[] pY, boolean[] maskY) {
        final double[][] xy = getXY(pX,maskX,pY,maskY);
        PearsonsCorrelation spearmanCorrelation = new PearsonsCorrelation();

        // Commons Math rejects fewer than two pairs with an exception instead of returning NaN.
        final float value = (float) spearmanCorrelation.correlation(xy[0], xy[1]);
        return new MetricResult(value, xy[0].length);
    }

    private static double[][] getXY(float[] x, boolean[] maskX, float[] y, boolean[] maskY) {
        int rows = x.length;
        // Sized to hold every pair, then trimmed to the kept count below.
        double[][] xy = new double[2][rows+1];
        int j=0;
        for (int i=0; i<rows; ++i) {
            // A null mask admits every index. Otherwise the index is kept only where the mask is
            // true.
            if ((maskX == null || maskX[i]) && (maskY == null || maskY[i])) {
                float xValue = x[i];
                float yValue = y[i];
                // Pairs with a NaN on either side are dropped.
                if (!Float.isNaN(yValue) && !Float.isNaN(xValue)) {
                    xy[0][j] = xValue;
                    xy[1][j] = yValue;
                    ++j;
                }
            }
        }
        // Trimming makes the array length equal the number of pairs kept.
        xy[0] = Arrays.copyOf(xy[0], j);
        xy[1] = Arrays.copyOf(xy[1], j);
        return xy;
    }
}
