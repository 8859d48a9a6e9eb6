/*
 * Records one variable modification as an amino acid, its mass shift and its position in the
 * unmodified peptide, with value equality so lists of modifications can be compared.
 * PeptideWithModifications writes these into a bracketed sequence string and reads them back out
 * of it.
 */
package com.lanteno.tasks.api.workflow.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class DynamicModification {

    public DynamicModification(String aminoAcid, double modMass, int index) {
        this.aminoAcid = aminoAcid;
        this.modMass = modMass;
        // The parameter named index fills the position field.
        this.position = index;
    }

    public DynamicModification() {
    }

    public String aminoAcid;

    public double modMass;

    /**
     *  Position of the amino acid (offset). Note that it doesn't account for added modifications.
     */
    public int position;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("aminoAcid", aminoAcid)
                .add("modMass", modMass)
                .add("position", position)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DynamicModification that = (DynamicModification) o;
        // modMass is boxed for the comparison, so Double.equals applies: NaN equals NaN, and 0.0
        // differs from -0.0.
        return Objects.equal(modMass, that.modMass) &&
                Objects.equal(position, that.position) &&
                Objects.equal(aminoAcid, that.aminoAcid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(aminoAcid, modMass, position);
    }
}
