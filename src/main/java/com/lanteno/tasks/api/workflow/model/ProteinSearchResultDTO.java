/*
 * Mutable carrier for one peptide match against a scan: a file id, a list of protein strings, the
 * plain and modified peptide sequence, the characters before and after it, scan number and index,
 * a version string, the scores and the charge. Values go in through the full constructor, or
 * through the no-argument constructor and then the setters. They come out only through the
 * getters, and the class does no checking or conversion.
 */
package com.lanteno.tasks.api.workflow.model;

import java.util.List;

public class ProteinSearchResultDTO {
    private long fileId;
    private List<String> proteins;
    private String peptideSequence;
    private String peptideSequenceWithModifications;
    /**
     * Boxed Character rather than char, so these may be null when nothing was set; a caller that
     * unboxes them to char must check for null first.
     */
    private Character prevCharacter;
    private Character nextCharacter;
    private int scanNumber;
    private int scanIndex;
    private String version;
    private double qValue;
    private double score;
    /**
     * A byte holds -128 to 127, so any wider charge value must already fit that range before it is
     * cast and passed in.
     */
    private byte charge;
    private double xCorr;
    private double deltaCn;


    /**
     * The parameter order differs from the field order: prevCharacter and nextCharacter come after
     * charge, and xCorr and deltaCn come last, so positional callers must follow this signature.
     * The proteins list is stored as the same reference, so later changes to the caller's list
     * show through getProteins.
     */
    public ProteinSearchResultDTO(long fileId, List<String> proteins, String peptideSequence, String peptideSequenceWithModifications, int scanNumber, int scanIndex, String version, double qValue, double score, byte charge, Character prevCharacter, Character nextCharacter, double xCorr, double deltaCn) {
        this.fileId = fileId;
        this.proteins = proteins;
        this.peptideSequence = peptideSequence;
        this.peptideSequenceWithModifications = peptideSequenceWithModifications;
        this.scanNumber = scanNumber;
        this.scanIndex = scanIndex;
        this.version = version;
        this.qValue = qValue;
        this.score = score;
        this.charge = charge;
        this.prevCharacter = prevCharacter;
        this.nextCharacter = nextCharacter;
        this.xCorr = xCorr;
        this.deltaCn = deltaCn;
    }

    /**
     * Leaves every number and the charge at 0 and every object field null until a setter runs.
     */
    public ProteinSearchResultDTO() {
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public List<String> getProteins() {
        return proteins;
    }

    public void setProteins(List<String> proteins) {
        this.proteins = proteins;
    }

    public String getPeptideSequence() {
        return peptideSequence;
    }

    public void setPeptideSequence(String peptideSequence) {
        this.peptideSequence = peptideSequence;
    }

    public String getPeptideSequenceWithModifications() {
        return peptideSequenceWithModifications;
    }

    public void setPeptideSequenceWithModifications(String peptideSequenceWithModifications) {
        this.peptideSequenceWithModifications = peptideSequenceWithModifications;
    }

    public int getScanNumber() {
        return scanNumber;
    }

    public void setScanNumber(int scanNumber) {
        this.scanNumber = scanNumber;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * The lower-case q keeps the bean property name derived from this getter equal to the field
     * name qValue; the xCorr accessors follow the same pattern.
     */
    public double getqValue() {
        return qValue;
    }

    public void setqValue(double qValue) {
        this.qValue = qValue;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public byte getCharge() {
        return charge;
    }

    public void setCharge(byte charge) {
        this.charge = charge;
    }

    public Character getPrevCharacter() {
        return prevCharacter;
    }

    public void setPrevCharacter(Character prevCharacter) {
        this.prevCharacter = prevCharacter;
    }

    public Character getNextCharacter() {
        return nextCharacter;
    }

    public void setNextCharacter(Character nextCharacter) {
        this.nextCharacter = nextCharacter;
    }

    public double getxCorr() {
        return xCorr;
    }

    public void setxCorr(double xCorr) {
        this.xCorr = xCorr;
    }

    public double getDeltaCn() {
        return deltaCn;
    }

    public void setDeltaCn(double deltaCn) {
        this.deltaCn = deltaCn;
    }

    public int getScanIndex() {
        return scanIndex;
    }

    public void setScanIndex(int scanIndex) {
        this.scanIndex = scanIndex;
    }
}
