/*
 * Describes one input file ready for an Ig merge: its id and name, its prepared sample, and cloud
 * references to its MS1 content, its MS2 content and its feature table. It has only the implicit
 * no-argument constructor, so callers fill the public fields directly.
 */
package com.lanteno.tasks.api.workflow.model;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;

public class IgMergeReadyFile {

    public long fileId;

    public String filename;

    public ExperimentPreparedSampleItem preparedSample;

    public CloudStorageItemReference ms1ContentRef;

    public CloudStorageItemReference ms2ContentRef;

    public CloudStorageItemReference featureTableRef;

    @Override
    public String toString() {
        return "IgMergeReadyFile{" +
                "fileId=" + fileId +
                ", filename='" + filename + '\'' +
                ", preparedSample='" + preparedSample + '\'' +
                ", ms1ContentRef=" + ms1ContentRef +
                ", ms2ContentRef=" + ms2ContentRef +
                ", featureTableRef=" + featureTableRef +
                '}';
    }
}
