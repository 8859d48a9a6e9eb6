/*
 * Shared base for the protein search task inputs. It holds the proteinSearch value, the previous
 * step's result, the search params, a workflow step type and an upload key prefix. className
 * starts as this class's name, and subclasses overwrite it with their own.
 */
package com.lanteno.tasks.api.workflow.input;

import com.lanteno.tasks.api.workflow.WorkflowStepInput;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

public class ProteinSearchTask extends WorkflowStepInput {

    public long proteinSearch;
    public ProteinSearchTaskResult<? extends ProteinSearchTask> previousResult;
    public SearchParams searchParams;
    /**
     * This initializer runs before any subclass constructor body, so a subclass that assigns
     * className after super(...) always ends up with its own value.
     */
    public String className = ProteinSearchTask.class.getName();
    public long workflowStepType;
    public String uploadKeyPrefix;

    public ProteinSearchTask(long proteinSearch,
            ProteinSearchTaskResult<? extends ProteinSearchTask> previousResult,
            SearchParams searchParams, long workflowStepType, String uploadKeyPrefix) {
        this.proteinSearch = proteinSearch;
        this.previousResult = previousResult;
        this.searchParams = searchParams;
        this.workflowStepType = workflowStepType;
        this.uploadKeyPrefix = uploadKeyPrefix;
    }

    /**
     * The no-argument constructor leaves every field at its default except className, which still
     * gets this class's name.
     */
    public ProteinSearchTask() {}
}
