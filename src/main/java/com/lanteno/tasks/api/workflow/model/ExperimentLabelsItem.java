package com.lanteno.tasks.api.workflow.model;

import java.util.List;

/**
 * The labels used in an experiment.
 */
public class ExperimentLabelsItem {

    /**
     * This has no default, so it is null rather than an empty list until set.
     */
    public List<String> labels;
}
