package com.lanteno.msdata.utils;

import com.lanteno.common.utils.Coercion;
import com.lanteno.common.utils.array.DoubleArray;
import com.lanteno.common.utils.array.FloatArray;
import com.lanteno.computations.api.SimpleMath;
import com.lanteno.msdata.image.DataType;
import com.lanteno.msdata.image.MSSpectrum;

import java.util.Arrays;

import org.apache.log4j.Logger;

@SuppressWarnings({"ALL"})
public class CentroidUtils {
    private static final Logger LOGGER = Logger.getLogger(CentroidUtils.class);


    public static boolean RT_ORIENTATION = true;
    public static boolean MZ_ORIENTATION = false;
    public static boolean LOW_PASS = true;
    public static boolean HIGH_PASS = false;
    private static final int PEAK_START_ID = 0;
    private static final int PEAK_END_ID = 1;
    private static final int PEAK_CNT = 2;

    private static final int MINIMA_EXTREMA_ID = 0;
    private static final int MAXIMA_EXTREMA_ID = 1;


    private static final float minlIntDelta = 1e-4f; //min variation in intensities so the maxima or minima would be reported (input scan is assumed to be NORMALIZED)
    private static final float minMzHalfPeakWidth = 0.05f; //minimum width for m/z single peaks
    private static final float medianFactor = 0.25f; //in low pass smoothing
    // max(0.5, 0.1) = 0.5 m/z.
    private static final float maxHalfPeakWidthInMz = Math.max(0.5f, minMzHalfPeakWidth * 2f); //1/2 max peak width in m/z
    private static final int halfBlurringWidth = 2; // 1/2 mass



    /**
     * interface method to work with MS spectrum object
     *
     * @param spectrum   MS spectrum
     * @param filterFlag whether to apply low pass and high pass filtering first
     * @return new MS spectrum object withcentroid data
     */
    public static MSSpectrum getCentroidData(final MSSpectrum spectrum, boolean filterFlag) {
        final float[] intensities = spectrum.getIntensities();
        final double[] mzs = Coercion.doubleArray(spectrum.getMzs());
        return getCentroidData(mzs, intensities, filterFlag);
    }

    /**
     * this method obtains centroid data from peak mz and intensities arrays
     *
     * @param mzs MS spectrum peak locations
     * @param intensities MS spectrum peak intensities
     * @param filterFlag whether to apply low pass and high pass filtering first
     * @return new MS spectrum object with centroid data
     */
    public static MSSpectrum getCentroidData(double[] mzs, float[] intensities, boolean filterFlag) {
        // Low pass runs before high pass. Baseline removal then works on a signal that is already
        // denoised.
        if (filterFlag) {
                intensities = lowPassFilter(intensities, 0.35f, LOW_PASS); //low pass to reduce high-frequency noise
                intensities = lowPassFilter(intensities, 0.18f, HIGH_PASS); //high pass to remove baseline-umbrella
        }
        try {
            // Scans no longer than halfBlurringWidth are too short for the kernel and give null,
            // just as any exception below does.
            if (intensities.length <= halfBlurringWidth) {
                return null;
            }
            final float[] smoothedScan = smoothScan(intensities, halfBlurringWidth, 50f, medianFactor, minlIntDelta);
            final float[][] extrema = getExtremas(mzs, smoothedScan, minlIntDelta, minMzHalfPeakWidth);
            final int[][] peakStartAndEnds = limitPeakWidths(mzs, extrema, maxHalfPeakWidthInMz);//limit peak widths to avoid distracting peaks in doublet case
            // Peaks are integrated on the unsmoothed, possibly filtered intensities. The smoothed
            // scan only decides where peaks begin and end.
            return integratePeaks(peakStartAndEnds[PEAK_START_ID], peakStartAndEnds[PEAK_END_ID], mzs, intensities, 2 * minlIntDelta);
        } catch (Exception e) {
            LOGGER.warn("Cannot get centroid data", e);
        }
        return null;
    }



