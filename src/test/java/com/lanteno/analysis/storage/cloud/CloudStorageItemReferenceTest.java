/*
 * Checks the text form of a cloud item reference, which is a bucket and a path joined by a
 * vertical bar, and how child references are built from it.
 */
package com.lanteno.analysis.storage.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CloudStorageItemReferenceTest {

    @Test
    void parsesPrintsBackAndMakesChildReferences() {
        CloudStorageItemReference reference = CloudStorageItemReference.parseFileReference("bucket|a/b");
        assertEquals(new CloudStorageItemReference("bucket", "a/b"), reference);
        assertEquals("bucket|a/b", reference.asDelimitedPath());
        assertEquals(new CloudStorageItemReference("bucket", "a/b/c"), reference.childReference("c"));
        // A path that already ends in a slash gets no second slash: a/ plus c gives a/c.
        assertEquals(new CloudStorageItemReference("bucket", "a/c"),
                new CloudStorageItemReference("bucket", "a/").childReference("c"));
    }

    @Test
    void refusesMalformedReference() {
        // Text without the vertical bar is refused, and the exception keeps the raw input for the
        // caller.
        WrongCloudReferenceException e = assertThrows(WrongCloudReferenceException.class,
                () -> CloudStorageItemReference.parseFileReference("no-delimiter"));
        assertEquals("no-delimiter", e.getRawReference());
    }
}
