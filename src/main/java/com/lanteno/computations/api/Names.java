/*
 * Extracts the segment between the last two separators of a cloud storage URL to use as a legend
 * label. It throws IllegalStateException when the URL has fewer than two separators.
 */
package com.lanteno.computations.api;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;

public class Names {
    public static String nameForLegend(String url) {
        final int urlWithNameLength = url.lastIndexOf(CloudStorageItemReference.CLOUD_REFERENCE_URL_SEPARATOR);
        if (urlWithNameLength < 0) throw new IllegalStateException("Name cannot be detected for URL " + url);
        // Cuts off the last separator and everything after it. Writing the separator as |,
        // x|name|file becomes x|name here, and the result is name.
        final String urlEndingWithName = url.substring(0, urlWithNameLength);
        final int urlFromNameSeparator = urlEndingWithName.lastIndexOf(CloudStorageItemReference.CLOUD_REFERENCE_URL_SEPARATOR);
        if (urlFromNameSeparator < 0) throw new IllegalStateException("Name cannot be detected for URL " + url);
        return urlEndingWithName.substring(urlFromNameSeparator + 1);
    }
}
