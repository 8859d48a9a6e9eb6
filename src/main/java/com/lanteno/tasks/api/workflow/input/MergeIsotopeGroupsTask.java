/*
 * Describes a merge of isotope groups over a list of matched MS2 file references, with output
 * going to a target bucket. Both constructors set className to this class's name. Identity rests
 * on targetBucket and contentToMerge only, compared and hashed null-safely with Guava's Objects
 * helpers.
 */
package com.lanteno.tasks.api.workflow.input;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.lanteno.tasks.api.workflow.model.MatchedMS2FileRefItem;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

import java.util.List;

public class MergeIsotopeGroupsTask extends ProteinSearchTask {

    public String targetBucket;
    public List<MatchedMS2FileRefItem> contentToMerge;

    public MergeIsotopeGroupsTask(long proteinSearch, List<MatchedMS2FileRefItem> contentToMerge, String targetBucket, ProteinSearchTaskResult previousResult, SearchParams searchParams, long workflowStepType, String uploadKeyPrefix) {
        super(proteinSearch, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        this.className = MergeIsotopeGroupsTask.class.getName();
        this.contentToMerge = contentToMerge;
        this.targetBucket = targetBucket;
    }

    MergeIsotopeGroupsTask() {
        this.className = MergeIsotopeGroupsTask.class.getName();

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass keeps subclasses from ever equalling this class. proteinSearch and
        // searchParams are not compared, so tasks from different searches with the same bucket and
        // content are equal.
        if (o == null || getClass() != o.getClass()) return false;

        MergeIsotopeGroupsTask that = (MergeIsotopeGroupsTask) o;
        return Objects.equal(targetBucket, that.targetBucket) &&
                Objects.equal(contentToMerge, that.contentToMerge);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal tasks always share a hash. Null
        // fields hash without throwing.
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
