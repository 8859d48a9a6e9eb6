/*
 * Holds one search result: the scan as an MS2ScanPepXml, a PeptidePepXml, a list of ProteinPepXml,
 * and also the charge, id, q-value, posterior error probability, an optional discriminant score
 * and the calculated and observed masses. SearchRunPepXml keeps a list of these objects under a
 * file name, so together they form a tree that callers build and then read back through the
 * getters.
 */
package com.lanteno.tasks.api.workflow.model.export.pepxml;

import java.util.List;

public class SearchResultPepXml {
    private double qvalue;
    private double posteriorErrorProbability;
    /**
     * Boxed so it can be null when there is no discriminant score; the other numeric fields are
     * primitives and read 0.0 or 0 when unset.
     */
    private Double discriminantScore;
    private MS2ScanPepXml scan;
    private byte charge;
    private long id;
    private double calculatedMass;
    private double observedMass;
    private PeptidePepXml peptide;
    private List<ProteinPepXml> proteins;

    /**
     * The nested scan, peptide and proteins are kept as the caller's references, so changing those
     * objects afterwards changes this result too.
     */
    public SearchResultPepXml(double qvalue, double posteriorErrorProbability, Double discriminantScore, MS2ScanPepXml scan, byte charge, long id, double calculatedMass, double observedMass, PeptidePepXml peptide, List<ProteinPepXml> proteins) {
        this.qvalue = qvalue;
        this.posteriorErrorProbability = posteriorErrorProbability;
        this.discriminantScore = discriminantScore;
        this.scan = scan;
        this.charge = charge;
        this.id = id;
        this.calculatedMass = calculatedMass;
        this.observedMass = observedMass;
        this.peptide = peptide;
        this.proteins = proteins;
    }

    public SearchResultPepXml() {
    }

    /**
     * The accessor pair is getQvalue and setQvalue, matching the lower-case field qvalue, unlike
     * the getqValue accessor that ProteinSearchResultDTO has for its qValue.
     */
    public double getQvalue() {
        return qvalue;
    }

    public void setQvalue(double qvalue) {
        this.qvalue = qvalue;
    }

    public double getPosteriorErrorProbability() {
        return posteriorErrorProbability;
    }

    public void setPosteriorErrorProbability(double posteriorErrorProbability) {
        this.posteriorErrorProbability = posteriorErrorProbability;
    }

    public Double getDiscriminantScore() {
        return discriminantScore;
    }

    public void setDiscriminantScore(Double discriminantScore) {
        this.discriminantScore = discriminantScore;
    }

    public MS2ScanPepXml getScan() {
        return scan;
    }

    public void setScan(MS2ScanPepXml scan) {
        this.scan = scan;
    }

    public byte getCharge() {
        return charge;
    }

    public void setCharge(byte charge) {
        this.charge = charge;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public double getCalculatedMass() {
        return calculatedMass;
    }

    public void setCalculatedMass(double calculatedMass) {
        this.calculatedMass = calculatedMass;
    }

    public double getObservedMass() {
        return observedMass;
    }

    public void setObservedMass(double observedMass) {
        this.observedMass = observedMass;
    }

    public PeptidePepXml getPeptide() {
        return peptide;
    }

    public void setPeptide(PeptidePepXml peptide) {
        this.peptide = peptide;
    }

    public List<ProteinPepXml> getProteins() {
        return proteins;
    }

    public void setProteins(List<ProteinPepXml> proteins) {
        this.proteins = proteins;
    }
}
