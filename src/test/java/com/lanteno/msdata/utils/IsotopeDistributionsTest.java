package com.lanteno.msdata.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IsotopeDistributionsTest {

    @Test
    void distributionOfTheNearestTabulatedMass() {
        IsotopeDistributions table = new IsotopeDistributions();
        float[] d1000 = table.getDistribution(1000);
        // rows are 15N-labelled average peptides: at ~990 Da about 45 C, 68 H, 13 O give
        // M+1 = 45*0.0108 + 68*0.000115 + 13*0.00038 + S, about 0.51 of M
        assertEquals(1f, d1000[0]);
        assertEquals(0.51, d1000[1], 0.02);
        // 1040 resolves to the 1000 row and 1060 to the 1100 row, so the nearest tabulated mass
        // wins.
        assertArrayEquals(d1000, table.getDistribution(1040));
        assertArrayEquals(table.getDistribution(1100), table.getDistribution(1060));
        // beyond the last row (32000 Da, ~1400 C) the last row is used; its monoisotopic peak is tiny
        assertArrayEquals(table.getDistribution(32000), table.getDistribution(32700));
        assertArrayEquals(table.getDistribution(32000), table.getDistribution(40000));
        assertTrue(table.getDistribution(32700)[0] < 0.01f);
    }
}
