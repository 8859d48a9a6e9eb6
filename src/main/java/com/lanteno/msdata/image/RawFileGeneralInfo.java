/*
 * Read-only holder for a raw file's drift times and collision energies. The constructor keeps the
 * given collections by reference, so later changes to them show through the getters.
 */
package com.lanteno.msdata.image;

import java.util.List;
import java.util.Set;

public class RawFileGeneralInfo {
    private final List<Double> driftTimes;
    private final Set<Double> collisionEnergies;

    public RawFileGeneralInfo(List<Double> driftTimes, Set<Double> collisionEnergies) {
        this.driftTimes = driftTimes;
        this.collisionEnergies = collisionEnergies;
    }

    public List<Double> getDriftTimes() {
        return driftTimes;
    }

    public Set<Double> getCollisionEnergies() {
        return collisionEnergies;
    }
}
