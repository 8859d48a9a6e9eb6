/*
 * Links an IgMergeReadyFile to cloud references for its isotope group table, its peaks file and
 * its feature table file, together with a maxRt value and an optional range from lowMZ to highMZ.
 * It carries the same inputs as FilesForIgMerge, but as storage references rather than local files
 * and without an MS1 file.
 */
package com.lanteno.tasks.api.workflow.model;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;

import javax.annotation.Nullable;

public class MatchedMS2FileRefItem {

    public MatchedMS2FileRefItem(IgMergeReadyFile igMergeReadyFile,
                                 CloudStorageItemReference isotopeGroupTable,
                                 CloudStorageItemReference peaksFileRef,
                                 int maxRt,
                                 CloudStorageItemReference featureTableFileRef) {
        this.igMergeReadyFile = igMergeReadyFile;
        this.isotopeGroupTable = isotopeGroupTable;
        this.peaksFileRef = peaksFileRef;
        this.maxRt = maxRt;
        this.featureTableFileRef = featureTableFileRef;
    }

    public MatchedMS2FileRefItem(IgMergeReadyFile igMergeReadyFile,
                                 CloudStorageItemReference isotopeGroupTable,
                                 CloudStorageItemReference peaksFileRef, int maxRt,
                                 CloudStorageItemReference featureTableFileRef,
                                 @Nullable Integer lowMZ, @Nullable Integer highMZ) {
        // Delegates the shared fields to the five-argument constructor and then sets the range.
        // When that constructor is used on its own, lowMZ and highMZ stay null.
        this(igMergeReadyFile, isotopeGroupTable, peaksFileRef, maxRt, featureTableFileRef);
        this.lowMZ = lowMZ;
        this.highMZ = highMZ;
    }

    public MatchedMS2FileRefItem() {
    }

    public IgMergeReadyFile igMergeReadyFile;

    public CloudStorageItemReference isotopeGroupTable;

    public CloudStorageItemReference peaksFileRef;

    public CloudStorageItemReference featureTableFileRef;

    public int maxRt;

    /**
     * Boxed so that null can mean the bound was not set, and the same holds for highMZ.
     */
    public Integer lowMZ;

    public Integer highMZ;

    @Override
    public String toString() {
        // Embeds the nested IgMergeReadyFile's own toString output.
        return "MatchedMS2FileRefItem{" +
                "igMergeReadyFile=" + igMergeReadyFile +
                ", isotopeGroupTable=" + isotopeGroupTable +
                ", peaksFileRef=" + peaksFileRef +
                ", featureTableFileRef=" + featureTableFileRef +
                ", maxRt=" + maxRt +
                ", lowMZ=" + lowMZ +
                ", highMZ=" + highMZ +
                '}';
    }
}
