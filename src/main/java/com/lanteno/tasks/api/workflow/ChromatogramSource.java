/*
 * A mutable value with one public reference string, on which both equals and hashCode depend, with
 * two null references counting as equal.
 */
package com.lanteno.tasks.api.workflow;

/**
 * A data source to extract chromatograms from, named by its storage reference.
 */
public class ChromatogramSource {

    public String reference;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChromatogramSource that = (ChromatogramSource) o;

        return reference != null ? reference.equals(that.reference) : that.reference == null;
    }

    @Override
    public int hashCode() {
        // A null reference hashes to 0, which agrees with equals; changing reference while the
        // object sits in a hash set or map breaks its lookup there.
        return reference != null ? reference.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ChromatogramSource{" +
                "reference='" + reference + '\'' +
                '}';
    }
}