    /**
     * Method to perform a synthetic smoothing on input data
     *
     * @param newCurrentValues scan to be smoothed
     * @param halfBlurringWidth  half-width of the smoothing kernel
     * @param lowpassHighThreshold [0 1] fraction at which the low pass filter response should be 1/e
     * @param medianFactor         find the median of scan intensities to specify minimum intensity
     * @param minimalIntensityChange           minimum intensity to threshold
     * @return smoothed input scan
     */
    public static float[] smoothScan(final float[] newCurrentValues, int halfBlurringWidth, final float lowpassHighThreshold, final float medianFactor,
                                     final float minimalIntensityChange) {
        if (newCurrentValues.length > 2) {
            float[] smoothedScan = null;
            int consideredMassTolerance = 1; //achieve synthetic smoothing in unit rasters
            final int blurWidth = 2 * halfBlurringWidth + consideredMassTolerance;
            float blurrWeight[] = new float[blurWidth];
            float blurrWeightSum = 0f;
            // The centre is placed one above halfBlurringWidth, and the minus 1 in the weight
            // formula brings it back to a 0-based slot. For halfBlurringWidth = 2 the kernel fills
            // indices 0..4 with its peak at index 2.
            int centerIndex = halfBlurringWidth + 1;
            //weight minus 1 to compensate arrays
            int firstValue = centerIndex - halfBlurringWidth - 1;
            int lastValue = centerIndex + halfBlurringWidth - 1;
            for (int int_kernel = firstValue; int_kernel <= lastValue; int_kernel++) {
                // Each kernel weight is 1/(distance from the centre + 1). With halfBlurringWidth =
                // 2 the weights are 1/3, 1/2, 1, 1/2, 1/3 and they sum to about 2.667, so dividing
                // by blurrWeightSum keeps a flat signal at its level.
                blurrWeight[int_kernel] = 1.0f / (Math.abs((float) centerIndex - (float) int_kernel - 1.0f) + 1.0f);
                blurrWeightSum += blurrWeight[int_kernel];
            }
            float[] blurredValues = new float[newCurrentValues.length];
            //copy the initial "orphan" points unchanged
            for (int i = 0; i < halfBlurringWidth; i++) {
                blurredValues[i] = newCurrentValues[i];
            }

            firstValue = halfBlurringWidth;
            lastValue = newCurrentValues.length - halfBlurringWidth - 1;

            // Only centres whose whole window fits inside the scan are blurred. With width 2 and
            // 10 points, centres run from 2 to 7, and indices 0, 1, 8 and 9 are copied unchanged.
            for (centerIndex = firstValue; centerIndex <= lastValue; centerIndex++) {
                int counter = 0;
                int windowStart = centerIndex - halfBlurringWidth;
                int windowEnd = centerIndex + halfBlurringWidth;

                for (int int_kernel = windowStart; int_kernel <= windowEnd; int_kernel++) {
                    // blurredValues starts at zero because it is freshly allocated, so this
                    // accumulates the weighted sum. counter walks the kernel from 0 in step with
                    // the window.
                    blurredValues[centerIndex] += blurrWeight[counter] * newCurrentValues[int_kernel];
                    counter++;
                }
                blurredValues[centerIndex] /= blurrWeightSum;
            }
            //"orphan" points in the end

            for (int i = lastValue + 1; i < newCurrentValues.length; i++) {
                blurredValues[i] = newCurrentValues[i];
            }
            // Only thresholds strictly between 0 and 0.5 filter the scan. getCentroidData passes
            // 50, so that path returns the blurred values without FFT filtering.
            if (lowpassHighThreshold > 0f && lowpassHighThreshold < .5f) {
                //perform FFT-based low pass filtering of the blurred scan
                smoothedScan = filterMzs(blurredValues, lowpassHighThreshold, LOW_PASS);
            } else {
                //if the threshold is out of range do not perform LP filtering
                smoothedScan = blurredValues;
            }
            // find the median of scan intensities to specify minimum intensity
            final float thesholdValue = Math.max(minimalIntensityChange, medianFactor * SimpleMath.median(smoothedScan));
            //threshold tiny intensities
            for (int i = 0; i < smoothedScan.length; i++) {
                smoothedScan[i] = Math.max(smoothedScan[i], thesholdValue);
            }
            return smoothedScan;
        }
        return newCurrentValues;
    }


