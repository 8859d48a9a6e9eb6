package com.lanteno.msdata.utils.isotopedistribution;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IsotopicDistributionTest {

    // glucose C6H12O6: 6*12 + 12*1.00782503 + 6*15.99491462
    private static final double GLUCOSE_MONO = 180.063388;

    @Test
    void glucoseDistributionForFormulaAndCharge() {
        Isotopes isotopes = IsotopicDistribution.getIsotopeDistribution("C6H12O6", 0);
        double[] p = isotopes.getProportions();
        assertEquals(GLUCOSE_MONO, isotopes.getFirstMass(), 1e-5);
        // M+1/M = sum of n * (heavy/light abundance): 6*0.0107/0.9893 + 12*0.000115/0.999885 + 6*0.00038/0.99757
        assertEquals(0.06856, p[1] / p[0], 2e-4);
        // [M+H]+ at m/z 181.0707 and [M+2H]2+ at m/z 91.0390 (proton 1.0072765)
        assertEquals(181.070665, IsotopicDistribution.getIsotopeDistributionWithMz("C6H13O6", 1).getFirstMass(), 1e-5);
        // The formula already includes the added hydrogens. One electron (0.000549) is removed per
        // charge and the result is divided by the charge: (182.079038 - 2 * 0.000549) / 2 =
        // 91.038970.
        assertEquals(91.038970, IsotopicDistribution.getIsotopeDistributionWithMz("C6H14O6", 2).getFirstMass(), 1e-5);
        // Charge 0 has no m/z and is refused.
        assertThrows(IllegalArgumentException.class, () -> IsotopicDistribution.getIsotopeDistributionWithMz("C6H12O6", 0));
    }

    @Test
    void peptideDistributionForMass() {
        float[][] d = IsotopicDistribution.getPeptideDistributionWrapper(1000);
        // an average 1000 Da peptide (~45 C, 70 H, 12 N, 13 O) has M+1 about 0.54 of M
        for (float[] row : d) assertEquals(1f, row[0], 1e-6f);
        assertEquals(0.55, d[1][1], 0.03);
        assertTrue(d[0][1] < d[1][1] && d[1][1] < d[2][1], "fewer to more carbons");
    }

    @Test
    void n14n15PeptideDistributions() {
        float[][] d = IsotopicDistribution.getPeptideDistributionN14N15Wrapper(1500, 0.99, false, false);
        // Rows 0 to 2 are unlabelled and rows 3 to 5 are labelled.
        assertEquals(6, d.length);
        // unlabelled rows start at their main peak; in labelled rows (about 23, 17, 9 N) the main
        // all-15N peak comes after peaks with one or two 14N atoms, the one-14N peak ~ 1% per N
        assertEquals(1f, d[1][0]);
        assertEquals(1f, d[4][2]);
        // With about 17 N at 99% 15N, the one-14N peak is about 17 * 0.01 / 0.99 ≈ 0.17 of the
        // main peak.
        assertEquals(0.16, d[4][1], 0.02);
        assertTrue(d[3][1] > d[4][1] && d[4][1] > d[5][1], "more to fewer nitrogens");
        float[][] labeledAverage = IsotopicDistribution.getPeptideDistributionN14N15Wrapper(1500, 0.99, true, true);
        // With both flags true, only the labelled row 4 is filled, equal to row 4 of the plain
        // call; the other five rows are null.
        assertArrayEquals(d[4], labeledAverage[4]);
        assertEquals(5, Arrays.asList(labeledAverage).stream().filter(row -> row == null).count());
    }

    @Test
    void silacPeptideDistributions() {
        float[][] d = IsotopicDistribution.getSimplestSilacDistribution(1500, 2, false, false);
        assertEquals(9, d.length);
        // Each row is scaled so that the larger of its first two entries is 1.
        for (float[] row : d) assertEquals(1f, Math.max(row[0], row[1]));
        // each label takes 6 natural carbons (M+1 about 0.066 of M) out of the envelope: 0, 1, 2 labels
        assertEquals(0.066, d[1][1] - d[4][2], 0.005);
        assertEquals(0.066, d[4][2] - d[7][2], 0.005);
    }

    @Test
    void formulaParsingAndMasses() {
        // Commas and spaces are ignored, a missing count means 1, and repeated elements add up:
        // H15 and H give 16. The seven elements are C, H, N, Cl, B, O and Li.
        Map<String, Integer> counts = Elements.getElementsAndCountFromFormula("C3, H15 N 3 Cl1BO4,LiH");
        assertEquals(16, (int) counts.get("H"));
        assertEquals(7, counts.size());
        assertEquals(GLUCOSE_MONO, Elements.getMinIsotopicMass("C6H12O6", 0), 1e-5);
        // IUPAC molecular weight of glucose 180.156
        assertEquals(180.156, Elements.determineMolecularWeight(Elements.makeCompoundFromFormula("C6H12O6", 0)), 1e-3);
        // An unknown symbol and a dangling sign are both refused.
        assertThrows(IllegalArgumentException.class, () -> Elements.makeCompoundFromFormula("C6H12Xx6", 0));
        assertThrows(IllegalArgumentException.class, () -> Elements.makeCompoundFromFormula("C6H-", 0));
    }

    @Test
    void labelingMovesTheMainPeak() {
        // 13C6 label (SILAC): the main peak moves by 6 * 1.003355
        Isotopes labeled = IsotopicDistribution.getIsotopeDistributionOfLabeled("C6H12O6", 0, 6, 6, 0.99);
        assertEquals(GLUCOSE_MONO + 6.020129, labeled.getMassOfMaxProportion(), 1e-4);
    }

    @Test
    void distributionsOfHeavyElements() {
        // HgCl2: the main peak is 202Hg 35Cl2 with 200Hg 35Cl 37Cl, near 271.9; IUPAC weight 271.50
        assertEquals(271.9, IsotopicDistribution.getIsotopeDistribution("HgCl2", 0).getMassOfMaxProportion(), 0.05);
        assertEquals(271.50, Elements.determineMolecularWeight(Elements.makeCompoundFromFormula("HgCl2", 0)), 0.02);
        // cisplatin PtCl2H6N2, molecular weight 300.05
        assertEquals(300.05, Elements.determineMolecularWeight(Elements.makeCompoundFromFormula("PtCl2H6N2", 0)), 0.01);
    }

    @Test
    void reverseLabelingRestoresFullyAndPartlyLabeledCompounds() {
        // fully labeled 13C6 at index 0 has no unlabeled partner and stays as one plain carbon
        Element[] fully = Elements.reverseSubstitutionLabeling(
                Elements.labelCompoundBySubstitution(new Element[]{new Element(6, 6), new Element(12, 1)}, 6, -1, 0.99));
        assertEquals(2, fully.length);
        assertEquals(6, fully[0].getAtomicNumber());
        assertEquals(6, fully[0].getNumberOfAtoms());
        // two labels merged into their partners; the first merged label sits before the second partner
        Element[] merged = Elements.reverseSubstitutionLabeling(new Element[]{
                new Element(2, -6), new Element(4, 6), new Element(1, -7), new Element(2, 7)});
        assertEquals(2, merged.length);
        assertEquals(6, merged[0].getNumberOfAtoms());
        assertEquals(3, merged[1].getNumberOfAtoms());
    }
}
