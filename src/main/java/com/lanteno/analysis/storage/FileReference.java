/*
 * Pairs a storage kind with a location string and converts between the pair and one text form,
 * TYPE:://location. parseFileReference splits that text on the separator and asPath rebuilds it,
 * so the two round-trip as long as the location holds no separator. Equality and hashing use both
 * fields.
 */
package com.lanteno.analysis.storage;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class FileReference {

    public enum StorageType {
        LOCAL, CLOUD, DB;
    }

    public static final String SPLITTER = ":://";

    private final StorageType storageType;
    private final String reference;

    public FileReference(StorageType storageType, String reference) {
        this.storageType = storageType;
        this.reference = reference;
    }

    /**
     * Example reference: CLOUD:://analysis.spectrum/XYZ.csv
     */
    public static FileReference parseFileReference(String referenceInString) {
        // The separator has no regex metacharacters, so split matches it literally. Trailing empty
        // pieces are dropped, so "LOCAL:://" yields one piece and fails the check below; a
        // location that repeats the separator yields three.
        final String[] typeAndReference = referenceInString.split(SPLITTER);
        Preconditions.checkState(typeAndReference.length == 2, "Incorrect reference: %s", referenceInString);
        // valueOf is case-sensitive and throws IllegalArgumentException for a name outside the
        // enum, e.g. "cloud:://x".
        return new FileReference(StorageType.valueOf(typeAndReference[0]), typeAndReference[1]);
    }

    public StorageType getStorageType() {
        return storageType;
    }

    public String getReference() {
        return reference;
    }

    public String asPath() {
        return storageType.name() + SPLITTER + reference;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FileReference that = (FileReference) o;
        return Objects.equal(storageType, that.storageType) &&
                Objects.equal(reference, that.reference);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(storageType, reference);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("storageType", storageType)
                .add("reference", reference)
                .toString();
    }
}
