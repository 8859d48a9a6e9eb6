package com.lanteno.msdata.utils.isotopedistribution;

import java.util.Arrays;

public class Isotopes implements Cloneable {
    /*  Isotopes holds a distribution of masses with their proportions, either the natural isotopes
     * of one element or the combined distribution of a compound. Masses are kept in ascending order.
     * Natural data: isotope masses (u) from NIST, abundances (mole fractions) from IUPAC.
     */

    private double[] m_masses;
    private double[] m_proportions;
    private int m_atomicNumber;   // 0 when the distribution is not one element's

    private static final String[] s_symbols = {"e",
            "H", "He", "Li", "Be", "B", "C", "N", "O", "F", "Ne",
            "Na", "Mg", "Al", "Si", "P", "S", "Cl", "Ar", "K", "Ca",
            "Sc", "Ti", "V", "Cr", "Mn", "Fe", "Co", "Ni", "Cu", "Zn",
            "Ga", "Ge", "As", "Se", "Br", "Kr", "Rb", "Sr", "Y", "Zr",
            "Nb", "Mo", "Tc", "Ru", "Rh", "Pd", "Ag", "Cd", "In", "Sn",
            "Sb", "Te", "I", "Xe", "Cs", "Ba", "La", "Ce", "Pr", "Nd",
            "Pm", "Sm", "Eu", "Gd", "Tb", "Dy", "Ho", "Er", "Tm", "Yb",
            "Lu", "Hf", "Ta", "W", "Re", "Os", "Ir", "Pt", "Au", "Hg",
            "Tl", "Pb", "Bi", "Po", "At", "Rn", "Fr", "Ra", "Ac"};

    // {masses}, {abundances} per atomic number; null where no data is held
    private static final double[][][] s_natural = new double[s_symbols.length][][];

