package com.lanteno.metric;

/**
 * This class is the abstract class for all metrics.
 */
public abstract class Metric {
    /**
     * This static final variable is used to indicate that the metric is a distance metric.
     */
    public static final int DISTANCE_METRIC = 0;

    /**
     * This static final variable is used to indicate that the metric is a correlation metric.
     */
    public static final int CORRELATION_METRIC = 1;

    /**
     * This protected variable contains the minimum number of valid data points with which a metric value
     * still must be calculated.
     * The default value of this variable is 1.
     */
    protected int m_minValidDimension = 1;

    /**
     * This protected variable contains the value that must be returned if a metric result value is invalid,
     * for instance when not enough valid data values were provided.
     * The default value of this variable is Float.NaN.
     */
    protected float m_invalidValue = Float.NaN;

    /**
     * Default constructor.
     */
    protected Metric() {
    }

    /**
     * Constructor to set values for the minimum number of valid values to consider and the invalid error.
     *
     * @param minValidDimension Minimum number of valid data points for metric to calculate a metric value.
     * @param invalidValue      Value to return when the metric result is invalid.
     */
    protected Metric(int minValidDimension, float invalidValue) {
        // Subclasses that use these fields return invalidValue when fewer than minValidDimension
        // pairs are valid.
        m_minValidDimension = minValidDimension;
        m_invalidValue = invalidValue;
    }

    /**
     * Is the error invalid?
     *
     * @param error The error value
     */
    protected static final boolean invalidError(float error) {
        // An exact zero counts as invalid, just as NaN does.
        return Float.isNaN(error) || error == 0.0f;
    }

    /**
     * Get the type of the metric.
     *
     * @return The type of the metric
     */
    public abstract int metricType();

    /**
     * Get the distance between x and y.
     *
     * @param pX The first data vector
     * @param pY The second data vector
     * @return The distance between x and y
     */
    public abstract float applyDistance(float[] pX, float[] pY);

    /**
     * Get the distance between x and y.
     *
     * @param pX The first data vector
     * @param maskX mask [i] indicates whether pX[i] has a meaningful value or not
     * @param pY The second data vector
     * @param maskY mask [i] indicates whether pY[i] has a meaningful value or not
     * @return The distance between x and y
     */
    public abstract float applyDistance(float[] pX, boolean[] maskX, float[] pY, boolean[] maskY);

    /**
     * Get the mean of all valid pairs in x and y.
     *
     * @param x The first data vector
     * @param y The second data vector
     * @return The mean of all valid pairs in x and y
     */
    public final float mean(float[] x, float[] y) {
        // Only x values are averaged. y only decides whether a pair is used, e.g. x=(2,NaN,4),
        // y=(1,1,NaN) gives 2.
        double used = 0.0;
        double sum = 0.0;
        final int n = x.length;

        for (int i = 0; i < n; i++) {
            final float value = x[i];
            if (!Float.isNaN(value) && !Float.isNaN(y[i])) {
                sum += value;
                ++used;
            }
        }
        // No usable pair gives NaN instead of dividing by zero.
        if (used == 0.0) {
            return Float.NaN;
        }
        return (float) (sum / used);
    }

    /**
     * Get the mean of all valid pairs in x and y.
     *
     * @param x The first data vector
     * @param maskX mask [i] indicates whether x[i] has a meaningful value or not
     * @param y The second data vector
     * @param maskY mask [i] indicates whether y[i] has a meaningful value or not
     * @return The mean of all valid pairs in x and y
     */
    public final float mean(float[] x, boolean[] maskX, float[] y, boolean[] maskY) {
        double used = 0.0;
        double sum = 0.0;
        final int n = x.length;

        for (int i = 0; i < n; i++) {
            final float value = x[i];
            // Both mask arrays must be at least as long as x. A pair is used only when both masks
            // are true and neither value is NaN.
            if (!Float.isNaN(value) && !Float.isNaN(y[i]) && maskX[i] && maskY[i]) {
                sum += value;
                ++used;
            }
        }
        // No usable pair gives NaN instead of dividing by zero.
        if (used == 0.0) {
            return Float.NaN;
        }
        return (float) (sum / used);
    }

    /**
     * Get the distance between x and y.
     *
     * @param pX The first data vector
     * @param pY The second data vector
     * @return The distance between x and y
     */
    public abstract MetricResult applyMetric(float[] pX, float[] pY);

    /**
     * Get the distance between x and y while using mask information.
     *
     * @param pX The first data vector
     * @param maskX mask [i] indicates whether pX[i] has a meaningful value or not
     * @param pY The second data vector
     * @param maskY mask [i] indicates whether pY[i] has a meaningful value or not
     * @return The distance between x and y
     */
    public abstract MetricResult applyMetric(float[] pX, boolean[] maskX, float[] pY, boolean[] maskY);

    /**
     * This is a helper class that functions as structure to hold the results (data)
     * of a call to the applyMetric() methods of the Metric class.
     */
    public static class MetricResult {
        /**
         * For correlation metrics this holds the correlation, not 1 - correlation.
         */
        public float m_value;
        /**
         * The number of pairs that actually went into m_value.
         */
        public int m_nrValidPointPairs;

        /**
         * Default constructor.
         */
        public MetricResult() {
        }

        /**
         * Constructor to set values for the fields of the MetricResult.
         *
         * @param dist  Metric value (e.g. distance, correlation)
         * @param noPoints Number of points used for calculating the metric distance
         */
        public MetricResult(float dist, int noPoints) {
            m_value = dist;
            m_nrValidPointPairs = noPoints;
        }
    }
}
