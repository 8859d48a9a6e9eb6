/*
 * Splits a data cube reference of the form bucket|path at its first "|" into a cloud bucket and
 * object path, so "b1|x/y.zip" gives bucket "b1" and path "x/y.zip"; a reference without "|" makes
 * substring throw StringIndexOutOfBoundsException.
 */
package com.lanteno.analysis.datacube.impl;

import com.lanteno.analysis.datacube.api.DataCubeReference;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;

public class CloudUtils {

    public static CloudStorageItemReference getDataCubeCloudStorageItemReference(DataCubeReference dataCubeReference) {
        String reference = dataCubeReference.getReference();
        int bucketDelimiterIndex = reference.indexOf("|");
        String bucket = reference.substring(0, bucketDelimiterIndex);
        String pathInBucket = reference.substring(bucketDelimiterIndex + 1);
        return new CloudStorageItemReference(bucket, pathInBucket);
    }
}
