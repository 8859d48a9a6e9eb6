/*
 * Result of a per-file MS content matching task that holds one MatchedMS2FileRefItem. Task,
 * duration and price are kept by the superclass. The message constructor leaves fileItem null, and
 * the four-argument constructor sets it.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.tasks.api.workflow.input.MatchMsContentPerFileTask;
import com.lanteno.tasks.api.workflow.model.MatchedMS2FileRefItem;

public class MatchMsContentPerFileTaskResult extends ProteinSearchTaskResult<MatchMsContentPerFileTask> {

    public MatchedMS2FileRefItem fileItem;

    /**
     * Message form, which sets no fileItem.
     */
    public MatchMsContentPerFileTaskResult(MatchMsContentPerFileTask task, long duration, long price, String message) {
        super(task, duration, price, message);
    }

    public MatchMsContentPerFileTaskResult() {
    }

    /**
     * Success form, where the item comes second, between the task and the numbers.
     */
    public MatchMsContentPerFileTaskResult(MatchMsContentPerFileTask proteinSearchTask,
                                           MatchedMS2FileRefItem fileItem,
                                           long duration, long price) {
        super(proteinSearchTask, duration, price);
        this.fileItem = fileItem;
    }

    @Override
    public String toString() {
        return "MatchMsContentPerFileTaskResult{" +
            "fileItem=" + fileItem +
            "} " + super.toString();
    }
}
