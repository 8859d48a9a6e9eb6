/*
 * Task input that names a datacube reference, the sheets to keep, a sorted set of row indexes, a
 * total row count and a flag for skipping sorting. There are no setters, so each field is fixed
 * once the constructor runs, and the getters return the stored objects. Both constructors use the
 * parent's no-argument constructor, so the inherited search fields keep their defaults.
 */
package com.lanteno.tasks.api.workflow.input;

import java.util.Set;
import java.util.SortedSet;

/**
 * Task for fetching rows of analysis datacube sheets.
 */
public class ProcessAnalysisDatacubeFetchTask extends ProteinSearchTask {

    private String datacubeReference;
    private Set<String> sheetsToKeep;
    /**
     * The rows are held in a SortedSet, so iteration follows the set's comparator, or ascending
     * Long order if there is none.
     */
    private SortedSet<Long> rowIndexes;

    private int totalRows;
    private boolean ignoreSorting;

    /**
     * The sets are stored as passed, without copying, so later changes made by the caller show
     * through the getters.
     */
    public ProcessAnalysisDatacubeFetchTask(String datacubeReference,
                                            Set<String> sheetsToKeep,
                                            SortedSet<Long> rowIndexes,
                                            int totalRows,
                                            boolean ignoreSorting) {
        this.datacubeReference = datacubeReference;
        this.sheetsToKeep = sheetsToKeep;
        this.rowIndexes = rowIndexes;
        this.totalRows = totalRows;
        this.ignoreSorting = ignoreSorting;
    }

    public ProcessAnalysisDatacubeFetchTask() {
    }

    public String getDatacubeReference() {
        return datacubeReference;
    }

    public Set<String> getSheetsToKeep() {
        return sheetsToKeep;
    }

    public SortedSet<Long> getRowIndexes() {
        return rowIndexes;
    }

    public int getTotalRows() {
        return totalRows;
    }

    public boolean isIgnoreSorting() {
        return ignoreSorting;
    }
}
