/*
 * BasicDataTableUIModel that also carries arrays of sample ids and feature ids. The arrays are
 * stored as given and returned as is, so any change made by either side is shared.
 */
package com.lanteno.common.datatable;

import com.lanteno.analysis.datacube.internal.impl.BasicDataTable;

public class IdDataTableUIModel extends BasicDataTableUIModel{

    private final long[] sampleIds;
    private final long[] featuresIds;

    public IdDataTableUIModel(BasicDataTable dataTable, long[] sampleIds, long[] featuresIds) {
        super(dataTable);
        this.sampleIds = sampleIds;
        this.featuresIds = featuresIds;
    }

    public long[] getSampleIds() {
        return sampleIds;
    }

    public long[] getFeaturesIds() {
        return featuresIds;
    }
}
