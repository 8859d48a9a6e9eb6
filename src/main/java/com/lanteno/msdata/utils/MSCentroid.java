/*
 * Holds a peak's centroid, width and skew, either as given or computed as intensity-weighted
 * moments of (x, weight) pairs. Width is four weighted standard deviations, so deviation()
 * recovers one of them.
 */
package com.lanteno.msdata.utils;

import java.io.Serializable;

public class MSCentroid implements Serializable
{
  public double centroid;
  public double width;
  public double skew;

  public double center() { return(centroid); }
  public double width() { return(width); }
  public double skew() { return(skew); }
  public double deviation() { return(width/4.0); }

  public MSCentroid()
  {
    centroid = Double.NaN;
    width = Double.NaN;
    skew = Double.NaN;
  }

  /**
   * skew is not set here, so it keeps the field default 0.0, whereas the no-argument constructor
   * uses NaN.
   */
  public MSCentroid(double centroid_, double width_)
  {
    centroid = centroid_;
    width = width_;
  }

  public MSCentroid(double centroid_, double width_, double skew_)
  {
    centroid = centroid_;
    width = width_;
    skew = skew_;
  }

  public MSCentroid(double[] x, double[] weight)
  {
    calculate(x, weight);
  }

  public MSCentroid(double[] x, float[] weight)
  {
    calculate(x, weight);
  }

  public void set(double centroid_, double width_)
  {
    centroid = centroid_;
    width = width_;
  }

  public void set(double centroid_, double width_, double skew_)
  {
    centroid = centroid_;
    width = width_;
    skew = skew_;
  }

  /**
   * The center is the weighted mean, rounded to float before the deviations are taken. Width is
   * 4·sqrt(Σw·d²/Σw) and skew is 2·Σw·d³/Σw. A zero total weight leaves all three at 0. For
   * example, x={1,3} with weights {1,1} gives center 2, width 4 and skew 0.
   */
  public void calculate(double[] x, double[] weight)
  {
    float center, width, skew;

    if(x.length != weight.length) {
      throw(new IllegalArgumentException());
    }

    double sumXWt = 0;
    double sumWt = 0;

    for(int i = 0; i < x.length; i++) {
      sumXWt += (x[i]*weight[i]);
      sumWt += weight[i];
    }

    center = 0;
    width = 0;
    skew = 0;

    if(sumWt != 0) {
      center = (float)(sumXWt/sumWt);

      double sumDelta2 = 0;
      double sumDelta3 = 0;

      for(int i = 0; i < x.length; i++) {
        double d = (x[i]-center);
        double arg = (d*d*weight[i]);
        sumDelta2 += arg;
        sumDelta3 += (arg*d);
      }

      width = (float)(4.0*Math.sqrt(sumDelta2/sumWt));
      skew = (float)(2.0*sumDelta3/sumWt);
    }

    set(center, width, skew);

  }

  /**
   * Same computation as the double-weight overload, with float weights widened during the sums.
   */
  public void calculate(double[] x, float[] weight)
  {
    float center, width, skew;

    if(x.length != weight.length) {
      throw(new IllegalArgumentException());
    }

    double sumXWt = 0;
    double sumWt = 0;

    for(int i = 0; i < x.length; i++) {
      sumXWt += (x[i]*weight[i]);
      sumWt += weight[i];
    }

    center = 0;
    width = 0;
    skew = 0;

    if(sumWt != 0) {
      center = (float)(sumXWt/sumWt);

      double sumDelta2 = 0;
      double sumDelta3 = 0;

      for(int i = 0; i < x.length; i++) {
        double d = (x[i]-center);
        double arg = (d*d*weight[i]);
        sumDelta2 += arg;
        sumDelta3 += (arg*d);
      }

      width = (float)(4.0*Math.sqrt(sumDelta2/sumWt));
      skew = (float)(2.0*sumDelta3/sumWt);
    }

    set(center, width, skew);

  }

}
