package com.lanteno.msdata.utils.isotopedistribution;

/**
 * Extends IsotopicDistribution so its static getIsotopeDistribution overloads can be called
 * unqualified. The class is package-private.
 */
class PeptideDistribution extends IsotopicDistribution {

    /**
     * find isotope distributions for peptides, using min, average, and max # of carbons, and combines them
     * 
     * @return combined masses and proportions of the min, average, and max # of carbons distributions
     */
    final static double[][] getPeptideDistribution(double mWt) {
        final Element[][] peptideCompounds = getPeptideCompounds(mWt);
        final Isotopes isotopesOfMinC = getIsotopeDistribution(peptideCompounds[0]);
        isotopesOfMinC.normalizeToMax();
        isotopesOfMinC.fillInZeroProportions();
        final Isotopes isotopesOfAvC = getIsotopeDistribution(peptideCompounds[1]);
        isotopesOfAvC.normalizeToMax();
        isotopesOfAvC.fillInZeroProportions();
        final Isotopes isotopesOfMaxC = getIsotopeDistribution(peptideCompounds[2]);
        isotopesOfMaxC.normalizeToMax();
        isotopesOfMaxC.fillInZeroProportions();
        // Each of the three distributions is normalized to its own maximum and gap-filled before
        // compoundIsotopes merges them, with the average-carbon one as receiver.
        final double[][] massesProportions = isotopesOfAvC.compoundIsotopes(isotopesOfMinC, isotopesOfMaxC);
        return massesProportions;
    }

    /**
     * uses minimum & maximum # of carbons to give range of uncertainty on the isotope distribution arrays for peptides & proteins using SILAC
     * 
     * @param molecularWeightMainPeak
     *            molecular weight (Da) at the unknown main peak at the center of the isotope distribution
     * @param labelsForSubstitution
     *            2nd choice of atom to use instead of carbon
     * @param numberOfAminoAcidsMax
     *            maximum number of labelled amino acids to include in the output
     * @param b_labeledOnly if true, the unlabelled distributions are not calculated
     * @param b_averageOnly if true, only the average # of carbons is used
     * @return array of isotope distributions, index is 3 * number of labelled amino acids + (0) minimum, (1) average, or (2) maximum # of carbons
     */
    final static Isotopes[] getSilacDistribution(double molecularWeightMainPeak, Element[] labelsForSubstitution, int numberOfAminoAcidsMax, boolean b_labeledOnly, boolean b_averageOnly) {
        if (labelsForSubstitution == null)
            labelsForSubstitution = new Element[] { new Element(6, -6) }; // generic 'carbon' to replace original carbon atoms
        final double[] masses = Elements.getMinIsotopicMasses(labelsForSubstitution);
        final double molecularWeightOfLabelDiscrepancy = masses[0] - masses[1]; // difference between molecular weight for molecule with normal carbon atoms versus all label atoms
        // A single compound set, estimated at this mass, serves every label count. With
        // numberOfAminoAcidsMax = 4, the estimate is the main peak plus 2 times the label
        // discrepancy.
        final double molecularWeightEstimateOfUpperBound = molecularWeightMainPeak + (double)numberOfAminoAcidsMax * molecularWeightOfLabelDiscrepancy / 2.; // split the difference?
        final Element[][] peptideCompounds = getPeptideCompounds(molecularWeightEstimateOfUpperBound); // 1st index for {min, average, max} # of carbons
        // There are three slots per label count: 3 * count + carbon index, with count 0
        // unlabelled. For example, numberOfAminoAcidsMax 2 gives length 9. With b_averageOnly,
        // only slots 3k+1 are filled, and with b_labeledOnly, slots 0 to 2 stay null.
        final Isotopes[] distributions = new Isotopes[3 * (1 + numberOfAminoAcidsMax)];
        int indexDistribution = 0;
        int indexMinNumberOfCarbons, indexMaxNumberOfCarbons;
        if (b_averageOnly)
        {
            indexMinNumberOfCarbons = 1;
            indexMaxNumberOfCarbons = 1;
        }
        else
        {
            indexMinNumberOfCarbons = 0;
            indexMaxNumberOfCarbons = 2;
        }
        if (!b_labeledOnly)
        {
            for (int indexNumberOfCarbons = indexMinNumberOfCarbons; indexNumberOfCarbons <= indexMaxNumberOfCarbons; ++indexNumberOfCarbons)
            {
                final Element[] compoundUnlabeled = peptideCompounds[indexNumberOfCarbons];
                // Unlabelled distributions sit at 3 * 0 + carbon index, so the index equals the
                // carbon index.
                indexDistribution = indexNumberOfCarbons;
                distributions[indexDistribution] = getIsotopeDistribution(compoundUnlabeled);
            }
        }
        for (int numberOfAminoAcids = 1; numberOfAminoAcids <= numberOfAminoAcidsMax; ++numberOfAminoAcids)
        {
            for (int indexNumberOfCarbons = indexMinNumberOfCarbons; indexNumberOfCarbons <= indexMaxNumberOfCarbons; ++indexNumberOfCarbons)
            {
                // Cloned so that every label count starts from the same unlabelled compound, even
                // if labelCompoundBySubstitution changes its input.
                final Element[] compoundUnlabeled = Elements.clone(peptideCompounds[indexNumberOfCarbons]);
                // The label set is scaled by the number of labelled amino acids, so count k
                // substitutes k copies of the label atoms.
                final Element[] compoundLabeled = Elements.labelCompoundBySubstitution(compoundUnlabeled, Elements.multiplyNumberOfAtoms(labelsForSubstitution, numberOfAminoAcids));
                indexDistribution = 3 * numberOfAminoAcids + indexNumberOfCarbons;
                distributions[indexDistribution] = getIsotopeDistribution(compoundLabeled);
            }
        }
        return distributions;
    }

