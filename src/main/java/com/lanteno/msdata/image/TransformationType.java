/*
 * Transformation applied to stored values, identified by an int code for persistence.
 */
package com.lanteno.msdata.image;

public enum TransformationType {
    NO_TRANSFORMATION(0),
    MULTIPLICATION_E5(1);

    private final int value;

    TransformationType(int value) {
        this.value = value;
    }

    /**
     * Returns null when no constant has the given code, so an unknown stored code yields no
     * transformation type.
     */
    public static TransformationType fromInt(int value) {
        TransformationType[] values = TransformationType.values();
        for (TransformationType msImageType : values) {
            if (msImageType.value == value) return msImageType;
        }
        return null;
    }

    public int intValue() {
        return value;
    }
}
