/*
 * Loads a tab-separated table of masses and distribution ratios from the classpath into three
 * parallel arrays, one row per line. getDistribution then returns the row whose mass is nearest to
 * a requested mass. The constructor loads the text resource straight away, so the arrays are
 * filled before any lookup.
 */
package com.lanteno.msdata.utils;

import com.lanteno.common.utils.array.ByteArray;
import com.lanteno.common.utils.array.FloatArray;
import com.lanteno.common.utils.array.ShortArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class IsotopeDistributions {

    /**
     * Parallel arrays indexed by row. masses must be ascending, because getDistribution
     * binary-searches it.
     */
    short[] masses;
    byte[] counts;
    float[][] distributions;

    String fileName = "/IsotopeDistribution.txt";
    String binFileName = "/IsotopeDistribution.bin";

    public IsotopeDistributions() {
        loadFile(fileName);
    }

    public void loadFile(String fileName) {
        try  {
            // A missing resource yields a null stream, and the reader constructor then throws
            // NullPointerException, which the IOException handler does not catch.
            InputStream inputStream = getClass().getResourceAsStream(fileName);
            InputStreamReader reader = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(reader);
            ArrayList<FloatArray> distributionArray = new ArrayList<FloatArray>(100);

            String massLine;
            FloatArray ratioArray;
            // skip header line
            br.readLine();
            ShortArray massArray = new ShortArray();
            ByteArray countArray = new ByteArray();

            while ((massLine = br.readLine()) != null) {
                int distInd = 0;
                // The first field is the mass, parsed as a Short, so a value above 32767 throws
                // NumberFormatException. Ratios are kept up to the first zero or the end of the
                // line. For example, "100\t1.0\t0.5\t0\t0.1" gives mass 100, ratios [1.0, 0.5] and
                // count 2.
                String[] destribution = massLine.split("\t");
                float ratio;
                ratioArray = new FloatArray(10);
                massArray.add(new Short(destribution[0]));

                while (distInd < destribution.length-1) {
                    ratio = new Float(destribution[distInd+1]);
                    if (ratio == 0)
                        break;
                    ratioArray.add(ratio);
                    distInd++;
                }
                countArray.add((byte)distInd);
                distributionArray.add(ratioArray);
            }
            reader.close();

            masses = massArray.getArray();
            counts = countArray.getArray();

            int size = distributionArray.size();
            distributions = new float[size][];
            for (int i=0; i<size; i++) {
                distributions[i] = distributionArray.get(i).getArray();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void write2bin() {

    }

    public float[] getDistribution(double mass) {
        // The mass is capped at Short.MAX_VALUE and truncated to short for the search, and the tie
        // break below then uses the exact double value. On an equal distance the lower mass wins;
        // masses outside the table clamp to the first or last row.
        int index = Arrays.binarySearch(masses, (short)Math.min(mass, Short.MAX_VALUE));
        // For masses {100,200}, a mass of 160 inserts at index 1, and 60 > 40 picks 200's row. A
        // mass of 150 ties at 50 and picks 100's row.
        if (index < 0) {
            index = -index - 1;
        }
        if (index == 0) {
            return distributions[0];
        } else if (index >= masses.length) {
            return distributions[masses.length-1];
        } else if (mass - masses[index-1] > masses[index] - mass) {
            return distributions[index];
        } else {
            return distributions[index-1];
        }
    }

}