    static {
        natural(1, new double[]{1.00782503223, 2.01410177812}, new double[]{0.999885, 0.000115});
        natural(2, new double[]{3.0160293201, 4.00260325413}, new double[]{0.00000134, 0.99999866});
        natural(3, new double[]{6.0151228874, 7.0160034366}, new double[]{0.0759, 0.9241});
        natural(4, new double[]{9.012183065}, new double[]{1.0});
        natural(5, new double[]{10.01293695, 11.00930536}, new double[]{0.199, 0.801});
        natural(6, new double[]{12.0, 13.00335483507}, new double[]{0.9893, 0.0107});
        natural(7, new double[]{14.00307400443, 15.00010889888}, new double[]{0.99636, 0.00364});
        natural(8, new double[]{15.99491461957, 16.99913175650, 17.99915961286}, new double[]{0.99757, 0.00038, 0.00205});
        natural(9, new double[]{18.99840316273}, new double[]{1.0});
        natural(10, new double[]{19.9924401762, 20.993846685, 21.991385114}, new double[]{0.9048, 0.0027, 0.0925});
        natural(11, new double[]{22.9897692820}, new double[]{1.0});
        natural(12, new double[]{23.985041697, 24.985836976, 25.982592968}, new double[]{0.7899, 0.1000, 0.1101});
        natural(13, new double[]{26.98153853}, new double[]{1.0});
        natural(14, new double[]{27.97692653465, 28.97649466490, 29.973770136}, new double[]{0.92223, 0.04685, 0.03092});
        natural(15, new double[]{30.97376199842}, new double[]{1.0});
        natural(16, new double[]{31.9720711744, 32.9714589098, 33.967867004, 35.96708071}, new double[]{0.9499, 0.0075, 0.0425, 0.0001});
        natural(17, new double[]{34.968852682, 36.965902602}, new double[]{0.7576, 0.2424});
        natural(18, new double[]{35.967545105, 37.96273211, 39.9623831237}, new double[]{0.003336, 0.000629, 0.996035});
        natural(19, new double[]{38.9637064864, 39.963998166, 40.9618252579}, new double[]{0.932581, 0.000117, 0.067302});
        natural(20, new double[]{39.962590863, 41.95861783, 42.95876644, 43.9554816, 45.953689, 47.95252276},
                new double[]{0.96941, 0.00647, 0.00135, 0.02086, 0.00004, 0.00187});
        natural(21, new double[]{44.95590828}, new double[]{1.0});
        natural(22, new double[]{45.95262772, 46.95175879, 47.94794198, 48.94786568, 49.94478689},
                new double[]{0.0825, 0.0744, 0.7372, 0.0541, 0.0518});
        natural(23, new double[]{49.94715601, 50.94395704}, new double[]{0.00250, 0.99750});
        natural(24, new double[]{49.94604183, 51.94050623, 52.94064815, 53.93887916}, new double[]{0.04345, 0.83789, 0.09501, 0.02365});
        natural(25, new double[]{54.93804391}, new double[]{1.0});
        natural(26, new double[]{53.93960899, 55.93493633, 56.93539284, 57.93327443}, new double[]{0.05845, 0.91754, 0.02119, 0.00282});
        natural(27, new double[]{58.93319429}, new double[]{1.0});
        natural(28, new double[]{57.93534241, 59.93078588, 60.93105557, 61.92834537, 63.92796682},
                new double[]{0.68077, 0.26223, 0.011399, 0.036346, 0.009255});
        natural(29, new double[]{62.92959772, 64.92778970}, new double[]{0.6915, 0.3085});
        natural(30, new double[]{63.92914201, 65.92603381, 66.92712775, 67.92484455, 69.9253192},
                new double[]{0.4917, 0.2773, 0.0404, 0.1845, 0.0061});
        natural(31, new double[]{68.9255735, 70.92470258}, new double[]{0.60108, 0.39892});
        natural(32, new double[]{69.92424875, 71.922075826, 72.923458956, 73.921177761, 75.921402726},
                new double[]{0.2057, 0.2745, 0.0775, 0.3650, 0.0773});
        natural(33, new double[]{74.92159457}, new double[]{1.0});
        natural(34, new double[]{73.922475934, 75.919213704, 76.919914154, 77.91730928, 79.9165218, 81.9166995},
                new double[]{0.0089, 0.0937, 0.0763, 0.2377, 0.4961, 0.0873});
        natural(35, new double[]{78.9183376, 80.9162897}, new double[]{0.5069, 0.4931});
        natural(36, new double[]{77.92036494, 79.91637808, 81.91348273, 82.91412716, 83.9114977282, 85.9106106269},
                new double[]{0.00355, 0.02286, 0.11593, 0.11500, 0.56987, 0.17279});
        natural(37, new double[]{84.9117897379, 86.9091805310}, new double[]{0.7217, 0.2783});
        natural(38, new double[]{83.9134191, 85.9092606, 86.9088775, 87.9056125}, new double[]{0.0056, 0.0986, 0.0700, 0.8258});
        natural(39, new double[]{88.9058403}, new double[]{1.0});
        natural(40, new double[]{89.9046977, 90.9056396, 91.9050347, 93.9063108, 95.9082714},
                new double[]{0.5145, 0.1122, 0.1715, 0.1738, 0.0280});
        natural(41, new double[]{92.9063730}, new double[]{1.0});
        natural(42, new double[]{91.90680796, 93.90508490, 94.90583877, 95.90467612, 96.90601812, 97.90540482, 99.9074718},
                new double[]{0.1453, 0.0915, 0.1584, 0.1667, 0.0960, 0.2439, 0.0982});
        natural(53, new double[]{126.9044719}, new double[]{1.0});
        natural(89, new double[]{227.0277523}, new double[]{1.0});   // no stable isotope; longest-lived 227Ac
    }

    private static void natural(int atomicNumber, double[] masses, double[] abundances) {
        s_natural[atomicNumber] = new double[][]{masses, abundances};
    }

    public Isotopes(double[] masses, double[] proportions) {
        m_masses = masses;
        m_proportions = proportions;
    }

    /**
     * return a new Isotopes holding the natural isotopes of the element
     */
    public static Isotopes getCopyOfIsotopes(int atomicNumber) {
        if (atomicNumber < 1 || atomicNumber >= s_natural.length || s_natural[atomicNumber] == null) {
            throw new IllegalArgumentException("no isotope data for atomic number " + atomicNumber);
        }
        Isotopes isotopes = new Isotopes(s_natural[atomicNumber][0].clone(), s_natural[atomicNumber][1].clone());
        isotopes.m_atomicNumber = atomicNumber;
        return isotopes;
    }

    public static int symbol2AtomicNumber(String symbol) {
        for (int atomicNumber = 1; atomicNumber < s_symbols.length; atomicNumber++) {
            if (s_symbols[atomicNumber].equals(symbol)) return atomicNumber;
        }
        throw new IllegalArgumentException("unknown element symbol: " + symbol);
    }

