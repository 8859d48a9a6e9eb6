/*
 * Names the three storage objects of a data container, either as local files or as cloud
 * references plus the local files they are expected at. isLocal tells which constructor built the
 * object.
 */
package com.lanteno.analysis.datacube.internal;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;

import java.io.File;

public class DataContainerStorageFiles {

    public final boolean isLocal;
    
    public final File content;
    public final File stringsHeader;
    public final File stringsContent;

    public final CloudStorageItemReference contentRef;
    public final CloudStorageItemReference stringsHeaderRef;
    public final CloudStorageItemReference stringsContentRef;

    /**
     * Local form: the cloud references are all null.
     */
    public DataContainerStorageFiles(File content, File stringsHeader, File stringsContent) {
        this.isLocal = true;
        this.content = content;
        this.stringsHeader = stringsHeader;
        this.stringsContent = stringsContent;

        contentRef = null;
        stringsHeaderRef = null;
        stringsContentRef = null;
    }

    /**
     * Cloud form: references locate the objects, and the File fields record where their local
     * copies are expected.
     */
    public DataContainerStorageFiles(CloudStorageItemReference contentRef, CloudStorageItemReference stringsHeaderRef, CloudStorageItemReference stringsContentRef,
                                     File expectedContentLocation, File expectedStringsHeaderLocation, File expectedStringsContentLocation) {
        this.isLocal = false;
        this.contentRef = contentRef;
        this.stringsHeaderRef = stringsHeaderRef;
        this.stringsContentRef = stringsContentRef;

        this.content = expectedContentLocation;
        this.stringsHeader = expectedStringsHeaderLocation;
        this.stringsContent = expectedStringsContentLocation;
    }
}
