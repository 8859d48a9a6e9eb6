/*
 * Base result of a workflow step, holding as public fields the input it ran on, an error message,
 * a duration and a price.
 */
package com.lanteno.tasks.api.workflow;

public abstract class WorkflowStepOutput<INPUT> {

    public INPUT input;
    public String errorMessage;
    public long duration;
    public long price;

    /**
     * Leaves errorMessage null; the four-argument constructor sets it as well.
     */
    public WorkflowStepOutput(INPUT input, long duration, long price) {
        this.input = input;
        this.duration = duration;
        this.price = price;
    }

    public WorkflowStepOutput(INPUT input, long duration, long price, String errorMessage) {
        this.input = input;
        this.duration = duration;
        this.price = price;
        this.errorMessage = errorMessage;
    }

    /**
     * Leaves input and errorMessage null and both numbers at 0.
     */
    public WorkflowStepOutput() {
    }

    @Override
    public String toString() {
        return "WorkflowStepOutput{" +
                "input=" + input +
                ", errorMessage='" + errorMessage + '\'' +
                ", duration=" + duration +
                ", price=" + price +
                '}';
    }
}