    /**
     * FFT-based filter to attenuate high frequency-based profile noise using a Gaussian filter
     *
     * @param intensities      input scan
     * @param frequencyThresholdFactor [0 1] fraction at which the filter response should be 1/e
     * @param lowPass          true for low pass, false for high pass
     * @return filtered scan
     */
    public static float[] filterMzs(final float[] intensities, final float frequencyThresholdFactor, boolean lowPass) {
        final int numberOfXPoints = intensities.length;
        final int maxElement = getRangeExtension(numberOfXPoints);
        // The fraction is halved before it reaches the Gaussian. With 0.35, sigma becomes 0.175 of
        // the padded length.
        final float[] _frequencyWeight = gaussianLowHighPasses(frequencyThresholdFactor / 2f, maxElement, lowPass);
        //extend collection size to a power of 2
        float[] _intensities = intensities;
        // Padding copies the data only when the length is not a power of two. Otherwise the
        // transform runs in place, and the caller's array is overwritten with the transformed
        // data.
        if (maxElement > numberOfXPoints) {
            _intensities = new float[maxElement];
            System.arraycopy(intensities, 0, _intensities, 0, numberOfXPoints);
        }
        // The loop below treats each pair (j, j+1) from index 2 as one frequency bin that shares a
        // single weight. Index 0 takes weight 0, and index 1 takes the last weight, the highest
        // bin. For 1024 points the pairs use weights 1..511 and index 1 uses weight 512.
        FourierTransformation.realft(_intensities, _intensities.length, 1);
        int wtCnt = 1;
        for (int j = 2; j < maxElement - 1; j++) {
            _intensities[j++] *= _frequencyWeight[wtCnt];
            _intensities[j] *= _frequencyWeight[wtCnt++];
        }
        _intensities[0] *= _frequencyWeight[0];
        _intensities[1] *= _frequencyWeight[wtCnt];
        FourierTransformation.realft(_intensities, _intensities.length, -1);
        // copy the data back
        float[] filteredPoints = new float[numberOfXPoints];
        System.arraycopy(_intensities, 0, filteredPoints, 0, filteredPoints.length);
        _intensities = filteredPoints;
        return _intensities;
    }


    /**
     * Compute the 2^ extension of the size of the vector to accommodate discrete Fourier transform
     *
     * @param numDataPoints is the number of data points in the original data set
     * @return extended n-point sequence 2^
     */
    public static int getRangeExtension(int numDataPoints) {
        // Rounds up to the next power of two. 1000 gives 1024, 1024 stays 1024, and both 0 and 1
        // give 1.
        int nTemp = numDataPoints;
        int nPairs = 0;
        while (nTemp > 1) {
            nTemp >>= 1;
            nPairs++;
        }
        if ((1 << nPairs) < numDataPoints) {
            nPairs++;
        }
        //return extended n-point sequence 2^
        return 1 << nPairs;
    }

    /**
     * Make an array of Gaussian low pass or high pass responses with a cut-off frequency 1/e
     *
     * @param thresholdFraction min is 0f and max is 0.5f
     * @param maxElement        is the size of FFT transform (in points); "0" frequency is included
     * @param lowPass           true for low pass, false for high pass
     * @return a set of gaussian weights for LOW_PASS or HIGH_PASS
     */
    public static float[] gaussianLowHighPasses(float thresholdFraction, int maxElement, boolean lowPass) {
        // maxElement / 2 is integer division, so the ceil changes nothing. 1024 points give 513
        // weights, covering bins 0..512.
        final int halfSize = (int) Math.ceil(maxElement / 2) + 1;
        float[] frequencyWeight = new float[halfSize];
        // A non-positive threshold gives all-zero weights for low pass, which removes everything,
        // and all-one weights for high pass, which keeps everything.
        if (thresholdFraction <= 0f) {
            //quiet escape with frequencyWeight = 1 (if we need high pass) or 0 ( if we need low pass)
            if (!lowPass) {
                Arrays.fill(frequencyWeight, 1f);
            }
            return frequencyWeight;
        }
        final float xMean = 0f;
        // Sigma is measured in frequency bins. 0.175 × 1024 = 179.2, so bin 179 is weighted about
        // 0.61 in low pass, and about 0.39 in high pass.
        final float sigmaX = thresholdFraction * (float) maxElement;
        final float xStep = 1f;
        //1 / exp(1) = 0.36787944117144232160
        float x = xMean - xStep;
        for (int i = 0; i < halfSize; i++) {
            x += xStep;
            if (lowPass) {
                frequencyWeight[i] = gaussian1D(x, xMean, sigmaX);
            } else {
                frequencyWeight[i] = 1f - gaussian1D(x, xMean, sigmaX);
            }
        }
        return frequencyWeight;
    }


