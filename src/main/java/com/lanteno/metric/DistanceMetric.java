package com.lanteno.metric;

/**
 * Distance class for a distance metric.
 */
public abstract class DistanceMetric extends Metric {

  /**
   * Get the type of the metric.
   *
   * @return The type of the metric
   */
  @Override
    public  int metricType() {
    return DISTANCE_METRIC;
  }

  /**
   * Get the distance between x and y.
   *
   * @param pX The first data vector
   * @param pY The second data vector
   * @return The distance between x and y
   */
  @Override
    public  float applyDistance(float[] pX, float[] pY) {
    // Distance metrics return their metric value directly, with no transformation.
    return applyMetric(pX, pY).m_value;
  }

  /**
   * Get the distance between x and y.
   *
   * @param pX The first data vector
   * @param maskX mask [i] indicates whether pX[i] has a meaningful value or not
   * @param pY The second data vector
   * @param maskY mask [i] indicates whether pY[i] has a meaningful value or not
   * @return The distance between x and y
   */
  @Override
    public  float applyDistance(float[] pX, boolean[] maskX, float[] pY, boolean[] maskY) {
    return applyMetric(pX, maskX, pY, maskY).m_value;
  }
}
