/*
 * Builds a charge 2 isotope group of five peaks and scores it against the theoretical isotope
 * distribution. One group follows the theoretical intensities and is expected to match. Another
 * alternates high and low intensities and is expected to be rejected, with its charge reset and
 * only one peak kept.
 */
package com.lanteno.msdata.image;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class IsotopeGroupTest {

    /** A charge 2 group at m/z 800.4 whose peaks follow the given intensities (null: the theoretical ones). */
    static IsotopeGroup group(float[] intensities) {
        IsotopeGroup group = new IsotopeGroup(1, 2);
        int mz = 80040000;
        group.addPeakToRight(new MSPeak(1000, mz, new MSRect(900, 1100, mz - 500, mz + 500), 0, 0, 1000, true));
        float[] theoretical = group.getTheoreticalDistribution()[1];
        for (int i = 1; i < 5; i++) {
            // Peaks sit 50140 units apart, so the fifth peak is at 80040000 + 4 * 50140.
            int peakMz = mz + i * 50140;
            // Each later peak gets 1000 times theoretical[i] / theoretical[0], so it scales from
            // the first peak's fixed intensity of 1000.
            float intensity = intensities == null ? 1000 * theoretical[i] / theoretical[0] : intensities[i];
            assertTrue(group.addPeakToRight(new MSPeak(1000, peakMz, new MSRect(900, 1100, peakMz - 500, peakMz + 500), 0, 0, intensity, false)));
        }
        return group;
    }

    @Test
    void scoresAgainstTheoreticalDistribution() {
        IsotopeGroup good = group(null);
        assertEquals(2, good.computeCharge());
        assertEquals(1598.784, good.getMass(), 1e-3);
        good.matchToTheoretical();
        assertTrue(good.isGood());
        assertEquals(80040000, good.getMonoIsotopicMz());
        assertEquals(2, good.getCharge());
        assertEquals(1.0, good.getCorrelation(), 1e-3);
        assertEquals(good.getPeakCount() * 5, good.getScore(), 0.05);

        // Element 0 is not read, because the first peak is always 1000; the later peaks get 300,
        // 1000, 300 and 1000.
        IsotopeGroup bad = group(new float[]{1000, 300, 1000, 300, 1000});
        bad.matchToTheoretical();
        assertFalse(bad.isGood());
        assertEquals(0, bad.getCharge());
        assertEquals(1, bad.getPeakCount());
    }

    @Test
    void nextPeakToTheRightIsOneStepAboveTheLastPeak() {
        // The next peak lies one more 50140 step past the fifth peak, at 80040000 + 5 * 50140.
        assertEquals(80040000 + 5 * 50140, group(null).getNextPeak(false).mzCentroid);
    }
}
