/*
 * Result of one AffinityImageProcessingTask. On success it carries a source string, string
 * references to the isotope-group, feature-table, cleaned-function, peaks and data-cube outputs,
 * and the original task index; on failure it carries only the source and an error message.
 * Duration and price go to ProteinSearchTaskResult in both cases. Results compare by
 * originalTaskIndex, so sorting a list of them puts them in ascending index order.
 */
package com.lanteno.tasks.api.workflow.output;

public class AffinityImageProcessingTaskResult extends ProteinSearchTaskResult<AffinityImageProcessingTask>
        implements Comparable<AffinityImageProcessingTaskResult> {
    public String source;
    public String isotopeGroupFileRef;
    public String featureTableFileRef;
    public String cleanedFunctionRef;
    public int originalTaskIndex;
    public String peaksFileRef;
    public String dataCubeFileRef;

    @SuppressWarnings("unused")
    public AffinityImageProcessingTaskResult() {
    }

    public AffinityImageProcessingTaskResult(AffinityImageProcessingTask input, String source,
                                             String isotopeGroupFileRef, String featureTableFileRef, String cleanedFunctionRef,
                                             String peaksFileRef, String dataCubeFileRef, int originalTaskIndex, long duration, long price) {
        super(input, duration, price);
        this.source = source;
        this.isotopeGroupFileRef = isotopeGroupFileRef;
        this.featureTableFileRef = featureTableFileRef;
        this.cleanedFunctionRef = cleanedFunctionRef;
        this.dataCubeFileRef = dataCubeFileRef;
        this.originalTaskIndex = originalTaskIndex;
        this.peaksFileRef = peaksFileRef;
    }

    /**
     * Failure form: every file reference stays null and originalTaskIndex stays 0, so a sorted
     * list places failed results with any successes that have index 0.
     */
    public AffinityImageProcessingTaskResult(AffinityImageProcessingTask input, long duration, long price,
                                             String errorMessage, String source) {
        super(input, duration, price, errorMessage);
        this.source = source;
    }

    /**
     * Integer.compare avoids the overflow that subtracting indices could cause; for indices 2 and
     * 5 it returns a negative value, so 2 sorts first.
     */
    @Override
    public int compareTo(AffinityImageProcessingTaskResult o) {
        return Integer.compare(originalTaskIndex, o.originalTaskIndex);
    }

    /**
     * Appends the parent's toString after the closing brace so inherited state follows this
     * class's fields.
     */
    @Override
    public String toString() {

        StringBuilder report = new StringBuilder("ImageProcessingTaskResult{")
                .append("source='").append(source).append('\'')
                .append(", isotopeGroupFileRef='").append(isotopeGroupFileRef).append('\'')
                .append(", featureTableFileRef='").append(featureTableFileRef).append('\'')
                .append(", cleanedFunctionRef='").append(cleanedFunctionRef).append('\'')
                .append(", originalTaskIndex=").append(originalTaskIndex)
                .append(", peaksFileRef='").append(peaksFileRef).append('\'')
                .append(", dataCubeFileRef='").append(dataCubeFileRef).append('\'')
                .append("} ").append(super.toString());
        return report.toString();
    }
}
