/*
 * Holds the string references produced for one file: a dia reference plus percolator input and
 * output references, each in a plain and a modified variant. All five are public and stay null
 * after the no-argument constructor.
 */
package com.lanteno.tasks.api.workflow.model;

public class PecanPerFileOutput {

    public String diaRef;

    public String percolatorInputRef;

    public String percolatorOutputRef;

    public String modifiedPercolatorInputRef;

    public String modifiedPercolatorOutputRef;

    public PecanPerFileOutput() {
    }

    public PecanPerFileOutput(String diaRef,
                              String percolatorInputRef,
                              String percolatorOutputRef,
                              String modifiedPercolatorInputRef,
                              String modifiedPercolatorOutputRef) {
        this.diaRef = diaRef;
        this.percolatorInputRef = percolatorInputRef;
        this.percolatorOutputRef = percolatorOutputRef;
        this.modifiedPercolatorInputRef = modifiedPercolatorInputRef;
        this.modifiedPercolatorOutputRef = modifiedPercolatorOutputRef;
    }

    @Override
    public String toString() {
        // Each reference is wrapped in single quotes, so a missing one prints as 'null' rather
        // than being left out.
        return "PecanPerFileOutput{" +
                "diaRef='" + diaRef + '\'' +
                ", percolatorInputRef='" + percolatorInputRef + '\'' +
                ", percolatorOutputRef='" + percolatorOutputRef + '\'' +
                ", modifiedPercolatorInputRef='" + modifiedPercolatorInputRef + '\'' +
                ", modifiedPercolatorOutputRef='" + modifiedPercolatorOutputRef + '\'' +
                '}';
    }
}
