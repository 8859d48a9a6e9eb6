/*
 * Mutable holder for one protein entry: its name, probability, percent coverage, an
 * AnnotationProtXml and a list of PeptideProtXml. Instances sit inside ProteinGroupProtXml lists,
 * giving the nesting summary, then group, then protein, then peptide. No field is checked or
 * derived; each getter returns what the constructor or setter last stored.
 */
package com.lanteno.tasks.api.workflow.model.export.protxml;

import java.util.List;

public class ProteinProtXml {
    private String name;
    private double probability;
    private double percentCoverage;
    private AnnotationProtXml annotation;
    private List<PeptideProtXml> peptides;

    /**
     * Keeps the annotation and peptide list references as given, without copying, so the caller
     * and this object share them.
     */
    public ProteinProtXml(String name, double probability, double percentCoverage, AnnotationProtXml annotation, List<PeptideProtXml> peptides) {
        this.name = name;
        this.probability = probability;
        this.percentCoverage = percentCoverage;
        this.annotation = annotation;
        this.peptides = peptides;
    }

    /**
     * Leaves the object fields null and both doubles at 0.0 until the setters are called.
     */
    public ProteinProtXml() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getProbability() {
        return probability;
    }

    public void setProbability(double probability) {
        this.probability = probability;
    }

    public double getPercentCoverage() {
        return percentCoverage;
    }

    public void setPercentCoverage(double percentCoverage) {
        this.percentCoverage = percentCoverage;
    }

    public AnnotationProtXml getAnnotation() {
        return annotation;
    }

    public void setAnnotation(AnnotationProtXml annotation) {
        this.annotation = annotation;
    }

    public List<PeptideProtXml> getPeptides() {
        return peptides;
    }

    public void setPeptides(List<PeptideProtXml> peptides) {
        this.peptides = peptides;
    }
}
