/*
 * Workflow kinds, each with a display label and a numeric id from 1 to 8 used for lookup. toString
 * returns the label rather than the constant name.
 */
package com.lanteno.msdata.image;

public enum WorkflowType {
    UNSPECIFIED("Unspecified", 1),
    LABEL_FREE("Label Free", 2),
    /**
     * The label holds HTML markup so that components rendering HTML show E as a superscript.
     */
    MSe("<html>MS<sup>E</sup></html>", 3),
    MRM("MRM", 4),
    SHOTGUN("Shotgun", 5),
    SPECTRUM_COUNTING("Spectrum Counting", 6),
    SILAC("SILAC", 7),
    ICAT("ICAT", 8);

    private final String name;
    private final int id;

    WorkflowType(String name, int id) {
        this.name = name;
        this.id = id;
    }

    /**
     * Returns null for any id without a matching constant.
     */
    public static WorkflowType fromId(int value) {
        WorkflowType[] values = WorkflowType.values();
        for (WorkflowType workflowType : values) {
            if (workflowType.id == value) return workflowType;
        }
        return null;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }

}
