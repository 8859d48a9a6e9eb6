/*
 * Describes an experiment sample by id, name and sample type, plus the id and the name of the
 * condition it belongs to.
 */
package com.lanteno.tasks.api.workflow.model;

import com.google.common.base.MoreObjects;

public class ExperimentSampleItem {

    public long id;

    public String name;

    public ExperimentSampleTypeItem type;

    /**
     * Denotes a condition a sample is related to.
     */
    public long condition;

    /**
     * Denotes a name of a condition the sample is related to.
     */
    public String conditionName;

    /**
     * Package-private, so only code in this package or reflection can create a sample with default
     * fields.
     */
    ExperimentSampleItem() {
    }

    public ExperimentSampleItem(long id, String name, ExperimentSampleTypeItem type, long condition, String conditionName) {
        this.id = id;
        this.name = name;
        this.type = type;
        // condition and conditionName are stored independently, and nothing here checks that they
        // describe the same condition.
        this.condition = condition;
        this.conditionName = conditionName;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("name", name)
                .add("type", type)
                .add("condition", condition)
                .add("conditionName", conditionName)
                .toString();
    }
}