    private static float[][] getExtremas(final double[] mzs, final float[] intensities, final float minimalIntensityChange,
                                         final float minimalHalfPeakWidthInMz) {
        float[][] extrema = null;
        if (mzs.length >= 3) {
            //array creation
            extrema = new float[2][]; //MINIMA, MAXIMA
            final int spectrumSize = intensities.length;
            extrema[MINIMA_EXTREMA_ID] = new float[spectrumSize];
            extrema[MAXIMA_EXTREMA_ID] = new float[spectrumSize];
            //assign the first minimum
            if (intensities[0] + minimalIntensityChange < intensities[1]) {
                extrema[MINIMA_EXTREMA_ID][0] = 1f;
            }
            int previousDerivative = -1; // -1 = neg, 0 = neutral, 1 = pos
            int previousDerivativeIndex = 0;
            int minimumIndex;
            int maximumIndex;
            //first derivative is a local change in intensities, if it's 0 or vanishes then we have a local extremum
            //local maximum is when the first differentiation changes from + to - in the spectrum
            //do not parallelize here since extremum identification is an order sensitive operation
            for (int index = 1; index < spectrumSize; index++) {
                // Changes no larger than minimalIntensityChange count as flat. They neither flip
                // the derivative sign nor move previousDerivativeIndex, so a plateau is spanned as
                // a whole.
                if ((intensities[index] > intensities[index - 1] + minimalIntensityChange)) {
                    if (previousDerivative < 0) { //register a extremum
                        // The extremum goes in the middle of the flat run. If the last slope
                        // change was at 4 and the new one shows at 7, index round(5.5) = 6 is
                        // marked.
                        minimumIndex = Math.round((float) ((index - 1) + previousDerivativeIndex) / (float) 2); //pick a central index and assign a minimal value
                        extrema[MINIMA_EXTREMA_ID][minimumIndex] = 1f;
                    }
                    previousDerivative = 1;
                    previousDerivativeIndex = index;
                } else if (intensities[index] + minimalIntensityChange < intensities[index - 1]) {
                    if (previousDerivative > 0) { //register a extremum
                        maximumIndex = Math.round((float) ((index - 1) + previousDerivativeIndex) / (float) 2);
                        extrema[MAXIMA_EXTREMA_ID][maximumIndex] = intensities[index - 1];
                    }
                    previousDerivative = -1;
                    previousDerivativeIndex = index;
                }
            }
            //the last minimum
            if (previousDerivative < 0) { //register a extremum
                // The closing minimum uses ceil rather than round, so it sits at or after the
                // centre of the final descending run.
                minimumIndex = (int) Math.ceil((float) ((spectrumSize - 1) + previousDerivativeIndex) / (float) 2); //pick a central index and assign a minimal value
                extrema[MINIMA_EXTREMA_ID][minimumIndex] = 1f;
            }
            /* EVENTUALLY BIN EXTREMA TO REMOVE SIMPLE ARTIFACTS */
            binExtrema(extrema, mzs, minimalHalfPeakWidthInMz);
        }
        return extrema;
    }

    /**
     * Generates a single normalized Gaussian response value
     *
     * @param x     until 3sigmaX if you don't want it to be 0
     * @param xMean maximum is located here
     * @param sigmaX width of the Gaussian
     * @return Gaussian response at x, 1 at xMean
     */
    public static float gaussian1D(float x, float xMean, float sigmaX) {
        float deltaZ = (x - xMean) / sigmaX;
        return (float) Math.exp(-0.5 * deltaZ * deltaZ);
    }



