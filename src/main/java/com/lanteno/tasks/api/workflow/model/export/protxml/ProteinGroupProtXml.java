/*
 * Mutable holder pairing a list of ProteinProtXml entries with one group-level probability;
 * ProteinSummaryProtXml keeps a list of these groups.
 */
package com.lanteno.tasks.api.workflow.model.export.protxml;

import java.util.List;

public class ProteinGroupProtXml {
    private List<ProteinProtXml> proteins;
    private double probability;

    /**
     * The caller's list reference is stored as is, so later changes to that list show through
     * getProteins.
     */
    public ProteinGroupProtXml(List<ProteinProtXml> proteins, double probability) {
        this.proteins = proteins;
        this.probability = probability;
    }

    /**
     * Leaves proteins null and probability at 0.0 until the setters run.
     */
    public ProteinGroupProtXml() {
    }

    public List<ProteinProtXml> getProteins() {
        return proteins;
    }

    public void setProteins(List<ProteinProtXml> proteins) {
        this.proteins = proteins;
    }

    public double getProbability() {
        return probability;
    }

    public void setProbability(double probability) {
        this.probability = probability;
    }
}
