/*
 * Holds one mass-spec trace as parallel arrays: intensities plus either retention times
 * (chromatograms) or m/z values (spectra), both stored as ints. Spectrum-type instances drop runs
 * of zero intensity from profile data when built, and appendFunctionFor picks how traces merge: a
 * point-by-point sum or maximum for chromatograms, concatenation for spectra. Lookups clamp the
 * query into range and binary-search the rt or mz array, and the nearest-index, window and peak
 * queries build on that. write and read store the type, data type, length and Snappy-compressed
 * arrays in one fixed order, and read then cuts the result to an MSRect window.
 */
package com.lanteno.msdata.image;

import com.lanteno.common.constant.MSConstants;
import com.lanteno.common.io.FileChannelHelper;
import com.lanteno.common.utils.array.DoubleArray;
import com.lanteno.common.utils.array.FloatArray;
import com.lanteno.computations.api.SimpleMath;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.xerial.snappy.Snappy;

public class MSSpectrum implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Cached index of the largest intensity, with -1 meaning not computed; getMaxIntensityIndex
     * and getMaxIntensity fill it lazily, appendSpectrum and removeBackground reset it, and equals
     * and hashCode include it, so two spectra with identical arrays compare unequal while only one
     * has filled its cache.
     */
    int maxIntensityInd = -1;

    SpectrumType spectrumType;

    /**
     * The two-argument chromatogram constructor never assigns this, so such instances stay
     * PROFILE.
     */
    DataType dataType = DataType.PROFILE;

    /**
     * Parallel to intensities; getRtIndex binary-searches it, so it must be ascending for rt
     * lookups and windows to work.
     */
    int[] rts;

    float[] intensities;

    /**
     * Parallel to intensities; getMzIndex binary-searches it, so it must be ascending for mz
     * lookups, peak queries and windows to work.
     */
    int[] mzs;

    /**
     * Builds a TIC chromatogram with no mz array and without trimming, so every rt point is kept
     * and indices match the arrays passed in, which are held as given rather than copied.
     */
    public MSSpectrum(int[] rts, float[] intensities) {
        this.spectrumType = SpectrumType.TIC_CHROMATOGRAM;
        this.rts = rts;
        this.mzs = null;
        this.intensities = intensities;
    }

    public MSSpectrum(int[] mzs, float[] intensities, DataType dataType) {
        this(mzs, intensities, dataType, true);
    }

    /**
     * reduceSize only trims when dataType is PROFILE, so centroid arrays are kept whole even with
     * reduceSize true.
     */
    public MSSpectrum(int[] mzs, float[] intensities, DataType dataType, boolean reduceSize) {
        this.spectrumType = SpectrumType.TIC_SPECTRUM;
        this.dataType = dataType;
        this.rts = null;
        this.mzs = mzs;
        this.intensities = intensities;
        if (reduceSize) reduceSize();
    }

    /**
     * Only spectrum types are trimmed here; chromatograms keep every point, which keeps their
     * sizes equal across scans for the size checks in addTicSpectrum and addBpiSpectrum.
     */
    public MSSpectrum(SpectrumType type, int[] rts, int[] mzs, float[] intensities, DataType dataType) {
        this.spectrumType = type;
        this.dataType = dataType;
        this.rts = rts;
        this.mzs = mzs;
        this.intensities = intensities;
        if (isSpectrum()) reduceSize();
    }

    /**
     * Returns the merge step for a given type: TIC chromatograms add intensities, BPI
     * chromatograms keep the larger intensity and its mz, and both spectrum types concatenate; a
     * null type fails in the switch before reaching the default branch.
     */
    public static SpectrumAppendFunction appendFunctionFor(SpectrumType spectrumType) {
        switch (spectrumType) {
            case BPI_CHROMATOGRAM:
                return new SpectrumAppendFunction() {
                    @Override
                    public void appendSpectrum(MSSpectrum targetSpectrum, MSSpectrum spectrumToAdd) {
                        targetSpectrum.addBpiSpectrum(spectrumToAdd);
                    }
                };
            case BPI_SPECTRUM:
                return new SpectrumAppendFunction() {
                    @Override
                    public void appendSpectrum(MSSpectrum targetSpectrum, MSSpectrum spectrumToAdd) {
                        targetSpectrum.appendSpectrum(spectrumToAdd);
                    }
                };
            case TIC_CHROMATOGRAM:
                return new SpectrumAppendFunction() {
                    @Override
                    public void appendSpectrum(MSSpectrum targetSpectrum, MSSpectrum spectrumToAdd) {
                        targetSpectrum.addTicSpectrum(spectrumToAdd);
                    }
                };
            case TIC_SPECTRUM:
                return new SpectrumAppendFunction() {
                    @Override
                    public void appendSpectrum(MSSpectrum targetSpectrum, MSSpectrum spectrumToAdd) {
                        targetSpectrum.appendSpectrum(spectrumToAdd);
                    }
                };
            default:
                throw new IllegalStateException("Unknown spectrum type: " + spectrumType);
        }
    }

    /**
     * Sums intensities point by point, assuming both chromatograms share one rt grid since only
     * sizes are checked; the loop runs over rts.length, so the target must hold rts. Example:
     * [1,2] plus [3,0] gives [4,2]; the cached maximum index is not reset.
     */
    public void addTicSpectrum(MSSpectrum spectrum) {
        if (spectrum.getSize() != getSize())
            throw new IllegalArgumentException("Sizes do not correspond: got " + spectrum.getSize() +
                    "; expected " + getSize());
        float[] addedIntensities = spectrum.getIntensities();
        for (int i = 0; i < rts.length; i++) {
            intensities[i] += addedIntensities[i];
        }
    }

    /**
     * Keeps the larger intensity at each point and takes the mz from whichever trace won, so mzs
     * ends up holding the base-peak mz per rt; ties keep the target's values. Example: target
     * [5,2] with mzs [100,200], added [3,4] with mzs [110,210], gives [5,4] with [100,210].
     */
    public void addBpiSpectrum(MSSpectrum spectrum) {
        if (spectrum.getSize() != getSize())
            throw new IllegalArgumentException("Sizes do not correspond: got " + spectrum.getSize() +
                    "; expected " + getSize());
        final float[] specIntesities = spectrum.getIntensities();
        final int[] specMZs = spectrum.getMzs();
        for (int i = 0; i < rts.length; i++) {
            if (specIntesities[i] > intensities[i]) {
                intensities[i] = specIntesities[i];
                mzs[i] = specMZs[i];
            }
        }
    }

    /**
     * Concatenates the other trace's arrays after this one's without re-sorting, so binary-search
     * lookups afterwards need the appended mz or rt values to start above this trace's last value;
     * the added trace must carry each array this one holds.
     */
    public void appendSpectrum(MSSpectrum spectrum) {
        float[] addedint = spectrum.getIntensities();
        int newSize = intensities.length + addedint.length;
        float[] newint = new float[newSize];
        System.arraycopy(intensities, 0, newint, 0, getSize());
        System.arraycopy(addedint, 0, newint, getSize(), addedint.length);
        intensities = newint;
        // Indices and values have changed, so the cached maximum must be recomputed on the next
        // query.
        maxIntensityInd = -1;

        if (rts != null) {
            int[] addedrts = spectrum.getRts();
            int[] newrts = new int[newSize];
            System.arraycopy(rts, 0, newrts, 0, rts.length);
            System.arraycopy(addedrts, 0, newrts, rts.length, addedrts.length);
            rts = newrts;
        }

        if (mzs != null) {
            int[] addedMzs = spectrum.getMzs();
            int[] newMzs = new int[newSize];
            System.arraycopy(mzs, 0, newMzs, 0, mzs.length);
            System.arraycopy(addedMzs, 0, newMzs, mzs.length, addedMzs.length);
            mzs = newMzs;
        }
    }

    /**
     * For profile data, removes non-peak intensities using following rule:
     * if a point and both its neighbours have zero intensity, that point is not part of a peak and can be removed
     */
    public void reduceSize() {
        if (dataType == DataType.PROFILE) {
            reduceProfileDataSize();
        }
    }

    /**
     * Compacts the arrays in place, keeping point i when it or either original neighbour is
     * nonzero; the first point treats its missing left neighbour as zero, and writing at newInd
     * never overtakes reading at i. Example: [0,0,0,5,0,0] keeps indices 2, 3 and 4, giving
     * [0,5,0].
     */
    private void reduceProfileDataSize() {
        int newInd = 0;
        int size = getSize();
        if (size > 0) {
            float prevIntensitiy, intensitiy, nextIntensitiy;
            prevIntensitiy = 0;
            intensitiy = intensities[0];
            for (int i = 0; i < size - 1; i++) {
                nextIntensitiy = intensities[i + 1];
                // prev and next always hold original values rather than the last kept one, so the
                // rule looks at the untrimmed neighbours.
                if (intensitiy != 0 || prevIntensitiy != 0 || nextIntensitiy != 0) {
                    intensities[newInd] = intensitiy;
                    if (rts != null) rts[newInd] = rts[i];
                    if (mzs != null) mzs[newInd] = mzs[i];
                    newInd++;
                    prevIntensitiy = intensitiy;
                    intensitiy = nextIntensitiy;
                } else {
                    prevIntensitiy = intensitiy;
                    intensitiy = nextIntensitiy;
                    continue;
                }
            }

            // The last point is judged only by its own value, not by the neighbour rule: a
            // trailing zero right after a peak is dropped, as is a negative value.
            if (intensities[size - 1] > 0) {
                intensities[newInd] = intensities[size - 1];
                if (rts != null) rts[newInd] = rts[size - 1];
                if (mzs != null) mzs[newInd] = mzs[size - 1];
                newInd++;
            }

            // All arrays are cut to newInd so they stay the same length; with size 0 the method
            // does nothing.
            float[] ints = new float[newInd];
            System.arraycopy(intensities, 0, ints, 0, newInd);
            intensities = ints;

            int[] ii = new int[newInd];
            if (rts != null) {
                int[] rtsl = new int[newInd];
                System.arraycopy(rts, 0, rtsl, 0, newInd);
                rts = rtsl;
            }
            if (mzs != null) {
                int[] mzsl = new int[newInd];
                System.arraycopy(mzs, 0, mzsl, 0, newInd);
                mzs = mzsl;
            }
        }
    }

    /**
     * First call scans linearly from a threshold of -1, so an all-zero trace still yields index 0;
     * ties keep the earliest index, and an empty array leaves -1.
     */
    public int getMaxIntensityIndex() {
        if (maxIntensityInd == -1) {
            float maxIntensity = -1;
            for (int i = 0; i < intensities.length; i++) {
                float intensity = intensities[i];
                if (intensity > maxIntensity) {
                    maxIntensity = intensity;
                    maxIntensityInd = i;
                }
            }
        }

        return maxIntensityInd;
    }

    /**
     * Removes background from spectrum
     *
     * @throws Exception
     */
    public void removeBackground() throws Exception {
        // The median is taken over the untrimmed intensities, zero runs included, as returned by
        // SimpleMath.median.
        float median = SimpleMath.median(intensities);
        maxIntensityInd = -1;
        // Points at or below the median are then zeroed, and the second reduceSize removes the
        // zero runs this creates; centroid data keeps those zero points because reduceSize only
        // trims profile data.
        reduceSize();
        for (int i = 0; i < intensities.length; i++) {
            if (intensities[i] <= median) {
                intensities[i] = 0;
            }
        }
        reduceSize();
    }

    /**
     * Lays a ladder of expected mz positions spaced NEUTRON_MASS/z apart over the given
     * distribution, anchored at mzs[topMzInd], and matches each rung to the nearest measured peak
     * within mzError. Matches are scored by Pearson correlation of measured intensities, scaled by
     * the anchor intensity, against the distribution values; ladders shifted one step each way are
     * also tried, and the best scoring ladder's measured indices, with -1 for unmatched rungs, are
     * returned.
     */
    private int[] getPeaksForDistribution(int topMzInd, int z, MSSpectrum spectrum, float[] distribution, int mzErrorUnits) throws Exception {
        int size = distribution.length;
        float[] intensities = spectrum.getIntensities();
        int mzs[] = spectrum.getMzs();
        double mzError;
        if (this.dataType == DataType.PROFILE) {
            // Profile tolerance is the local mz spacing just below topMzInd times mzErrorUnits,
            // taken from this spectrum's mzs, so topMzInd must be at least 1. Example: spacing 5
            // and mzErrorUnits 3 give a tolerance of 15.
            mzError = (this.mzs[topMzInd] - this.mzs[topMzInd - 1]) * mzErrorUnits;
        } else {
            // Both mz values compared are ints, so a tolerance of 0.1 only passes an exact match
            // (difference 0).
            mzError = 0.1;
        }
        int peaks[] = new int[size];
        Arrays.fill(peaks, -1);
        int[] theoreticalMzs = new int[size];
        int topMz = mzs[topMzInd];
        float maxIntensity = intensities[topMzInd];
        // topInd is the last entry of the index array FloatArray.sort returns; the ladder is
        // anchored so that distribution entry sits on topMz.
        int sorted[] = FloatArray.sort(distribution);
        DoubleArray theoreticalIntensities = new DoubleArray(10);
        DoubleArray measuredIntensities = new DoubleArray(10);
        int topInd = sorted[size - 1];
        for (int i = 0; i < size; i++) {
            // Entry i lies (i - topInd) steps below topMz, so entries after topInd map to lower mz
            // and entries before it to higher mz.
            theoreticalMzs[i] = topMz - ((i - topInd) * MSConstants.NEUTRON_MASS / z);
        }
        int peakCount = 0;
        for (int i = 0; i < size; i++) {
            int theoreticalMz = theoreticalMzs[i];
            int mInd = spectrum.getClosestMzIndex(theoreticalMz);
            int measuredMz = mzs[mInd];
            if (Math.abs(theoreticalMz - measuredMz) < mzError) {
                measuredIntensities.add(intensities[mInd] / maxIntensity);
                theoreticalIntensities.add(distribution[i]);
                peaks[i] = mInd;
                peakCount++;
            }
        }
        PearsonsCorrelation pearsonsCorrelation = new PearsonsCorrelation();
        // The base ladder is correlated without a count check, unlike the shifted ladders below,
        // which guard with a count above 1.
        double pCorrelation = pearsonsCorrelation.correlation(measuredIntensities.getArray(), theoreticalIntensities.getArray());
        int rightPeakCount = 0;
        int[] rightPeaks = new int[size];
        Arrays.fill(rightPeaks, -1);
        DoubleArray rightTheoreticalIntensities = new DoubleArray(10);
        DoubleArray rightMeasuredIntensities = new DoubleArray(10);
        // Tried only when the entry before the top is within 0.2 of it; subtracting one more step
        // moves every rung one step higher, so the top entry is matched one step above topMz.
        if (topInd > 0 && distribution[topInd] - distribution[topInd - 1] < 0.2) {
            for (int i = 0; i < size; i++) {
                theoreticalMzs[i] = topMz - ((i - topInd - 1) * MSConstants.NEUTRON_MASS / z);
            }
            for (int i = 0; i < size; i++) {
                int theoreticalMz = theoreticalMzs[i];
                int mInd = spectrum.getClosestMzIndex(theoreticalMz);
                int measuredMz = mzs[mInd];
                if (Math.abs(theoreticalMz - measuredMz) < mzError) {
                    rightMeasuredIntensities.add(intensities[mInd] / maxIntensity);
                    rightTheoreticalIntensities.add(distribution[i]);
                    rightPeaks[i] = mInd;
                    rightPeakCount++;
                }
            }
        }
        // With the shift skipped or fewer than two matches the score is NaN, and NaN compares
        // false, so the base ladder is kept.
        double rightCorrelation = rightPeakCount > 1 ? pearsonsCorrelation.correlation(rightMeasuredIntensities.getArray(), rightTheoreticalIntensities.getArray()) : Double.NaN;
        if (rightCorrelation > pCorrelation) {
            pCorrelation = rightCorrelation;
            peakCount = rightPeakCount;
            peaks = rightPeaks;
        }
        int leftPeakCount = 0;
        int[] leftPeaks = new int[size];
        Arrays.fill(leftPeaks, -1);
        DoubleArray leftTheoreticalIntensities = new DoubleArray(10);
        DoubleArray leftMeasuredIntensities = new DoubleArray(10);
        // Reads distribution[topInd + 1], so the top entry must not be the last entry of the
        // distribution; this ladder moves every rung one step lower.
        if (distribution[topInd] - distribution[topInd + 1] < 0.2) {
            for (int i = 0; i < size; i++) {
                theoreticalMzs[i] = topMz - ((i - topInd + 1) * MSConstants.NEUTRON_MASS / z);
            }
            for (int i = 0; i < size; i++) {
                int theoreticalMz = theoreticalMzs[i];
                int mInd = spectrum.getClosestMzIndex(theoreticalMz);
                int measuredMz = mzs[mInd];
                if (Math.abs(theoreticalMz - measuredMz) < mzError) {
                    leftMeasuredIntensities.add(intensities[mInd] / maxIntensity);
                    leftTheoreticalIntensities.add(distribution[i]);
                    leftPeaks[i] = mInd;
                    leftPeakCount++;
                }
            }
        }
        double leftCorrelation = leftPeakCount > 1 ? pearsonsCorrelation.correlation(leftMeasuredIntensities.getArray(), leftTheoreticalIntensities.getArray()) : Double.NaN;
        // Compared against the best so far, which may already be the right shift; only the peak
        // indices are needed past this point.
        if (leftCorrelation > pCorrelation) {
            peaks = leftPeaks;
        }
        return peaks;
    }

    /**
     * Returns size of intensities array
     *
     * @return size of the spectrum
     */
    public int getSize() {
        return intensities.length;
    }

    /**
     * Intended to write spectrum information into binary file; currently does nothing
     *
     * @param outFile - file to write to
     */
    public void writeToBinFile(File outFile) {
    }

    /**
     * Tests if spectrum spectrum or chromatogram
     *
     * @return true if spectrum
     */
    public boolean isSpectrum() {
        return !isChromatogram();
    }

    /**
     * Tests if spectrum is chromatogram
     *
     * @return true if chromatogram
     */
    public boolean isChromatogram() {
        // Only the two chromatogram types count; anything else, including a null type, is treated
        // as a spectrum by isSpectrum.
        return spectrumType == SpectrumType.TIC_CHROMATOGRAM || spectrumType == SpectrumType.BPI_CHROMATOGRAM;
    }

    /**
     * Writes spectrum information into text file
     *
     * @param gridFile
     * @throws IOException
     */
    public void writeToTextFile(File gridFile) throws IOException {
        // Recreates the file and writes one "index,rt,intensity" line per point for chromatograms
        // or "index,mz,intensity" for spectra; closing the FileWriter after flushing the buffer
        // closes the file.
        if (gridFile.exists()) gridFile.delete();
        gridFile.createNewFile();
        FileWriter fstream = new FileWriter(gridFile);
        BufferedWriter out = new BufferedWriter(fstream);
        for (int j = 0; j < getSize(); j++) {
            if (spectrumType == SpectrumType.TIC_CHROMATOGRAM || spectrumType == SpectrumType.BPI_CHROMATOGRAM)
                out.write(String.valueOf(j) + "," + String.valueOf(rts[j]) + "," + String.valueOf(intensities[j]));
            else if (spectrumType == SpectrumType.TIC_SPECTRUM || spectrumType == SpectrumType.BPI_SPECTRUM)
                out.write(String.valueOf(j) + "," + String.valueOf(mzs[j]) + "," + String.valueOf(intensities[j]));
            out.newLine();
        }
        out.flush();
        fstream.close();
    }

    /**
     * Returns closest mz peaks indices. If mz equals to some mz in spectrum then returns same index 2 times
     *
     * @param mz
     * @return
     */
    public int[] getClosestMzIndexes(int mz) {
        // getMzIndex gives the first index at or above mz, so a non-exact hit brackets mz with the
        // index below. Example: mzs [100,200,300] and mz 250 give [1,2]; mz 200 gives [1,1]; mz 50
        // and 400 are clamped to give [0,0] and [2,2].
        int mzIndex = getMzIndex(mz);
        if (mzs[mzIndex] != mz && mzIndex != 0) {
            return new int[]{mzIndex - 1, mzIndex};
        } else {
            return new int[]{mzIndex, mzIndex};
        }
    }

    /**
     * Returns mz peak closest to the mz given
     *
     * @param mz
     * @return
     */
    public int getClosestMzIndex(int mz) {
        // Picks the nearer of the two bracketing indices, with ties going to the lower one.
        // Example: mzs [100,200], mz 150 gives 0 (50 is not greater than 50), mz 160 gives 1.
        int mzIndex = getMzIndex(mz);
        if (mzIndex == 0) return 0;
        if (mz - mzs[mzIndex - 1] > mzs[mzIndex] - mz) {
            return mzIndex;
        } else {
            return mzIndex - 1;
        }
    }

    /**
     * Returns closest rt peak index
     *
     * @param rt
     * @return
     * @throws Exception
     */
    public int getClosestRtIndex(int rt) throws Exception {
        // Same nearest-index choice as getClosestMzIndex, over rts, with ties going to the lower
        // index.
        int rtIndex = getRtIndex(rt);
        if (rtIndex == 0) return 0;
        if (rt - rts[rtIndex - 1] > rts[rtIndex] - rt) {
            return rtIndex;
        } else {
            return rtIndex - 1;
        }
    }

    /**
     * Returns closest rt peaks indexes
     *
     * @param rt
     * @return
     * @throws Exception
     */
    public int[] getClosestRtIndexes(int rt) throws Exception {
        // Same bracketing as getClosestMzIndexes, over rts: an exact or clamped hit returns its
        // index twice.
        int rtIndex = getRtIndex(rt);
        if (rts[rtIndex] != rt && rtIndex != 0) {
            return new int[]{rtIndex - 1, rtIndex};
        } else {
            return new int[]{rtIndex, rtIndex};
        }
    }


    /**
     * Returns custom binarySearch from mz array
     *
     * @param mz
     * @return
     */
    public int getMzIndex(int mz) {
        // Clamping keeps the insertion point inside 0..size-1, so callers can index mzs with the
        // result directly; an empty array throws here. Example: mzs [100,200,300], mz 150 gives 1,
        // mz 999 gives 2.
        if (mz < mzs[0]) mz = mzs[0];
        if (mz > mzs[getSize() - 1]) mz = mzs[getSize() - 1];
        int startInd = Arrays.binarySearch(mzs, mz);
        if (startInd < 0) {
            startInd = -startInd - 1;
        }
        return startInd;
    }

    /**
     * Returns custom binarySearch from rt array
     *
     * @param rt
     * @return
     */
    public int getRtIndex(int rt) {
        // Same clamped search as getMzIndex, over rts, so the result is always a valid rt index.
        if (rt < rts[0]) rt = rts[0];
        if (rt > rts[getSize() - 1]) rt = rts[getSize() - 1];
        int startInd = Arrays.binarySearch(rts, rt);
        if (startInd < 0) {
            startInd = -startInd - 1;
        }
        return startInd;
    }

    /**
     * Returns index of the centroid peak closest to the middle of the mz window, or -1 if it lies outside the window
     *
     * @param mzStart
     * @param mzEnd
     * @return
     */
    public int getPeakIndex(int mzStart, int mzEnd) {
        // Only this overload guards against an empty spectrum; the three-argument form assumes at
        // least one peak.
        if (isSpectrum() && dataType == DataType.CENTROID) {
            if (getSize() > 0) {
                // Integer midpoint of the window. Example: 100..201 gives 150, then the nearest
                // peak is checked against both bounds.
                int peak = getClosestMzIndex((mzEnd + mzStart) / 2);
                if (mzs[peak] >= mzStart && mzs[peak] <= mzEnd) return peak;
            }
        } else {
            throw new IllegalStateException("Can't use it for non centroid data.");
        }
        return -1;
    }

    /**
     * Returns index of the centroid peak closest to targetMz, or -1 if it lies outside the mz window
     *
     * @param targetMz
     * @param mzStart
     * @param mzEnd
     * @return
     * @throws Exception
     */
    public int getPeakIndex(int targetMz, int mzStart, int mzEnd) throws Exception {
        // Searches near targetMz instead of the window midpoint, then applies the same inclusive
        // window check.
        if (isSpectrum() && dataType == DataType.CENTROID) {
            int peak = getClosestMzIndex(targetMz);
            if (mzs[peak] >= mzStart && mzs[peak] <= mzEnd) {
                return peak;
            } else {
                return -1;
            }
        } else {
            throw new IllegalStateException("Can't use it for non centroid data.");
        }
    }

    /**
     * Returns area under chromatogram or spectrum curve
     *
     * @return
     */
    public float getAreaUnderCurve() {
        switch (spectrumType) {
            case BPI_CHROMATOGRAM:
            case TIC_CHROMATOGRAM:
                return getAreaUnderCurveChro();
            case BPI_SPECTRUM:
            case TIC_SPECTRUM:
                return getAreaUnderCurveSpec();
            default:
                throw new IllegalStateException("Unknown spectrum type: " + spectrumType);
        }
    }

    private float getAreaUnderCurveChro() {
        int count = getSize();
        float area = 0;
        // Trapezoid rule over consecutive points. Example: intensities [2,4] at rts [10,13] add
        // (2+4)*3/2 = 9; fewer than two points give 0.
        for (int i = 0; i < count - 1; i++) {
            area += (intensities[i] + intensities[i + 1]) * (rts[i + 1] - rts[i]) / 2;
        }
        return area;
    }

    private float getAreaUnderCurveSpec() {
        int count = getSize();
        float area = 0;
        for (int i = 0; i < count - 1; i++) {
            // Same trapezoid sum with mz steps as widths; the result scales with the int mz units.
            area += (intensities[i] + intensities[i + 1]) * (mzs[i + 1] - mzs[i]) / 2;
        }
        return area;
    }

    /**
     * Returns intensity of the first peak at or after mzStart if the mz window contains a peak, otherwise -1
     *
     * @param mzStart
     * @param mzEnd
     * @return
     * @throws Exception
     */
    public float getPeakIntensity(int mzStart, int mzEnd) throws Exception {
        // The two insertion points differ exactly when some mz lies in [mzStart, mzEnd). Example:
        // mzs [100,200,300], window 150..250 gives indices 1 and 2 and returns intensities[1];
        // window 150..200 gives 1 and 1 and returns -1, so a peak exactly at mzEnd doesn't count.
        if (isSpectrum() && dataType == DataType.CENTROID) {
            int peak = getMzIndex(mzStart);
            int nextPeak = getMzIndex(mzEnd);
            if (peak != nextPeak) return intensities[peak];
            else return -1;
        } else {
            throw new Exception("Can't use it for non centroid data.");
        }
    }

    /**
     * Merge step chosen per spectrum type by appendFunctionFor; it modifies targetSpectrum and
     * leaves spectrumToAdd as it is.
     */
    public interface SpectrumAppendFunction {
        void appendSpectrum(MSSpectrum targetSpectrum, MSSpectrum spectrumToAdd);
    }

    public SpectrumType getSpectrumType() {
        return spectrumType;
    }

    public void setSpectrumType(SpectrumType type) {
        spectrumType = type;
    }

    public int[] getRts() {
        return rts;
    }

    public void setRts(int[] rts) {
        this.rts = rts;
    }

    public float[] getIntensities() {
        return intensities;
    }

    /**
     * The array is held as given and the cached maximum index is not reset, so a caller replacing
     * intensities should also call setMaxIntensityInd(-1).
     */
    public void setIntensities(float[] intensities) {
        this.intensities = intensities;
    }

    public int[] getMzs() {
        return mzs;
    }

    public void setMzs(int[] mzs) {
        this.mzs = mzs;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    /**
     * Returns the first strict local maximum scanning left to right, or -1; a flat top never
     * qualifies. Example: [1,3,2] gives 1, [1,3,3,1] gives -1.
     */
    public int getPeakIndex() {
        int count = intensities.length;
        if (count > 2) {
            for (int i = 0; i < count - 2; i++) {
                float prev = intensities[i];
                float curr = intensities[i + 1];
                float next = intensities[i + 2];
                if (prev < curr && curr > next) return i + 1;
            }
            return -1;
        } else {
            return -1;
        }
    }

    public void setMaxIntensityInd(int maxIntensityInd) {
        this.maxIntensityInd = maxIntensityInd;
    }

    /**
     * Scans from a threshold of 0, so when no intensity is positive it returns 0 and leaves the
     * cache at -1, unlike getMaxIntensityIndex, which starts at -1.
     */
    public float getMaxIntensity() {
        if (maxIntensityInd != -1) {
            return intensities[maxIntensityInd];
        }
        float maxIntensity = 0;
        for (int i = 0; i < intensities.length; i++) {
            float intensity = intensities[i];
            if (intensity > maxIntensity) {
                maxIntensity = intensity;
                maxIntensityInd = i;
            }
        }
        return maxIntensity;
    }

    /**
     * Layout: type ordinal, data type code, point count, then an rts block unless TIC_SPECTRUM, an
     * mz block unless TIC_CHROMATOGRAM, then intensities; each block is its compressed byte length
     * followed by the bytes. read must follow this exact order, and because the type is stored by
     * ordinal, reordering SpectrumType changes how saved files are read.
     */
    public void write(File outFile) throws IOException {
        FileOutputStream outStream = new FileOutputStream(outFile);
        FileChannel outChannel = outStream.getChannel();

        FileChannelHelper.writeInt(outChannel, spectrumType.ordinal());
        FileChannelHelper.writeInt(outChannel, dataType.intValue());
        FileChannelHelper.writeInt(outChannel, intensities.length);

        if (spectrumType != SpectrumType.TIC_SPECTRUM) {
            byte[] compressedRts = Snappy.compress(rts);
            FileChannelHelper.writeInt(outChannel, compressedRts.length);
            FileChannelHelper.writeByteArray(outChannel, compressedRts);
        }

        if (spectrumType != SpectrumType.TIC_CHROMATOGRAM) {
            byte[] compressedMzs = Snappy.compress(mzs);
            FileChannelHelper.writeInt(outChannel, compressedMzs.length);
            FileChannelHelper.writeByteArray(outChannel, compressedMzs);
        }

        byte[] compressedIntensities = Snappy.compress(intensities);
        FileChannelHelper.writeInt(outChannel, compressedIntensities.length);
        FileChannelHelper.writeByteArray(outChannel, compressedIntensities);

        FileChannelHelper.writeEndOfFile(outChannel);
        // Closing the channel also closes the output stream it came from.
        outChannel.close();
    }

    public static MSSpectrum read(File inFile, MSRect msRect) throws IOException {
        FileChannel inputChannel = null;
        try {
            FileInputStream inputStream = new FileInputStream(inFile);
            inputChannel = inputStream.getChannel();

            // The ordinal written by write maps back through values(), so an out-of-range number
            // throws here.
            SpectrumType spectrumType = SpectrumType.values()[FileChannelHelper.readInt(inputChannel)];
            DataType dataType = DataType.fromInt(FileChannelHelper.readInt(inputChannel));

            // The stored point count is skipped; array lengths come from decompressing each block.
            FileChannelHelper.readInt(inputChannel);

            int[] rts = null;
            if (spectrumType != SpectrumType.TIC_SPECTRUM) {
                int cRtsCount = FileChannelHelper.readInt(inputChannel);
                byte[] compressedRts = FileChannelHelper.readByteArray(inputChannel, cRtsCount);
                rts = Snappy.uncompressIntArray(compressedRts);
            }

            int[] mzs = null;
            if (spectrumType != SpectrumType.TIC_CHROMATOGRAM) {
                int cMzsCount = FileChannelHelper.readInt(inputChannel);
                byte[] compressedMzs = FileChannelHelper.readByteArray(inputChannel, cMzsCount);
                mzs = Snappy.uncompressIntArray(compressedMzs);
            }

            int cIntCount = FileChannelHelper.readInt(inputChannel);
            byte[] compressedIntensities = FileChannelHelper.readByteArray(inputChannel, cIntCount);
            float[] intensities = Snappy.uncompressFloatArray(compressedIntensities);

            // The constructor trims profile spectra again before the MSRect window is applied.
            MSSpectrum spectrum = new MSSpectrum(spectrumType, rts, mzs, intensities, dataType);
            return spectrum.getSubSpectrum(msRect);
        } finally {
            if (inputChannel != null) inputChannel.close();
        }
    }

    /**
     * A bound of -1 leaves that side open; when the window covers the whole trace, this same
     * instance is returned rather than a copy. Example: rts [10,20,30,40] with window 15..30 gives
     * indices 1 to 3, keeping rts 20 and 30; window 15..35 gives an end index of 4, because 35
     * inserts before 40.
     */
    public MSSpectrum getSubSpectrum(MSRect msRect) {
        int startInd = 0;
        int endInd = intensities.length;

        if (isChromatogram()) {
            if ((msRect.startRt == -1 || msRect.startRt <= rts[0])
                    && (msRect.endRt == -1 || msRect.endRt >= rts[rts.length - 1]))
                return this;

            if (msRect.startRt != -1) startInd = getRtIndex(msRect.startRt);
            if (msRect.endRt != -1 && msRect.endRt < rts[rts.length - 1]) endInd = getRtIndex(msRect.endRt) + 1;

        } else {
            if ((msRect.startMz == -1 || msRect.startMz <= mzs[0])
                    && (msRect.endMz == -1 || msRect.endMz >= mzs[mzs.length - 1]))
                return this;

            if (msRect.startMz != -1) startInd = getMzIndex(msRect.startMz);
            if (msRect.endMz != -1 && msRect.endMz < mzs[mzs.length - 1]) endInd = getMzIndex(msRect.endMz) + 1;
        }

        return getSubSpectrum(startInd, endInd);
    }

    /**
     * Copies the half-open index range [start, end) of whichever arrays exist, for mz windows as
     * well as rt windows; the copy goes through the constructor, so profile spectra are trimmed
     * again.
     */
    public MSSpectrum getSubSpectrum(int startRtIndex, int endRtIndex) {
        int newSize = endRtIndex - startRtIndex;
        float[] intensityArray = new float[newSize];
        System.arraycopy(intensities, startRtIndex, intensityArray, 0, newSize);

        int[] indexArray = null;
        int[] rtArray = null;
        if (rts != null) {
            rtArray = new int[newSize];
            System.arraycopy(rts, startRtIndex, rtArray, 0, newSize);
        }

        int[] mzArray = null;
        if (mzs != null) {
            mzArray = new int[newSize];
            System.arraycopy(mzs, startRtIndex, mzArray, 0, newSize);
        }

        return new MSSpectrum(spectrumType, rtArray, mzArray, intensityArray, dataType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MSSpectrum spectrum = (MSSpectrum) o;

        // The cached maximum index takes part in equality, matching hashCode below.
        if (maxIntensityInd != spectrum.maxIntensityInd) return false;
        if (dataType != spectrum.dataType) return false;
        if (!Arrays.equals(intensities, spectrum.intensities)) return false;
        if (!Arrays.equals(mzs, spectrum.mzs)) return false;
        if (!Arrays.equals(rts, spectrum.rts)) return false;
        if (spectrumType != spectrum.spectrumType) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields equals compares, so equal spectra hash alike.
        int result = 31 * maxIntensityInd;
        result = 31 * result + (spectrumType != null ? spectrumType.hashCode() : 0);
        result = 31 * result + (dataType != null ? dataType.hashCode() : 0);
        result = 31 * result + (rts != null ? Arrays.hashCode(rts) : 0);
        result = 31 * result + (intensities != null ? Arrays.hashCode(intensities) : 0);
        result = 31 * result + (mzs != null ? Arrays.hashCode(mzs) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MSSpectrum{" +
                ", maxIntensityInd=" + maxIntensityInd +
                ", spectrumType=" + spectrumType +
                ", dataType=" + dataType +
                ", rts length=" + (rts == null ? 0 : rts.length) +
                ", intensities length=" + (intensities == null ? 0 : intensities.length) +
                ", mzs length=" + (mzs == null ? 0 : mzs.length) +
                '}';
    }
}
