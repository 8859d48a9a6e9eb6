package com.lanteno.metric;

import java.util.Arrays;

import org.apache.commons.math3.ml.distance.EuclideanDistance;

/**
 * Euclidean distance.
 */
public final class EuclideanDist extends DistanceMetric {
    @Override
    public MetricResult applyMetric(float[] pX, float[] pY) {
        // Null masks mean every index is considered.
        return applyMetric(pX, null, pY, null);
    }

    @Override
    public MetricResult applyMetric(float[] pX, boolean[] maskX, float[] pY, boolean[] maskY) {
        // xy[0] and xy[1] hold only the kept pairs, so the reported count is the number of pairs
        // used. Too few valid pairs gives m_invalidValue, as in the other distance metrics.
        final double[][] xy = getXY(pX, maskX, pY, maskY);
        EuclideanDistance spearmanCorrelation = new EuclideanDistance();

        final float value = xy[0].length < m_minValidDimension ? m_invalidValue : (float) spearmanCorrelation.compute(xy[0], xy[1]);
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
