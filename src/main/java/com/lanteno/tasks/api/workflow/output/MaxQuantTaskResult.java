/*
 * Result of a task that stores its outputs as four plain string references, unlike the cloud
 * references used by most other results here. Task, duration and price always go to the
 * superclass. The constructors differ in whether they set the references and whether they pass a
 * message. No toString is defined, so the inherited one is used.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.tasks.api.workflow.input.MaxQuantTask;

public class MaxQuantTaskResult extends ProteinSearchTaskResult<MaxQuantTask> {

    public String maxQuantTxtReference;
    public String maxQuantProcReferene;
    public String maxQuantmqParFileReference;
    public String maxQuantmodificationsFileReference;


    public MaxQuantTaskResult() {
    }

    /**
     * Success form, which sets all four strings and passes no message.
     */
    public MaxQuantTaskResult(MaxQuantTask maxQuantTask, long duration, long price,
                              String maxQuantTxtReference, String maxQuantProcReferene, String maxQuantmqParFileReference, String maxQuantmodificationsFileReference) {
        super(maxQuantTask,duration,price);
        this.maxQuantTxtReference = maxQuantTxtReference;
        this.maxQuantProcReferene = maxQuantProcReferene;
        this.maxQuantmqParFileReference = maxQuantmqParFileReference;
        this.maxQuantmodificationsFileReference = maxQuantmodificationsFileReference;
    }

    /**
     * Sets all four references and also passes a message. A message therefore does not mean the
     * references are null.
     */
    public MaxQuantTaskResult(MaxQuantTask maxQuantTask, long duration, long price,
                              String maxQuantTxtReference, String maxQuantProcReferene, String maxQuantmqParFileReference, String maxQuantmodificationsFileReference,
                              String errorMessage) {
        super(maxQuantTask,duration,price,errorMessage);
        this.maxQuantTxtReference = maxQuantTxtReference;
        this.maxQuantProcReferene = maxQuantProcReferene;
        this.maxQuantmqParFileReference = maxQuantmqParFileReference;
        this.maxQuantmodificationsFileReference = maxQuantmodificationsFileReference;
    }

    /**
     * Bare form, in which every reference stays null and no message is passed.
     */
    public MaxQuantTaskResult(MaxQuantTask task, long duration, long price){
        super(task, duration, price);
    }

    /**
     * Message-only form, in which every reference stays null.
     */
    public MaxQuantTaskResult(MaxQuantTask task, long duration, long price, String errorMessage){
        super(task, duration, price,errorMessage);
    }
    
}
