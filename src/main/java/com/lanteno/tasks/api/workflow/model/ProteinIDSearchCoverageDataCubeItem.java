/*
 * Stores one coverage value for an aggregated protein id, together with per-file Float values
 * exposed through DataCubeItem. getFiles returns the stored set itself, so changes a caller makes
 * to it show up in this item.
 */
package com.lanteno.tasks.api.workflow.model;

import java.util.Set;

public class ProteinIDSearchCoverageDataCubeItem implements DataCubeItem<Float> {

    public long aggregatedProtein;

    public Set<FileDataCubeItem<Float>> files;

    public float coverage;

    ProteinIDSearchCoverageDataCubeItem() {}

    public ProteinIDSearchCoverageDataCubeItem(long aggregatedProtein, float coverage, Set<FileDataCubeItem<Float>> files) {
        this.aggregatedProtein = aggregatedProtein;
        this.files = files;
        this.coverage = coverage;
    }

    @Override
    public Set<FileDataCubeItem<Float>> getFiles() {
        return this.files;
    }

}
