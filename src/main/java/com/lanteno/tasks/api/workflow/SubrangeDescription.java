/*
 * Describes a subrange as a rectangle plus an optional target m/z, with value-based equality,
 * hashing and a readable string.
 */
package com.lanteno.tasks.api.workflow;

import com.lanteno.msdata.image.MSRect;

import java.io.Serializable;

public class SubrangeDescription implements Serializable {
    private MSRect rect;
    /**
     * Boxed Double so the target can be absent; equals, hashCode and toString all handle null.
     */
    private Double targetMz;

    public SubrangeDescription(MSRect rect, Double targetMz) {
        this.rect = rect;
        this.targetMz = targetMz;
    }

    @SuppressWarnings("UnusedDeclaration")
    SubrangeDescription() {
    }

    public MSRect getRect() {
        return rect;
    }

    public void setRect(MSRect rect) {
        this.rect = rect;
    }

    public Double getTargetMz() {
        return targetMz;
    }

    public void setTargetMz(Double targetMz) {
        this.targetMz = targetMz;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SubrangeDescription that = (SubrangeDescription) o;

        if (rect != null ? !rect.equals(that.rect) : that.rect != null) return false;
        // Double.equals compares bit patterns, so NaN equals NaN while 0.0 and -0.0 differ, unlike
        // with ==.
        if (targetMz != null ? !targetMz.equals(that.targetMz) : that.targetMz != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, with null hashing to 0, so equal descriptions hash
        // equally.
        int result = rect != null ? rect.hashCode() : 0;
        result = 31 * result + (targetMz != null ? targetMz.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SubrangeDescription{" +
                "rect=" + rect +
                ", targetMz=" + targetMz +
                '}';
    }
}
