/*
 * Groups a file name with a list of SearchResultPepXml entries; the list is stored as the caller's
 * reference, and both fields are null after the no-argument constructor.
 */
package com.lanteno.tasks.api.workflow.model.export.pepxml;

import java.util.List;

public class SearchRunPepXml {
    private String fileName;
    private List<SearchResultPepXml> results;

    public SearchRunPepXml(String fileName, List<SearchResultPepXml> results) {
        this.fileName = fileName;
        this.results = results;
    }

    public SearchRunPepXml() {
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public List<SearchResultPepXml> getResults() {
        return results;
    }

    public void setResults(List<SearchResultPepXml> results) {
        this.results = results;
    }
}
