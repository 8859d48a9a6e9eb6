/*
 * Pairs an amino acid with a weight. Unlike FixedModification and DynamicModification, it defines
 * no equals or hashCode, so instances compare by identity.
 */
package com.lanteno.tasks.api.workflow.model;

import com.google.common.base.MoreObjects;

public class Modification {

    public Modification(String aminoAcid, double weight) {
        this.aminoAcid = aminoAcid;
        this.weight = weight;
    }

    public Modification() {
    }

    public String aminoAcid;

    public double weight;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("aminoAcid", aminoAcid)
                .add("weight", weight)
                .toString();
    }
}
