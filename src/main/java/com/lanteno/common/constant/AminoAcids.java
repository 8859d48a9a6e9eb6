/*
 * Holds a fixed table from one-letter codes to weights and exposes it through a single static
 * lookup that returns an absent value for unknown codes.
 */
package com.lanteno.common.constant;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class AminoAcids {

    private AminoAcids() {
    }

    /**
     * The lookup is exact and case-sensitive: "a" or "Ala" gives Optional.absent(), and so does
     * null, because ImmutableMap.get returns null for it.
     */
    public static Optional<Double> getWeight(String aminoAcid) {
        return Optional.fromNullable(MOL_WEIGHT.get(aminoAcid));
    }

    private static final Map<String, Double> MOL_WEIGHT = ImmutableMap.<String, Double>builder()
            .put("A", 89.09)
            .put("R", 174.2)
            .put("N", 132.12)
            .put("D", 133.1)
            .put("B", 133.0)
            .put("C", 121.16)
            .put("Q", 146.14)
            .put("E", 147.13)
            .put("Z", 147.0)
            .put("G", 75.07)
            .put("H", 155.15)
            .put("I", 131.17)
            .put("L", 131.17)
            .put("K", 146.19)
            .put("M", 149.21)
            .put("F", 165.19)
            .put("P", 115.13)
            .put("S", 105.09)
            .put("T", 119.12)
            .put("W", 204.23)
            .put("Y", 181.19)
            .put("V", 117.15)
            .put("U", 168.05)
            .put("O", 255.31)
            .build();

}
