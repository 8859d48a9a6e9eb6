/*
 * Lists five instrument vendors, each with an int id and a display name supplied by a
 * constant-specific body.
 */
package com.lanteno.msdata.image;

public enum InstrumentVendor{
    ThermoScientific(1) {
        @Override
        public String instrumentName() {
            return "Thermo Scientific";
        }
    },
    Waters(2) {
        @Override
        public String instrumentName() {
            return "Waters";
        }
    },
    Agilent(3) {
        @Override
        public String instrumentName() {
            return "Agilent";
        }
    },
    Bruker(4) {
        @Override
        public String instrumentName() {
            return "Bruker";
        }
    },
    Sciex(5) {
        @Override
        public String instrumentName() {
            return "Sciex";
        }
    };
    private final int id;

    public abstract String instrumentName ();

    private InstrumentVendor(int id){
        this.id = id;
    }

    /**
     * Returns the display name, so string concatenation shows, for example, "Thermo Scientific"
     * instead of ThermoScientific.
     */
    @Override
    public String toString() {
        return instrumentName();
    }
}
