/*
 * The public reference string is this value's whole identity, and it is compared and hashed with
 * null handling.
 */
package com.lanteno.tasks.api.workflow;

/**
 * A raw instrument file to translate, named by its storage reference.
 */
public class RawFile {

    public String reference;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass never equals a RawFile, even
        // when its reference is the same.
        if (o == null || getClass() != o.getClass()) return false;

        RawFile rawFile = (RawFile) o;

        return reference != null ? reference.equals(rawFile.reference) : rawFile.reference == null;
    }

    @Override
    public int hashCode() {
        return reference != null ? reference.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "RawFile{" +
                "reference='" + reference + '\'' +
                '}';
    }
}