    /**
     * negative atomic numbers are labeled elements (symbol followed by #), 0 is the electron
     */
    public static String atomicNumber2Symbol(int atomicNumber) {
        int z = Math.abs(atomicNumber);
        String symbol = (z < s_symbols.length) ? s_symbols[z] : ("Z" + z);
        return (atomicNumber < 0) ? symbol + "#" : symbol;
    }

    @Override
    public Isotopes clone() {
        Isotopes isotopes = new Isotopes(m_masses.clone(), m_proportions.clone());
        isotopes.m_atomicNumber = m_atomicNumber;
        return isotopes;
    }

    /**
     * The standard label is the second most abundant natural isotope (2H, 13C, 15N, 18O, 34S...):
     * it gets purityFractionOfLabel, the other isotopes share the rest in their natural ratios.
     * Elements with one isotope are left unchanged.
     */
    public void changeIsotopesToStandardLabel(double purityFractionOfLabel) {
        if (m_atomicNumber == 0) return;
        double[] natural = s_natural[m_atomicNumber][1];
        if (natural.length < 2) return;
        int indexMax = indexOfMax(natural);
        int indexLabel = -1;
        for (int i = 0; i < natural.length; i++) {
            if (i != indexMax && (indexLabel < 0 || natural[i] > natural[indexLabel])) indexLabel = i;
        }
        m_masses = s_natural[m_atomicNumber][0].clone();
        m_proportions = new double[natural.length];
        double rest = 1.0 - natural[indexLabel];
        for (int i = 0; i < natural.length; i++) {
            m_proportions[i] = (i == indexLabel) ? purityFractionOfLabel : (1.0 - purityFractionOfLabel) * natural[i] / rest;
        }
    }

    private static int indexOfMax(double[] values) {
        int indexMax = 0;
        for (int i = 1; i < values.length; i++) {
            if (values[i] > values[indexMax]) indexMax = i;
        }
        return indexMax;
    }

    public double getMaxProportion() {
        return m_proportions[indexOfMax(m_proportions)];
    }

    public double getMassOfMaxProportion() {
        return m_masses[indexOfMax(m_proportions)];
    }

    public double getFirstMass() {
        return m_masses[0];
    }

    /**
     * proportion-weighted mean of the masses (the atomic weight for natural isotopes)
     */
    public double getMeanMass() {
        double massSum = 0.0, proportionSum = 0.0;
        for (int i = 0; i < m_masses.length; i++) {
            massSum += m_masses[i] * m_proportions[i];
            proportionSum += m_proportions[i];
        }
        return massSum / proportionSum;
    }

    public double[] getProportions() {
        return m_proportions;
    }

    public String massesToString() {
        return Arrays.toString(m_masses);
    }

    public String proportionsToString() {
        return Arrays.toString(m_proportions);
    }

    @Override
    public String toString() {
        return "masses: " + massesToString() + "\nproportions: " + proportionsToString();
    }

    public void normalizeToMax() {
        scale(1.0 / getMaxProportion());
    }

    public void normalizeToTotal() {
        double total = 0.0;
        for (double proportion : m_proportions) total += proportion;
        scale(1.0 / total);
    }

    private void scale(double factor) {
        for (int i = 0; i < m_proportions.length; i++) m_proportions[i] *= factor;
    }

    /**
     * inserts zero proportions where a whole mass unit is missing between two masses, so that
     * consecutive entries are one mass unit apart
     */
    public void fillInZeroProportions() {
        int total = 1;
        for (int i = 1; i < m_masses.length; i++) total += Math.max(1, (int) Math.round(m_masses[i] - m_masses[i - 1]));
        if (total == m_masses.length) return;
        double[] masses = new double[total];
        double[] proportions = new double[total];
        int index = 0;
        masses[0] = m_masses[0];
        proportions[0] = m_proportions[0];
        for (int i = 1; i < m_masses.length; i++) {
            int steps = Math.max(1, (int) Math.round(m_masses[i] - m_masses[i - 1]));
            for (int step = 1; step < steps; step++) {
                masses[++index] = m_masses[i - 1] + (m_masses[i] - m_masses[i - 1]) * step / steps;
            }
            masses[++index] = m_masses[i];
            proportions[index] = m_proportions[i];
        }
        m_masses = masses;
        m_proportions = proportions;
    }