    /**
     * Binning of maxima with super-sparse intensities into previous or following minima
     *
     * @param extrema                     in a (mz, intensity) spectrum
     * @param mzs                         mz axis values
     * @param minimalHalfPeakWidthInMz minimal width of a peak in Da
     */
    private static void binExtrema(final float[][] extrema, final double[] mzs, final float minimalHalfPeakWidthInMz) {
        final float[] maxima = extrema[MAXIMA_EXTREMA_ID];
        final float[] minima = extrema[MINIMA_EXTREMA_ID];
        final int scanLength = maxima.length;

        //ASCENDING ORDER IS USED
        int[] ids = FloatArray.sort(maxima);
        //reverse position values
        for (int j = 0, hi = ids.length - 1; j < ids.length / 2; j++, hi--) {
            int tmpVal = ids[j];
            ids[j] = ids[hi];
            ids[hi] = tmpVal;
        }

        // Zero maxima sort to the tail, so the first zero marks where the real maxima end.
        int lastIdsIndex = ids.length;
        for (int index = 0; index < ids.length; index++) {
            if (maxima[ids[index]] == 0f) {
                lastIdsIndex = index;
                break;
            }
        }
        //binning min extrema outside tolerance band and so on until the next maximum
        //cannot parallelize since extrema forward/backward search modifies the arrays
        for (int index = 0; index < lastIdsIndex; index++) { //1st 0f means the end of the real maxima cluster in sparse maxima array (as well as in sorted maxima array)
            //next of the most abundant peaks
            final int currentIndex = ids[index];
            //next undeleted peak
            if (maxima[currentIndex] != 0f) {
                final double currentMz = mzs[currentIndex];
                //parse in forward direction
                double hiMzForPeak = currentMz + minimalHalfPeakWidthInMz;
                if (currentIndex < scanLength - 1) {
                    int indexWhileLoop = currentIndex + 1; //we know that minima can't be located at maxima
                    int lastMinimaIndex = -1;
                    do {
                        // Within ±minimalHalfPeakWidthInMz of a kept maximum, a weaker maximum is
                        // removed together with the minimum seen just before it. This merges a
                        // near doublet into one peak while keeping minima and maxima alternating.
                        if (mzs[indexWhileLoop] < hiMzForPeak) {
                            if (minima[indexWhileLoop] > 0f) {
                                lastMinimaIndex = indexWhileLoop;
                            } else {
                                if (maxima[indexWhileLoop] > 0f) {
                                    //regular modification
                                    maxima[indexWhileLoop] = 0f;
                                    minima[lastMinimaIndex] = 0f;
                                    lastMinimaIndex = -1;
                                }
                            }
                        } else {
                            break;  //next peak
                        }
                    } while (++indexWhileLoop != scanLength);
                }
                double lowMzForPeak = currentMz - minimalHalfPeakWidthInMz;
                //going backward to the beginning of scan
                if (currentIndex > 0) {
                    int indexWhileLoop = currentIndex - 1;
                    int lastMinimaIndex = -1;
                    do {
                        // This is the mirror of the forward pass: it walks down in m/z until the
                        // tolerance band is left.
                        if (mzs[indexWhileLoop] > lowMzForPeak) {
                            if (minima[indexWhileLoop] > 0f) {
                                lastMinimaIndex = indexWhileLoop;
                            } else {
                                if (maxima[indexWhileLoop] > 0f) {
                                    //regular modification
                                    maxima[indexWhileLoop] = 0f;
                                    minima[lastMinimaIndex] = 0f;
                                    lastMinimaIndex = -1;
                                }
                            }
                        } else {
                            break;  //next mz peak
                        }
                    } while (--indexWhileLoop >= 0);
                }
            }

        }
    }

