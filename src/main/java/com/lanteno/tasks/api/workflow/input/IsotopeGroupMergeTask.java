/*
 * Holds the inputs for one isotope group merge step of a protein search, on top of what
 * ProteinSearchTask keeps: a set of file items, a target bucket, a search results reference, a
 * blibFileRef and the pecanWorkflow flag. Both constructors set className to this class's name, so
 * the task records its concrete type whichever one is used. Equality and hashing look only at
 * proteinSearch, searchParams and targetBucket. getWeight reports the number of files.
 */
package com.lanteno.tasks.api.workflow.input;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.model.MsFunctionFileItem;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

import java.util.Set;

public class IsotopeGroupMergeTask extends ProteinSearchTask {

    public Set<MsFunctionFileItem> files;
    public String searchResultsRef;
    public String targetBucket;
    public CloudStorageItemReference blibFileRef;
    public boolean pecanWorkflow;

    public IsotopeGroupMergeTask(long proteinSearch, String targetBucket, Set<MsFunctionFileItem> files, String searchResultsRef, CloudStorageItemReference blibFileRef, boolean pecanWorkflow, ProteinSearchTaskResult previousResult, SearchParams searchParams, long workflowStepType, String uploadKeyPrefix) {
        super(proteinSearch, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        this.className = IsotopeGroupMergeTask.class.getName();
        this.targetBucket = targetBucket;
        this.files = files;
        this.searchParams = searchParams;
        this.searchResultsRef = searchResultsRef;
        this.blibFileRef = blibFileRef;
        this.pecanWorkflow = pecanWorkflow;
    }

    /**
     * The package-private no-argument constructor leaves every field but className unset. Code in
     * this package then has to fill the public fields itself.
     */
    IsotopeGroupMergeTask() {
        this.className = IsotopeGroupMergeTask.class.getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IsotopeGroupMergeTask)) return false;

        IsotopeGroupMergeTask that = (IsotopeGroupMergeTask) o;

        // Two tasks with the same proteinSearch, searchParams and targetBucket are equal even when
        // their files, searchResultsRef, blibFileRef or pecanWorkflow differ.
        if (proteinSearch != that.proteinSearch) return false;
        if (searchParams != null ? !searchParams.equals(that.searchParams) : that.searchParams != null) return false;
        if (targetBucket != null ? !targetBucket.equals(that.targetBucket) : that.targetBucket != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit proteinSearch into an int by XORing its high and low halves, then mixes
        // in targetBucket and searchParams with factor 31. These are the same fields equals
        // compares, so equal tasks hash alike.
        int result = (int) (proteinSearch ^ (proteinSearch >>> 32));
        result = 31 * result + (targetBucket != null ? targetBucket.hashCode() : 0);
        result = 31 * result + (searchParams != null ? searchParams.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "IsotopeGroupMergeTask{" +
                "proteinSearch=" + proteinSearch +
                ", files=" + files +
                ", targetBucket='" + targetBucket + '\'' +
                ", searchParams=" + searchParams +
                ", searchResults=" + searchResultsRef +
                ", blibFileRef=" + blibFileRef +
                ", pecanWorkflow=" + pecanWorkflow +
                '}';
    }

    @Override
    public long getWeight() {
        // Weight is the file count: a set of three files gives 3. A null files set throws
        // NullPointerException.
        return files.size();
    }
}
