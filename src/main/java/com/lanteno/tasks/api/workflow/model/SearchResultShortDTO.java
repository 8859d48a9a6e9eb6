/*
 * Public-field summary of one search result: ids for the result, file, peptide and aggregated
 * protein, the scan number and index, charge, q-value, score, a PeptideWithModifications object
 * and a list of FixedModification objects. It is filled by the full constructor or by direct field
 * writes, and its toString lists every field for logging.
 */
package com.lanteno.tasks.api.workflow.model;

import com.google.common.base.MoreObjects;

import java.util.List;

public class SearchResultShortDTO {
    public long id;
    public long fileId;
    public int scanNumber;
    public int scanIndex;
    public long peptideId;
    public long aggregatedProteinId;
    public byte charge;
    public double qValue;
    public PeptideWithModifications peptideWithModifications;
    public List<FixedModification> fixedModifications;
    public double score;

    public SearchResultShortDTO() {
    }

    /**
     * Stores the peptideWithModifications object and the fixedModifications list as the caller's
     * own references, so later changes to them are visible here.
     */
    public SearchResultShortDTO(long id,
                                long fileId,
                                int scanNumber,
                                int scanIndex,
                                long peptideId,
                                long aggregatedProteinId,
                                byte charge,
                                double qValue,
                                PeptideWithModifications peptideWithModifications, List<FixedModification> fixedModifications, double score) {
        this.id = id;
        this.fileId = fileId;
        this.scanNumber = scanNumber;
        this.scanIndex = scanIndex;
        this.peptideId = peptideId;
        this.aggregatedProteinId = aggregatedProteinId;
        this.charge = charge;
        this.qValue = qValue;
        this.peptideWithModifications = peptideWithModifications;
        this.fixedModifications = fixedModifications;
        this.score = score;
    }

    @Override
    public String toString() {
        // Guava's helper prints the fields in the order they are added, for example
        // SearchResultShortDTO{id=7, fileId=2, ..., score=0.5}, and shows null references as null.
        return MoreObjects.toStringHelper(this)
                          .add("id", id)
                          .add("fileId", fileId)
                          .add("scanNumber", scanNumber)
                          .add("scanIndex", scanIndex)
                          .add("peptideId", peptideId)
                          .add("aggregatedProteinId", aggregatedProteinId)
                          .add("charge", charge)
                          .add("qValue", qValue)
                          .add("peptideWithModifications", peptideWithModifications)
                          .add("fixedModifications", fixedModifications)
                          .add("score", score)
                          .toString();
    }
}
