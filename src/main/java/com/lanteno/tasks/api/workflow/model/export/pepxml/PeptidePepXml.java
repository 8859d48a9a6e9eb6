/*
 * Holds a peptide sequence string together with the single characters before and after it, as
 * boxed Characters that may be null, set through the three-argument constructor or the setters.
 */
package com.lanteno.tasks.api.workflow.model.export.pepxml;

public class PeptidePepXml {
    private String peptideSequence;
    private Character preResidue;
    private Character postResidue;

    /**
     * Arguments follow the order sequence, pre, post; both Characters have the same type, so
     * swapping them still compiles.
     */
    public PeptidePepXml(String peptideSequence, Character preResidue, Character postResidue) {
        this.peptideSequence = peptideSequence;
        this.preResidue = preResidue;
        this.postResidue = postResidue;
    }

    public PeptidePepXml() {
    }

    public String getPeptideSequence() {
        return peptideSequence;
    }

    public void setPeptideSequence(String peptideSequence) {
        this.peptideSequence = peptideSequence;
    }

    public Character getPreResidue() {
        return preResidue;
    }

    public void setPreResidue(Character preResidue) {
        this.preResidue = preResidue;
    }

    public Character getPostResidue() {
        return postResidue;
    }

    public void setPostResidue(Character postResidue) {
        this.postResidue = postResidue;
    }

}
