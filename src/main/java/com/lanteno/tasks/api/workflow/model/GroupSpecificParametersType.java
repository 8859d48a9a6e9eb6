/*
 * Names three kinds of parameter group, each with a display label that
 * getGroupSpecificParametersType maps back to its constant.
 */
package com.lanteno.tasks.api.workflow.model;

public enum GroupSpecificParametersType {
    STANDARD("Standard"),
    REPORTER_ION_MS2("Reporter ion MS2"),
    REPORTER_ION_MS3("Reporter ion MS3");
    private final String label;

    GroupSpecificParametersType(String label) { this.label = label; }

    public String getLabel() {
        return label;
    }

    public static GroupSpecificParametersType getGroupSpecificParametersType(String label) {
        // A null or empty label falls back to STANDARD instead of failing.
        if (label == null || label.isEmpty())
            return GroupSpecificParametersType.STANDARD;
        GroupSpecificParametersType[] arr = GroupSpecificParametersType.values();
        for (GroupSpecificParametersType type : arr) {
            // Matching uses the label and ignores case: "reporter ion ms3" gives REPORTER_ION_MS3.
            // The constant name "REPORTER_ION_MS3" throws, because its underscores do not match
            // the spaces in the label.
            if (type.getLabel().equalsIgnoreCase(label))
                return type;
        }
        throw new IllegalArgumentException("There is no type with label: " + label);
    }
}
