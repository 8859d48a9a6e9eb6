/*
 * Serializable result of one extraction: a normalized MSRect, a SpectrumType, a set of
 * SpectrumResponseItem entries and a set of error strings. Both sets start as empty HashSets, so
 * duplicate spectra or messages collapse into one entry and their order is not fixed. equals and
 * hashCode cover all four fields and treat a null field as equal only to null, so two results
 * match only when rect, type, spectra and errors all match.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.msdata.image.MSRect;
import com.lanteno.msdata.image.SpectrumType;
import com.lanteno.tasks.api.workflow.SpectrumResponseItem;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ChroExtractionTaskResult implements Serializable {

    private MSRect normalizedDataRect;
    private SpectrumType spectrumType;
    /**
     * Starts empty so callers can add without a null check; the setter can still replace it with
     * null, which equals, hashCode and toString all tolerate.
     */
    private Set<SpectrumResponseItem> spectrums = new HashSet<SpectrumResponseItem>();
    private Set<String> errors = new HashSet<String>();

    public ChroExtractionTaskResult(MSRect normalizedDataRect, SpectrumType spectrumType) {
        this.normalizedDataRect = normalizedDataRect;
        this.spectrumType = spectrumType;
    }

    /**
     * Package-private; leaves the rect and type null while the two sets stay empty.
     */
    ChroExtractionTaskResult() {
    }

    /**
     * Renders a collection as bracketed text through an array, giving "null" for a null
     * collection; for a HashSet the element order follows the set's iteration.
     */
    private static String collectionToString(Collection collection) {
        return collection == null ? "null" : Arrays.toString(collection.toArray());
    }

    public MSRect getNormalizedDataRect() {
        return normalizedDataRect;
    }

    public void setNormalizedDataRect(MSRect normalizedDataRect) {
        this.normalizedDataRect = normalizedDataRect;
    }

    public SpectrumType getSpectrumType() {
        return spectrumType;
    }

    public void setSpectrumType(SpectrumType spectrumType) {
        this.spectrumType = spectrumType;
    }

    public Set<SpectrumResponseItem> getSpectrums() {
        return spectrums;
    }

    public void setSpectrums(Set<SpectrumResponseItem> spectrums) {
        this.spectrums = spectrums;
    }

    public Set<String> getErrors() {
        return errors;
    }

    public void setErrors(Set<String> errors) {
        this.errors = errors;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ChroExtractionTaskResult that = (ChroExtractionTaskResult) o;

        if (errors != null ? !errors.equals(that.errors) : that.errors != null) {
            return false;
        }
        if (normalizedDataRect != null ? !normalizedDataRect.equals(that.normalizedDataRect) : that.normalizedDataRect != null) {
            return false;
        }
        if (spectrumType != that.spectrumType) {
            return false;
        }
        if (spectrums != null ? !spectrums.equals(that.spectrums) : that.spectrums != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the 31-multiplier scheme over the four fields, with 0 for each null field, so a
        // result whose four fields are all null hashes to 0. Because the sets are mutable and
        // returned directly, adding to them after the object is put in a hash-based collection
        // changes this value.
        int result = normalizedDataRect != null ? normalizedDataRect.hashCode() : 0;
        result = 31 * result + (spectrumType != null ? spectrumType.hashCode() : 0);
        result = 31 * result + (spectrums != null ? spectrums.hashCode() : 0);
        result = 31 * result + (errors != null ? errors.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {

        return "ChroExtractionTaskResult{" +
                "normalizedDataRect=" + normalizedDataRect +
                ", spectrumType=" + spectrumType +
                ", spectrums=" + collectionToString(spectrums) +
                ", errors=" + collectionToString(errors) +
                '}';
    }
}
