package com.lanteno.metric;

/**
 * Implementation of the cosine correlation metric.
 */
public final class CosineCorrelation extends CorrelationMetric {

  /**
   * Get the distance (= 1 - cosine correlation) between x and y.
   *
   * @param pX The first data vector
   * @param pY The second data vector
   * @return The distance (= 1 - cosine correlation) between x and y, or the invalid value if not enough data is available
   */
  @Override
    public  float applyDistance(float[] pX, float[] pY) {
    // This overload returns 1 - cosine. pY must be at least as long as pX.
    final int n = pX.length;
    double dot = 0.0;
    double sumXSquared = 0.0;
    double sumYSquared = 0.0;
    double x;
    double y;
    int nvalid = 0;

    for ( int i = 0; i < n; i++ ) {
      final float px_i = pX[i];
      final float py_i = pY[i];

      // A pair is used only when neither value is NaN.
      if ( !Float.isNaN( px_i ) && !Float.isNaN( py_i )) {
        x = px_i;
        y = py_i;
        dot += x*y;
        sumXSquared += x*x;
        sumYSquared += y*y;
        nvalid++;
      }
    }

    final float value;

    // A zero vector has no direction, so the ratio is undefined. Too few pairs gives
    // m_invalidValue as well.
    if( nvalid < m_minValidDimension  || sumXSquared == 0.0 || sumYSquared == 0.0 )
        value = m_invalidValue;
    else
        value = (float) (1.0 - dot/Math.sqrt(sumXSquared * sumYSquared));

    return value;
  }

  /**
   * Get the cosine correlation between x and y.
   *
   * @param pX The first data vector
   * @param pY The second data vector
   * @return The cosine correlation between x and y
   */
  @Override
    public  MetricResult applyMetric(float[] pX, float[] pY) {
    final int n = pX.length;
    double dot = 0.0;
    double sumXSquared = 0.0;
    double sumYSquared = 0.0;
    double x;
    double y;
    int nvalid = 0;

    for ( int i = 0; i < n; i++ ) {
      final float px_i = pX[i];
      final float py_i = pY[i];

      if ( !Float.isNaN( px_i ) && !Float.isNaN( py_i )) {
        x = px_i;
        y = py_i;
        dot += x*y;
        sumXSquared += x*x;
        sumYSquared += y*y;
        nvalid++;
      }
    }

    final float value;

    // This overload returns NaN here regardless of m_invalidValue or m_minValidDimension.
    if( nvalid == 0 || sumXSquared == 0.0 || sumYSquared == 0.0 )
        value = Float.NaN;
    else
        value = (float)(dot/Math.sqrt (sumXSquared*sumYSquared));

    return new MetricResult(value,nvalid);
  }

  /**
   * Get the cosine correlation between x and y.
   *
   * @param pX     The first data vector
   * @param validSpotsXMutual mask [i] indicates whether pX[i] has a meaningful value or not
   * @param pY     The second data vector
   * @param validSpotsYMutual mask [i] indicates whether pY[i] has a meaningful value or not
   * @return The cosine correlation between x and y
   */
  @Override
  public MetricResult applyMetric(float[] pX, boolean[] validSpotsXMutual, float[] pY, boolean[] validSpotsYMutual) {

    final int n     = pX.length;
    int nvalid  = 0;
    double dot  = 0.0;
    double sumXSquared = 0.0;
    double sumYSquared = 0.0;
    double x;
    double y;

    for ( int i = 0; i < n; i++ ) {

        // A pair is used only when both masks are true. NaN values are not checked here.
        if( validSpotsXMutual[i] && validSpotsYMutual[i] ) {

            x = pX[i];
            y = pY[i];
            dot += x*y;
            sumXSquared += x*x;
            sumYSquared += y*y;
            nvalid++;
        }
    }

    MetricResult result = new MetricResult();
    result.m_nrValidPointPairs = nvalid;

    // Empty input or a zero vector gives NaN. The pair count is still reported.
    if( nvalid == 0 || sumXSquared == 0.0 || sumYSquared == 0.0 )
        result.m_value = Float.NaN;
    else
        result.m_value = (float)(dot / Math.sqrt(sumXSquared * sumYSquared));

    return result;
  }
}
