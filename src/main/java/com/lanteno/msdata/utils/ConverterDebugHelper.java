/*
 * Debugging helpers that compare a raw spectrum with its converted, gridded form by writing both
 * to text files and printing size and centroid comparisons. A peak is always a contiguous run of
 * strictly positive intensities that ends at a zero or negative point. debugScanInfo calls the
 * file writers first and then the console printers for one scan.
 */
package com.lanteno.msdata.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class ConverterDebugHelper {
    /**
     * Recreates the file and writes each positive point as "mz<TAB>intensity", writing "---" and
     * recording the run length whenever a run ends. A run still open at the end of the array is
     * written but gets no "---" and is not counted. For example, intensities {0,3,5,0,2} write
     * three points and one "---", and return [2].
     */
    private static ArrayList<Integer> countAndWritePeakLengths(String fileName, double[] mzs, float[] intensities) throws IOException {
        File gridFile = new File(fileName);
        if (gridFile.exists())
            gridFile.delete();
        gridFile.createNewFile();
        FileWriter fstream = new FileWriter(gridFile);
        BufferedWriter out = new BufferedWriter(fstream);

        ArrayList<Integer> peakLength = new ArrayList<Integer>();
        int peakLen = 0;
        for (int i = 0; i < intensities.length; i++) {
            if (intensities[i] > 0) {
                peakLen++;
                out.write(String.valueOf(mzs[i]) + "\t" + String.valueOf(intensities[i]));
                out.newLine();
            } else if (peakLen > 0) {
                out.write("---");
                out.newLine();
                peakLength.add(new Integer(peakLen));
                peakLen = 0;
            }
        }
        // The BufferedWriter itself is never closed, so this flush is what moves its buffered
        // lines into the FileWriter before that is closed.
        out.flush();
        fstream.close();
        return peakLength;
    }

    public static void writeArray(File file, int[] array) throws IOException {
        if (file.exists())
            file.delete();
        file.createNewFile();
        FileWriter fstream = new FileWriter(file);
        BufferedWriter out = new BufferedWriter(fstream);
        for (int j = 0; j < array.length; j++) {
            out.write(String.valueOf(array[j]));
            out.newLine();
        }
        out.flush();
        fstream.close();
    }

    public static void writeSpectrum(String file, double[] mzs, float[] fs) throws IOException {
        File gridFile = new File(file);
        if (gridFile.exists())
            gridFile.delete();
        gridFile.createNewFile();
        FileWriter fstream = new FileWriter(gridFile);
        BufferedWriter out = new BufferedWriter(fstream);
        for (int j = 0; j < mzs.length; j++) {
            // Only points below m/z 420 are written, as "index<TAB>mz<TAB>intensity", where the
            // index is the position in the full array.
            if (mzs[j] < 420) {
                out.write(String.valueOf(j) + "\t" + String.valueOf(mzs[j]) + "\t" + String.valueOf(fs[j]));
                out.newLine();
            }
        }
        out.flush();
        fstream.close();
    }

    /**
     * Pairs the first ten centroids of each spectrum by position and prints their error in parts
     * per million. Each side needs at least ten peaks, or get throws IndexOutOfBoundsException.
     * For example, raw 500.0 against 500.001 gives 0.001/500*1e6 = 2 ppm.
     */
    public static void printCentroids(double[] rawMzs, float[] rawIntensities, double[] mzGrid, float[] intensities) {
        ArrayList<MSCentroid> rawCentroids = getCentroids(rawMzs, rawIntensities);
        ArrayList<MSCentroid> intCentroids = getCentroids(mzGrid, intensities);

        for (int j = 0; j < 10; j++) {
            double rawCentroid = rawCentroids.get(j).centroid;
            double intCentroid = intCentroids.get(j).centroid;
            double error = Math.abs(rawCentroid - intCentroid) / rawCentroid * 1e6;
            System.out.println(rawCentroid + " - " + intCentroid + " - " + error);
        }
    }

    public static void printScanSizes(int scan, float[] rawIntensities, int newSize) {
        int rawSize = countNonZeroPoint(rawIntensities);
        System.out.println(scan + " Raw size = " + rawSize + " After = " + newSize);
    }

    /**
     * Uses the same run detection as countAndWritePeakLengths. startInd is set only on the first
     * positive point of a run. When the run ends, its mzs and intensities are copied into an
     * MSCentroid, which takes the intensity-weighted moments. A run that reaches the end of the
     * array is dropped.
     */
    public static ArrayList<MSCentroid> getCentroids(double[] mzs, float[] intensities) {
        ArrayList<MSCentroid> centroids = new ArrayList<MSCentroid>();
        int peakLength = 0;
        int startInd = 0;

        for (int i = 0; i < intensities.length; i++) {
            if (intensities[i] > 0) {
                if (peakLength == 0)
                    startInd = i;

                peakLength++;
            } else if (peakLength > 0) {
                double[] peakMzs = new double[peakLength];
                float[] peakInts = new float[peakLength];
                System.arraycopy(mzs, startInd, peakMzs, 0, peakLength);
                System.arraycopy(intensities, startInd, peakInts, 0, peakLength);
                MSCentroid centroidPeak = new MSCentroid(peakMzs, peakInts);
                centroids.add(centroidPeak);
                peakLength = 0;
            }
        }
        return centroids;
    }

    private static int countNonZeroPoint(float[] rawIntensities) {
        int nonZeroCount = 0;
        for (int j = 0; j < rawIntensities.length; j++) {
            if (rawIntensities[j] > 0)
                nonZeroCount++;
        }
        return nonZeroCount;
    }

    /**
     * Each chunk size is the difference of two neighbouring end indexes, so n indexes print n-1
     * chunks.
     */
    private static void printChunkIndexes(int endChunkInds[]) {
        for (int i = 0; i < endChunkInds.length - 1; i++) {
            System.out.println("Chunk " + i + " = " + (endChunkInds[i + 1] - endChunkInds[i]));
        }
    }

    private static void debugScanInfo(int scan, double rawMzs[], float rawIntensities[], double mzGrid[], float[] intensities) throws IOException {
        writeSpectrum("X:\\ThermoData\\RawSpectrumRaw.txt", rawMzs, rawIntensities);
        writeSpectrum("X:\\ThermoData\\CnvSpectrum.txt", mzGrid, intensities);
        countAndWritePeakLengths("X:\\ThermoData\\RawPeaks.txt", rawMzs, rawIntensities);
        countAndWritePeakLengths("X:\\ThermoData\\CnvPeaks.txt", mzGrid, intensities);
        // The converted size passed here is the full grid length, zeros included, while the raw
        // size counts only positive points.
        printScanSizes(scan, rawIntensities, intensities.length);
        printCentroids(rawMzs, rawIntensities, mzGrid, intensities);
    }
}
