/*
 * Carries the input for a per-file matching step: one IgMergeReadyFile and a target bucket, with
 * the rest of the search context kept by ProteinSearchTask. The file item alone decides identity.
 * Two tasks for the same file therefore count as the same task for equality.
 */
package com.lanteno.tasks.api.workflow.input;

import com.lanteno.tasks.api.workflow.model.IgMergeReadyFile;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

public class MatchMsContentPerFileTask extends ProteinSearchTask {

    public String targetBucket;
    public IgMergeReadyFile fileToMatchItem;

    /**
     * Despite its name, the originFiles argument is a single item, and it is stored as
     * fileToMatchItem.
     */
    public MatchMsContentPerFileTask(long proteinSearch, String targetBucket, IgMergeReadyFile originFiles,
                                     ProteinSearchTaskResult previousResult, SearchParams searchParams, long workflowStepType, String uploadKeyPrefix) {
        super(proteinSearch, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        this.className = MatchMsContentPerFileTask.class.getName();
        this.fileToMatchItem = originFiles;
        this.targetBucket = targetBucket;
    }

    MatchMsContentPerFileTask() {
        this.className = MatchMsContentPerFileTask.class.getName();

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MatchMsContentPerFileTask)) return false;

        MatchMsContentPerFileTask that = (MatchMsContentPerFileTask) o;

        // fileToMatchItem is the only field compared. If it is null on this side, the call throws
        // NullPointerException rather than returning false.
        if (!fileToMatchItem.equals(that.fileToMatchItem)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Only fileToMatchItem takes part, as in equals, so tasks that are equal get the same hash
        // whatever their buckets. A null fileToMatchItem throws.
        return fileToMatchItem.hashCode();
    }

    @Override
    public String toString() {
        // The ", " right after the opening brace is part of the literal output.
        return "MatchMsContentPerFileTask{" +
                ", fileToMatchItem=" + fileToMatchItem +
                ", targetBucket=" + targetBucket +
                '}';
    }
}
