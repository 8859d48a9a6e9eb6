package com.lanteno.tasks.api.workflow.model;

import com.google.common.base.MoreObjects;

/**
 * A prepared sample of an experiment that an MS file was measured from.
 */
public class ExperimentPreparedSampleItem {

    public long id;

    public String name;

    public ExperimentSampleItem sample;

    @Override
    public String toString() {
        // The nested sample is printed through its own toString, and a null sample prints as null.
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("name", name)
                .add("sample", sample)
                .toString();
    }
}
