/*
 * A plain data holder with public type and channel count fields; toString uses Guava's MoreObjects
 * helper to print both, showing null when type is unset.
 */
package com.lanteno.tasks.api.workflow.model;

import com.google.common.base.MoreObjects;

/**
 * Settings of a multi-channel (isobaric labelling) experiment.
 */
public class MultiChannelExperimentParams {

    public String type;

    public int channels;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("type", type)
                .add("channels", channels)
                .toString();
    }
}
