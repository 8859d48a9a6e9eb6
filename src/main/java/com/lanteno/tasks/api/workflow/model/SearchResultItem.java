/*
 * Public-field record of one search hit: scan number, charge, float score, peptide sequence and
 * the ids of the peptide, the protein, the search result and the file.
 */
package com.lanteno.tasks.api.workflow.model;

public class SearchResultItem {
    public int scanNumber;
    public long peptideId;
    public long aProteinId;
    public long searchResultId;
    public String peptideSequence;
    public long fileId;
    public byte charge;
    public float score;

    public SearchResultItem() {
    }

    /**
     * Arguments come in a different order from the field declarations, with fileId first and
     * charge last, so positional callers must follow this signature.
     */
    public SearchResultItem(long fileId, long aProteinId, long peptideId, String peptideSequence, long searchResultId, int scanNumber, float score, byte charge) {
        this.fileId = fileId;
        this.scanNumber = scanNumber;
        this.peptideId = peptideId;
        this.peptideSequence = peptideSequence;
        this.aProteinId = aProteinId;
        this.score = score;
        this.searchResultId = searchResultId;
        this.charge = charge;
    }
}
