/*
 * Holds one file of a multi-file chart request as an immutable value: a cloud storage reference
 * paired with the float retention time shift applied to that file. Equality, hashing and the
 * string form all cover both fields, so two configurations match only when they name the same
 * reference with the same shift.
 */
package com.lanteno.computations.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;

import java.io.Serializable;

/**
 * One file of a multi-file chart request: the file and its retention time shift.
 */
public class ChartFileConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private final CloudStorageItemReference reference;
    private final float rtShift;

    public ChartFileConfiguration(CloudStorageItemReference reference, float rtShift) {
        this.reference = reference;
        this.rtShift = rtShift;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChartFileConfiguration)) return false;
        final ChartFileConfiguration that = (ChartFileConfiguration) o;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // how the boxed Float in hashCode behaves.
        return Float.compare(that.rtShift, rtShift) == 0 && Objects.equal(reference, that.reference);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(reference, rtShift);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("reference", reference).add("rtShift", rtShift).toString();
    }
}
