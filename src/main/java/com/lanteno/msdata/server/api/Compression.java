/*
 * Compression modes, each bound to a fixed integer code that intValue returns and fromInt maps
 * back.
 */
package com.lanteno.msdata.server.api;

public enum Compression {

    NO(0), FAST_PFOR(1), DEFLATOR(2);

    private final int value;

    Compression(final int value) {
        this.value = value;
    }

    /**
     * Scans the constants in order and returns null for a code that no constant has, for example
     * 3.
     */
    public static Compression fromInt(int value) {
        Compression[] values = values();
        for (Compression msImageType : values) {
            if (msImageType.value == value) return msImageType;
        }
        return null;
    }

    public int intValue() {
        return value;
    }

}
