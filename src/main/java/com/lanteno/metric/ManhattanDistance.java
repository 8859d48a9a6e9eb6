package com.lanteno.metric;

/**
 * Manhattan distance.
 */
public final class ManhattanDistance extends DistanceMetric {

    /**
     * Get the Manhattan distance between x and y.
     *
     * @param pX The first data vector
     * @param pY The second data vector
     * @return The distance between x and y
     */
    @Override
    public MetricResult applyMetric(float[] pX, float[] pY) {
        final int n = pX.length;
        double sum = 0.0;
        double sumofweights = 0.0;
        int nValid = 0;

        for ( int i = 0; i < n; i++ ) {

            // The difference is NaN if either value is NaN, which drops the pair.
            final double diff = (double)pX[i] - (double)pY[i];

            if( !Double.isNaN(diff)) {

                sum += Math.abs(diff);
                sumofweights += 1.0;
                nValid++;
            }
        }

        final float value;

        // Too few valid pairs gives m_invalidValue, which defaults to NaN.
        if( nValid < m_minValidDimension || sumofweights == 0.0 )
            value = m_invalidValue;
        else
            value = (float)(sum/sumofweights);

        return new MetricResult(value,nValid);
    }

    /**
     * Get the Manhattan distance between x and y.
     *
     * @param pX     The first data vector
     * @param maskX mask [i] indicates whether pX[i] has a meaningful value or not
     * @param pY     The second data vector
     * @param maskY mask [i] indicates whether pY[i] has a meaningful value or not
     * @return The distance between x and y
     */
    @Override
    public MetricResult applyMetric(float[] pX, boolean[] maskX, float[] pY, boolean[] maskY) {

        final int n = pX.length;
        double sum = 0.0;
        double sumofweights = 0.0;
        int nValid = 0;

        for ( int i = 0; i < n; i++ ) {

            // The difference is NaN if either value is NaN. Both mask arrays must be at least as
            // long as pX.
            final double diff = (double)pX[i] - (double)pY[i];

            if( !Double.isNaN(diff) && maskX[i] && maskY[i] ) {

                sum += Math.abs(diff);
                sumofweights += 1.0;
                nValid++;
            }
        }

        final float value;

        if( nValid < m_minValidDimension || sumofweights == 0.0 )
            value = m_invalidValue;
        else
            value = (float)(sum/sumofweights);

        return new MetricResult(value,nValid);
    }
}
