package com.lanteno.metric;

/**
 * Class for a correlation metric.
 * The distance is calculated as 1 - correlation.
 */
public abstract class CorrelationMetric extends Metric {

  /**
   * Get the type of the metric.
   *
   * @return The type of the metric
   */
  @Override
  public int metricType() {
    return CORRELATION_METRIC;
  }

  /**
   * Get the distance (= 1 - correlation) between x and y.
   *
   * @param pX The first data vector
   * @param pY The second data vector
   * @return The distance (= 1 - correlation) between x and y
   */
  @Override
  public float applyDistance(float[] pX, float[] pY) {
    // A correlation of 1 gives distance 0 and -1 gives 2. A NaN correlation stays NaN.
    return 1.0f - applyMetric(pX, pY).m_value;
  }

  /**
   * Get the distance (= 1 - correlation) between x and y.
   *
   * @param pX     The first data vector
   * @param maskX mask [i] indicates whether pX[i] has a meaningful value or not
   * @param pY     The second data vector
   * @param maskY mask [i] indicates whether pY[i] has a meaningful value or not
   * @return The distance (= 1 - correlation) between x and y
   */
  @Override
  public float applyDistance(float[] pX, boolean[] maskX, float[] pY, boolean[] maskY) {
    // Same 1 - correlation mapping, applied to the masked overload's value.
    return 1.0f - applyMetric(pX, maskX, pY, maskY).m_value;
  }
}