    /**
     * Hard peak boundary limitation. Do not allow peak  half width an exceed the  peak  half tolerance
     *
     * @param mzs                    scale values
     * @param minima                    to be reset if needed
     * @param maxima                    positive intensities
     * @param halfPeakToleranceInMz absolute peak half tolerance in Da
     * @return {starts; ends} of tuned peaks
     */
    private static int[][] limitPeakWidths(final double[] mzs, final boolean[] minima, final float[] maxima, final float halfPeakToleranceInMz) {
        final int[][] result = new int[PEAK_CNT][];

        //best peak tolerance i.e. in the middle of spectrum
        final int half = mzs.length / 2 - 1; //minus 1 to compensate +1 start from 0 instead of 1
        // Peak width in indices is calibrated once, near the middle of the spectrum, on the
        // assumption that point spacing is similar elsewhere. With 0.01 spacing and a 0.5
        // tolerance, about 100 indices fall in the band, giving a maximum half width of about 50.
        final double medianMz = mzs[half];
        final double highMz = medianMz + halfPeakToleranceInMz;
        final double lowMz = medianMz - halfPeakToleranceInMz;
        int lowIndex = DoubleArray.getClosestIndexLeft(mzs, lowMz);
        if (lowIndex < 0) {
            return new int[PEAK_CNT][0];
        }

        int highInd = DoubleArray.getClosestIndexLeft(mzs, highMz) + 1;
        if (highInd < 0) {
            return new int[PEAK_CNT][0];
        }
        //index steps around median i.e. median +- half tol
        //this is an "absolute" medial width of peaks
        final int maxHalfPeakWidth = (highInd - lowIndex) / 2;

        int numberOfPeaks = 0;
        for (int i = 0; i < maxima.length; i++) {
            if (maxima[i] > 0f) {
                numberOfPeaks++;
            }
        }
        // Without maxima the result is two empty arrays rather than null.
        if (numberOfPeaks == 0) {
            return new int[PEAK_CNT][0];
        }
        final int[] peakStarts = new int[numberOfPeaks];
        final int[] peakEnds = new int[numberOfPeaks];

        int numberOfScanGradations = maxima.length;

        boolean approachingMax = false;
        int counter = -1;
        int indexAtMinimum = 0;
        int halfPeakWidth = 0;
        int indexAtMaximum = -1; //get rid of uninit
        for (int index = 0; index < numberOfScanGradations; index++) {


            // This is a state machine that expects minimum, maximum, minimum and so on. A minimum
            // closes the previous peak and opens a new one, and a maximum fixes the start of the
            // current peak.
            if (minima[index] && !approachingMax) { //minimum is found, record index, but only if you got really started peak
                indexAtMinimum = index;
                if (counter >= 0) { //dont worry about uninitialized counter at startup // update ends arr
                    halfPeakWidth = (indexAtMinimum - indexAtMaximum);
                    // A peak wider than the reference half width is cut at that distance from its
                    // maximum, so a neighbour in a doublet does not drift into it.
                    if (halfPeakWidth > maxHalfPeakWidth) { //trim against the previous peak if needed
                        peakEnds[counter] = indexAtMaximum + maxHalfPeakWidth;
                    } else {
                        peakEnds[counter] = indexAtMinimum;
                    }
                }
                counter++;
                approachingMax = true;
            } else if (maxima[index] > 0f && approachingMax) {
                indexAtMaximum = index;
                halfPeakWidth = indexAtMaximum - indexAtMinimum;
                if (halfPeakWidth > maxHalfPeakWidth) { //trim against the previous peak if needed
                    peakStarts[counter] = indexAtMaximum - maxHalfPeakWidth;
                } else {
                    peakStarts[counter] = indexAtMinimum;
                }
                approachingMax = false;
            } else {
                //external extrema reset out of peaks
                if (maxima[index] > 0f) {
                    maxima[index] = 0f;
                }
                if (minima[index]) {
                    minima[index] = false;
                }
            }
        }

        result[PEAK_START_ID] = peakStarts;
        result[PEAK_END_ID] = peakEnds;
        return result;
    }

    private static int[][] limitPeakWidths(final double[] mzs, final float[][] extrema, final float maxHalfPeakWidthInMz) {
        final float[] maxima = extrema[MAXIMA_EXTREMA_ID];
        final float[] floatMinima = extrema[MINIMA_EXTREMA_ID];
        final boolean[] boolMinima = new boolean[floatMinima.length];
        for (int index = 0; index < floatMinima.length; index++) {
            // Only exact 1f flags become minima, which matches the value getExtremas writes.
            if (floatMinima[index] == 1f) {
                boolMinima[index] = true;
            }
        }
        return limitPeakWidths(mzs, boolMinima, maxima, maxHalfPeakWidthInMz);
    }

