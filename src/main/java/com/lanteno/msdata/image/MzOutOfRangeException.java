/*
 * Unchecked exception thrown when an mz value falls outside a grid's range. It records which end
 * was passed, so callers can clamp instead of failing.
 */
package com.lanteno.msdata.image;

public class MzOutOfRangeException extends IllegalStateException {
    private final ClosestBorder closestBorder;

    public MzOutOfRangeException(ClosestBorder closestBorder) {
        this.closestBorder = closestBorder;
    }

    public MzOutOfRangeException(String s, ClosestBorder closestBorder) {
        super(s);
        this.closestBorder = closestBorder;
    }

    public MzOutOfRangeException(String message, Throwable cause, ClosestBorder closestBorder) {
        super(message, cause);
        this.closestBorder = closestBorder;
    }

    public MzOutOfRangeException(Throwable cause, ClosestBorder closestBorder) {
        super(cause);
        this.closestBorder = closestBorder;
    }

    public ClosestBorder getClosestBorder() {
        return closestBorder;
    }

    /**
     * LOW means the value was below the first entry and HIGH means it was above the last;
     * getClosestMzIndex maps these to the first and last index.
     */
    public static enum ClosestBorder {LOW, HIGH}
}
