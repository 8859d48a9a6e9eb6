/*
 * Maps each image element type to a fixed int code and back; fromInt returns null for any code
 * other than 1, 2 or 3.
 */
package com.lanteno.msdata.image;

public enum MSImageType {
    FLOAT_IMAGE(1),
    SHORT_IMAGE(2),
    INT_IMAGE(3);

    private final int value;

    private MSImageType(int value) {
        this.value = value;
    }

    static public MSImageType fromInt(int value) {
        for (MSImageType msImageType : MSImageType.values()) {
            if (msImageType.value == value) {
                return msImageType;
            }
        }
        return null;
    }

    public int intValue() {
        return value;
    }
}