    /**
     * uses minimum & maximum # of carbons to give range of uncertainty on the isotope distribution arrays for peptides with all nitrogen atoms labelled by N15
     * 
     * @param molecularWeightMainPeak
     *            molecular weight (Da) at the unknown main peak at the center of the isotope distribution
     * @param purityFractionOfLabel
     *            fraction of label that is purely N15 versus N14
     * @param b_labeledOnly if true, the unlabelled distributions are not calculated
     * @param b_averageOnly if true, only the average # of carbons is used
     * @return array of isotope distributions, (0-2) unlabelled and (3-5) labelled, each for minimum, average, and maximum # of carbons
     */
    final static Isotopes[] getPeptideDistributionN14N15(double molecularWeightMainPeak, double purityFractionOfLabel, boolean b_labeledOnly, boolean b_averageOnly) {
        final int atomicNumberOfLabel = 7; // looking only at N15
        final int numberOfLabeledAtoms = -1; // means label all atoms with this atomic number in the molecule
        final double sqrtRatioMWtN15ToN14 = Math.sqrt(1.0121336637471094); // but ratio of molecular weights would be approximately the square of the N15/N14 ratio
        // For example, a main peak of 2000 Da is looked up at about 1988 Da.
        final Element[][] peptideCompounds = getPeptideCompounds(molecularWeightMainPeak / sqrtRatioMWtN15ToN14); // for unknown charge state in unknown molecule
        // Slots 0 to 2 hold unlabelled and slots 3 to 5 hold labelled distributions, each in min,
        // average, max order. Slots not computed stay null, and proportionsNormalizedToMax skips
        // those.
        final Isotopes[] labeledMinAveMaxAndUnlabeledMinAveMax = new Isotopes[6];
        int indexMinNumberOfCarbons, indexMaxNumberOfCarbons;
        if (b_averageOnly)
        {
            indexMinNumberOfCarbons = 1;
            indexMaxNumberOfCarbons = 1;
        }
        else
        {
            indexMinNumberOfCarbons = 0;
            indexMaxNumberOfCarbons = 2;
        }
        for (int indexNumberOfCarbons = indexMinNumberOfCarbons; indexNumberOfCarbons <= indexMaxNumberOfCarbons; ++indexNumberOfCarbons)
        {
            final Element[] compoundUnlabeled = peptideCompounds[indexNumberOfCarbons];
            // The unlabelled distribution is normalized to max and gap-filled here, while the
            // wrapper later normalizes again.
            if (!b_labeledOnly)
            {
                final Isotopes distributionUnlabeled = getIsotopeDistribution(compoundUnlabeled);
                distributionUnlabeled.normalizeToMax();
                distributionUnlabeled.fillInZeroProportions();
                labeledMinAveMaxAndUnlabeledMinAveMax[indexNumberOfCarbons] = distributionUnlabeled;
            }
            final Element[] compoundLabeled = Elements.labelCompoundBySubstitution(compoundUnlabeled, atomicNumberOfLabel, numberOfLabeledAtoms, purityFractionOfLabel);
            final Isotopes distributionLabeled = getIsotopeDistribution(compoundLabeled);
            distributionLabeled.normalizeToMax();
            distributionLabeled.fillInZeroProportions();
            labeledMinAveMaxAndUnlabeledMinAveMax[indexNumberOfCarbons + 3] = distributionLabeled;
        }
        return labeledMinAveMaxAndUnlabeledMinAveMax;
    }

