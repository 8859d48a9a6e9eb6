/*
 * Maps each compression kind to a stored int code; fromInt finds the constant by linear scan and
 * returns null for unknown codes.
 */
package com.lanteno.msdata.image;

public enum CompressionType {
    NO_COMPRESSION(0), SNAPPY(1);

    private final int value;


    private CompressionType(int value) {
        this.value = value;
    }

    public static CompressionType fromInt(int value) {
        CompressionType[] values = values();
        for (CompressionType msImageType : values) {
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
