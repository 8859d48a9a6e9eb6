/*
 * Value object for an integer rectangle bounded by start and end values on an rt axis and an mz
 * axis. Equality and hashing both use all four bounds, so two instances with the same bounds count
 * as one key in hash sets and maps.
 */
package com.lanteno.common.model.experiment;

public class MSRectItem {

    public int startRt;
    public int endRt;
    public int startMz;
    public int endMz;

    public MSRectItem() {
    }

    /**
     * Stores the bounds exactly as given, with no check that a start value is at most its end
     * value.
     */
    public MSRectItem(int startRt, int endRt, int startMz, int endMz) {
        this.startRt = startRt;
        this.endRt = endRt;
        this.startMz = startMz;
        this.endMz = endMz;
    }

    @Override
    public String toString() {
        return "MSRectItem{" +
                "startRt=" + startRt +
                ", endRt=" + endRt +
                ", startMz=" + startMz +
                ", endMz=" + endMz +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A null argument also fails this instanceof test, so equals(null) returns false.
        if (!(o instanceof MSRectItem)) {
            return false;
        }

        MSRectItem that = (MSRectItem) o;

        if (endMz != that.endMz) {
            return false;
        }
        if (endRt != that.endRt) {
            return false;
        }
        if (startMz != that.startMz) {
            return false;
        }
        if (startRt != that.startRt) {
            return false;
        }

        return true;
    }

    /**
     * The fields are public and mutable, so changing one while the object is stored in a hash
     * collection changes its hash code.
     */
    @Override
    public int hashCode() {
        // Example with bounds 1, 2, 3, 4: result starts at 1, then 31*1+2=33, then 31*33+3=1026,
        // then 31*1026+4=31810. Large values overflow and wrap silently.
        int result = startRt;
        result = 31 * result + endRt;
        result = 31 * result + startMz;
        result = 31 * result + endMz;
        return result;
    }
}
