/*
 * Lists the sample labels: light, medium and heavy, a special type, and ten numbered channels.
 */
package com.lanteno.tasks.api.workflow.model;

public enum ExperimentSampleTypeItem {
    LIGHT, MEDIUM, HEAVY, SPECIAL, CHANNEL_1, CHANNEL_2, CHANNEL_3, CHANNEL_4, CHANNEL_5, CHANNEL_6, CHANNEL_7, CHANNEL_8, CHANNEL_9, CHANNEL_10
}
