/*
 * Writes a text table of theoretical peptide isotope distributions, one row per mass from 100 up
 * to but below 32000 in steps of 10. For each mass it asks IsotopicDistribution for three
 * distribution rows. At each level it takes the median of the three values and the gap from the
 * median to the largest, and prints these pairs after the truncated mass.
 */
package com.lanteno.msdata.utils.isotopedistribution;

import java.io.File;
import java.io.PrintWriter;

public class TableWriter {

    static final double LEVEL_THRESHOLD = 1.e-6;

    public static void main(String[] args) {
        // Exits with status 1 when no output file path is given.
        if (args.length < 1) {
            System.out.println("output table text file name expected\n");
            System.exit(1);
        }
        final File outFile = new File(args[0]);

        PrintWriter pw = null;
        try {
            pw = new PrintWriter(outFile);
            // Produces 3190 rows, for masses 100, 110, ..., 31990.
            for (double mass = 100.f; mass < 32000.f; mass += 10.f) {
                float[][] theoreticalDistribution = IsotopicDistribution.getPeptideDistributionWrapper(mass, true, true, true);
                pw.print((int) mass);
                pw.print("   ");
                // Uses only the levels present in all three rows, so the shortest row limits the
                // number of printed pairs.
                final int nLevels = Math.min(theoreticalDistribution[0].length, Math.min(theoreticalDistribution[1].length, theoreticalDistribution[2].length));
                for (int l=0; l<nLevels; ++l) {
                    float l1 = theoreticalDistribution[0][l], l2 = theoreticalDistribution[1][l], l3 = theoreticalDistribution[2][l];
                    // sort floats
                    if (l1>l2) {final float t = l1; l1=l2; l2=t; }
                    if (l2>l3) {final float t = l2; l2=l3; l3=t; }
                    if (l1>l2) {final float t = l1; l1=l2; l2=t; }
                    if (l2>l3) {final float t = l2; l2=l3; l3=t; }
                    if (l1>l2 || l2>l3) {
                        throw new RuntimeException("sorting failed");
                    }
                    // After the swaps, l2 is the median and err is its distance to the maximum;
                    // for 0.2, 0.5 and 0.3 this prints 0.3 and 0.2.
                    final float err = l3-l2;

                    pw.print(l2);
                    pw.print(' ');
                    pw.print(err);
                    pw.print("    ");
                }

                pw.print("\n");
            }
            pw.flush();
        }
        catch (Exception e) {
            // Failures are only printed; the finally block still closes the writer, and the
            // program then exits with status 0.
            e.printStackTrace();
        }
        finally {
            if (pw != null) {
                pw.close();
            }
        }

        System.exit(0);
    }

}
