/*
 * Exercises the isotope distribution code in three stages, all run in order by main. It prints
 * distributions for a fixed formula, then writes a table of labeled peptide distributions for
 * masses 100 to 32000 to a file. Last, it times repeated peptide distribution calls. A failure
 * while writing the file is printed without stopping the timing stage.
 */
package com.lanteno.msdata.utils.isotopedistribution;

import com.lanteno.common.utils.Coercion;

import java.awt.Toolkit;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;

class TestIsotopeDistribution {

    /**
     * Plays three system beeps separated by busy-wait pauses of about 600 ms and 300 ms, measured
     * with Date timestamps.
     */
    private static void beep() {
        try {
            Toolkit.getDefaultToolkit().beep();
            long ms = new Date().getTime();
            while (new Date().getTime() - ms < 6 * 100) ;
            Toolkit.getDefaultToolkit().beep();
            ms = new Date().getTime();
            while (new Date().getTime() - ms < 3 * 100) ;
            Toolkit.getDefaultToolkit().beep();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders a two-dimensional array with one row per line inside braces, returning "null[][]"
     * for null and "{empty}" for a zero-length array; each row is passed through
     * Coercion.floatArray before its toString is appended.
     */
    private static String toString(double[][] twoDArray) {
        if ((twoDArray == null)) return "null[][]";
        String retString = "{";
        if (twoDArray.length == 0) retString += "empty}";
        else {
            retString += "\n";
            for (int counter = 0; counter < twoDArray.length; counter++) {
                retString += Coercion.floatArray(twoDArray[counter]).toString();
                if (counter < (twoDArray.length - 1)) {
                    retString += ",\n";
                } else retString += "\n";
            }
            retString += "}";
        }
        return retString;
    }

    public static void main(String[] args) {
        System.out.println(" TestIsotopeDistribution.main start: " + new Date().toString());
        Isotopes isotopes = IsotopicDistribution.getIsotopeDistribution("C8H8Ac2O2", 0);
        System.out.println(isotopes.toString());
        isotopes = IsotopicDistribution.getIsotopeDistribution("C8H8Ac2O2", 4);
        System.out.println(isotopes.toString());
        // If the call with -2 throws IllegalArgumentException, the call with 2 is skipped and only
        // the exception is printed.
        try {
            isotopes = IsotopicDistribution.getIsotopeDistributionWithMz("C8H8Ac2O2", -2);
            System.out.println(isotopes.toString());
            isotopes = IsotopicDistribution.getIsotopeDistributionWithMz("C8H8Ac2O2", 2);
            System.out.println(isotopes.toString());
        } catch (IllegalArgumentException iae) {
            System.out.println(iae.toString());
        }   // end catch

        //------------test composition of average peptide
        double meanWeight[] =
                {
                        12.011D, 1.0079D, 14.007D, 15.999D, 32.0625D
                };
        double numberOfAtomsPerPeptide[] =
                {
                        4.9384D, 7.7583D, 1.3577D, 1.4773D, 0.04170000180602074D
                };
        double peptideMeanWeight = 0.0D;
        // Sums weight times count for each entry; the first term alone is 12.011 × 4.9384 ≈ 59.32.
        for (int index = 0; index < meanWeight.length; index++) {
            peptideMeanWeight += meanWeight[index] * numberOfAtomsPerPeptide[index];
        }
        double ratioMWtN15Peptide = 1.0121336637471094D;
        double molecularWeight = 0.0D;
        int atomicNumberOfLabel = 7;
        int numberOfLabeledAtoms = -1;
        double purityFractionOfLabel = 1.0D;
        try {
            FileWriter fileWriter = new FileWriter("C:\\file.txt");
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            String header = "mass	peak1	peak2	peak3	peak4	peak5	peak6	peak7	peak8	peak9	peak10	peak11	peak12	peak13	peak14	peak15	peak16	peak17	peak18	peak19	peak20	peak21	peak22	peak23	peak24	peak25	peak26	peak27	peak28	peak29	peak30	peak31	peak32	peak33	peak34	peak35	peak36	peak37	peak38";
            bufferedWriter.write(header);
            bufferedWriter.write(" \n");
            // Inclusive bounds give 3191 rows. Each mass is divided by ratioMWtN15Peptide before
            // the peptide compounds are built, and row 1 of the result is the one that gets
            // labeled.
            for (molecularWeight = 100.0D; molecularWeight <= 32000.0D; molecularWeight += 10.0D) {
                Element compounds[][] = PeptideDistribution.getPeptideCompounds(molecularWeight / ratioMWtN15Peptide);

                Element compound[] = null;
                compound = compounds[1];

                compound = Elements.labelCompoundBySubstitution(compound, 7, -1, 1.0D);
                Isotopes distributionLabeled = IsotopicDistribution.getIsotopeDistribution(compound);
                distributionLabeled.normalizeToMax();
                String line;
                // The 38 columns match the peak1 to peak38 header, and the rounded mass is put in
                // front of each row.
                line = distributionLabeled.ToTableRow(38);
                String massString = new Integer((int) Math.round(molecularWeight)).toString();
                line = massString + line;
                bufferedWriter.write(line);
                bufferedWriter.write(" \n");
                // Prints progress at each whole thousand, such as 1000 and 2000.
                if (((int) molecularWeight % 1000) == 0) System.out.print(" " + (int) molecularWeight);
            }                           // for-molecularWeight
            bufferedWriter.write(" \n");
            bufferedWriter.close();
        } catch (Exception e) {
            System.out.println(" MatrixReader.makeTestDataFile could not write test file. " + e);
        }
        double massStart = 1.0E+003;
        double massEnd = 3.4E+003;
        long ms = 0;
        double bogus = 0.0;
        // Times 2400 calls for masses 1000 to 3399 and adds up only the time spent inside
        // getPeptideDistributionWrapper.
        for (double mWt = massStart; mWt < massEnd; mWt += 1.0) {
            long sTime = new Date().getTime();
            float massesProportions[][] = PeptideDistribution.getPeptideDistributionWrapper(mWt, false, true, false);
            ms += new Date().getTime() - sTime;
            if (massesProportions.length > 1) {
                if (massesProportions[massesProportions.length - 2] != null) {
                    // The check below reads this sum, so every timed result feeds the printed
                    // output.
                    bogus += massesProportions[1][massesProportions[1].length - 1];
                }
            }
        }       // end for-mWt
        if (bogus >= 0.0D) {
            // The rate is 2399 divided by the elapsed seconds, so 2000 ms prints 1199. A zero
            // total time makes the double division infinite, and the int cast then gives
            // Integer.MAX_VALUE.
            System.out.println(" " + (int) ((massEnd - massStart - 1.0) / ((double) ms / 1000.0)) + " determinations per sec");
        }
        beep();
        System.out.println(" TheoreticalDistribution.main end: " + new Date().toString());
    } // end main


    /**
     * Builds a four-entry compound from Element instances constructed with the shown integer and
     * symbol pairs.
     */
    protected static Element[] getTestCompound() {
        int numberOfElements = 4;
        Element[] compound =
                new Element[numberOfElements];
        compound[0] = new Element(30, "C");
        compound[1] = new Element(33, "H");
        compound[2] = new Element(1, "O");
        compound[3] = new Element(1, "Br");
        return compound;
    }
}
