/*
 * Records a fixed modification as an amino acid and a mass shift, with value equality over both
 * fields and Serializable support.
 */
package com.lanteno.tasks.api.workflow.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.Serializable;

public class FixedModification implements Serializable {

    public FixedModification(String aminoAcid, double modMass) {
        this.aminoAcid = aminoAcid;
        this.modMass = modMass;
    }

    public FixedModification() {
    }

    public String aminoAcid;

    public double modMass;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("aminoAcid", aminoAcid)
                .add("modMass", modMass)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FixedModification that = (FixedModification) o;
        // As in DynamicModification, the boxed comparison treats NaN masses as equal and keeps 0.0
        // and -0.0 apart.
        return Objects.equal(modMass, that.modMass) &&
                Objects.equal(aminoAcid, that.aminoAcid);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal modifications share a hash code.
        return Objects.hashCode(aminoAcid, modMass);
    }
}
