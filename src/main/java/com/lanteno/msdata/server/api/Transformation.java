/*
 * Transformation modes, each bound to a fixed integer code; fromInt finds a constant by scanning
 * in order and returns null when no constant has the code, for example 5.
 */
package com.lanteno.msdata.server.api;

public enum Transformation {

    NO(0),SQRT(1),LOG2(2),LOG10(3),LOGN(4);

    private final int value;

    Transformation(final int value) {
        this.value = value;
    }

    public static Transformation fromInt(int value) {
        Transformation[] values = values();
        for (Transformation msImageType : values) {
            if (msImageType.value == value) return msImageType;
        }
        return null;
    }

    public int intValue() {
        return value;
    }

}
