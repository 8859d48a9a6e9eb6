/*
 * Keys per-file Float values by an aggregated protein id and a peptide id, and exposes them
 * through DataCubeItem. The constructor takes the protein id before the peptide id, and getFiles
 * returns the stored set without copying it.
 */
package com.lanteno.tasks.api.workflow.model;

import java.util.Set;

public class ProteinIDSearchQValueDataCubeItem implements DataCubeItem<Float> {

    public long peptide;

    public long aggregatedProtein;

    public Set<FileDataCubeItem<Float>> files;

    ProteinIDSearchQValueDataCubeItem() {}

    public ProteinIDSearchQValueDataCubeItem(long aggregatedProtein, long peptide,
                                             Set<FileDataCubeItem<Float>> files) {
        this.aggregatedProtein = aggregatedProtein;
        this.peptide = peptide;
        this.files = files;
    }

    @Override
    public Set<FileDataCubeItem<Float>> getFiles() {
        return this.files;
    }
}