    /**
     * find number of carbons in a peptide based on known molecular weight
     * 
     * @param molecularWeight
     * @return min, average, and max # of carbons
     */
    private final static double[] numbersOfCarbons(double molecularWeight) {
        // This is a piecewise fit that switches at 5000 Da. The two pieces agree at the join: at
        // 5000 Da, both give about 201.5, 237.7 and 271.7 carbons. Above 5000 Da, all three share
        // one slope, so min and max stay a fixed 36.3 below and 34.0 above average. At 1000 Da,
        // the average is about 46.1 carbons.
        double minC, aveC, maxC; // wrote these out separately, instead of using array blindly, so that the compiler flags any of these left unassigned
        if (molecularWeight >= 5000.) { // use linear fit
            minC = -39.677 + 48228.376e-6 * molecularWeight;
            aveC = -3.408188 + 48228.376e-6 * molecularWeight;
            maxC = 30.573 + 48228.376e-6 * molecularWeight;
        }
        else { // use cubic fit
            final double molecularWeight2 = molecularWeight * molecularWeight;
            final double molecularWeight3 = molecularWeight2 * molecularWeight;
            minC = .02193039 + 32929.14e-6 * molecularWeight + 2.2020208e-6 * molecularWeight2 - 1.4603774e-10 * molecularWeight3;
            aveC = -.15478173 + 45336.373e-6 * molecularWeight + 1.0713347e-6 * molecularWeight2 - 1.2461385e-10 * molecularWeight3;
            maxC = -.03877298 + 66473.15e-6 * molecularWeight + -3.3746528e-6 * molecularWeight2 + 1.9003173e-10 * molecularWeight3;
        }
        return new double[] { minC, aveC, maxC };
    }

    /**
     * for peptides, finds compounds with min, average, & max # of carbons, given their molecular weight
     * 
     * @param molecularWeight
     *            full molecular weight, with proton(s) if charged
     * @return array giving the compounds with min, average, & max # of carbons
     */
    public final static Element[][] getPeptideCompounds(final double molecularWeight) {
        final double[] numbersOfCarbons = numbersOfCarbons(molecularWeight); // use min, ave, and max # of carbons
        // Each count is rounded to the nearest integer before building the formula.
        final int numberOfCarbonsMin = (int)Math.round(numbersOfCarbons[0]);
        Element[] peptideMinCarbon = estimatePeptideCompound(molecularWeight, numberOfCarbonsMin);
        final int numberOfCarbonsAve = (int)Math.round(numbersOfCarbons[1]);
        Element[] peptideAveCarbon = estimatePeptideCompound(molecularWeight, numberOfCarbonsAve);
        final int numberOfCarbonsMax = (int)Math.round(numbersOfCarbons[2]);
        Element[] peptideMaxCarbon = estimatePeptideCompound(molecularWeight, numberOfCarbonsMax);
        Element[][] peptides = { peptideMinCarbon, peptideAveCarbon, peptideMaxCarbon };
        return peptides;
    }

