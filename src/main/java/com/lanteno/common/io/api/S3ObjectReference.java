/*
 * Identifies an S3 object by bucket and key, and converts between a reference and its "bucket|key"
 * text form. parseFileReference and asDelimitedPath turn text into a reference and back.
 * childReference, parentReference and extractFilename treat the key as a "/"-separated path. The
 * shared helper stringAfterSeparator finds the last path segment while ignoring trailing slashes,
 * and parentReference builds on it.
 */
package com.lanteno.common.io.api;

import com.lanteno.analysis.storage.cloud.WrongCloudReferenceException;

import java.io.Serializable;

public class S3ObjectReference implements Serializable, Comparable<S3ObjectReference> {

    public static final String S3_URL_SEPARATOR = "/";
    public static final String BUCKET_KEY_DELIMITER = "|";
    public static final String REGEX_BUCKET_KEY_DELIMITER = "\\|";

    private String bucket;
    private String key;


    protected S3ObjectReference() {
    }

    public S3ObjectReference(String bucket, String key) {
        this.key = key;
        this.bucket = bucket;
    }

    public String getBucket() {
        return bucket;
    }

    public String getKey() {
        return key;
    }

    protected void setBucket(String bucket) {
        this.bucket = bucket;
    }

    protected void setKey(String key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        S3ObjectReference that = (S3ObjectReference) o;

        if (bucket != null ? !bucket.equals(that.bucket) : that.bucket != null) return false;
        if (key != null ? !key.equals(that.key) : that.key != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = bucket != null ? bucket.hashCode() : 0;
        result = 31 * result + (key != null ? key.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "S3ObjectReference{" +
                "bucket='" + bucket + '\'' +
                ", key='" + key + '\'' +
                '}';
    }

    /**
     * Inverse of parseFileReference: bucket "b" and key "d/f" give "b|d/f". That parses back to an
     * equal reference when neither part contains "|" and the key is not empty.
     */
    public String asDelimitedPath() {
        return getBucket() + BUCKET_KEY_DELIMITER + getKey();
    }

    @Override
    public int compareTo(S3ObjectReference reference) {
        // A null argument sorts after this reference. Otherwise the bucket decides first and the
        // key breaks ties, the same fields equals compares.
        if (reference == null) {
            return -1;
        }
        int bucketComparsion = bucket.compareTo(reference.bucket);
        int keyComparsion = key.compareTo(reference.getKey());

        return bucketComparsion != 0 ? bucketComparsion : keyComparsion;
    }

    public String extractFilename() {
        return stringAfterSeparator(key, S3_URL_SEPARATOR);
    }

    public S3ObjectReference childReference(String child) {
        return new S3ObjectReference(getBucket(), childObjectForKey(getKey(), child));
    }

    /**
     * Keys "a/b/c" and "a/b/c/" both have last segment "c" at index 4, so the parent key is
     * "a/b/". Key "c" gives an empty parent key.
     */
    public S3ObjectReference parentReference() {
        String lastPart = stringAfterSeparator(key, S3_URL_SEPARATOR);
        int lastPartStart = key.lastIndexOf(lastPart);
        // Only an empty last segment, as for key "/", makes lastIndexOf return key.length(). The
        // parent is then the root key "/".
        if (lastPartStart >= key.length())
            return new S3ObjectReference(this.bucket, S3ObjectReference.S3_URL_SEPARATOR);

        String parentKey = key.substring(0, lastPartStart);
        return new S3ObjectReference(this.bucket, parentKey);
    }

    /**
     * Returns the text after the last separator, dropping one trailing separator per recursive
     * call. "a/b/" recurses on "a/b" and gives "b". "abc" has no separator and comes back whole,
     * and "/" gives an empty string.
     */
    private static String stringAfterSeparator(String str, String separator) {

        int lastSeparator = str.lastIndexOf(separator);
        if (lastSeparator < 0) {
            return str;
        }
        if (lastSeparator == (str.length() - 1)) {
            String withoutLastSeparator = str.substring(0, lastSeparator);
            return stringAfterSeparator(withoutLastSeparator, separator);
        }
        return str.substring(lastSeparator + 1);
    }

    /**
     * Splits on "|" and takes the first two parts as bucket and key, so "b|d/f" gives bucket "b"
     * and key "d/f"; any further parts are dropped. A name with no "|", a null name, or "b|"
     * (which splits to one part) throws inside the try and is rethrown as
     * WrongCloudReferenceException.
     */
    public static S3ObjectReference parseFileReference(String fileName) {
        try {
            String[] parts = fileName.split(REGEX_BUCKET_KEY_DELIMITER);
            String bucket = parts[0];
            String key = parts[1];
            return new S3ObjectReference(bucket, key);
        } catch (Exception e) {
            throw new WrongCloudReferenceException(e, fileName);
        }
    }

    public static boolean isValidReference(String path) {
        try {
            S3ObjectReference.parseFileReference(path);
            return true;
        } catch (WrongCloudReferenceException ignored) {
            return false;
        }
    }

    /**
     * @deprecated Use S3ObjectReference.childReference(child) instead
     */
    @Deprecated
    public static S3ObjectReference childObject(S3ObjectReference parent, String child) {
        return new S3ObjectReference(parent.getBucket(), childObjectForKey(parent.getKey(), child));
    }

    /**
     * Adds "/" only when the parent key lacks one: parent keys "d" and "d/" with child "f" both
     * give "d/f".
     */
    public static String childObjectForKey(String parentKey, String childName) {
        return parentKey.endsWith(S3_URL_SEPARATOR) ? parentKey + childName : parentKey + S3_URL_SEPARATOR + childName;
    }
}
