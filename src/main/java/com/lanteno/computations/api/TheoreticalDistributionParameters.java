/*
 * Serializable value object holding a mono m/z index and a charge state. Equality and hashing are
 * based on both fields, so it can act as a map key.
 */
package com.lanteno.computations.api;

import java.io.Serializable;

public class TheoreticalDistributionParameters implements Serializable {
    private static final long serialVersionUID = 1;
    /**
     * The no-argument constructor leaves these defaults in place: -1 for monoMz and 0 for charge.
     */
    private int monoMz = -1;
    private byte charge = 0;

    public TheoreticalDistributionParameters(int monoMz, byte charge) {
        this.monoMz = monoMz;
        this.charge = charge;
    }

    public TheoreticalDistributionParameters() {
    }

    public int getMonoMz() {
        return monoMz;
    }

    public byte getCharge() {
        return charge;
    }


    @Override
    public String toString() {
        return "TheoreticalDistributionParameters{" +
                "monoMz=" + monoMz +
                ", charge=" + charge +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TheoreticalDistributionParameters that = (TheoreticalDistributionParameters) o;

        if (charge != that.charge) return false;
        if (monoMz != that.monoMz) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = monoMz;
        // Combines both fields with the usual factor of 31. For example, monoMz 500 with charge 2
        // gives 15502.
        result = 31 * result + charge;
        return result;
    }
}
