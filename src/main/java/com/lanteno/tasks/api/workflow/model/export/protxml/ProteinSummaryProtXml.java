/*
 * Top of the nesting: a list of source file names plus a list of ProteinGroupProtXml groups, each
 * holding proteins that in turn hold peptides. Both lists are stored and returned by reference,
 * with no copying or checks.
 */
package com.lanteno.tasks.api.workflow.model.export.protxml;

import java.util.List;

public class ProteinSummaryProtXml {
    private List<String> sourceFiles;
    private List<ProteinGroupProtXml> proteinGroups;

    public ProteinSummaryProtXml(List<String> sourceFiles, List<ProteinGroupProtXml> proteinGroups) {
        this.sourceFiles = sourceFiles;
        this.proteinGroups = proteinGroups;
    }

    /**
     * Both lists stay null until set, so readers must allow for null.
     */
    public ProteinSummaryProtXml() {
    }

    public List<String> getSourceFiles() {
        return sourceFiles;
    }

    public void setSourceFiles(List<String> sourceFiles) {
        this.sourceFiles = sourceFiles;
    }

    public List<ProteinGroupProtXml> getProteinGroups() {
        return proteinGroups;
    }

    public void setProteinGroups(List<ProteinGroupProtXml> proteinGroups) {
        this.proteinGroups = proteinGroups;
    }
}
