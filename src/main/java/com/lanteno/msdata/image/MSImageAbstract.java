/*
 * Base for MSImage implementations: it maps a SpectrumType to the matching getter and derives
 * per-retention-time mass-error traces. Subclasses supply only getGrid and getIntensityAsNumber.
 * Both error routines clip the rectangle with the grid's campMSIndexRect, then walk each RT row
 * across the m/z index range, pairing intensities with grid m/z values. The static block loads
 * OpenCV's native library once, when the class is first initialised, before any Mat is created
 * here.
 */
package com.lanteno.msdata.image;

import com.lanteno.msdata.utils.CentroidUtils;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public abstract class MSImageAbstract implements MSImage {

    static {
        // OpenCV's native library, which Mat needs, ships in the org.openpnp:opencv jar.
        nu.pattern.OpenCV.loadLocally();
    }

    /**
     * Running sum with the current element included, so {1, 2, 3} gives {1, 3, 6}; the hcum[0] = 0
     * store is overwritten by the loop, and an empty array throws at that store.
     */
    public double[] computeCumHistogram1d(double[] h) {
        double[] hcum = new double[h.length];
        double tot = 0.0;
        hcum[0] = 0.0;
        for (int i = 0; i < h.length; i++) {
            tot += h[i];
            hcum[i] = tot;
        }
        return hcum;
    }

    @Override
    public MSSpectrum getSpectrumOfType(SpectrumType spectrumType) {
        // Switching on a null type throws NullPointerException before any case is chosen.
        switch (spectrumType) {
            case BPI_CHROMATOGRAM:
                return getBpiChromatogram();
            case BPI_SPECTRUM:
                return getBpiSpectrum();
            case TIC_CHROMATOGRAM:
                return getTicChromatogram();
            case TIC_SPECTRUM:
                return getTicSpectrum();
            default:
                throw new IllegalArgumentException("Cannot get spectrum of the given type: " + spectrumType);
        }
    }

    @Override
    public MSSpectrum getSpectrumOfType(SpectrumType spectrumType, MSIndexRect indexRect) {
        switch (spectrumType) {
            case BPI_CHROMATOGRAM:
                return getBpiChromatogram(indexRect);
            case BPI_SPECTRUM:
                return getBpiSpectrum(indexRect);
            case TIC_CHROMATOGRAM:
                return getTicChromatogram(indexRect);
            case TIC_SPECTRUM:
                return getTicSpectrum(indexRect);
            default:
                throw new IllegalArgumentException("Cannot get spectrum of the given type: " + spectrumType);
        }
    }

    @Override
    public float[] getMzError(MSIndexRect indexRect, int targetMz) {
        indexRect = getGrid().campMSIndexRect(indexRect);
        int mzCount = indexRect.endMz - indexRect.startMz;
        // Catches both an empty range and an inverted one (start above end), returning null for
        // either.
        if (mzCount > 0) {
            int rtCount = indexRect.getRtCount();
            float[] mzError = new float[rtCount];
            int startRt = indexRect.startRt;
            int endRt = indexRect.endRt;
            for (int j = startRt; j < endRt; j++) {
                double centroidMz;
                if (mzCount > 1) {
                    double[] mzs2centroid = new double[mzCount];
                    double[] intensities2centroid = new double[mzCount];
                    for (int i = indexRect.startMz; i < indexRect.endMz; i++) {
                        int relativeIndex = i - indexRect.startMz;
                        intensities2centroid[relativeIndex] = getIntensityAsNumber(j, i).doubleValue();
                        mzs2centroid[relativeIndex] = getGrid().getMzs()[i];
                    }
                    centroidMz = CentroidUtils.calculateCentroid(mzs2centroid, intensities2centroid).center;
                } else {
                    centroidMz = getGrid().getMzs()[indexRect.startMz];
                }
                // j is an absolute row index, so the offset startRt maps it to position 0 of the
                // result.
                mzError[j - startRt] = (float) ((centroidMz - (double) targetMz) * 1000000 / (double) targetMz);
            }
            return mzError;
        }
        return null;
    }

    @Override
    public float[] getMzError(int targetMz) {
        // Clipping in the called method turns the default rectangle into the full grid bounds
        // wherever its bounds are negative.
        return getMzError(new MSIndexRect(), targetMz);
    }

    @Override
    public float[] getRelativeMassError(MSIndexRect input, int targetMz, SpectrumType spectrumType) {
        // For TIC the error is weighted over all peaks by intensity; otherwise only the most
        // intense peak in each RT row is taken into account.
        MSIndexRect indexRect = getGrid().campMSIndexRect(input);
        int mzCount = indexRect.endMz - indexRect.startMz;
        if (mzCount > 0) {
            int rtCount = indexRect.getRtCount();
            float[] mzError = new float[rtCount];
            int startRt = indexRect.startRt;
            int endRt = indexRect.endRt;
            for (int j = startRt; j < endRt; j++) {
                try {
                    double totalIntensity = 0;
                    float currentIntensity;
                    int currentMz;
                    double meanError = 0.0D;
                    double deltaPeak;
                    // The first and last columns of the range are skipped, so a range of two or
                    // fewer columns leaves the error at 0.
                    for (int i = indexRect.startMz + 1; i < indexRect.endMz - 1; i++) {
                        currentIntensity = getIntensityAsNumber(j, i).floatValue();
                        currentMz = getGrid().getMzs()[i];
                        boolean newMax = false;
                        if (SpectrumType.TIC_CHROMATOGRAM.equals(spectrumType)) {
                            totalIntensity += currentIntensity;
                        } else {
                            if (currentIntensity > totalIntensity) {
                                totalIntensity = currentIntensity;
                                newMax = true;
                                meanError = 0.0D;
                            }
                        }
                        // In the non TIC branch only a new maximum is added; meanError was just
                        // reset, so its weight is 1 and the error becomes its delta.
                        if ((SpectrumType.TIC_CHROMATOGRAM.equals(spectrumType) || newMax) && totalIntensity > 0) {
                            // The m/z difference in grid integer units is scaled by
                            // MzConversion.INT, and the target is scaled the same way below, so
                            // the ratio is relative.
                            deltaPeak = (currentMz - targetMz) / MzConversion.INT;
                            meanError += (deltaPeak - meanError) * currentIntensity / totalIntensity;
                        }
                    }
                    double relativeMassError;
                    // A zero target yields 0 instead of dividing by zero.
                    if (targetMz == 0) {
                        relativeMassError = 0.0D;
                    } else {
                        relativeMassError = meanError / (targetMz / MzConversion.INT);
                    }
                    mzError[j - startRt] = (float) relativeMassError;
                } catch (Exception e) {
                    // Any failure in a row aborts the whole trace, rethrown with the row and both
                    // rectangles for diagnosis.
                    throw new RuntimeException("Error filling the M/Z error at RT = " + j + ", camped rect = " + indexRect + ", original rect = " + input + ". Message: " + e.getMessage(), e);
                }
            }
            return mzError;
        }
        return null;
    }

    @Override
    public float[] getRelativeMassError(int targetMz, SpectrumType spectrumType) {
        return getRelativeMassError(new MSIndexRect(), targetMz, spectrumType);
    }

    /**
     * The image must be backed by a DataBufferByte with one byte per pixel so the pixels fill the
     * height-by-width single-channel Mat exactly; other raster types fail the cast.
     */
    protected Mat createMatFromByteImage(BufferedImage im) {
        Mat result = new org.opencv.core.Mat(im.getHeight(), im.getWidth(), CvType.CV_8UC1);
        byte[] pixels = ((DataBufferByte) im.getRaster().getDataBuffer()).getData();
        result.put(0, 0, pixels);
        return result;
    }

}
