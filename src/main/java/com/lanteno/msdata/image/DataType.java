/*
 * Maps profile and centroid data kinds to byte codes, with lookup from a byte or an int that
 * returns null for unknown codes.
 */
package com.lanteno.msdata.image;

public enum DataType {
    PROFILE((byte) 0), CENTROID((byte) 1);

    private final byte value;

    private DataType(byte value) {
        this.value = value;
    }

    public static DataType fromByte(byte value) {
        DataType[] values = values();
        for (DataType msImageType : values) {
            if (msImageType.value == value) {
                return msImageType;
            }
        }
        return null;
    }

    /**
     * The byte code is widened to int for the comparison, so only 0 and 1 match and, for example,
     * 256 returns null rather than PROFILE.
     */
    public static DataType fromInt(int value) {
        DataType[] values = values();
        for (DataType msImageType : values) {
            if (msImageType.value == value) {
                return msImageType;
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
