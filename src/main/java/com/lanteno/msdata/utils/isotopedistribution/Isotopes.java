/*
 * Builds and reshapes isotope mass distributions kept as two parallel arrays, m_masses and
 * m_proportions. A static table indexed by atomic number holds each element's natural masses and
 * abundances, and getCopyOfIsotopes hands out private copies of it. A compound's distribution is
 * built with combineDistributions, which convolves two distributions and re-sorts them by mass.
 * combineSimilarMasses, pruneByProbability, the normalize methods and massesToMz then thin and
 * rescale the result in place. m_atomicNumber is nonzero only on element copies and their clones,
 * and changeIsotopesToStandardLabel does nothing without it.
 */
package com.lanteno.msdata.utils.isotopedistribution;

import java.util.Arrays;

public class Isotopes implements Cloneable {
    /*  Isotopes holds a distribution of masses with their proportions, either the natural isotopes
     * of one element or the combined distribution of a compound. Masses are kept in ascending order.
     * Natural data: isotope masses (u) from NIST, abundances (mole fractions) from IUPAC.
     */

    private double[] m_masses;
    /**
     * Entry i is the proportion at m_masses[i]; the two arrays must always have the same length,
     * and the values need not sum to 1 unless normalizeToTotal was called.
     */
    private double[] m_proportions;
    /**
     * Set only by getCopyOfIsotopes and clone; the constructor leaves it 0 and
     * combineDistributions resets it to 0.
     */
    private int m_atomicNumber;   // 0 when the distribution is not one element's

