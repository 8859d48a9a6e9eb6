package com.lanteno.msdata.image;

/**
 * 2d point with rt and mz indexes.
 */
public class MSIndexPoint {
    /**
     * Fields are public and mutable, with no bounds checks.
     */
    public int rtIndex;
    public int mzIndex;

    public MSIndexPoint(int rtIndex, int mzIndex) {
        this.rtIndex = rtIndex;
        this.mzIndex = mzIndex;
    }
}
