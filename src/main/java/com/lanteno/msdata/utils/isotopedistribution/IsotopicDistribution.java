package com.lanteno.msdata.utils.isotopedistribution;

import com.lanteno.common.utils.Coercion;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Static entry points that build isotope distributions. Each one combines the isotopes of a
 * compound one atom at a time, and the pruning constants below bound how many states survive each
 * step.
 */
public class
        IsotopicDistribution {
    /**
     * These values match indices 0, 1 and 2 of the arrays from getPeptideCompounds, and
     * generateFile uses them to pick that index.
     */
    public static final int MIN_DISTRIBUTION = 0;
    public static final int AVG_DISTRIBUTION = 1;
    public static final int MAX_DISTRIBUTION = 2;

    /**
     * Passed to combineSimilarMasses after every single atom is combined. The float literal widens
     * to exactly 0.5.
     */
    private static final double s_deltaMassMinAllowed = .5f;
    // protect this many of the most abundant isotopes at any given time from pruning
    private static final int s_protectedNumberOfStates = 5;
    // prune out isotopes if their probability is less than this fraction of the main peak probability
    private static final double s_probabilityRatioMin = .001;

    // protect this many of the most abundant isotopes at output from pruning
    private static final int s_protectedNumberOfStatesOutput = 3;
    // prune out isotopes if their probability is less than this fraction of the main peak probability
    private static final double s_probabilityRatioMinOutput = .001;

    public static float[][] getPeptideDistributionN14N15Wrapper(double molecularWeightMainPeak, double purityFractionOfLabel, boolean b_labeledOnly, boolean b_averageOnly) {
    	return proportionsNormalizedToMax(PeptideDistribution.getPeptideDistributionN14N15(molecularWeightMainPeak, purityFractionOfLabel, b_labeledOnly, b_averageOnly));
    }
    
    public static float[][] getSimplestSilacDistribution(double molecularWeightMainPeak, int numberOfAminoAcidsMax, boolean b_labeledOnly, boolean b_averageOnly) {
    	return proportionsNormalizedToMax(PeptideDistribution.getSilacDistribution(molecularWeightMainPeak, null, numberOfAminoAcidsMax, b_labeledOnly, b_averageOnly));
    }

    /**
     * Normalizes each Isotopes in place, so the caller's objects are changed. Null slots, such as
     * ones not requested through b_labeledOnly or b_averageOnly, stay null in the result.
     */
    private static float[][] proportionsNormalizedToMax(Isotopes[] distributions) {
        float[][] proportions = new float[distributions.length][];
        for (int i = 0; i < distributions.length; i++) {
            if (distributions[i] != null) {
                distributions[i].normalizeToMax();
                proportions[i] = Coercion.floatArray(distributions[i].getProportions());
            }
        }
        return proportions;
    }

    /**
     * @param mWt
     * @returns an array, proportions with 3 elements, proportions[0] = distribution from minimum # of carbons, proportions[1] = average # of carbons, proportions[2] = maximum # of carbons.
     */
    public static float[][] getPeptideDistributionWrapper(double mWt) {
        // All three flags are set, so none of the three returned slots is null.
        final boolean b_minimumC = true, b_averageC = true, b_maximumC = true;
        final float[][] proportionsOfMinAveMaxC = getPeptideDistributionWrapper(mWt, b_minimumC, b_averageC, b_maximumC);
        return proportionsOfMinAveMaxC;
    }


    /**
     * function to generate data to plot isotope distributions;
     * writes one line per mass step of 10, the mass followed by tab-separated proportions
     *
     * @param outFile
     * @param type MIN_DISTRIBUTION, AVG_DISTRIBUTION or MAX_DISTRIBUTION
     * @throws IOException
     */
    public static void generateFile(File outFile, int startMass, int endMass, int type) throws IOException {
        FileWriter fstream = new FileWriter(outFile);
        BufferedWriter out = new BufferedWriter(fstream);
        float[] proportionsOfMinAveMaxC = null;
        // Any other type matches no case, which leaves the file created but empty.
        switch (type) {
            case MIN_DISTRIBUTION:
                // Masses step by 10, and endMass is written only if the step lands on it. For
                // example, 1000 to 1025 writes 1000, 1010 and 1020. If startMass > endMass, no
                // lines are written.
                for (int mWt = startMass; mWt <= endMass; mWt += 10) {
                    // All three compounds are estimated for each mass, although only one of them
                    // is used in this branch.
                    Element[][] peptideCompounds = PeptideDistribution.getPeptideCompounds(mWt);
                    Isotopes isotopesOfMinC = getIsotopeDistribution(peptideCompounds[0]);
                    isotopesOfMinC.normalizeToMax();
                    proportionsOfMinAveMaxC = Coercion.floatArray(isotopesOfMinC.getProportions());
                    out.write("" + mWt);
                    for (int i = 0; i < proportionsOfMinAveMaxC.length; i++) {
                        out.write("\t" + proportionsOfMinAveMaxC[i]);
                    }
                    out.newLine();
                }
                break;
            case AVG_DISTRIBUTION:
                for (int mWt = startMass; mWt <= endMass; mWt += 10) {
                    Element[][] peptideCompounds = PeptideDistribution.getPeptideCompounds(mWt);
                    Isotopes isotopesOfAvC = getIsotopeDistribution(peptideCompounds[1]);
                    isotopesOfAvC.normalizeToMax();
                    proportionsOfMinAveMaxC = Coercion.floatArray(isotopesOfAvC.getProportions());
                    out.write("" + mWt);
                    for (int i = 0; i < proportionsOfMinAveMaxC.length; i++) {
                        out.write("\t" + proportionsOfMinAveMaxC[i]);
                    }
                    out.newLine();
                }
                break;
            case MAX_DISTRIBUTION:
                for (int mWt = startMass; mWt <= endMass; mWt += 10) {
                    Element[][] peptideCompounds = PeptideDistribution.getPeptideCompounds(mWt);
                    Isotopes isotopesOfMaxC = getIsotopeDistribution(peptideCompounds[2]);
                    isotopesOfMaxC.normalizeToMax();
                    proportionsOfMinAveMaxC = Coercion.floatArray(isotopesOfMaxC.getProportions());
                    out.write("" + mWt);
                    for (int i = 0; i < proportionsOfMinAveMaxC.length; i++) {
                        out.write("\t" + proportionsOfMinAveMaxC[i]);
                    }
                    out.newLine();
                }
                break;
        }

        //Close the output stream
        out.flush();
        out.close();
        fstream.close();
    }

    /**
     * Relies on the wrapper's normalizeToMax. The first proportion equal to exactly 1f wins, and
     * -1 is returned if none compares equal.
     */
    public static int getMaxIntensityPeak(double mWt, int index) {
        float[] distribution = getPeptideDistributionWrapper(mWt, index);
        for (int i = 0; i < distribution.length; i++) {
            if (distribution[i] == 1f)
                return i;
        }
        return -1;
    }

    /**
     * Simplified version of return value. Returns the isotope profile distribution that user selected.
     * @param mWt
     * @param index   0 for mininum,1 for average 2 for maximum
     * @return
     */
    public static float[] getPeptideDistributionWrapper(double mWt, int index) {
        // Any index other than 0 or 1, including a negative one, gives the maximum-carbon
        // distribution.
        if (index == 0) {
            return getPeptideDistributionWrapper(mWt, true, false, false)[0];
        } else if (index == 1) {
            return getPeptideDistributionWrapper(mWt, false, true, false)[1];
        } else {
            return getPeptideDistributionWrapper(mWt, false, false, true)[2];
        }
    }

    /**
     * uses min, ave, and max # of carbons to get best approx. for distribution
     *
     * @param mWt
     * @returns an array, proportions with 3 elements, proportions[0] = distribution from minimum # of carbons, proportions[1] = average # of carbons, proportions[2] = maximum # of carbons.
     */
    public static float[][] getPeptideDistributionWrapper(double mWt, boolean b_minimumC, boolean b_averageC, boolean b_maximumC) {
        // All three compounds are always estimated. The flags only skip the distribution step, and
        // slots not requested are left null.
        Element[][] peptideCompounds = PeptideDistribution.getPeptideCompounds(mWt);
        float[][] proportionsOfMinAveMaxC = new float[3][];
        if (b_minimumC) {
            Isotopes isotopesOfMinC = getIsotopeDistribution(peptideCompounds[0]);
            isotopesOfMinC.normalizeToMax();
            proportionsOfMinAveMaxC[0] = Coercion.floatArray(isotopesOfMinC.getProportions());
        }
        if (b_averageC) {
            Isotopes isotopesOfAvC = getIsotopeDistribution(peptideCompounds[1]);
            isotopesOfAvC.normalizeToMax();
            proportionsOfMinAveMaxC[1] = Coercion.floatArray(isotopesOfAvC.getProportions());
        }
        if (b_maximumC) {
            Isotopes isotopesOfMaxC = getIsotopeDistribution(peptideCompounds[2]);
            isotopesOfMaxC.normalizeToMax();
            proportionsOfMinAveMaxC[2] = Coercion.floatArray(isotopesOfMaxC.getProportions());
        }
        return proportionsOfMinAveMaxC;
    }


    /**
     * This method works if the label changes the isotopic distribution from its natural state.
     *
     * @param formulaUnlabeled
     * @param charge
     * @param atomicNumberOfLabel
     * @param numberOfLabeledAtoms
     * @param purityFractionOfLabel
     * @return
     */
    public static Isotopes getIsotopeDistributionOfLabeled(String formulaUnlabeled, int charge, int atomicNumberOfLabel, int numberOfLabeledAtoms, double purityFractionOfLabel) {
        Element[] compoundUnLabeled = Elements.makeCompoundFromFormula(formulaUnlabeled, charge);
        Element[] compoundLabeled = Elements.labelCompoundBySubstitution(compoundUnLabeled, atomicNumberOfLabel, numberOfLabeledAtoms, purityFractionOfLabel);
        return getIsotopeDistribution(compoundLabeled);
    }

    /**
     * Less general case to be used when molecule is already labeled.
     *
     * @param formulaLabeled
     * @param chargeFormulaLabeled
     * @param formulaLabel
     * @param chargeLabel
     * @return
     */
    public static Isotopes getUnlabeledIsotopeDistributionFromLabeled(String formulaLabeled, int chargeFormulaLabeled, String formulaLabel, int chargeLabel) {
        Element[] compoundLabeled = Elements.makeCompoundFromFormula(formulaLabeled, chargeFormulaLabeled);
        Element[] label = Elements.makeCompoundFromFormula(formulaLabel, chargeLabel);
        Element[] compoundUnLabeled = Elements.subtract2ndFrom1st(compoundLabeled, label);
        return getIsotopeDistribution(compoundUnLabeled);
    }

    /**
     * From the formula of the unlabeled molecule including All the atoms. Adds the atoms in the label(e.g. CH3 for SILAC).
     *
     * @param formulaUnlabeled
     * @param chargeFormulaUnlabeled
     * @param formulaLabel
     * @param chargeLabel
     * @return
     */
    public static Isotopes getIsotopeDistributionOfLabeled(String formulaUnlabeled, int chargeFormulaUnlabeled, String formulaLabel, int chargeLabel) {
        Element[] compoundUnlabeled = Elements.makeCompoundFromFormula(formulaUnlabeled, chargeFormulaUnlabeled);
        Element[] label = Elements.makeCompoundFromFormula(formulaLabel, chargeLabel);
        Element[] compoundLabeled = Elements.add(compoundUnlabeled, label);
        return getIsotopeDistribution(compoundLabeled);
    }

    public static Isotopes getIsotopeDistribution(String formula, int charge) {
        Element[] compound = Elements.makeCompoundFromFormula(formula, charge);
        return getIsotopeDistribution(compound);
    }

    // minStates is the minimum number of states kept while calculating and in the result
    public static Isotopes getIsotopeDistributionWithMz(String formula, int charge, int minStates) throws IllegalArgumentException {
        Element[] compound = Elements.makeCompoundFromFormula(formula, charge);
        Isotopes isotopes = getIsotopeDistribution(compound, minStates);
        // Conversion to m/z happens only after the distribution is final, so merging and pruning
        // all work on masses, not m/z.
        isotopes.massesToMz(charge);
        return isotopes;
    }

    public static Isotopes getIsotopeDistributionWithMz(String formula, int charge) throws IllegalArgumentException {
        final int minStates = 3;
        return getIsotopeDistributionWithMz(formula, charge, minStates);
    }

    public static Isotopes getIsotopeDistribution(Element[] compound) {
        final int minStates = 3;
        return getIsotopeDistribution(compound, minStates);
    }

    /**
     * for a given compound, combines the isotopes of each atom, one at a time, to calculate isotope distribution
     *
     * @param compound  array of Element objects giving the # of atoms of each type of element
     * @param minStates minimum number of states to be returned
     * @return Isotopes object, or null for a null or empty compound
     */
    public static Isotopes getIsotopeDistribution(Element[] compound, int minStates) {
        if (compound == null || compound.length == 0)
            return null;
        // minStates can only raise protection above the constants, never lower it. For example,
        // minStates 3 keeps 5 states while combining and 3 at output.
        final int protectedNumberOfStates = Math.max(minStates, s_protectedNumberOfStates);
        final int protectedNumberOfStatesOutput = Math.max(minStates, s_protectedNumberOfStatesOutput);
        // Sorting reorders the caller's array in place. It must come before the seed is taken,
        // because compound[0] after sorting seeds the result.
        Elements.sortElementsForEfficientCalculations(compound);
        // The seed is changed in place by every step below, so it is taken through
        // getCopyOfIsotopes, while each element's own isotopes are only passed as the argument to
        // combine with.
        Isotopes isotopes = compound[0].getCopyOfIsotopes();
        isotopes.normalizeToTotal();
        for (int indexElement = 0; indexElement < compound.length; ++indexElement) {
            int numberOfAtomsForOnelement = compound[indexElement].getNumberOfAtoms();
            Isotopes isotopesForOnelement = compound[indexElement].getIsotopes();
            for (int indexOfAtomForOneElement = 0; indexOfAtomForOneElement < numberOfAtomsForOnelement; ++indexOfAtomForOneElement) {
                // The first atom of the first element is already in the seed, so skipping it makes
                // an element with N atoms contribute exactly N factors.
                if (indexElement != 0 || indexOfAtomForOneElement != 0) {
                    // For each atom, the order is combine, merge close masses, prune, then
                    // renormalize. Pruning every time keeps the state count bounded, and
                    // renormalizing restores a total of 1 after states are dropped.
                    isotopes.combineDistributions(isotopesForOnelement);
                    isotopes.combineSimilarMasses(s_deltaMassMinAllowed);
                    isotopes.pruneByProbability(protectedNumberOfStates, s_probabilityRatioMin);
                    isotopes.normalizeToTotal();
                }
            }
        }
        // The output prune uses the output constants. No normalizeToTotal follows it, so the
        // returned proportions can sum to slightly less than 1.
        isotopes.pruneByProbability(protectedNumberOfStatesOutput, s_probabilityRatioMinOutput);
        return isotopes;
    }

    public static void main(String[] args) {
        // Delegates entirely to the test class.
        TestIsotopeDistribution.main(args);
    }
}
