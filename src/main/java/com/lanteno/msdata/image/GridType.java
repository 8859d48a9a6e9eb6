/*
 * Maps the three grid kinds to byte codes 0 to 2; both lookups scan the constants and return null
 * for an unknown code.
 */
package com.lanteno.msdata.image;

public enum GridType {
    ARRAY((byte) 0), REGULAR((byte) 1), POLYNOMIAL4_FUNCTION((byte) 2);

    private final byte value;

    private GridType(byte value) {
        this.value = value;
    }

    public static GridType fromByte(byte value) {
        GridType[] values = values();
        for (GridType gridType : values) {
            if (gridType.value == value) {
                return gridType;
            }
        }
        return null;
    }

    /**
     * The int is compared with the byte value widened to int, so an int only matches when it
     * equals 0, 1 or 2 exactly.
     */
    public static GridType fromInt(int value) {
        GridType[] values = values();
        for (GridType gridType : values) {
            if (gridType.value == value) {
                return gridType;
            }
        }
        return null;
    }

    public byte byteValue(){
        return value;
    }

    public int intValue(){
        return value;
    }
}