    /**
     * centroiding main - integration  part
     *
     * @param peakStarts        peak start indices
     * @param peakEnds          peak end indices
     * @param mzs               m/z array
     * @param newCurrentValues  intensities array
     * @param minimumIntensity  extra intensity tolerance
     * @return centroid array
     */
    private static MSSpectrum integratePeaks(final int[] peakStarts, final int[] peakEnds, final double[] mzs, final float[] newCurrentValues, float minimumIntensity) {
        if (peakStarts != null && peakEnds != null && peakStarts.length == peakEnds.length) {
            final int numberOfPeaks = peakStarts.length;
            float[] integral = new float[numberOfPeaks];
            double[] weightedLocation = new double[numberOfPeaks];
            int numberOfZeroIntensityPeaks = 0;
            //half of the intensities at the start and end points are added
            for (int index = 0; index < numberOfPeaks; index++) {
                // The end points count half, like trapezoid edges, and interior points count
                // fully. Both the area and the m/z-weighted sum follow this rule.
                float integralIndex = (newCurrentValues[peakStarts[index]] + newCurrentValues[peakEnds[index]]) / (float) 2;
                double weightedLocationIndex = (newCurrentValues[peakStarts[index]] * mzs[peakStarts[index]] + newCurrentValues[peakEnds[index]] * mzs[peakEnds[index]]) / (double) 2;
                int startId = peakStarts[index] + 1;
                int stopId = peakEnds[index] - 1;
                for (int fromPeakStartToStopIndex = startId; fromPeakStartToStopIndex <= stopId; fromPeakStartToStopIndex++) {
                    integralIndex += newCurrentValues[fromPeakStartToStopIndex];
                    weightedLocationIndex += newCurrentValues[fromPeakStartToStopIndex] * mzs[fromPeakStartToStopIndex];
                }
                //following is true only if input data is intensities>=0
                if (integralIndex < minimumIntensity) {
                    weightedLocation[index] = Double.NaN;
                    numberOfZeroIntensityPeaks++;
                } else {
                    weightedLocation[index] = weightedLocationIndex / integralIndex;
                }
                integral[index] = integralIndex;
            }
            //in case if there were zero peaks
            if (numberOfZeroIntensityPeaks > 0) {
                final float[] revisedIntegral = new float[numberOfPeaks - numberOfZeroIntensityPeaks];
                final double[] revisedWeightedLocation = new double[numberOfPeaks - numberOfZeroIntensityPeaks];
                int indexRevisedPeaks = 0;
                for (int indexAllPeaks = 0; indexAllPeaks < numberOfPeaks; indexAllPeaks++) {
                    if (!Double.isNaN(weightedLocation[indexAllPeaks]) && integral[indexAllPeaks] >= minimumIntensity) {
                        revisedIntegral[indexRevisedPeaks] = integral[indexAllPeaks];
                        revisedWeightedLocation[indexRevisedPeaks] = weightedLocation[indexAllPeaks];
                        indexRevisedPeaks++;
                    }
                }
                integral = revisedIntegral;
                weightedLocation = revisedWeightedLocation;
            }
            //build the centroided spectrum from peak locations and integrals
            return new MSSpectrum(Coercion.intArray(weightedLocation), integral, DataType.CENTROID);

        }
        return null;
    }

