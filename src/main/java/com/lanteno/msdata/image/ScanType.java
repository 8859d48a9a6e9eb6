/*
 * Scan kinds, each tied to a byte code for storage. fromByte and fromInt map a code back to its
 * constant.
 */
package com.lanteno.msdata.image;

public enum ScanType {
    FULL((byte) 0), SRM((byte) 1), SIM((byte) 2);

    private final byte value;

    ScanType(byte value) {
        this.value = value;
    }

    /**
     * Linear scan over the constants; returns null for an unknown code, so callers must check.
     */
    public static ScanType fromByte(byte value) {
        ScanType[] values = ScanType.values();
        for (ScanType msImageType : values) {
            if (msImageType.value == value) return msImageType;
        }
        return null;
    }

    /**
     * The byte code is widened for comparison, so any int outside 0 to 2 returns null.
     */
    public static ScanType fromInt(int value) {
        ScanType[] values = ScanType.values();
        for (ScanType msImageType : values) {
            if (msImageType.value == value) return msImageType;
        }
        return null;
    }

    public byte byteValue() {
        return value;
    }

    public int intValue() {
        return value;
    }
}