    /**
     * lines up the distributions of fewer and more atoms of the main element with this one, by
     * nearest mass (within half a mass unit)
     *
     * @return {masses, proportions of isotopesMin, of this, of isotopesMax}
     */
    public double[][] compoundIsotopes(Isotopes isotopesMin, Isotopes isotopesMax) {
        return new double[][]{m_masses.clone(), isotopesMin.proportionsAt(m_masses), m_proportions.clone(),
                isotopesMax.proportionsAt(m_masses)};
    }

    private double[] proportionsAt(double[] masses) {
        double[] proportions = new double[masses.length];
        for (int i = 0; i < masses.length; i++) {
            for (int j = 0; j < m_masses.length; j++) {
                if (Math.abs(m_masses[j] - masses[i]) < 0.5) proportions[i] += m_proportions[j];
            }
        }
        return proportions;
    }

    /**
     * convolution: every mass of this distribution with every mass of the other one
     */
    public void combineDistributions(Isotopes other) {
        int n = m_masses.length * other.m_masses.length;
        double[] masses = new double[n];
        double[] proportions = new double[n];
        int index = 0;
        for (int i = 0; i < m_masses.length; i++) {
            for (int j = 0; j < other.m_masses.length; j++) {
                masses[index] = m_masses[i] + other.m_masses[j];
                proportions[index++] = m_proportions[i] * other.m_proportions[j];
            }
        }
        m_atomicNumber = 0;
        setSortedByMass(masses, proportions);
    }

    private void setSortedByMass(double[] masses, double[] proportions) {
        Integer[] order = new Integer[masses.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        Arrays.sort(order, (a, b) -> Double.compare(masses[a], masses[b]));
        m_masses = new double[masses.length];
        m_proportions = new double[masses.length];
        for (int i = 0; i < order.length; i++) {
            m_masses[i] = masses[order[i]];
            m_proportions[i] = proportions[order[i]];
        }
    }

    /**
     * merges masses closer than deltaMassMinAllowed into one, at their proportion-weighted mean mass
     */
    public void combineSimilarMasses(double deltaMassMinAllowed) {
        double[] masses = new double[m_masses.length];
        double[] proportions = new double[m_masses.length];
        int count = 0;
        for (int i = 0; i < m_masses.length; i++) {
            if (count > 0 && m_masses[i] - masses[count - 1] < deltaMassMinAllowed) {
                double proportion = proportions[count - 1] + m_proportions[i];
                if (proportion > 0) {
                    masses[count - 1] = (masses[count - 1] * proportions[count - 1] + m_masses[i] * m_proportions[i]) / proportion;
                }
                proportions[count - 1] = proportion;
            } else {
                masses[count] = m_masses[i];
                proportions[count++] = m_proportions[i];
            }
        }
        m_masses = Arrays.copyOf(masses, count);
        m_proportions = Arrays.copyOf(proportions, count);
    }

    /**
     * drops the states below probabilityRatioMin times the largest proportion, except the
     * protectedNumberOfStates most abundant ones
     */
    public void pruneByProbability(int protectedNumberOfStates, double probabilityRatioMin) {
        double[] sorted = m_proportions.clone();
        Arrays.sort(sorted);
        double threshold = probabilityRatioMin * sorted[sorted.length - 1];
        if (protectedNumberOfStates > 0) {
            threshold = Math.min(threshold, sorted[Math.max(0, sorted.length - protectedNumberOfStates)]);
        }
        int count = 0;
        for (int i = 0; i < m_masses.length; i++) {
            if (m_proportions[i] >= threshold) {
                m_masses[count] = m_masses[i];
                m_proportions[count++] = m_proportions[i];
            }
        }
        m_masses = Arrays.copyOf(m_masses, count);
        m_proportions = Arrays.copyOf(m_proportions, count);
    }

    /**
     * turns the masses into m/z values for the given charge
     */
    public void massesToMz(int charge) throws IllegalArgumentException {
        if (charge <= 0) {
            throw new IllegalArgumentException("m/z needs a positive charge, not " + charge);
        }
        for (int i = 0; i < m_masses.length; i++) m_masses[i] /= charge;
    }

    /**
     * the first numberOfPeaks proportions, each after a tab, as a row of the distribution table
     */
    public String ToTableRow(int numberOfPeaks) {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < Math.min(numberOfPeaks, m_proportions.length); i++) {
            row.append('\t').append((float) m_proportions[i]);
        }
        return row.toString();
    }
}
