/*
 * Result of a CreateExportFilesTask holding string references to the generated pepXML and protXML
 * files on success, or an error message on failure with both references null. Duration and price
 * go to ProteinSearchTaskResult either way.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.tasks.api.workflow.input.CreateExportFilesTask;

public class CreateExportFilesTaskResult extends ProteinSearchTaskResult<CreateExportFilesTask> {
    public String pepXmlRef;
    public String protXmlRef;

    public CreateExportFilesTaskResult(CreateExportFilesTask task, long duration, long price, String errorMessage) {
        super(task, duration, price, errorMessage);
    }

    public CreateExportFilesTaskResult() {
    }

    public CreateExportFilesTaskResult(CreateExportFilesTask task, String pepXmlRef, String protXmlRef, long duration, long price) {
        super(task, duration, price);
        this.pepXmlRef = pepXmlRef;
        this.protXmlRef = protXmlRef;
    }

    /**
     * Prints the task, both references, duration and price from the inherited fields; unlike the
     * other results it does not append the parent's toString.
     */
    @Override public String toString() {
        return "CreateExportFilesTaskResult{" +
                ", task='" + input + '\'' +
                ", pepXmlRef='" + pepXmlRef + '\'' +
                ", protXmlRef='" + protXmlRef + '\'' +
                ", duration='" + duration + '\'' +
                ", price='" + price + '\'' +
                '}';
    }
}