    /**
     * Indexed by atomic number, with the electron at index 0; its 90 entries also size s_natural,
     * so 89 is the highest atomic number with data.
     */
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
        // Each call stores one element's masses in ascending order with their abundances in the
        // same order; index 0 gets no entry and stays null.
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
        natural(43, new double[]{96.9063667}, new double[]{1.0});   // no stable isotope; longest-lived 97Tc
        natural(44, new double[]{95.90759025, 97.9052868, 98.9059341, 99.9042143, 100.9055769, 101.9043441, 103.9054275},
                new double[]{0.0554, 0.0187, 0.1276, 0.1260, 0.1706, 0.3155, 0.1862});
        natural(45, new double[]{102.9054980}, new double[]{1.0});
        natural(46, new double[]{101.9056022, 103.9040305, 104.9050796, 105.9034804, 107.9038916, 109.9051722},
                new double[]{0.0102, 0.1114, 0.2233, 0.2733, 0.2646, 0.1172});
        natural(47, new double[]{106.9050916, 108.9047553}, new double[]{0.51839, 0.48161});
        natural(48, new double[]{105.9064599, 107.9041834, 109.90300661, 110.90418287, 111.90276287, 112.90440813, 113.90336509, 115.90476315},
                new double[]{0.0125, 0.0089, 0.1249, 0.1280, 0.2413, 0.1222, 0.2873, 0.0749});
        natural(49, new double[]{112.90406184, 114.903878776}, new double[]{0.0429, 0.9571});
        natural(50, new double[]{111.90482387, 113.9027827, 114.903344699, 115.90174280, 116.90295398, 117.90160657, 118.90331117, 119.90220163, 121.9034438, 123.9052766},
                new double[]{0.0097, 0.0066, 0.0034, 0.1454, 0.0768, 0.2422, 0.0859, 0.3258, 0.0463, 0.0579});
        natural(51, new double[]{120.9038120, 122.9042132}, new double[]{0.5721, 0.4279});
        natural(52, new double[]{119.9040593, 121.9030435, 122.9042698, 123.9028171, 124.9044299, 125.9033109, 127.90446128, 129.906222748},
                new double[]{0.0009, 0.0255, 0.0089, 0.0474, 0.0707, 0.1884, 0.3174, 0.3408});
        natural(53, new double[]{126.9044719}, new double[]{1.0});
        natural(54, new double[]{123.9058920, 125.9042983, 127.9035310, 128.9047808611, 129.903509349, 130.90508406, 131.9041550856, 133.90539466, 135.907214484},
                new double[]{0.000952, 0.000890, 0.019102, 0.264006, 0.040710, 0.212324, 0.269086, 0.104357, 0.088573});
        natural(55, new double[]{132.9054519610}, new double[]{1.0});
        natural(56, new double[]{129.9063207, 131.9050611, 133.90450818, 134.90568838, 135.90457573, 136.90582714, 137.90524700},
                new double[]{0.00106, 0.00101, 0.02417, 0.06592, 0.07854, 0.11232, 0.71698});
        natural(57, new double[]{137.9071149, 138.9063563}, new double[]{0.0008881, 0.9991119});
        natural(58, new double[]{135.90712921, 137.905991, 139.9054431, 141.9092504},
                new double[]{0.00185, 0.00251, 0.88450, 0.11114});
        natural(59, new double[]{140.9076576}, new double[]{1.0});
        natural(60, new double[]{141.9077290, 142.9098200, 143.9100930, 144.9125793, 145.9131226, 147.9168993, 149.9209022},
                new double[]{0.27152, 0.12174, 0.23798, 0.08293, 0.17189, 0.05756, 0.05638});
        natural(61, new double[]{144.9127559}, new double[]{1.0});   // no stable isotope; longest-lived 145Pm
        natural(62, new double[]{143.9120065, 146.9149044, 147.9148292, 148.9171921, 149.9172829, 151.9197397, 153.9222169},
                new double[]{0.0307, 0.1499, 0.1124, 0.1382, 0.0738, 0.2675, 0.2275});
        natural(63, new double[]{150.9198578, 152.9212380}, new double[]{0.4781, 0.5219});
        natural(64, new double[]{151.9197995, 153.9208741, 154.9226305, 155.9221312, 156.9239686, 157.9241123, 159.9270624},
                new double[]{0.0020, 0.0218, 0.1480, 0.2047, 0.1565, 0.2484, 0.2186});
        natural(65, new double[]{158.9253547}, new double[]{1.0});
        natural(66, new double[]{155.9242847, 157.9244159, 159.9252046, 160.9269405, 161.9268056, 162.9287383, 163.9291819},
                new double[]{0.00056, 0.00095, 0.02329, 0.18889, 0.25475, 0.24896, 0.28260});
        natural(67, new double[]{164.9303288}, new double[]{1.0});
        natural(68, new double[]{161.9287884, 163.9292088, 165.9302995, 166.9320546, 167.9323767, 169.9354702},
                new double[]{0.00139, 0.01601, 0.33503, 0.22869, 0.26978, 0.14910});
        natural(69, new double[]{168.9342179}, new double[]{1.0});
        natural(70, new double[]{167.9338896, 169.9347664, 170.9363302, 171.9363859, 172.9382151, 173.9388664, 175.9425764},
                new double[]{0.00123, 0.02982, 0.1409, 0.2168, 0.16103, 0.32026, 0.12996});
        natural(71, new double[]{174.9407752, 175.9426897}, new double[]{0.97401, 0.02599});
        natural(72, new double[]{173.9400461, 175.9414076, 176.9432277, 177.9437058, 178.9458232, 179.9465570},
                new double[]{0.0016, 0.0526, 0.1860, 0.2728, 0.1362, 0.3508});
        natural(73, new double[]{179.9474648, 180.9479958}, new double[]{0.0001201, 0.9998799});
        natural(74, new double[]{179.9467108, 181.94820394, 182.95022275, 183.95093092, 185.9543628},
                new double[]{0.0012, 0.2650, 0.1431, 0.3064, 0.2843});
        natural(75, new double[]{184.9529545, 186.9557501}, new double[]{0.3740, 0.6260});
        natural(76, new double[]{183.9524885, 185.9538350, 186.9557474, 187.9558352, 188.9581442, 189.9584437, 191.9614770},
                new double[]{0.0002, 0.0159, 0.0196, 0.1324, 0.1615, 0.2626, 0.4078});
        natural(77, new double[]{190.9605893, 192.9629216}, new double[]{0.373, 0.627});
        natural(78, new double[]{189.9599297, 191.9610387, 193.9626809, 194.9647917, 195.96495209, 197.9678949},
                new double[]{0.00012, 0.00782, 0.3286, 0.3378, 0.2521, 0.07356});
        natural(79, new double[]{196.96656879}, new double[]{1.0});
        natural(80, new double[]{195.9658326, 197.96676860, 198.96828064, 199.96832659, 200.97030284, 201.97064340, 203.97349398},
                new double[]{0.0015, 0.0997, 0.1687, 0.2310, 0.1318, 0.2986, 0.0687});
        natural(81, new double[]{202.9723446, 204.9744278}, new double[]{0.2952, 0.7048});
        natural(82, new double[]{203.9730440, 205.9744657, 206.9758973, 207.9766525}, new double[]{0.014, 0.241, 0.221, 0.524});
        natural(83, new double[]{208.9803991}, new double[]{1.0});
        natural(84, new double[]{208.9824308}, new double[]{1.0});   // no stable isotope; longest-lived 209Po
        natural(85, new double[]{209.9871479}, new double[]{1.0});   // no stable isotope; longest-lived 210At
        natural(86, new double[]{222.0175782}, new double[]{1.0});   // no stable isotope; longest-lived 222Rn
        natural(87, new double[]{223.0197360}, new double[]{1.0});   // no stable isotope; longest-lived 223Fr
        natural(88, new double[]{226.0254103}, new double[]{1.0});   // no stable isotope; longest-lived 226Ra
        natural(89, new double[]{227.0277523}, new double[]{1.0});   // no stable isotope; longest-lived 227Ac
    }

    /**
     * The arrays are stored by reference; readers clone them before handing them out or changing
     * them.
     */
    private static void natural(int atomicNumber, double[] masses, double[] abundances) {
        s_natural[atomicNumber] = new double[][]{masses, abundances};
    }

    /**
     * The arrays are used as given, not copied, and should be in ascending mass order for the
     * mass-ordered methods; m_atomicNumber stays 0, so labeling leaves such an instance unchanged.
     */
    public Isotopes(double[] masses, double[] proportions) {
        m_masses = masses;
        m_proportions = proportions;
    }

    /**
     * return a new Isotopes holding the natural isotopes of the element
     */
    public static Isotopes getCopyOfIsotopes(int atomicNumber) {
        // Rejects 0, values of 90 or more, and any table slot without data.
        if (atomicNumber < 1 || atomicNumber >= s_natural.length || s_natural[atomicNumber] == null) {
            throw new IllegalArgumentException("no isotope data for atomic number " + atomicNumber);
        }
        // Cloning keeps the in-place methods, such as scale, from altering the shared static
        // table.
        Isotopes isotopes = new Isotopes(s_natural[atomicNumber][0].clone(), s_natural[atomicNumber][1].clone());
        isotopes.m_atomicNumber = atomicNumber;
        return isotopes;
    }

    public static int symbol2AtomicNumber(String symbol) {
        // The search starts at 1, so "e" is never accepted; matching is case-sensitive, for
        // example "C" gives 6 and "c" throws.
        for (int atomicNumber = 1; atomicNumber < s_symbols.length; atomicNumber++) {
            if (s_symbols[atomicNumber].equals(symbol)) return atomicNumber;
        }
        throw new IllegalArgumentException("unknown element symbol: " + symbol);
    }

    /**
     * negative atomic numbers are labeled elements (symbol followed by #), 0 is the electron
     */
    public static String atomicNumber2Symbol(int atomicNumber) {
        // Examples: 6 gives "C", -6 gives "C#", 0 gives "e" and 120, beyond the table, gives
        // "Z120".
        int z = Math.abs(atomicNumber);
        String symbol = (z < s_symbols.length) ? s_symbols[z] : ("Z" + z);
        return (atomicNumber < 0) ? symbol + "#" : symbol;
    }

    @Override
    public Isotopes clone() {
        // Copies both arrays so the clone and the original can be transformed independently, and
        // keeps the atomic number so the clone can still be labeled.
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
        // Works from the table, not the current proportions, so earlier scaling or combining of
        // this instance does not affect the labeling.
        double[] natural = s_natural[m_atomicNumber][1];
        if (natural.length < 2) return;
        // Picks the most abundant isotope, then the most abundant of the others; on ties the
        // strict comparison keeps the lower index. For sulfur {0.9499, 0.0075, 0.0425, 0.0001}
        // this gives indexMax 0 and indexLabel 2.
        int indexMax = indexOfMax(natural);
        int indexLabel = -1;
        for (int i = 0; i < natural.length; i++) {
            if (i != indexMax && (indexLabel < 0 || natural[i] > natural[indexLabel])) indexLabel = i;
        }
        // Masses are reset from the table as well, so a previous massesToMz or
        // fillInZeroProportions on this instance is discarded.
        m_masses = s_natural[m_atomicNumber][0].clone();
        m_proportions = new double[natural.length];
        // rest is the total natural abundance of the non-label isotopes. For carbon with purity
        // 0.99, rest = 1 - 0.0107 = 0.9893, so 13C gets 0.99 and 12C gets 0.01 * 0.9893 / 0.9893 =
        // 0.01, a sum of 1.
        double rest = 1.0 - natural[indexLabel];
        for (int i = 0; i < natural.length; i++) {
            m_proportions[i] = (i == indexLabel) ? purityFractionOfLabel : (1.0 - purityFractionOfLabel) * natural[i] / rest;
        }
    }

    /**
     * Assumes a non-empty array; among equal maxima the first index wins.
     */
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

    /**
     * Uses the same index as getMaxProportion, so the mass and the proportion belong to the same
     * entry.
     */
    public double getMassOfMaxProportion() {
        return m_masses[indexOfMax(m_proportions)];
    }

    /**
     * This is the lowest mass as long as the masses are in ascending order.
     */
    public double getFirstMass() {
        return m_masses[0];
    }

    /**
     * proportion-weighted mean of the masses (the atomic weight for natural isotopes)
     */
    public double getMeanMass() {
        // Dividing by the proportion sum keeps the result right for proportions that are not
        // normalized. For carbon, (12.0 * 0.9893 + 13.00335 * 0.0107) / 1.0 ≈ 12.0107.
        double massSum = 0.0, proportionSum = 0.0;
        for (int i = 0; i < m_masses.length; i++) {
            massSum += m_masses[i] * m_proportions[i];
            proportionSum += m_proportions[i];
        }
        return massSum / proportionSum;
    }

    /**
     * Returns the internal array itself, so any change the caller makes also changes this
     * instance.
     */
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
        // Afterwards the largest proportion is exactly 1.
        scale(1.0 / getMaxProportion());
    }

    public void normalizeToTotal() {
        double total = 0.0;
        for (double proportion : m_proportions) total += proportion;
        // Afterwards the proportions sum to 1.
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
        // Counts the final length: 1, plus each gap rounded to whole mass units and at least 1.
        // For masses {39.96, 41.96}, the gap of 2 gives a total of 3. When every gap rounds to 0
        // or 1, nothing is inserted and the arrays are kept.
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
                // Inserted masses are spaced evenly between the two neighbours, 40.96 in the
                // example above. Their proportions stay at the array default of 0.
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
        // All columns are aligned on this distribution's masses. Entries of the other two with no
        // mass within 0.5 of one of these are left out, and the clones let the caller change the
        // result without touching this instance.
        return new double[][]{m_masses.clone(), isotopesMin.proportionsAt(m_masses), m_proportions.clone(),
                isotopesMax.proportionsAt(m_masses)};
    }

    private double[] proportionsAt(double[] masses) {
        double[] proportions = new double[masses.length];
        for (int i = 0; i < masses.length; i++) {
            // Sums every entry lying strictly within 0.5 of the target mass; a target with no such
            // entry gets 0.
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
        // The length is the product of the two lengths, so it multiplies with each call. Carbon
        // with carbon gives 4 entries: 24.0 (0.97871), 25.00335 twice (0.010586 each) and 26.0067
        // (0.000114). The equal masses stay separate until combineSimilarMasses merges them.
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
        // The result is no longer one element's, so changeIsotopesToStandardLabel would skip it
        // afterwards.
        m_atomicNumber = 0;
        setSortedByMass(masses, proportions);
    }

    private void setSortedByMass(double[] masses, double[] proportions) {
        // Sorts boxed indexes so one comparator can reorder both arrays together. Arrays.sort on
        // objects is stable, so equal masses keep their order from the convolution loop.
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
            // Relies on ascending masses and compares each mass with the running weighted mean of
            // the current group, not its first member, so a chain of close masses can merge into
            // one. With a threshold of 0.01, the two carbon-pair entries at 25.00335 merge into
            // one entry of 0.021172.
            if (count > 0 && m_masses[i] - masses[count - 1] < deltaMassMinAllowed) {
                double proportion = proportions[count - 1] + m_proportions[i];
                // When both proportions are 0, the weighted mean would be 0/0, so the earlier mass
                // is kept.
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
        // The threshold starts as probabilityRatioMin times the largest proportion.
        double threshold = probabilityRatioMin * sorted[sorted.length - 1];
        if (protectedNumberOfStates > 0) {
            // sorted[length - k] is the k-th largest proportion, so lowering the threshold to it
            // keeps at least k entries, and more when there are ties. For {0.5, 0.3, 0.15, 0.05}
            // with ratio 0.5, the threshold is 0.25 and keeps two; with 3 protected, it drops to
            // 0.15 and keeps three. A k larger than the length keeps everything.
            threshold = Math.min(threshold, sorted[Math.max(0, sorted.length - protectedNumberOfStates)]);
        }
        int count = 0;
        // Compacts in place, keeping the surviving entries in their mass order.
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
        // Divides the stored masses by the charge and nothing else is added or removed, for
        // example 1000.0 at charge 2 gives 500.0. Calling it twice divides twice.
        for (int i = 0; i < m_masses.length; i++) m_masses[i] /= charge;
    }

    /**
     * the first numberOfPeaks proportions, each after a tab, as a row of the distribution table
     */
    public String ToTableRow(int numberOfPeaks) {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < Math.min(numberOfPeaks, m_proportions.length); i++) {
            // Casting to float shortens the printed digits. Each value is preceded by a tab, so
            // {0.9893, 0.0107} with numberOfPeaks 3 gives "\t0.9893\t0.0107", a row with no
            // padding for the missing peak.
            row.append('\t').append((float) m_proportions[i]);
        }
        return row.toString();
    }
}
