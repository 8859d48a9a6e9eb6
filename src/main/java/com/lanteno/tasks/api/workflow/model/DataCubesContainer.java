/*
 * Holds cloud storage references to the feature, aig, peptide and protein files that make up one
 * set of data cubes. The two-argument constructor sets only the peptide and protein files and
 * leaves feature_file and aig_file null, so readers must allow for those two being absent.
 */
package com.lanteno.tasks.api.workflow.model;

import com.google.common.base.MoreObjects;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;

public class DataCubesContainer {

    public DataCubesContainer() {}

    public DataCubesContainer(CloudStorageItemReference feature_file, CloudStorageItemReference aig_file,
            CloudStorageItemReference peptide_file, CloudStorageItemReference protein_file) {
        this.feature_file = feature_file;
        this.aig_file = aig_file;
        this.peptide_file = peptide_file;
        this.protein_file = protein_file;
    }

    public DataCubesContainer(CloudStorageItemReference peptide_file,
                              CloudStorageItemReference protein_file)
    {
        this.peptide_file = peptide_file;
        this.protein_file = protein_file;
    }

    public CloudStorageItemReference feature_file;
    public CloudStorageItemReference aig_file;

    public CloudStorageItemReference peptide_file;

    public CloudStorageItemReference protein_file;

    @Override
    public String toString() {
        // Null references print as "null" rather than being skipped, because omitNullValues is not
        // called.
        return MoreObjects.toStringHelper(this)
                .add("feature_file", feature_file)
                .add("aig_file", aig_file)
                .add("peptide_file", peptide_file)
                .add("protein_file", protein_file)
                .toString();
    }
}
