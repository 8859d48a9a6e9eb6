/*
 * Carries the inputs for a protein-search workflow step that merges a list of matched MS2 file
 * references into a target bucket, on top of the common fields passed to the ProteinSearchTask
 * constructor. Equality and hashing look only at the bucket and the list, while toString also
 * shows proteinSearch.
 */
package com.lanteno.tasks.api.workflow.input;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.lanteno.tasks.api.workflow.model.MatchedMS2FileRefItem;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

import java.util.List;

public class AlignFilesTask extends ProteinSearchTask {
    public String targetBucket;
    public List<MatchedMS2FileRefItem> contentToMerge;

    public AlignFilesTask(long proteinSearch, List<MatchedMS2FileRefItem> contentToMerge, String targetBucket,
                          ProteinSearchTaskResult previousResult, SearchParams searchParams,
                          long workflowStepType, String uploadKeyPrefix) {
        super(proteinSearch, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        // Runs after super(...), so this value replaces anything the parent constructor stored in
        // className.
        className = AlignFilesTask.class.getName();
        this.contentToMerge = contentToMerge;
        this.targetBucket = targetBucket;
    }

    @SuppressWarnings("UnusedDeclaration")
    AlignFilesTask() {
        className = AlignFilesTask.class.getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass() rather than instanceof, so a subclass instance never equals an
        // AlignFilesTask, even with the same fields.
        if (o == null || getClass() != o.getClass()) return false;
        AlignFilesTask that = (AlignFilesTask) o;
        // The lists compare element by element, in order. proteinSearch, previousResult and the
        // other inherited fields take no part, so two tasks for different searches with the same
        // bucket and content are equal.
        return Objects.equal(targetBucket, that.targetBucket) &&
                Objects.equal(contentToMerge, that.contentToMerge);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal objects get equal hashes.
        return Objects.hashCode(targetBucket, contentToMerge);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("proteinSearch", proteinSearch)
                .add("targetBucket", targetBucket)
                .add("contentToMerge", contentToMerge)
                .toString();
    }
}
