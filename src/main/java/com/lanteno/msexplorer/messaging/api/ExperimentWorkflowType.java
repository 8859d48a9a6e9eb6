/*
 * Fixed set of four experiment workflow kinds for the messaging API.
 */
package com.lanteno.msexplorer.messaging.api;

public enum ExperimentWorkflowType {
    LABELS_FREE, MS_E, SILAC, SHOTGUN
}
