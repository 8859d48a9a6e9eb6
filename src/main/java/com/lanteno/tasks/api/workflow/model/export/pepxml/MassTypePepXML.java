/*
 * Two mass-type constants, AVG and MONO, with ordinals 0 and 1.
 */
package com.lanteno.tasks.api.workflow.model.export.pepxml;

public enum MassTypePepXML {
    AVG, MONO
}
