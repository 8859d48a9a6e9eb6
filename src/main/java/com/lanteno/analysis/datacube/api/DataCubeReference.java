/*
 * Names a data cube by storage type, reference type and a path-like reference, and converts it to
 * and from the string STORAGE:://reference|||REF_TYPE=TYPE. asPath writes that form and parse
 * reads it back. Both path builders compose a new string in that form and pass it through parse,
 * so derived references keep this one's storage and reference types.
 */
package com.lanteno.analysis.datacube.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.lanteno.analysis.storage.FileReference;

import java.util.regex.Pattern;

public class DataCubeReference extends FileReference {

    private static final String REF_TYPE_SEPARATOR = "|||REF_TYPE=";
    private static final String URL_PATH_SEPARATOR = "/";
    private final ReferenceType referenceType;

    private DataCubeReference(StorageType storageType, ReferenceType referenceType, String reference) {
        super(storageType, reference);
        this.referenceType = referenceType;
    }

    public static DataCubeReference create(StorageType storageType, ReferenceType referenceType, String reference) {
        return new DataCubeReference(storageType, referenceType, reference);
    }

    /**
     * Throws IllegalStateException unless the text has exactly one ":://" and, after it, exactly
     * one "|||REF_TYPE="; both type names must match enum constants, or valueOf throws
     * IllegalArgumentException.
     */
    public static DataCubeReference parse(String referenceInString) {
        String[] refTypeAndReference = referenceInString.split(Pattern.quote(":://"));
        Preconditions.checkState(refTypeAndReference.length == 2, "Incorrect reference: %s", referenceInString);
        String[] referenceAndStorageType = refTypeAndReference[1].split(Pattern.quote(REF_TYPE_SEPARATOR));
        Preconditions.checkState(referenceAndStorageType.length == 2, "Incorrect reference[parsing type]: %s", referenceInString);
        return new DataCubeReference(StorageType.valueOf(refTypeAndReference[0]), ReferenceType.valueOf(referenceAndStorageType[1]), referenceAndStorageType[0]);
    }

    /**
     * Cuts at the last separator, dropping trailing ones first: "a/b/c" gives "a/b", and "a/b/"
     * recurses on "a/b" and gives "a".
     */
    private static String getParentPath(String basePath) {
        int indexOf = basePath.lastIndexOf(URL_PATH_SEPARATOR);
        if(indexOf != basePath.length() - 1) {return basePath.substring(0, indexOf);}
        // drop the trailing separator and look again
        return getParentPath(basePath.substring(0, basePath.length() - 1));
    }


    /**
     * If relativePath has a first directory segment, the parent is cut where that name first
     * occurs in the reference; otherwise the reference's parent is used. For "root/data/cube.zip"
     * and "data/x.csv", "data" is found at 5, so the parent becomes "root", giving
     * "root/data/x.csv". For "x.csv" the plain parent is used, giving "root/data/x.csv".
     */
    public DataCubeReference createFromRelativePath(String relativePath) {
        String reference = getReference();
        int end = relativePath.indexOf(URL_PATH_SEPARATOR);
        int start = 0;
        // A leading separator is skipped: "/data/x.csv" takes segment "data" and appends
        // "data/x.csv".
        if(end == 0) {
            start = end + 1;
            end = relativePath.indexOf(URL_PATH_SEPARATOR, start);
        }

        String parentPath = getParentPath(reference);
        if (end != -1){
            String subdirectory = relativePath.substring(start, end);
            // Matches anywhere in the string, not only a whole segment; if the name is absent, the
            // getParentPath result is kept.
            end = reference.indexOf(subdirectory);
            if(end != -1){
                parentPath = reference.substring(0, end);
            }

            if(parentPath.endsWith(URL_PATH_SEPARATOR)) {
                parentPath = parentPath.substring(0,parentPath.lastIndexOf(URL_PATH_SEPARATOR));
            }
        }

        return DataCubeReference.parse(getStorageType().name() + ":://"
                + parentPath
                + URL_PATH_SEPARATOR + relativePath.substring(start)
                + REF_TYPE_SEPARATOR + getReferenceType());
    }

    /**
     * The child replaces the last segment: "root/data/cube.zip" with "x" gives "root/data/x".
     */
    public DataCubeReference createChildReference(String childReference){
        String parentPath = getParentPath(getReference());
        return DataCubeReference.parse(getStorageType().name() + ":://"
                        + parentPath
                        + URL_PATH_SEPARATOR + childReference
                        + REF_TYPE_SEPARATOR + getReferenceType());
    }

    @Override
    public String asPath() {
        return getStorageType().name() + ":://" + getReference() + REF_TYPE_SEPARATOR + getReferenceType();
    }

    public ReferenceType getReferenceType() {
        return referenceType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {return true;}
        if (o == null || getClass() != o.getClass()) {return false;}
        DataCubeReference that = (DataCubeReference) o;
        return Objects.equal(referenceType, that.referenceType) &&
                Objects.equal(getReference(), that.getReference()) &&
                Objects.equal(getStorageType(), that.getStorageType());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(referenceType, getReference(), getStorageType());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("referenceType", getReferenceType())
                .add("storageType", getStorageType())
                .add("reference", getReference())
                .toString();
    }

    public enum ReferenceType{
        FOLDER, ZIP, CSV
    }

}
