package com.lanteno.analysis.storage.cloud;

import com.lanteno.common.io.api.S3ObjectReference;

/**
 * Identifies an item in cloud storage by bucket and key; "bucket|key" is its delimited string form,
 * read back by parseFileReference. The storage-neutral name of S3ObjectReference.
 */
public class CloudStorageItemReference extends S3ObjectReference {

    /**
     * Same separator as S3ObjectReference, so either class reads the other's string form.
     */
    public static final String CLOUD_REFERENCE_URL_SEPARATOR = S3_URL_SEPARATOR;

    protected CloudStorageItemReference() {
    }

    public CloudStorageItemReference(String bucket, String key) {
        super(bucket, key);
    }

    /**
     * Overridden so that children keep this type.
     */
    @Override
    public CloudStorageItemReference childReference(String child) {
        return new CloudStorageItemReference(getBucket(), childObjectForKey(getKey(), child));
    }

    public static CloudStorageItemReference parseFileReference(String fileName) {
        // The base parser does the splitting; its result is rewrapped so callers get this type.
        S3ObjectReference reference = S3ObjectReference.parseFileReference(fileName);
        return new CloudStorageItemReference(reference.getBucket(), reference.getKey());
    }
}
