/*
 * Wraps one protein accession string; the no-argument constructor leaves it null until
 * setAccession is called.
 */
package com.lanteno.tasks.api.workflow.model.export.pepxml;

public class ProteinPepXml {
    private String accession;

    public ProteinPepXml(String accession) {
        this.accession = accession;
    }

    public ProteinPepXml() {
    }

    public String getAccession() {
        return accession;
    }

    public void setAccession(String accession) {
        this.accession = accession;
    }
}
