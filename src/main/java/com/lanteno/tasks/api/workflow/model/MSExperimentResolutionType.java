/*
 * Lists three resolution type combinations: high-low, high-high and low-low.
 */
package com.lanteno.tasks.api.workflow.model;

public enum MSExperimentResolutionType {
    HIGH_LOW, HIGH_HIGH, LOW_LOW
}
