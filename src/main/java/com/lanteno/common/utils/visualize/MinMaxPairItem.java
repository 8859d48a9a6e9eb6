/*
 * Mutable min/max pair with public fields; the package-private constructor leaves both at 0.0.
 */
package com.lanteno.common.utils.visualize;

public class MinMaxPairItem {
    public double min;
    public double max;

    MinMaxPairItem(){}

    public MinMaxPairItem(double min, double max) {
        this.min = min;
        this.max = max;
    }
}
