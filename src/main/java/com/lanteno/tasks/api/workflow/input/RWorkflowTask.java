/*
 * Carries a list of MsFunctionFileItem files and a target bucket name, together with the search
 * arguments passed to ProteinSearchTask. Equality, hashing and toString look only at these two
 * fields, so two tasks that differ only in superclass state compare equal.
 */
package com.lanteno.tasks.api.workflow.input;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.lanteno.tasks.api.workflow.model.MsFunctionFileItem;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

import java.util.List;

public class RWorkflowTask extends ProteinSearchTask {

    public List<MsFunctionFileItem> files;
    public String targetAmazonBucket;

    /**
     * Sets only className; files and targetAmazonBucket stay null.
     */
    RWorkflowTask() {
        className = RWorkflowTask.class.getName();
    }

    public RWorkflowTask(long proteinSearch, List<MsFunctionFileItem> files, String targetAmazonBucket, ProteinSearchTaskResult previousResult, SearchParams searchParams, long workflowStepType, String uploadKeyPrefix) {
        super(proteinSearch, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        className = RWorkflowTask.class.getName();
        this.files = files;
        this.targetAmazonBucket = targetAmazonBucket;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass never equals an RWorkflowTask,
        // which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        RWorkflowTask that = (RWorkflowTask) o;
        return Objects.equal(files, that.files) &&
                Objects.equal(targetAmazonBucket, that.targetAmazonBucket);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal tasks get equal hashes.
        return Objects.hashCode(files, targetAmazonBucket);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("files", files)
                .add("targetAmazonBucket", targetAmazonBucket)
                .toString();
    }

    @Override
    public long getWeight() {
        // Returns the superclass weight unchanged.
        return super.getWeight();
    }
}
