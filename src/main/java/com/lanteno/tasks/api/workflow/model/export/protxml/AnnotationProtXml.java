/*
 * Mutable holder for one protein's description text, used as the annotation of a ProteinProtXml;
 * the no-argument constructor leaves the description null until the setter runs.
 */
package com.lanteno.tasks.api.workflow.model.export.protxml;

public class AnnotationProtXml {
    private String proteinDescription;

    public AnnotationProtXml(String proteinDescription) {
        this.proteinDescription = proteinDescription;
    }

    public AnnotationProtXml() {
    }

    public String getProteinDescription() {
        return proteinDescription;
    }

    public void setProteinDescription(String proteinDescription) {
        this.proteinDescription = proteinDescription;
    }
}
