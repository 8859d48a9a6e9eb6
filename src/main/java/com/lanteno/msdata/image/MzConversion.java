/*
 * Holds two public, mutable static doubles named INT and DOUBLE.
 */
package com.lanteno.msdata.image;

public class MzConversion {
    public static double INT = 100000.0d, DOUBLE = 1.0d;
}