    public static float[] lowPassFilter(float[] intensities, float frequencyThresholdFactor, boolean lowPass) {
        int numberOfMZ = intensities.length;
        int maxElement = getRangeExtension(numberOfMZ);
        float[] frequencyWeight = gaussianLowHighPasses(frequencyThresholdFactor / 2f, maxElement, lowPass);
        //extend collection size to a power of 2
        float[] returnData = new float[intensities.length];
        //zero-padding instead of replication
        float[] paddedPoints = new float[maxElement];
        // The padding is explicitly zero. Replicating the edge values instead would smear them
        // across the transform.
        float[] paddedZeros = new float[maxElement - numberOfMZ];
        System.arraycopy(intensities, 0, paddedPoints, 0, numberOfMZ);
        System.arraycopy(paddedZeros, 0, paddedPoints, numberOfMZ, paddedZeros.length);
        float[] rtPlotAtMz = paddedPoints;
        FourierTransformation.realft(rtPlotAtMz, rtPlotAtMz.length, 1);
        int wtCnt = 1;
        for (int j = 2; j < maxElement - 1; j++) {
            rtPlotAtMz[j++] *= frequencyWeight[wtCnt];
            rtPlotAtMz[j] *= frequencyWeight[wtCnt++];
        }
        rtPlotAtMz[0] *= frequencyWeight[0];
        rtPlotAtMz[1] *= frequencyWeight[wtCnt];
        // Inverse transform
        FourierTransformation.realft(rtPlotAtMz, rtPlotAtMz.length, -1);
        //copy back
        System.arraycopy(paddedPoints, 0, returnData, 0, numberOfMZ);

        return returnData;
    }


    /**
     * Centroid calculating procedure
     *
     * @param x      x coordinate
     * @param weight weight
     */
    public static CentroidValue calculateCentroid(double[] x, double[] weight) {
        if (x.length != weight.length) {
            throw new IllegalArgumentException("Dimensions of X and weight are not equal: X[].length = " + x.length + "; weight[].length = " + weight.length);
        }
        double sumXWt = 0.0;
        double sumWt = 0.0;
        for (int i = 0; i < x.length; ++i) {
            sumXWt += x[i] * weight[i];
            sumWt += weight[i];
        }

        float center = 0;
        float width = 0;
        float skew = 0;
        //"zero" weight centroid
        if (sumWt != 0.0) {
            center = (float) (sumXWt / sumWt);
            double sumDelta2 = 0;
            double sumDelta3 = 0;
            for (int i = 0; i < x.length; ++i) {
                double d = x[i] - center;
                double arg = d * d * weight[i];
                sumDelta2 += arg;
                sumDelta3 += arg * d;
            }
            // Width is four standard deviations of the weighted distribution. Skew is twice the
            // third central moment divided by the total weight.
            width = (float) (4 * Math.sqrt(sumDelta2 / sumWt));
            skew = (float) (2 * sumDelta3 / sumWt);
        }
        return new CentroidValue(center, width, skew);
    }

    static public class CentroidValue {
        public double center;
        public double width;
        public double skew;

        public CentroidValue(double center, double width, double skew) {
            this.center = center;
            this.width = width;
            this.skew = skew;
        }

        @Override
        public String toString() {
            return "CentroidValue{center=" + center + ", width=" + width + ", skew=" + skew + '}';
        }
    }

    public static void main(String[] args) {
        double sMzs[] = new double[]{218.1011, 218.1041, 218.1072, 218.1102, 218.1133, 218.1163, 218.1194, 218.1225, 218.1255};
        double sIntensities[] = new double[]{0.0, 988.9327, 2690.886, 4916.767, 6419.282, 6124.014, 4206.672, 1979.602, 0.0};

        double sSum = 0;
        for (int i = 0; i < sIntensities.length; i++) {
            sSum += sIntensities[i];
        }
        double cMzs[] = new double[]{218.1021, 218.1051025390625, 218.1082, 218.1113, 218.1143, 218.1174, 218.1205, 218.1236, 218.1266};
        double cIntensities[] = new double[]{0.0, 1548.786, 1548.786, 5437.246, 6316.327, 5451.699, 3415.476, 1255.042, 0.0};

        double cSum = 0;
        for (int i = 0; i < cIntensities.length; i++) {
            cSum += cIntensities[i];
        }

        // k scales the second profile to the same total intensity as the first, so their centroids
        // can be compared on equal area.
        double k = sSum / cSum;

        CentroidValue sCentroid = calculateCentroid(sMzs, sIntensities);

        CentroidValue cCentroid = calculateCentroid(cMzs, cIntensities);

        double cSumK=0;
        for (int i = 0; i < sIntensities.length; i++) {
            cIntensities[i] *= k;
            cSumK += cIntensities[i];
        }
        calculateCentroid(cMzs, cIntensities);
        System.out.println(sCentroid);
        System.out.println(cCentroid);
    }
}
