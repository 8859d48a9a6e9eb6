/*
 * Describes a merge of isotope groups limited by startMz and endMz, over a list of matched MS2
 * file references written to a target bucket, optionally with an alignment result reference. The
 * two public constructors differ only in whether they take that reference. equals compares the
 * bounds, bucket, alignment reference and content. hashCode uses all of these but the alignment
 * reference. proteinSearch and other inherited fields take part in neither.
 */
package com.lanteno.tasks.api.workflow.input;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.model.MatchedMS2FileRefItem;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

import java.util.List;

public class MergeIsotopeGroupsByMzRangeTask extends ProteinSearchTask {

    public String targetBucket;
    public List<MatchedMS2FileRefItem> contentToMerge;
    public CloudStorageItemReference alignmentResultRef;
    public int startMz;
    public int endMz;

    public MergeIsotopeGroupsByMzRangeTask(long proteinSearch, List<MatchedMS2FileRefItem> contentToMerge, CloudStorageItemReference alignmentFileRef,
                                           String targetBucket, int startMz, int endMz, ProteinSearchTaskResult previousResult, SearchParams searchParams, long workflowStepType, String uploadKeyPrefix) {
        super(proteinSearch, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        this.className = MergeIsotopeGroupsByMzRangeTask.class.getName();
        this.contentToMerge = contentToMerge;
        this.alignmentResultRef = alignmentFileRef;
        this.targetBucket = targetBucket;
        this.startMz = startMz;
        this.endMz = endMz;
    }

    /**
     * Without an alignment argument, alignmentResultRef stays null. Such a task equals only tasks
     * whose reference is also null.
     */
    public MergeIsotopeGroupsByMzRangeTask(long proteinSearch, List<MatchedMS2FileRefItem> contentToMerge,
                                           String targetBucket, int startMz, int endMz, ProteinSearchTaskResult previousResult, SearchParams searchParams, long workflowStepType, String uploadKeyPrefix) {
        super(proteinSearch, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        this.className = MergeIsotopeGroupsByMzRangeTask.class.getName();
        this.contentToMerge = contentToMerge;
        this.targetBucket = targetBucket;
        this.startMz = startMz;
        this.endMz = endMz;
    }

    MergeIsotopeGroupsByMzRangeTask() {
        this.className = MergeIsotopeGroupsByMzRangeTask.class.getName();

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MergeIsotopeGroupsByMzRangeTask that = (MergeIsotopeGroupsByMzRangeTask) o;
        // Guava Objects.equal boxes the int bounds and compares them by value, and treats two null
        // bucket, reference or content values as equal. A task for startMz 400 to endMz 600
        // differs from one for 400 to 700.
        return Objects.equal(startMz, that.startMz) &&
                Objects.equal(endMz, that.endMz) &&
                Objects.equal(targetBucket, that.targetBucket) &&
                Objects.equal(alignmentResultRef, that.alignmentResultRef) &&
                Objects.equal(contentToMerge, that.contentToMerge);
    }

    @Override
    public int hashCode() {
        // Leaving alignmentResultRef out keeps the hash contract, because equal tasks still agree
        // on the four hashed fields. Tasks that differ only in that reference share a hash, and
        // equals tells them apart.
        return Objects.hashCode(targetBucket, contentToMerge, startMz, endMz);
    }

    @Override
    public String toString() {
        // proteinSearch is printed even though equals ignores it, so two equal tasks can print
        // differently.
        return MoreObjects.toStringHelper(this)
                .add("proteinSearch", proteinSearch)
                .add("targetBucket", targetBucket)
                .add("contentToMerge", contentToMerge)
                .add("alignmentResultRef", alignmentResultRef)
                .add("startMz", startMz)
                .add("endMz", endMz)
                .toString();
    }
    
    
}
