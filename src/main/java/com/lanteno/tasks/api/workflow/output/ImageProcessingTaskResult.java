/*
 * Carries the result of one image-processing task: references to the files it wrote, its source,
 * and its place in the original task order, with task, duration and price passed to the
 * superclass. Results sort by originalTaskIndex, so a list of them can be put back into task
 * order. toString prints this class's fields first and then the superclass text.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.tasks.api.workflow.input.ImageProcessingTask;

public class ImageProcessingTaskResult extends ProteinSearchTaskResult<ImageProcessingTask> implements Comparable<ImageProcessingTaskResult>{
    public String source;
    public String isotopeGroupFileRef;
    public String featureTableFileRef;
    public String cleanedFunctionRef;
    /**
     * Position of the task in its original sequence, and the only key compareTo uses.
     */
    public int originalTaskIndex;
    public String peaksFileRef;

    public ImageProcessingTaskResult() {
    }

    /**
     * Success form, which forwards task, duration and price to the superclass and stores every
     * file reference.
     */
    public ImageProcessingTaskResult(ImageProcessingTask task, String source, String isotopeGroupFileRef, String featureTableFileRef,
                                     String cleanedFunctionRef, String peaksFileRef, int originalTaskIndex, long duration, long price) {
        super(task, duration, price);
        this.source = source;
        this.isotopeGroupFileRef = isotopeGroupFileRef;
        this.featureTableFileRef = featureTableFileRef;
        this.cleanedFunctionRef = cleanedFunctionRef;
        this.originalTaskIndex = originalTaskIndex;
        this.peaksFileRef = peaksFileRef;
    }

    /**
     * Message form, which keeps source but leaves every file reference null and originalTaskIndex
     * at 0. Such results therefore sort as index 0.
     */
    public ImageProcessingTaskResult(ImageProcessingTask task, long duration, long price, String message, String source) {
        super(task, duration, price, message);
        this.source = source;
    }

    @Override
    public int compareTo(ImageProcessingTaskResult o) {
        return Integer.compare(originalTaskIndex, o.originalTaskIndex);
    }

    @Override
    public String toString() {
        return "ImageProcessingTaskResult{" +
            "source='" + source + '\'' +
            ", isotopeGroupFileRef='" + isotopeGroupFileRef + '\'' +
            ", featureTableFileRef='" + featureTableFileRef + '\'' +
            ", cleanedFunctionRef='" + cleanedFunctionRef + '\'' +
            ", originalTaskIndex=" + originalTaskIndex +
                ", peaksFileRef='" + peaksFileRef + '\'' +
            "} " + super.toString();
    }
}