    /**
     * estimates molecular formula for a peptide, given the molecular weight & the # of carbons
     * 
     * @param molecularWeight
     *            in daltons
     * @param numberOfCarbons
     * @return array giving the compound, with a correction term for any remaining mass difference
     */
    private final static Element[] estimatePeptideCompound(double molecularWeight, int numberOfCarbons) {
        // Order is C, H, N, O, S. This array, numberOfAtomsPerPeptide and atomicNumbers must stay
        // index-aligned.
        final double[] meanWeight = { 12.011, 1.0079, 14.007, 15.999, 32.0625 };
        final int[] numberOfAtoms = new int[meanWeight.length];
        numberOfAtoms[0] = numberOfCarbons;
        double weightProposed = meanWeight[0] * numberOfCarbons;

        double massWithoutCarbons = molecularWeight - weightProposed;
        final double massPerPeptideWithoutCarbons = 51.80920028686522671096f;
        double numberOfPeptides = massWithoutCarbons/massPerPeptideWithoutCarbons;

        final double[] numberOfAtomsPerPeptide = { 4.9384, 7.7583, 1.3577, 1.4773, 4.170e-2f };
        final int numberOfHydrogens = (int)Math.round(numberOfPeptides * numberOfAtomsPerPeptide[1]);
        // Hydrogen is clamped into the range C+1 to 2C. For example, with 46 carbons, hydrogen
        // ends up between 47 and 92.
        if (numberOfHydrogens <= numberOfCarbons)
            numberOfAtoms[1] = numberOfCarbons + 1;
        else if (numberOfHydrogens > 2 * numberOfCarbons)
            numberOfAtoms[1] = 2 * numberOfCarbons;
        else
            numberOfAtoms[1] = numberOfHydrogens;
        weightProposed += numberOfAtoms[1] * meanWeight[1];

        // N, O and S are estimated from the mass left after C and H, using a different per-unit
        // mass than the hydrogen estimate.
        double massWithoutCarbonsOrHydrogens = molecularWeight - weightProposed;
        final double massPerPeptideWithoutCarbonsOrHydrogens = 43.98960113525390625000f;
        numberOfPeptides = massWithoutCarbonsOrHydrogens/massPerPeptideWithoutCarbonsOrHydrogens;

        for (int indexElement = 2; indexElement < numberOfAtomsPerPeptide.length; ++indexElement)
        {
            // Sulfur, at 0.0417 per unit, rounds to zero until numberOfPeptides reaches about 12.
            final double f_numberOfAtoms = numberOfPeptides * numberOfAtomsPerPeptide[indexElement];
            numberOfAtoms[indexElement] = (int)Math.round(f_numberOfAtoms);
            weightProposed += numberOfAtoms[indexElement] * meanWeight[indexElement];
        }
        final double weightDelta = molecularWeight - weightProposed;
        // Only elements with a positive count get an Element, and zeroTally shrinks the array to
        // match.
        int zeroTally = 0;
        for (int indexElement = 0; indexElement < numberOfAtoms.length; ++indexElement)
            if (numberOfAtoms[indexElement] == 0)
                ++zeroTally;
        final int numberForCorrectiveTerm;
        // A corrective term is added only when the estimate misses the mass exactly.
        if (weightDelta != 0.)
            numberForCorrectiveTerm = 1;
        else
            numberForCorrectiveTerm = 0;
        final Element[] compound = new Element[numberOfAtoms.length - zeroTally + numberForCorrectiveTerm];
        int indexElementNonZero = 0;
        final int[] atomicNumbers = { 6, 1, 7, 8, 16 };
        for (int indexElement = 0; indexElement < numberOfAtoms.length; ++indexElement)
        {
            if (numberOfAtoms[indexElement] > 0)
            {
                compound[indexElementNonZero] = new Element(numberOfAtoms[indexElement], atomicNumbers[indexElement]);
                ++indexElementNonZero;
            }
        }
        if (numberForCorrectiveTerm > 0)
        {
            // This pseudo-element has one atom with a single isotope at weightDelta and
            // probability 1. It shifts every mass by the leftover difference without widening the
            // distribution. weightDelta may be negative.
            final Element correction = new Element(1, new Isotopes(new double[] { weightDelta }, new double[] { 1. }), 0);
            compound[compound.length - 1] = correction;
        }
        return compound;
    }

