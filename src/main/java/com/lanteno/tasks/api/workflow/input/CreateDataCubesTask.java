/*
 * Abstract base for the data-cube tasks. On top of ProteinSearchTask it holds the bucket, the
 * coverage and q-value references, the file items, the search results reference and count, and the
 * fixed modifications. Subclass constructors call this constructor and then overwrite className.
 * Equality and hashing cover six of the seven fields here and leave out fixedModifications and the
 * inherited fields.
 */
package com.lanteno.tasks.api.workflow.input;

import com.google.common.base.Objects;
import com.lanteno.tasks.api.workflow.model.FixedModification;
import com.lanteno.tasks.api.workflow.model.MsFunctionFileItem;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

import java.util.Collection;
import java.util.List;

public abstract class CreateDataCubesTask extends ProteinSearchTask {
    public String targetBucket;
    public String coverageItemsRef;
    public String qValuesItemRef;
    /**
     * Declared as a Collection, so equals depends on the concrete type the caller passes: two
     * Lists compare in order, while a List and a Set never compare equal.
     */
    public Collection<MsFunctionFileItem> fileItems;
    public String searchResultsRef;
    public int searchResultsCount;
    public List<FixedModification> fixedModifications;

    public CreateDataCubesTask(long proteinSearch,
                               ProteinSearchTaskResult<? extends ProteinSearchTask> previousResult,
                               SearchParams searchParams, long workflowStepType, String uploadKeyPrefix,
                               String targetBucket,
                               String coverageItemsRef, String qValuesItemRef, Collection<MsFunctionFileItem> fileItems,
                               String searchResultsRef, int searchResultsCount, List<FixedModification> fixedModifications) {
        super(proteinSearch, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        // This name remains only if a subclass doesn't assign its own afterwards. Both subclasses
        // in this package do.
        className = CreateDataCubesTask.class.getName();
        this.targetBucket = targetBucket;
        this.coverageItemsRef = coverageItemsRef;
        this.qValuesItemRef = qValuesItemRef;
        this.fileItems = fileItems;
        this.searchResultsRef = searchResultsRef;
        this.searchResultsCount = searchResultsCount;
        this.fixedModifications = fixedModifications;
    }

    @SuppressWarnings("UnusedDeclaration")
    CreateDataCubesTask() {
        // Leaves every field null or zero and sets only className.
        className = CreateDataCubesTask.class.getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of getClass(), different subclasses are never equal, even with the same field
        // values.
        if (o == null || getClass() != o.getClass()) return false;
        CreateDataCubesTask that = (CreateDataCubesTask) o;
        // Objects.equal boxes searchResultsCount, so this compares the two int values.
        return Objects.equal(searchResultsCount, that.searchResultsCount) &&
                Objects.equal(targetBucket, that.targetBucket) &&
                Objects.equal(coverageItemsRef, that.coverageItemsRef) &&
                Objects.equal(qValuesItemRef, that.qValuesItemRef) &&
                Objects.equal(fileItems, that.fileItems) &&
                Objects.equal(searchResultsRef, that.searchResultsRef);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals in a different order. The order changes the hash
        // value but keeps it consistent with equals.
        return Objects.hashCode(targetBucket, coverageItemsRef, qValuesItemRef, fileItems,
                searchResultsRef, searchResultsCount);
    }

    @Override
    public long getWeight() {
        // Returns the parent's weight unchanged.
        return super.getWeight();
    }
}
