/*
 * Maps the three fragmentation kinds to byte codes 0 to 2; fromByte and fromInt scan all constants
 * and return null when none matches.
 */
package com.lanteno.msdata.image;

public enum FragmentationType {
    CAD((byte) 0), ECD((byte) 1), ETD((byte) 2);

    private final byte value;

    private FragmentationType(byte value) {
        this.value = value;
    }

    public static FragmentationType fromByte(byte value) {
        FragmentationType[] values = values();
        for (FragmentationType msImageType : values) {
            if (msImageType.value == value) {
                return msImageType;
            }
        }
        return null;
    }

    /**
     * Compares against the widened byte, so any int outside 0 to 2 yields null.
     */
    public static FragmentationType fromInt(int value) {
        FragmentationType[] values = values();
        for (FragmentationType msImageType : values) {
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