    /**
     * 1st estimate of peptide compound based on fits
     * 
     * @param molecularWeight
     *            in daltons
     * @return array giving the compound, carbons and hydrogens added or subtracted to match mass, and a correction term for the remaining mass difference
     */
    public final static Element[] estimatePeptideCompound(double molecularWeight) {
        int[] atomicNumbers = { 6, 1, 7, 8, 16 };
        final double[] numberOfAtomsPerPeptide = { 4.9384, 7.7583, 1.3577, 1.4773, 0.0417 };
        final double[] meanWeight = { 12.011, 1.0079, 14.007, 15.999, 32.0625 };
        final double molecularWeightOfPeptide = 111.12434587790554;
        double numberOfPeptides = molecularWeight/molecularWeightOfPeptide;
        int[] numberOfAtoms = new int[atomicNumbers.length];
        double weightProposed = 0.;
        for (int indexElement = 0; indexElement < atomicNumbers.length; ++indexElement)
        {
            numberOfAtoms[indexElement] = (int)Math.round(numberOfAtomsPerPeptide[indexElement] * numberOfPeptides);
            weightProposed += numberOfAtoms[indexElement] * meanWeight[indexElement];
        }
        double weightDelta = molecularWeight - weightProposed;
        final double ratioHToC = numberOfAtomsPerPeptide[1]/numberOfAtomsPerPeptide[0];
        // The divisor includes the hydrogens that accompany each carbon, about 13.6 Da per step,
        // but only carbons are added here. The max() keeps the carbon count from going below zero.
        final int numberAdditionalC = Math.max((int)Math.round(weightDelta/(meanWeight[0] + ratioHToC * meanWeight[1])), -numberOfAtoms[0]);
        final double weightCorrectionByC = numberAdditionalC * meanWeight[0];
        numberOfAtoms[0] += numberAdditionalC;
        weightProposed += weightCorrectionByC;
        weightDelta = molecularWeight - weightProposed;
        // The max() keeps the hydrogen count at zero or above, and any deficit it leaves stays in
        // the correction term.
        final int numberAdditionalH = Math.max((int)Math.round(weightDelta/meanWeight[1]), -numberOfAtoms[1]); // round will change number almost certainly; throw negative numbers to the correction term
        final double weightCorrectionByH = numberAdditionalH * meanWeight[1];
        numberOfAtoms[1] += numberAdditionalH;
        weightProposed += weightCorrectionByH;
        weightDelta = molecularWeight - weightProposed;
        // Unlike the two-argument overload, the correction is always present here, even when
        // weightDelta is 0.
        final Element correction = new Element(1, new Isotopes(new double[] { weightDelta }, new double[] { 1. }), 0);
        int zeroTally = 0;
        for (int indexElement = 0; indexElement < atomicNumbers.length; ++indexElement)
            if (numberOfAtoms[indexElement] == 0)
                ++zeroTally;
        // Elements rounded to zero are dropped. Atomic numbers and counts are pruned together, so
        // they stay aligned.
        if (zeroTally > 0) {
            final int[] numberOfAtomsPruned = new int[numberOfAtoms.length - zeroTally];
            final int[] atomicNumbersPruned = new int[numberOfAtoms.length - zeroTally];
            int indexElementPruned = 0;
            for (int indexElementOriginal = 0; indexElementOriginal < numberOfAtoms.length; ++indexElementOriginal)
            {
                if (numberOfAtoms[indexElementOriginal] > 0)
                {
                    atomicNumbersPruned[indexElementPruned] = atomicNumbers[indexElementOriginal];
                    numberOfAtomsPruned[indexElementPruned] = numberOfAtoms[indexElementOriginal];
                    ++indexElementPruned;
                }
            }
            atomicNumbers = atomicNumbersPruned;
            numberOfAtoms = numberOfAtomsPruned;
        }
        // The correction always takes the last slot.
        final Element[] compound = new Element[numberOfAtoms.length + 1];
        for (int indexElement = 0; indexElement < compound.length - 1; ++indexElement)
            compound[indexElement] = new Element(numberOfAtoms[indexElement], atomicNumbers[indexElement]);
        compound[compound.length - 1] = correction;
        return compound;
    }
}
