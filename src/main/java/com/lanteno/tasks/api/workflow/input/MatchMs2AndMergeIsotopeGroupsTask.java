/*
 * Carries the inputs for a step that merges isotope groups across a list of matched MS2 file
 * references, along with a target bucket and a list of segment file references. The constructor
 * stores its originFiles argument as contentToMerge. Both equality and getWeight rest on
 * contentToMerge alone, so that list must be set before either is called.
 */
package com.lanteno.tasks.api.workflow.input;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.model.MatchedMS2FileRefItem;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

import java.util.List;

public class MatchMs2AndMergeIsotopeGroupsTask extends ProteinSearchTask {

    public List<MatchedMS2FileRefItem> contentToMerge;
    public String targetBucket;
    public List<CloudStorageItemReference> segmentFilesRefList;

    /**
     * The originFiles list becomes contentToMerge, and both lists are stored as given.
     */
    public MatchMs2AndMergeIsotopeGroupsTask(long proteinSearch, String targetBucket, List<MatchedMS2FileRefItem> originFiles,
                                             List<CloudStorageItemReference> segmentFilesRefList, ProteinSearchTaskResult previousResult,
                                             SearchParams searchParams, long workflowStepType, String uploadKeyPrefix) {
        super(proteinSearch, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        this.className = MatchMs2AndMergeIsotopeGroupsTask.class.getName();
        this.contentToMerge = originFiles;
        this.targetBucket = targetBucket;
        this.segmentFilesRefList = segmentFilesRefList;
    }

    MatchMs2AndMergeIsotopeGroupsTask() {
        this.className = MatchMs2AndMergeIsotopeGroupsTask.class.getName();

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MatchMs2AndMergeIsotopeGroupsTask)) return false;

        MatchMs2AndMergeIsotopeGroupsTask that = (MatchMs2AndMergeIsotopeGroupsTask) o;

        // Only contentToMerge is compared; targetBucket, segmentFilesRefList and inherited fields
        // play no part. A null contentToMerge on this side throws NullPointerException instead of
        // returning false.
        if (!contentToMerge.equals(that.contentToMerge)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int hashcode = contentToMerge.hashCode();
        int result = hashcode ^ (hashcode >>> 32);
        return result;
    }

    @Override
    public String toString() {
        // segmentFilesRefList and the inherited fields are not printed, only the merge content and
        // the bucket.
        return "MatchMs2AndMergeIsotopeGroupsTask{" +
                ", contentToMerge=" + contentToMerge +
                ", targetBucket=" + targetBucket +
                '}';
    }

    @Override
    public long getWeight() {
        // One unit of weight per matched file reference: a list of five entries gives 5.
        return contentToMerge.size();
    }
}
