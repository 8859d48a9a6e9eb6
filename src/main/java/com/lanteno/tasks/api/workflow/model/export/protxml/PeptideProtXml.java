package com.lanteno.tasks.api.workflow.model.export.protxml;

/**
 * One peptide of a protein entry.
 */
public class PeptideProtXml {

    public String sequence;

    /**
     * An unset value is 0.0, and no range is enforced here.
     */
    public double probability;
}
