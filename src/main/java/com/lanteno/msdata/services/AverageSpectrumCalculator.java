/*
 * Averages a collection of spectra onto one shared grid taken from the spectrum with the most
 * intensity points. For m/z data, averageSpectrumFrom first pads large m/z gaps in that grid with
 * zero-intensity points. It then averages, for each grid point, every intensity that falls in that
 * point's m/z range, or an interpolated value when a spectrum has none there.
 * averageChromatogramFrom keeps the longest spectrum's retention times and averages one value per
 * spectrum at each point. Both private interpolation helpers binary-search the spectrum's axis, so
 * its m/z or retention time array must be sorted ascending.
 */
package com.lanteno.msdata.services;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.lanteno.msdata.image.DataType;
import com.lanteno.msdata.image.MSSpectrum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class AverageSpectrumCalculator {

    private static final Logger LOGGER = Logger.getLogger(AverageSpectrumCalculator.class);

    /**
     * Grid gaps wider than this get filler points spaced half this value apart.
     */
    public static final int MAX_MZ_STEPPING = 10_000;

    public static MSSpectrum averageSpectrumFrom(DataType dataType, Collection<MSSpectrum> rawSpectrums){
        // The filtered view is copied into a list here, so the filter runs once; spectra with null
        // or empty intensities take no part.
        Iterable<MSSpectrum> spectrumsIterables = Iterables.filter(rawSpectrums, input -> input.getIntensities() != null && input.getIntensities().length > 0);
        List<MSSpectrum> nonEmptySpectrums = Lists.newLinkedList(spectrumsIterables);
        if (nonEmptySpectrums.size() == 0){
            return new MSSpectrum(new int[0], new float[0], dataType, false);
        }

        List<Integer> intensityLengths = Lists.newLinkedList(Iterables.transform(nonEmptySpectrums, input -> input.getIntensities().length));
        Collections.sort(intensityLengths);
        // The list is sorted ascending only so that its last element is the maximum length.
        Integer maxIntensitiesCount = intensityLengths.get(intensityLengths.size() - 1);
        int[] longestMzs = null;
        float[] longestIntensities = null;
        // There is no break, so when several spectra share the maximum length, the last one
        // supplies the grid.
        for (MSSpectrum spectrum : nonEmptySpectrums) {
            if (spectrum.getIntensities().length == maxIntensitiesCount) {
                longestMzs = spectrum.getMzs();
                longestIntensities = spectrum.getIntensities();
            }
        }
        if (longestMzs == null) {
            throw new IllegalStateException("Longest MZs must NOT be null at this point");
        }
        if (longestIntensities == null) {
            throw new IllegalStateException("Longest Intensities must NOT be null at this point");
        }

        List<Integer> smoothedMzs = new ArrayList<>();
        List<Float> smoothedIntensities = new ArrayList<>();
        for (int i = 0; i < longestMzs.length - 1; i++) {
            int mz = longestMzs[i];
            int nextMz = longestMzs[i + 1];
            smoothedMzs.add(mz);
            smoothedIntensities.add(longestIntensities[i]);
            // Example: mz 100 and nextMz 25100 add 5100, 10100 and 15100; the loop stops there
            // because the remaining gap of 10000 is not greater than the limit.
            while (nextMz - mz > MAX_MZ_STEPPING) {
                mz += MAX_MZ_STEPPING / 2;
                smoothedMzs.add(mz);
                // Filler points get intensity 0, which also becomes the fallback when
                // interpolation finds no neighbours on both sides.
                smoothedIntensities.add(0f);
            }
        }

        // The loop above stops before the last point, so that point is added here; a single-point
        // spectrum yields just that point.
        smoothedMzs.add(longestMzs[longestMzs.length - 1]);
        smoothedIntensities.add(longestIntensities[longestIntensities.length - 1]);

        int maxSmoothedIntensitiesCount = smoothedIntensities.size();

        int[] longestSmoothedMzs = new int[smoothedMzs.size()];
        for (int i = 0; i < smoothedMzs.size(); i++) {
            longestSmoothedMzs[i] = smoothedMzs.get(i);
        }

        float[] longestSmoothedIntensities = new float[smoothedIntensities.size()];
        for (int i = 0; i < smoothedMzs.size(); i++) {
            longestSmoothedIntensities[i] = smoothedIntensities.get(i);
        }

        float[] averageIntensities = new float[maxSmoothedIntensitiesCount];

        // The last grid point has no next point, so its range holds only its own m/z.
        for (int pointIndex = 0; pointIndex < longestSmoothedMzs.length; pointIndex++) {

            int mz = longestSmoothedMzs[pointIndex];
            int mzNext = pointIndex + 1 < longestSmoothedMzs.length ? longestSmoothedMzs[pointIndex + 1] : mz + 1;

            double sumIntensityForIndex = 0;
            int totalValues = 0;

            // This iterates over the non-empty spectra only; a spectrum with null m/z values would
            // throw here.
            for (MSSpectrum spectrum : nonEmptySpectrums) {
                final int[] spectrumMzs = spectrum.getMzs();
                final float[] spectrumIntensities = spectrum.getIntensities();

                boolean pointsFoundInRange = false;
                final int spectrumMzsLength = spectrumMzs.length;
                for (int i = 0; i < spectrumMzsLength; i++) {
                    // Ranges are half-open, [mz, mzNext), so on an ascending grid a spectrum point
                    // falls into at most one range, and points below the first grid m/z fall into
                    // none.
                    if (spectrumMzs[i] >= mz && spectrumMzs[i] < mzNext) {
                        sumIntensityForIndex += spectrumIntensities[i];
                        // Each point in range counts separately, so a spectrum with several points
                        // in one range weighs more there. Example: points 2.0 and 4.0 from one
                        // spectrum plus an interpolated 2.0 from another give 8 / 3, about 2.67.
                        totalValues++;
                        pointsFoundInRange = true;
                    }
                }

                if (!pointsFoundInRange) {
                    float currentIntensity = interpolateIntensityByMz(longestSmoothedMzs[pointIndex], longestSmoothedIntensities[pointIndex], spectrum);
                    sumIntensityForIndex += currentIntensity;
                    totalValues++;
                }
            }

            averageIntensities[pointIndex] = new Float(sumIntensityForIndex / (float) totalValues);
        }

        MSSpectrum result = new MSSpectrum(longestSmoothedMzs, averageIntensities, dataType, false);

        return result;
    }

    public static MSSpectrum averageChromatogramFrom(Collection<MSSpectrum> rawSpectrums){

        // Unlike the m/z version, this stays a lazy view, so each loop below filters rawSpectrums
        // again.
        Iterable<MSSpectrum> spectrums = Iterables.filter(rawSpectrums, input -> input.getIntensities() != null && input.getIntensities().length > 0);
        List<Integer> intensityLengths = Lists.newLinkedList(Iterables.transform(spectrums, input -> input.getIntensities().length));
        Collections.sort(intensityLengths);
        // With no non-empty spectra an empty chromatogram is returned, like the m/z version.
        if (intensityLengths.isEmpty()) {
            return new MSSpectrum(new int[0], new float[0]);
        }
        Integer maxIntensityCount = intensityLengths.get(intensityLengths.size() - 1);

        float[] averageIntensities = new float[maxIntensityCount];

        int[] longestRts = null;
        float[] longestIntensities = null;
        // As above, the last spectrum with the maximum length supplies the retention times and the
        // fallback intensities.
        for (MSSpectrum spectrum : spectrums) {
            if (spectrum.getIntensities().length == maxIntensityCount) {
                longestRts = spectrum.getRts();
                longestIntensities = spectrum.getIntensities();
            }
        }
        if (longestIntensities == null) {
            throw new IllegalStateException("Longest intensities cannot be null at this point");
        }

        for (int pointIndex = 0; pointIndex < maxIntensityCount; pointIndex++) {
            double sumIntensityForIndex = 0;
            int totalValues = 0;

            for (MSSpectrum spectrum : spectrums) {
                if (spectrum.getRts() == null ||
                        spectrum.getIntensities() == null) {
                    LOGGER.warn("Broken spectrum passed to average calculations");
                    continue;
                }

                totalValues++;
                // This tests only the spectrum's length, not its retention times; a spectrum
                // shorter than pointIndex + 1 adds the longest spectrum's own intensity instead.
                if (spectrum.getIntensities().length >= pointIndex + 1) {
                    float currentIntensity = interpolateIntensityByRt(longestRts[pointIndex], longestIntensities[pointIndex], spectrum);
                    sumIntensityForIndex += currentIntensity;
                } else {
                    sumIntensityForIndex += longestIntensities[pointIndex];
                }
            }

            // Divides by the count of spectra that contributed a value at this point.
            averageIntensities[pointIndex] = new Double(sumIntensityForIndex / (double) totalValues).floatValue();
        }

        MSSpectrum result = new MSSpectrum(longestRts, averageIntensities);

        return result;
    }

    /**
     * Looks up originalRt in the spectrum's retention times. An exact match returns that
     * intensity, a value between two entries returns the plain mean of both neighbours, and a
     * value before the first or after the last entry returns originalIntensity. Example: rts [10,
     * 20, 30] and target 25 give binarySearch -3, so beforeIndex is 1 and afterIndex is 2.
     */
    private static float interpolateIntensityByRt(int originalRt, float originalIntensity, MSSpectrum spectrum) {
        final int[] spectrumRts = spectrum.getRts();
        final int targetIndex = Arrays.binarySearch(spectrumRts, originalRt);
        final float[] spectrumIntensities = spectrum.getIntensities();

        final float resultingIntensity;
        if (targetIndex >= 0) {
            resultingIntensity = spectrumIntensities[targetIndex];
        } else {
            // insertion point = -(targetIndex + 1)
            int beforeIndex = -1 * (targetIndex + 1) - 1;
            int afterIndex = beforeIndex + 1;

            if (beforeIndex >= 0 && afterIndex < spectrumRts.length) {
                float leftIntensityValue = spectrumIntensities[beforeIndex];
                float rightIntensityValue = spectrumIntensities[afterIndex];
                resultingIntensity = (leftIntensityValue + rightIntensityValue) / 2f;
            } else {
                resultingIntensity = originalIntensity;
            }
        }

        return resultingIntensity;
    }

    /**
     * Same lookup as interpolateIntensityByRt, on the m/z axis. For target 5 on [10, 20, 30],
     * binarySearch returns -1, beforeIndex is -1, and originalIntensity is returned.
     */
    private static float interpolateIntensityByMz(int originalMz, float originalIntensity, MSSpectrum spectrum) {
        final int[] spectrumMzs = spectrum.getMzs();
        final int targetIndex = Arrays.binarySearch(spectrumMzs, originalMz);
        final float[] spectrumIntensities = spectrum.getIntensities();

        final float resultingIntensity;
        if (targetIndex >= 0) {
            resultingIntensity = spectrumIntensities[targetIndex];
        } else {
            // insertion point = -(targetIndex + 1)
            int beforeIndex = -1 * (targetIndex + 1) - 1;
            int afterIndex = beforeIndex + 1;

            if (beforeIndex >= 0 && afterIndex < spectrumMzs.length) {
                float leftIntensityValue = spectrumIntensities[beforeIndex];
                float rightIntensityValue = spectrumIntensities[afterIndex];
                resultingIntensity = (leftIntensityValue + rightIntensityValue) / 2f;
            } else {
                resultingIntensity = originalIntensity;
            }
        }

        return resultingIntensity;
    }
}
