/*
 * Enumerates five mass analyzer kinds, each with a fixed byte code from 0 to 4 and a name. The
 * lookup methods scan values() in order and return null when nothing matches.
 */
package com.lanteno.msdata.image;

public enum MassAnalyzerType {
    FTMS((byte) 0), ITMS((byte) 1), TOF((byte) 2), QTOF((byte) 3), QQQ((byte) 4);
    private final byte value;

    MassAnalyzerType(byte value) {
        this.value = value;
    }

    public static MassAnalyzerType fromByte(byte value) {

        for (MassAnalyzerType msImageType : MassAnalyzerType.values()) {
            if (msImageType.value == value) {
                return msImageType;
            }
        }
        return null;
    }

    /**
     * Compares case-sensitively with stringValue(), which returns each constant's own name. A null
     * argument throws NullPointerException.
     */
    public static MassAnalyzerType fromString(String stringValue) {

        for (MassAnalyzerType msImageType : MassAnalyzerType.values()) {
            if (stringValue.equals(msImageType.stringValue())) {
                return msImageType;
            }
        }
        return null;
    }

    public static MassAnalyzerType fromInt(int value) {

        // The byte code is widened to int, so only 0–4 match; for example, 256 returns null rather
        // than wrapping around.
        for (MassAnalyzerType msImageType : MassAnalyzerType.values()) {
            if (msImageType.value == value) {
                return msImageType;
            }
        }
        return null;
    }


    public String stringValue() {
        switch (this) {
            case FTMS:
                return "FTMS";
            case ITMS:
                return "ITMS";
            case TOF:
                return "TOF";
            case QTOF:
                return "QTOF";
            case QQQ:
                return "QQQ";
        }

        return null;
    }

    public byte byteValue() {
        return this.value;
    }

    public int intValue() {
        return this.value;
    }

}
