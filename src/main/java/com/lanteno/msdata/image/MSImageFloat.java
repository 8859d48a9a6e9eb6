/*
 * Holds an intensity image as float rows, one per rt index, each with a value per mz index, next
 * to an MSGrid that gives the rt and mz value of each index. It builds spectra, chromatograms,
 * sub-images, resampled images, bitmaps and OpenCV Mats from that matrix. Most queries first pass
 * their MSIndexRect through grid.campMSIndexRect, then loop over rows and mz indexes through the
 * protected accessors. Rows are saved in a packed form: positive floats are intensities, and a
 * negative float -n stands for n zero cells. The packed rows are Snappy-compressed into one file
 * or into mz chunk files, and each file's header of per-scan byte sizes is patched in after the
 * data. Methods that change the mz or rt layout replace both the rows and the grid, so the grid's
 * counts keep matching the rows.
 */
package com.lanteno.msdata.image;

import com.lanteno.common.io.FileChannelHelper;
import com.lanteno.common.processing.ProgressMonitor;
import com.lanteno.common.utils.ColorFactory;
import com.lanteno.msdata.services.Interpolator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.joda.primitives.list.impl.ArrayFloatList;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.xerial.snappy.Snappy;

/**
 * Store intensities in rows - from one rt to mz interval
 *
 */
public class MSImageFloat extends MSImageAbstract implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * True when the rows of intensities are rt scans; setIntensities(float[][]) sets it from the
     * row count, and createMatrixImage reads it to choose the image height.
     */
    boolean orientation = true;
    /**
     * Supplies rt and mz values for each index; methods that resize the matrix build a new grid so
     * its counts keep matching the rows.
     */
    MSGrid grid;
    /**
     * One float array per rt index, each indexed by mz; rows are handed out and stored by
     * reference, so a caller holding a row sees later in-place edits.
     */
    private float[][] intensities = null;
    /**
     * Lazy cache for getMaxIntensity; Float.MIN_VALUE is the smallest positive float and marks
     * "not computed", so an image with no value above it is rescanned on every call.
     */
    float maxIntensity = Float.MIN_VALUE;
    /**
     * Passed to the interpolated, average, TIC and BPI spectra and to the BPI chromatograms, but
     * not to the TIC and average chromatograms.
     */
    DataType dataType = DataType.PROFILE;

    /**
     * Intensities stay null until a setter or a read method fills them, and until then every
     * accessor throws NullPointerException.
     */
    public MSImageFloat(MSGrid grid) {
        this.grid = grid;
    }

    /**
     * Keeps the caller's array itself, not a copy; the max cache stays unset, so the first
     * getMaxIntensity call scans the matrix.
     */
    public MSImageFloat(MSGrid grid, float[][] intensities) {
        this(grid);
        this.intensities = intensities;
    }

    /**
     * The intensities must have natural rt orientation ([rt][mz])
     */
    public MSImageFloat(MSGrid grid, float[][] intensities, float maxIntensity) {
        // The given maximum becomes the cache, so getMaxIntensity returns it without scanning.
        this(grid);
        this.intensities = intensities;
        this.maxIntensity = maxIntensity;
    }

    /**
     * Every query below reads cells through this accessor, with the row (rt) index first.
     */
    protected float getIntensityValue(int rtIndex, int mzIndex) {
        return intensities[rtIndex][mzIndex];
    }

    /**
     * Returns the live row, not a copy; cleanSinglePoints writes into it directly and relies on
     * that.
     */
    protected float[] getIntensityColumn(int rtIndex) {
        return intensities[rtIndex];
    }

    /**
     * Taken from row 0, so every row is expected to have the same length, and an empty matrix
     * throws.
     */
    protected int getIntensityColumnSize() {
        return intensities[0].length;
    }

    /**
     * Number of stored rows, which is the rt count when orientation is true.
     */
    protected int getIntensityRowSize() {
        return intensities.length;
    }

    protected void setIntensityValue(int rtIndex, int mzIndex, float intensity) {
        this.intensities[rtIndex][mzIndex] = intensity;
    }

    /**
     * Replaces the row reference only; the grid's mz count is not touched, so a caller that
     * changes the row length must also rebuild the grid, as removeBottomMzs does.
     */
    protected void setIntensityColumn(int rtIndex, float[] rtIntensities) {
        this.intensities[rtIndex] = rtIntensities;
    }

    /**
     * Swaps the whole matrix without changing orientation or the max cache.
     */
    protected void updateRawIntensities(float[][] newIntensities) {
        intensities = newIntensities;
    }

    @Override
    public MSSpectrum getInterpolatedSpectrum(int desiredRt, int startMz, int endMz) {
        // getClosestRtIndexes gives the two row indexes around desiredRt, and each mz is computed
        // by Interpolator.interpolateFloat from the rts and intensities of those two rows.
        int[] rtIndexes = grid.getClosestRtIndexes(desiredRt);
        int[] mzIndexes = grid.getMzRangeIndexes(startMz, endMz);
        // The end index of the mz range is exclusive, so indexes [10, 14) give a spectrum of 4
        // points.
        final int spSize = mzIndexes[1] - mzIndexes[0];
        int[] spMzs = grid.getMzs(mzIndexes[0], mzIndexes[1]);
        float[] avgIntensities = new float[spSize];
        for (int i = mzIndexes[0]; i < mzIndexes[1]; i++) {
            try {
                int[] gridRts = grid.getRts();
                int firstRt = gridRts[rtIndexes[0]];
                int nextRt = gridRts[rtIndexes[1]];
                float firstIntensity = getIntensityValue(rtIndexes[0], i);
                float nextIntensity = getIntensityValue(rtIndexes[1], i);
                // If an index falls outside a row, the exception is printed and the loop moves on.
                // That mz keeps 0 in the result instead of aborting the spectrum.
                // desiredRt on a scan gives one row twice, which is taken as it is.
                avgIntensities[i - mzIndexes[0]] = rtIndexes[0] == rtIndexes[1] ? firstIntensity : Interpolator.interpolateFloat(firstRt, nextRt, firstIntensity, nextIntensity, desiredRt);
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return new MSSpectrum(spMzs, avgIntensities, dataType);
    }

    /**
     * Returns the index of the first largest value; because the search starts from 0, an empty
     * array or one with no positive value returns index 0.
     */
    private int getMaxValue(float[] array) {
        float maxIntensity = 0;
        int maxInd = 0;
        for (int i = 0; i < array.length; i++) {
            float intensity = array[i];
            if (maxIntensity < intensity) {
                maxIntensity = intensity;
                maxInd = i;
            }
        }
        return maxInd;
    }

    @Override
    public MSSpectrum getAvgSpectrum(MSIndexRect indexRect) {
        // The bounds come from grid.campMSIndexRect; every loop below treats a start as inclusive
        // and an end as exclusive.
        indexRect = grid.campMSIndexRect(indexRect);
        final int rtCount = indexRect.getRtCount();
        final int mzCount = indexRect.getMzCount();
        float[] avgIntensities = new float[mzCount];
        final int startMz = indexRect.startMz;
        final int endMz = indexRect.endMz;
        for (int i = startMz; i < endMz; i++) {
            float avgIntensity = 0;
            for (int j = indexRect.startRt; j < indexRect.endRt; j++) {
                avgIntensity += getIntensityValue(j, i);
            }
            // Mean over the rt rows for each mz: values 2, 4 and 9 over 3 rows give 5. With zero
            // rows, 0f/0 makes every entry NaN.
            avgIntensities[i - startMz] = avgIntensity / rtCount;
        }
        return new MSSpectrum(grid.getMzs(startMz, endMz), avgIntensities, dataType);
    }

    @Override
    public MSSpectrum getTicSpectrum(MSIndexRect indexRect) {
        indexRect = grid.campMSIndexRect(indexRect);
        final int mzCount = indexRect.getMzCount();
        float[] ticIntensities = new float[mzCount];
        final int startMz = indexRect.startMz;
        final int endMz = indexRect.endMz;
        // Sums each mz column over the rt range, one total per mz; rt is the outer loop, so each
        // row is walked in order.
        for (int j = indexRect.startRt; j < indexRect.endRt; j++) {
            for (int i = startMz; i < endMz; i++) {
                ticIntensities[i - startMz] += getIntensityValue(j, i);
            }
        }
        return new MSSpectrum(grid.getMzs(startMz, endMz), ticIntensities, dataType);
    }

    @Override
    public MSSpectrum getBpiSpectrum(MSIndexRect indexRect) {
        indexRect = grid.campMSIndexRect(indexRect);
        final int mzCount = indexRect.getMzCount();
        float[] bpiIntensities = new float[mzCount];
        int[] bpiRts = new int[mzCount];
        final int startMz = indexRect.startMz;
        final int endMz = indexRect.endMz;
        // Keeps the running maximum per mz and the rt where it occurred; the strict < keeps the
        // earliest rt on ties, and a column with no positive value keeps intensity 0 and rt 0.
        for (int j = indexRect.startRt; j < indexRect.endRt; j++) {
            for (int i = startMz; i < endMz; i++) {
                float intensity = getIntensityValue(j, i);
                int rt = grid.getRts()[j];
                if (bpiIntensities[i - startMz] < intensity) {
                    bpiIntensities[i - startMz] = intensity;
                    bpiRts[i - startMz] = rt;
                }
            }
        }
        // The BPI form carries, for each mz, the rt of its peak next to its intensity.
        return new MSSpectrum(SpectrumType.BPI_SPECTRUM, bpiRts, grid.getMzs(startMz, endMz), bpiIntensities, dataType);
    }

    @Override
    public MSSpectrum getBpiSpectrum() {
        // Passes the no-argument MSIndexRect, while the other whole-image shortcuts pass -1
        // bounds; both go through grid.campMSIndexRect.
        return getBpiSpectrum(new MSIndexRect());
    }

    @Override
    public MSSpectrum getAvgSpectrum() {
        // The -1 bounds are left to grid.campMSIndexRect to resolve.
        return getAvgSpectrum(new MSIndexRect(-1, -1, -1, -1));
    }

    @Override
    public MSSpectrum getTicSpectrum() {
        return getTicSpectrum(new MSIndexRect(-1, -1, -1, -1));
    }

    @Override
    public float getTic() {
        return getTic(new MSIndexRect(-1, -1, -1, -1));
    }

    @Override
    public float getTic(MSIndexRect indexRect) {
        indexRect = grid.campMSIndexRect(indexRect);
        final int rtCount = indexRect.getRtCount();
        float[] ticIntensities = new float[rtCount];
        final int startRt = indexRect.startRt;
        final int endRt = indexRect.endRt;
        float sumIntensity = 0;
        // Returns one sum over every cell of the resolved rect, with rt as the outer loop and mz
        // as the inner loop.
        for (int j = startRt; j < endRt; j++) {
            for (int i = indexRect.startMz; i < indexRect.endMz; i++) {
                sumIntensity += getIntensityValue(j, i);
            }
        }
        return sumIntensity;
    }

    @Override
    public MSSpectrum getTicChromatogram(MSIndexRect indexRect) {
        indexRect = grid.campMSIndexRect(indexRect);
        final int rtCount = indexRect.getRtCount();
        float[] ticIntensities = new float[rtCount];
        final int startRt = indexRect.startRt;
        final int endRt = indexRect.endRt;
        // One point per rt, the sum over the mz range of that row; the x values are the rts of the
        // same index range, so both arrays have rtCount entries.
        for (int j = startRt; j < endRt; j++) {
            for (int i = indexRect.startMz; i < indexRect.endMz; i++) {
                ticIntensities[j - startRt] += getIntensityValue(j, i);
            }
        }
        return new MSSpectrum(grid.getRts(indexRect.startRt, indexRect.endRt), ticIntensities);
    }

    @Override
    public MSSpectrum getTicChromatogram(MSIndexRect[] indexRect) {
        // These rects are used as given and not passed through grid.campMSIndexRect; the rt range
        // comes from the first rect alone, and each rect adds only its mz range.
        final int peakCount = indexRect.length;
        final int rtCount = indexRect[0].getRtCount();
        float[] ticIntensities = new float[rtCount];
        final int startRt = indexRect[0].startRt;
        final int endRt = indexRect[0].endRt;
        for (int j = startRt; j < endRt; j++) {
            float sumIntensity = 0;
            for (int k = 0; k < peakCount; k++) {
                int startMz = indexRect[k].startMz;
                int endMz = indexRect[k].endMz;
                // The mz ranges are added in turn, so cells shared by overlapping ranges are
                // counted more than once: rects [0,5) and [3,8) add mz 3 and 4 twice.
                for (int i = startMz; i < endMz; i++) {
                    sumIntensity += getIntensityValue(j, i);
                }
            }
            ticIntensities[j - startRt] = sumIntensity;
        }
        return new MSSpectrum(grid.getRts(startRt, endRt), ticIntensities);
    }

    @Override
    public MSSpectrum getAvgChromatogram(MSIndexRect indexRect) {
        indexRect = grid.campMSIndexRect(indexRect);
        final int rtCount = indexRect.getRtCount();
        float[] ticIntensities = new float[rtCount];
        final int startRt = indexRect.startRt;
        final int endRt = indexRect.endRt;
        for (int j = startRt; j < endRt; j++) {
            int mzCount = 0;
            float avgIntensity = 0;
            for (int i = indexRect.startMz; i < indexRect.endMz; i++) {
                avgIntensity += getIntensityValue(j, i);
                mzCount++;
            }
            // Divides by the number of mz cells visited; an empty mz range gives 0f/0, which is
            // NaN, for that rt.
            avgIntensity /= mzCount;
            ticIntensities[j - startRt] = avgIntensity;
        }
        return new MSSpectrum(grid.getRts(indexRect.startRt, indexRect.endRt), ticIntensities);
    }

    @Override
    public MSSpectrum getAvgChromatogram(MSIndexRect[] indexRect) {
        final int peakCount = indexRect.length;
        final int rtCount = indexRect[0].getRtCount();
        float[] ticIntensities = new float[rtCount];
        final int startRt = indexRect[0].startRt;
        final int endRt = indexRect[0].endRt;
        for (int j = startRt; j < endRt; j++) {
            float sumIntensity = 0;
            int mzCount = 0;
            for (int k = 0; k < peakCount; k++) {
                int startMz = indexRect[k].startMz;
                int endMz = indexRect[k].endMz;
                for (int i = startMz; i < endMz; i++) {
                    sumIntensity += getIntensityValue(j, i);
                    mzCount++;
                }
            }
            // Mean over all cells of all rects for this rt, weighted by cell count: rects of 2 and
            // 6 cells with sums 10 and 30 give 40/8 = 5, not the mean of the two rect means.
            ticIntensities[j - startRt] = sumIntensity / mzCount;
        }
        return new MSSpectrum(grid.getRts(startRt, endRt), ticIntensities);
    }

    @Override
    public MSSpectrum getBpiChromatogram(MSIndexRect indexRect) {
        indexRect = grid.campMSIndexRect(indexRect);
        final int rtCount = indexRect.getRtCount();
        float[] bpiIntensities = new float[rtCount];
        int[] bpiMzs = new int[rtCount];
        final int startRt = indexRect.startRt;
        final int endRt = indexRect.endRt;
        // For each rt, keeps the highest intensity in the mz range and the mz value (not the
        // index) where it lies; ties keep the lower mz index, and rows with no positive value stay
        // at 0 with mz 0.
        for (int j = startRt; j < endRt; j++) {
            for (int i = indexRect.startMz; i < indexRect.endMz; i++) {
                float intensity = getIntensityValue(j, i);
                int mz = grid.getMzs()[i];
                if (bpiIntensities[j - startRt] < intensity) {
                    bpiIntensities[j - startRt] = intensity;
                    bpiMzs[j - startRt] = mz;
                }
            }
        }
        return new MSSpectrum(SpectrumType.BPI_CHROMATOGRAM, grid.getRts(startRt, endRt), bpiMzs, bpiIntensities, dataType);
    }

    @Override
    public MSSpectrum getBpiChromatogram(MSIndexRect[] indexRect) {
        final int rtCount = indexRect[0].getRtCount();
        final int[] mzs = grid.getMzs();
        float[] bpiIntensities = new float[rtCount];
        int[] bpiMzs = new int[rtCount];
        final int peakCount = indexRect.length;
        final int startRt = indexRect[0].startRt;
        final int endRt = indexRect[0].endRt;
        // Works like the single-rect form, but the maximum runs across every rect's mz range; the
        // rt range is taken from the first rect, and no rect goes through grid.campMSIndexRect.
        for (int j = startRt; j < endRt; j++) {
            // Reset for each rt, so each point reports the peak of its own row only.
            float maxIntensity = 0;
            int maxMz = 0;
            for (int k = 0; k < peakCount; k++) {
                int startMz = indexRect[k].startMz;
                int endMz = indexRect[k].endMz;
                for (int i = startMz; i < endMz; i++) {
                    float intensity = getIntensityValue(j, i);
                    if (maxIntensity < intensity) {
                        maxIntensity = intensity;
                        maxMz = mzs[i];
                    }
                }
            }

            bpiIntensities[j - startRt] = maxIntensity;
            bpiMzs[j - startRt] = maxMz;
        }
        return new MSSpectrum(SpectrumType.BPI_CHROMATOGRAM, grid.getRts(startRt, endRt), bpiMzs, bpiIntensities, dataType);
    }

    @Override
    public MSSpectrum getBpiChromatogram() {
        return getBpiChromatogram(new MSIndexRect(-1, -1, -1, -1));
    }

    @Override
    public MSSpectrum getAvgChromatogram() {
        return getAvgChromatogram(new MSIndexRect(-1, -1, -1, -1));
    }

    @Override
    public MSSpectrum getTicChromatogram() {
        return getTicChromatogram(new MSIndexRect(-1, -1, -1, -1));
    }

    @Override
    public MSImage getImage(MSIndexRect indexRect) {
        indexRect = grid.campMSIndexRect(indexRect);
        final int rtCount = indexRect.getRtCount();
        final int mzCount = indexRect.getMzCount();
        float[][] newIntensities = new float[rtCount][mzCount];
        final int startRt = indexRect.startRt;
        final int endRt = indexRect.endRt;
        for (int j = startRt; j < endRt; j++) {
            // Copies mzCount values from startMz of each row into a new array, so the sub-image
            // shares no rows with this image.
            System.arraycopy(getIntensityColumn(j), indexRect.startMz, newIntensities[j - startRt], 0, mzCount);
        }
        // The two-argument constructor leaves the max cache unset, so the sub-image computes its
        // own maximum when asked.
        return new MSImageFloat(grid.getMSGrid(indexRect), newIntensities);
    }

    /**
     * Remove runs of zeros, keeping the zeros next to non-zero values.
     * Returns the original indexes of the kept values.
     */
    private int[] reduceArrayTrailingZeros(int rtIndex) {
        int newInd = 0;
        final int size = getIntensityRowSize();
        int[] mzIndexes = new int[size];
        float prevIntensitiy = 0;
        float[] rtIntensities = getIntensityColumn(rtIndex);
        float intensitiy = rtIntensities[0];
        for (int i = 0; i < size - 1; i++) {
            float nextIntensitiy = rtIntensities[i + 1];
            if (intensitiy == 0 && prevIntensitiy == 0 && nextIntensitiy == 0) {
                prevIntensitiy = intensitiy;
                intensitiy = nextIntensitiy;
                continue;
            }
            rtIntensities[newInd] = intensitiy;
            mzIndexes[newInd] = i;
            prevIntensitiy = intensitiy;
            intensitiy = nextIntensitiy;
            newInd++;
        }
        if (intensitiy != 0 || rtIntensities[size - 1] != 0) {
            rtIntensities[newInd] = rtIntensities[size - 1];
            mzIndexes[newInd] = size - 1;
            newInd++;
        }
        float[] intensityArray = new float[newInd];
        System.arraycopy(rtIntensities, 0, intensityArray, 0, newInd);
        setIntensityColumn(rtIndex, intensityArray);
        int[] newMzIndexes = new int[newInd];
        System.arraycopy(mzIndexes, 0, newMzIndexes, 0, newInd);
        return newMzIndexes;
    }

    @Override
    public void setNewRtGrid(int[] rtGrid) {
        // An empty grid is rejected before any data changes.
        if (rtGrid.length == 0) {
            throw new RuntimeException("RT grid size is 0.");
        }
        // Resamples the rows onto rtGrid using the current grid's rts, so the grid must be
        // replaced only after this call; in the other order the rows would be interpolated against
        // the new rts.
        updateRawIntensities(Interpolator.interpolateRt(getIntensities(), grid.getRts(), rtGrid));
        // Rebuilds the grid with the new rts; every other setting is copied from the old grid.
        grid = new MSGrid(rtGrid, grid.getMzs(), grid.getMzChunkSize(), grid.getImageType(), grid.getTransformationType(), grid.getCompressionType(), grid.getDataType(), grid.isGlobalRtGrid());
    }

    @Deprecated
    public float getIntensity(int rtInd, int mzInd) {
        return getIntensityValue(rtInd, mzInd);
    }

    private void setIntensity(int rowInd, int colInd, float intensity) {
        setIntensityValue(rowInd, colInd, intensity);
    }

    @Override
    public int firstNotNullMz() {
        // Scans row by row, so it returns the mz index of the first positive cell in the earliest
        // row that has one, not the smallest such index overall. Row 0 positive only at mz 7 and
        // row 1 positive at mz 2 give 7; no positive cell gives -1.
        for (int i = 0; i < getIntensityRowSize(); i++) {
            for (int j = 0; j < getIntensityColumnSize(); j++) {
                if (getIntensityValue(i, j) > 0) {
                    return j;
                }
            }
        }
        return -1;
    }

    public float getMaxIntensity() {
        // Computes the maximum once and stores it in the field; because the search starts from the
        // Float.MIN_VALUE sentinel, only a larger value replaces it.
        if (maxIntensity == Float.MIN_VALUE) {
            for (int i = 0; i < getIntensityRowSize(); i++) {
                for (int j = 0; j < getIntensityColumnSize(); j++) {
                    float intensity = getIntensityValue(i, j);
                    if (intensity > maxIntensity) {
                        maxIntensity = intensity;
                    }
                }
            }
        }
        return maxIntensity;
    }

    @Override
    public float getSumIntensity(MSIndexRect indexRect) {
        float sumIntensity = 0;
        // Uses the rect exactly as given, without grid.campMSIndexRect, so its bounds must already
        // lie inside the matrix.
        for (int i = indexRect.startRt; i < indexRect.endRt; i++) {
            for (int j = indexRect.startMz; j < indexRect.endMz; j++) {
                sumIntensity += getIntensityValue(i, j);
            }
        }
        return sumIntensity;
    }

    /**
     * Clean single points until no cleaning happens.
     */
    @Override
    public int cleanImageRecursively(boolean initDirection, ProgressMonitor fileProgressMonitor) {
        int totalCleaned = 0;
        int cleanedCount = 1;
        int cleanedTimes = 0;
        // cleanedCount starts at 1 so at least one pass runs; passes switch between rt rows and mz
        // columns until a pass zeroes nothing, because a removal along one axis can leave other
        // points isolated.
        while (cleanedCount > 0) {
            if (fileProgressMonitor != null) {
                fileProgressMonitor.setMessage("Cleaning chemical noise iteration " + (cleanedTimes + 1));
                try {
                    fileProgressMonitor.setProgress(cleanedTimes / 100);
                } catch (EnumConstantNotPresentException ex) {
                }
            }
            cleanedCount = cleanSinglePoints(initDirection);
            System.out.println(cleanedCount);
            totalCleaned += cleanedCount;
            cleanedTimes++;
            // Switches the axis for the next pass.
            initDirection = !initDirection;
        }
        System.out.println("Cleaned = " + totalCleaned + " in " + cleanedTimes + " iterations.");
        return totalCleaned;
    }

    /**
     * We clean the images by their rows
     *
     * @param direction true for originDirection
     */
    private int cleanSinglePoints(boolean direction) {
        int rowCount;
        // true walks every rt row and false walks every mz column; the total is the number of
        // cells zeroed in this pass.
        if (direction) {
            rowCount = grid.getRtCount();
        } else {
            rowCount = grid.getMzCount();
        }
        int cleanedCount = 0;
        for (int i = 0; i < rowCount; i++) {
            cleanedCount += cleanSinglePoints(i, direction);
        }
        return cleanedCount;
    }

    /**
     * Clean single points (with value 0 on both sides)
     * on the certain intensty envelope
     */
    private int cleanSinglePoints(int rowInd, boolean direction) {
        int cleanedCount = 0;
        if (direction) {
            // Edits the live row array, so the change reaches intensities without a setter.
            float[] rtIntensities = getIntensityColumn(rowInd);
            for (int i = 0; i < grid.getMzCount(); i++) {
                // A non-zero cell starts a run, and the while loop moves i to the run's last cell;
                // only a run of length one, with zero or the edge on both sides, is zeroed. [0, 4,
                // 0, 2, 3, 0] loses the 4 and keeps 2 and 3.
                if (rtIntensities[i] != 0) {
                    boolean remove = true;
                    while (i + 1 < grid.getMzCount() && rtIntensities[i + 1] != 0) {
                        remove = false;
                        i++;
                    }
                    if (remove) {
                        rtIntensities[i] = 0;
                        cleanedCount++;
                    }
                }
            }
        } else {
            // Makes the same walk down one mz column across all rts, through the accessors, since
            // a column is not a stored array.
            for (int i = 0; i < grid.getRtCount(); i++) {
                if (getIntensityValue(i, rowInd) != 0) {
                    boolean remove = true;
                    while (i + 1 < grid.getRtCount() && getIntensityValue(i + 1, rowInd) != 0) {
                        remove = false;
                        i++;
                    }
                    if (remove) {
                        setIntensityValue(i, rowInd, 0);
                        cleanedCount++;
                    }
                }
            }

        }
        return cleanedCount;
    }

    /**
     * Returns the backing matrix itself, so changes made through it change this image.
     */
    public float[][] getIntensities() {
        return intensities;
    }

    /**
     * Sizes come from the grid counts; each float is cast to int, which drops the fraction toward
     * zero (3.9 gives 3, -3.9 gives -3); with orientation false the result is transposed to
     * [mz][rt].
     */
    public int[][] getIntensitiesAsInt(boolean orientation) {
        final int rtCount = getRtCount();
        final int mzCount = getMzCount();
        int[][] newIntensities = orientation ? new int[rtCount][mzCount] : new int[mzCount][rtCount];
        if (orientation) {
            for (int i = 0; i < rtCount; i++) {
                for (int j = 0; j < mzCount; j++) {
                    newIntensities[i][j] = (int) getIntensityValue(i, j);
                }
            }
        } else {
            for (int i = 0; i < rtCount; i++) {
                for (int j = 0; j < mzCount; j++) {
                    newIntensities[j][i] = (int) getIntensityValue(i, j);
                }
            }
        }
        return newIntensities;
    }

    /**
     * Copies the resolved rect into a new [rt][mz] double array whose indexes start at 0 at the
     * rect's corner.
     */
    public double[][] getIntensitiesAsDouble(MSIndexRect rect) {
        rect = grid.campMSIndexRect(rect);
        final int rtCount = rect.endRt - rect.startRt;
        final int mzCount = rect.endMz - rect.startMz;
        double[][] newIntensities = new double[rtCount][mzCount];
        for (int i = rect.startRt; i < rect.endRt; i++) {
            for (int j = rect.startMz; j < rect.endMz; j++) {
                newIntensities[i - rect.startRt][j - rect.startMz] = getIntensityValue(i, j);
            }
        }
        return newIntensities;
    }

    @Override
    public Object getIntensitiesAsObject() {
        return getIntensities();
    }

    /**
     * Orientation depends only on the row count: as many rows as the grid has rts means [rt][mz],
     * and any other count means transposed, so a square grid is always read as [rt][mz].
     */
    public void setIntensities(float[][] intensities) {
        updateRawIntensities(intensities);
        if (intensities.length == grid.getRtCount()) {
            orientation = true;
        } else {
            orientation = false;
        }
    }

    @Override
    public void setIntensities(Mat mat) {
        // The Mat holds mz along its height and rt along its width, the layout that convert2Ipl
        // produces.
        final int columns = mat.height();
        final int rows = mat.width();
        // A new matrix is made only when none exists; an existing one is overwritten in place and
        // must already be at least rows by columns.
        if (this.getIntensities() == null) {
            this.updateRawIntensities(new float[rows][columns]);
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                // Mat row columns - j - 1 holds mz j, so Mat row 0 is the highest mz index, which
                // undoes the flip in convert2Ipl; only channel 0 is read.
                setIntensityValue(i, j, (float) mat.get(columns - j - 1, i)[0]);
            }
        }
    }

    public void setMaxIntensity(float maxIntensity) {
        this.maxIntensity = maxIntensity;
    }

    @Override
    public boolean isDirection() {
        return orientation;
    }

    @Override
    public int[] getRts() {
        return grid.getRts();
    }

    @Override
    public void writeChunk(File outFile) throws IOException {
        // Writes one file: a header of rt count, mz count and a zero-filled size array, then each
        // packed row, then the real sizes written back into the header.
        FileChannel outChannel = new FileOutputStream(outFile).getChannel();
        final int[] packetCount = new int[grid.getRtCount()];
        writeHeader(outChannel, packetCount);
        // Where the size array starts: the channel size after the header minus four bytes per rt,
        // which is just after the two leading ints.
        long offset = outChannel.size() - (grid.getRtCount() << 2);
        for (int i = 0; i < grid.getRtCount(); i++) {
            byte[] reducedIntensities = getRow2FileFormat(i);
            FileChannelHelper.writeByteArray(outChannel, reducedIntensities);
            // Each size is the compressed byte length of that row; reading splits the rows again
            // by these lengths.
            packetCount[i] = reducedIntensities.length;
        }
        FileChannelHelper.writeIntArrayAt(outChannel, packetCount, offset);
        closeOutChannel(outChannel);
    }

    /**
     * Packs a row: positive values are kept, and each run of non-positive cells becomes one
     * negative float holding the run length. Trailing zeros are dropped because unpacking starts
     * from a zeroed array, so [0, 0, 5, 0, 3, 0] becomes [-2, 5, -1, 3].
     */
    private byte[] getRow2FileFormat(int row) throws IOException {
        float[] rtIntensities = getIntensityColumn(row);
        ArrayFloatList newIntensities = new ArrayFloatList(rtIntensities.length);
        int gap = 0;
        for (int i = 0; i < rtIntensities.length; i++) {
            float value = rtIntensities[i];
            if (value > 0) {
                if (gap > 0) {
                    newIntensities.add(-gap);
                }
                newIntensities.add(value);
                gap = 0;
            } else {
                gap++;
            }
        }
        return Snappy.compress(newIntensities.toFloatArray());
    }

    @Override
    public void readAllIntensities(File inFile) throws IOException {
        FileChannel inputChannel = new FileInputStream(inFile).getChannel();
        // The file's rt and mz counts must equal the grid's exactly, whereas readIntensities also
        // accepts a larger file.
        final int rtCount = FileChannelHelper.readInt(inputChannel);
        if (rtCount != grid.getRtCount()) {
            throw new RuntimeException("RtCount in files: " + rtCount + " doesn't correspond the grid: " + grid.getRtCount());
        }
        final int mzCount = FileChannelHelper.readInt(inputChannel);
        if (mzCount != grid.getMzCount()) {
            throw new RuntimeException("mzCount in files: " + mzCount + " doesn't correspond the grid: " + grid.getMzCount());
        }
        final int[] packetCounts = FileChannelHelper.readIntArray(inputChannel, grid.getRtCount());
        // Rows start out null and are filled one by one, so the matrix is only partly filled until
        // the loop ends.
        updateRawIntensities(new float[grid.getRtCount()][]);
        // i advances only after a row is read; any failure is rethrown, wrapped with the scan
        // index, so the same row is never retried.
        for (int i = 0; i < grid.getRtCount(); ) {
            try {
                byte[] compressedArray = FileChannelHelper.readByteArray(inputChannel, packetCounts[i]);
                float[] reducedIntensities = Snappy.uncompressFloatArray(compressedArray);
                setIntensityColumn(i, unpackIntensities(reducedIntensities, grid.getMzCount()));
                i++;
            } catch (Exception e) {
                String errorMessage = "Error reading scan " + i + " from file " + inFile.getName();
                System.out.println(errorMessage);
                e.printStackTrace();
                throw new RuntimeException(errorMessage, e);
            }
        }
        inputChannel.close();
    }

    /**
     * Input rectangle can have size of the file or be substracted by experiment.campMSIndexRect()
     */
    @Override
    public void readIntensities(File inFile, MSIndexRect indexRect) throws IOException {
        indexRect = grid.campMSIndexRect(indexRect);
        FileChannel inputChannel = new FileInputStream(inFile).getChannel();
        final int rtCount = FileChannelHelper.readInt(inputChannel);
        // The file may be larger than the grid but not smaller.
        if (rtCount < grid.getRtCount()) {
            throw new RuntimeException("RtCount in files: " + rtCount + " doesn't correspond the grid: " + grid.getRtCount());
        }
        final int mzCount = FileChannelHelper.readInt(inputChannel);
        if (mzCount < grid.getMzCount()) {
            throw new RuntimeException("mzCount in files: " + mzCount + " doesn't correspond the grid: " + grid.getMzCount());
        }
        final int[] packetCounts = FileChannelHelper.readIntArray(inputChannel, rtCount);
        // Rows before startRt are not read: their compressed sizes are added up and the channel
        // jumps past them, so sizes 120, 80 and 95 with startRt 2 skip 200 bytes.
        int skip = 0;
        for (int i = 0; i < indexRect.startRt; i++) {
            skip += packetCounts[i];
        }
        inputChannel.position(inputChannel.position() + skip);
        final long endPosition = inputChannel.size();
        // Only rows in [startRt, endRt) are loaded, renumbered from row 0.
        final int newRtCount = indexRect.endRt - indexRect.startRt;
        updateRawIntensities(new float[newRtCount][]);
        for (int i = indexRect.startRt; i < indexRect.endRt; ) {
            try {
                byte[] compressedBytes = FileChannelHelper.readByteArray(inputChannel, packetCounts[i]);
                float[] reducedIntensities = Snappy.uncompressFloatArray(compressedBytes);
                // Each row is unpacked only within [startMz, endMz), giving rows of endMz -
                // startMz values.
                setIntensityColumn(i - indexRect.startRt, unpackIntensities(reducedIntensities, indexRect.startMz, indexRect.endMz));
                i++;
            } catch (IOException e) {
                System.err.println("Error reading scan " + i + " from file " + inFile.getName() + "\n" + e.getMessage());
                e.printStackTrace();
                throw e;
            }
        }
        inputChannel.close();
        // The grid is narrowed to the rect last, so the rect's bounds refer to the old grid until
        // this line, and afterwards grid and rows describe the same window.
        grid = grid.getMSGrid(indexRect);
    }

    @Override
    public void readIntensitiesFromRaster(File chunkFile) throws IOException {
        FileChannel inputChannel = new FileInputStream(chunkFile).getChannel();
        final int rtCount = FileChannelHelper.readInt(inputChannel);
        // Reads the mz count only to move past it; the row length comes from the grid.
        FileChannelHelper.readInt(inputChannel);
        final int[] packetCounts = FileChannelHelper.readIntArray(inputChannel, rtCount);
        updateRawIntensities(new float[rtCount][]);
        for (int i = 0; i < rtCount; i++) {
            // Rows here are packed floats read with readFloatArray, without Snappy; the header's
            // rt count, not the grid, sets the number of rows.
            setIntensityColumn(i, unpackIntensities(FileChannelHelper.readFloatArray(inputChannel, packetCounts[i]), grid.getMzCount()));
        }
        inputChannel.close();
    }

    /**
     * Reverses the packing: a negative value -n moves the write index forward n cells, and any
     * other value is stored at the index and moves it by one. Cells never written stay 0, so [-2,
     * 5, -1, 3] with mzCount 6 gives [0, 0, 5, 0, 3, 0]; a value at or past mzCount throws
     * ArrayIndexOutOfBoundsException.
     */
    public static float[] unpackIntensities(float[] reducedIntensities, int mzCount) {
        final float[] rtIntensities = new float[mzCount];
        int reducedCount = reducedIntensities.length;
        int ind = 0;
        for (int i = 0; i < reducedCount; i++) {
            float intensity = reducedIntensities[i];
            if (intensity < 0) {
                ind -= (int) intensity;
            } else {
                rtIntensities[ind] = intensity;
                ind++;
            }
        }
        return rtIntensities;
    }

    /**
     * Decodes the same way with the index tracking the absolute mz, but stores only values in
     * [mzStart, mzEnd), shifted by mzStart, and stops at the first value at or past mzEnd; [-2, 5,
     * -1, 3] with range [1, 4) gives [0, 5, 0] and returns on reaching the 3 at index 4.
     */
    public static float[] unpackIntensities(float[] reducedIntensities, int mzStart, int mzEnd) {
        final int count = mzEnd - mzStart;
        final float[] rtIntensities = new float[count];
        int reducedCount = reducedIntensities.length;
        int ind = 0;
        for (int i = 0; i < reducedCount; i++) {
            float intensity = reducedIntensities[i];
            if (intensity < 0) {
                ind -= (int) intensity;
            } else if (ind < mzStart) {
                ind++;
            } else if (ind >= mzStart && ind < mzEnd) {
                rtIntensities[ind - mzStart] = intensity;
                ind++;
            } else if (ind >= mzEnd) {
                return rtIntensities;
            }
        }
        return rtIntensities;
    }

    /**
     * Decodes only the first mzCount positions and returns at the first value at or past mzCount,
     * so a longer packed row is cut off instead of overflowing.
     */
    private static float[] unpackIntensitiesBottomMzs(float[] reducedIntensities, int mzCount) {
        final float[] rtIntensities = new float[mzCount];
        int reducedCount = reducedIntensities.length;
        int ind = 0;
        for (int i = 0; i < reducedCount; i++) {
            float intensity = reducedIntensities[i];
            if (intensity < 0) {
                ind -= (int) intensity;
            } else {
                if (ind >= mzCount) {
                    return rtIntensities;
                }
                rtIntensities[ind] = intensity;
                ind++;
            }
        }
        return rtIntensities;
    }

    private static float[] unpackIntensitiesTopMzs(float[] reducedIntensities, int startInd, int mzCount) {
        final float[] rtIntensities = new float[mzCount];
        int reducedCount = reducedIntensities.length;
        int ind = 0;
        for (int i = 0; i < reducedCount; i++) {
            float intensity = reducedIntensities[i];
            if (intensity < 0) {
                ind -= (int) intensity;
            } else if (ind >= startInd) {
                rtIntensities[ind - startInd] = intensity;
                ind++;
            }
        }
        return rtIntensities;
    }

    /**
     * Writes rt count, mz count and the given size array; writeChunk passes zeros here and
     * overwrites them after the rows are written.
     */
    private void writeHeader(FileChannel outChannel, int[] scanSizesPerChunk) throws IOException {
        FileChannelHelper.writeInt(outChannel, grid.getRtCount());
        FileChannelHelper.writeInt(outChannel, grid.getMzCount());
        FileChannelHelper.writeIntArray(outChannel, scanSizesPerChunk);
    }

    /**
     * Appends FileChannelHelper's end-of-file marker before closing.
     */
    protected static void closeOutChannel(FileChannel outChannel) throws IOException {
        FileChannelHelper.writeEndOfFile(outChannel);
        outChannel.close();
    }

    @Override
    public int getMinMz() {
        return grid.getMinMz();
    }

    @Override
    public int getMaxMz() {
        return grid.getMaxMz();
    }

    @Override
    public int getMinRt() {
        return grid.getMinRt();
    }

    @Override
    public int getMaxRt() {
        return grid.getMaxRt();
    }

    @Override
    public void removeBottomMzs(int mzReduction) {
        // A reduction larger than the mz count leaves the image unchanged, and one equal to it
        // leaves zero-length rows.
        if (mzReduction > grid.getMzCount()) {
            return;
        }
        final int newMzCount = grid.getMzCount() - mzReduction;
        for (int i = 0; i < grid.getRtCount(); i++) {
            float[] newIntensities = new float[newMzCount];
            // Drops the first mzReduction mz indexes of each row: 10 mzs with reduction 3 keep
            // indexes 3 to 9.
            System.arraycopy(getIntensityColumn(i), mzReduction, newIntensities, 0, newMzCount);
            setIntensityColumn(i, newIntensities);
        }
        // The grid is rebuilt with the matching mz slice, so its count stays equal to the row
        // length.
        grid = new MSGrid(grid.getRts(), grid.getMzs(mzReduction, grid.getMzCount()), grid.getMzChunkSize(), grid.getImageType(), grid.getTransformationType(), grid.getCompressionType(), grid.getDataType(), grid.isGlobalRtGrid());
    }

    @Override
    public void removeTopMzs(int mzReduction) {
        if (mzReduction > grid.getMzCount()) {
            return;
        }
        final int newMzCount = grid.getMzCount() - mzReduction;
        for (int i = 0; i < grid.getRtCount(); i++) {
            float[] newIntensities = new float[newMzCount];
            // Keeps the first newMzCount values and drops the highest indexes: 10 mzs with
            // reduction 3 keep indexes 0 to 6.
            System.arraycopy(getIntensityColumn(i), 0, newIntensities, 0, newMzCount);
            setIntensityColumn(i, newIntensities);
        }
        this.grid = new MSGrid(grid.getRts(), grid.getMzs(0, grid.getMzCount() - mzReduction), grid.getMzChunkSize(), grid.getImageType(), grid.getTransformationType(), grid.getCompressionType(), grid.getDataType(), grid.isGlobalRtGrid());
    }

    @Override
    public void appendImage(MSImage addedImage) {
        // The cast happens before any check, so an image whose getIntensitiesAsObject is not a
        // float[][] throws ClassCastException.
        final float[][] addedIntensities = (float[][]) addedImage.getIntensitiesAsObject();
        if (grid.getRtCount() != addedImage.getRtCount()) {
            throw new RuntimeException("Can't apppend - wrong rt array size.");
        } else if (getMinRt() != addedImage.getMinRt() && getMinRt() != addedImage.getMinRt()) {
            throw new RuntimeException("Can't apppend - rts don't correspond.");
        }
        final int newMzCount = grid.getMzCount() + addedImage.getGrid().getMzCount();
        final int[] addedMZs = addedImage.getMzs();
        final int[] newMzs = new int[newMzCount];
        // The two mz ranges must not overlap, and touching ends count as overlap. An image wholly
        // above this one goes after the current mzs, and one wholly below goes before them:
        // 100..200 here with 201..300 added goes on top.
        if (getMaxMz() < addedImage.getMinMz()) {
            System.arraycopy(grid.getMzs(), 0, newMzs, 0, grid.getMzCount());
            System.arraycopy(addedMZs, 0, newMzs, grid.getMzCount(), addedImage.getGrid().getMzCount());
            appendIntensitiesToTop(addedIntensities);
        } else if (addedImage.getMaxMz() < getMinMz()) {
            System.arraycopy(addedMZs, 0, newMzs, 0, addedImage.getGrid().getMzCount());
            System.arraycopy(grid.getMzs(), 0, newMzs, addedImage.getGrid().getMzCount(), grid.getMzCount());
            appendIntensitiesToBottom(addedIntensities);
        } else {
            throw new RuntimeException("Can't apppend - mz ranges overlap.");
        }
        // The grid is rebuilt with the merged mz list; rts and the other settings come from this
        // image.
        this.grid = new MSGrid(grid.getRts(), newMzs, grid.getMzChunkSize(), grid.getImageType(), grid.getTransformationType(), grid.getCompressionType(), grid.getDataType(), grid.isGlobalRtGrid());
    }

    private void appendIntensitiesToTop(float[][] addIntensities) {
        if (addIntensities.length != getIntensityRowSize()) {
            throw new RuntimeException("Can't apppend -  wrong rt array size.");
        }
        // The added width is taken from the first added row, so every added row must be that long.
        final int addSize = addIntensities[0].length;
        final int oldSize = getIntensityColumnSize();
        final int newMzCount = addSize + oldSize;
        for (int i = 0; i < grid.getRtCount(); i++) {
            float[] newIntensities = new float[newMzCount];
            // Existing values keep indexes 0 to oldSize - 1, and the added values follow them.
            System.arraycopy(getIntensityColumn(i), 0, newIntensities, 0, oldSize);
            System.arraycopy(addIntensities[i], 0, newIntensities, oldSize, addSize);
            setIntensityColumn(i, newIntensities);
        }
    }

    private void appendIntensitiesToBottom(float[][] addIntensities) {
        if (addIntensities.length != getIntensityRowSize()) {
            throw new RuntimeException("Can't apppend - wrong rt array size.");
        }
        final int addSize = addIntensities[0].length;
        final int oldSize = getIntensityColumnSize();
        final int newMzCount = oldSize + addSize;
        for (int i = 0; i < grid.getRtCount(); i++) {
            float[] newIntensities = new float[newMzCount];
            // Added values take indexes 0 to addSize - 1, and existing values move up by addSize.
            System.arraycopy(getIntensityColumn(i), 0, newIntensities, addSize, oldSize);
            System.arraycopy(addIntensities[i], 0, newIntensities, 0, addSize);
            setIntensityColumn(i, newIntensities);
        }
    }

    @Override
    public int getRtCount() {
        return grid.getRtCount();
    }

    @Override
    public int getMzCount() {
        return grid.getMzCount();
    }

    @Override
    public int[] getMzs() {
        return grid.getMzs();
    }

    @Override
    public Number getIntensityAsNumber(int rtIndex, int mzIndex) {
        return getIntensityValue(rtIndex, mzIndex);
    }

    @Override
    public void write2png(File file) {
        try {
            // Any existing file is deleted first; I/O errors are printed and not rethrown, so the
            // caller gets no exception.
            if (file.exists()) {
                file.delete();
            }
            // Uses the createMatrixImage form that puts mz index 0 at the bottom.
            BufferedImage image = createMatrixImage();
            ImageIO.write(image, "png", file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public MSImage getScaledImage(int rtScale, int mzScale) {
        if (rtScale < 1) {
            throw new IllegalArgumentException("Bad x scale: " + rtScale);
        }
        if (mzScale < 1) {
            throw new IllegalArgumentException("Bad y scale: " + mzScale);
        }
        // A trailing partial bin is kept. For example, 10 rts at scale 3 give 4 bins.
        int rtCount = (int) Math.ceil(getIntensityRowSize() / (double) rtScale);
        int mzCount = (int) Math.ceil(getIntensityColumnSize() / (double) mzScale);
        int[] rtGrid = new int[rtCount];
        // Each bin except the last is labelled with the rt of its first row.
        for (int i = 0; i < rtGrid.length - 1; i++) {
            rtGrid[i] = grid.getRts()[i * rtScale];
        }
        // The grid arrays hold one entry per bin. The last entry holds the final rt or mz, so the
        // end of the range is kept.
        rtGrid[rtGrid.length - 1] = grid.getRts()[grid.getRtCount() - 1];
        int[] mzGrid = new int[mzCount];
        for (int i = 0; i < mzGrid.length - 1; i++) {
            mzGrid[i] = grid.getMzs()[i * mzScale];
        }
        mzGrid[mzGrid.length - 1] = grid.getMzs()[grid.getMzCount() - 1];
        float[][] newIntensities = new float[rtCount][mzCount];

        int rtOffset = 0;
        for (int rt = 0; rt < rtCount; rt++) {
            final float[] rtIntensities = newIntensities[rt];
            // The last bin may hold fewer rows: 10 rows at scale 3 give bins of 3, 3, 3 and 1.
            final int rtBinSize = Math.min(rtScale, getIntensityRowSize() - rtOffset);
            for (int i = 0; i < rtBinSize; i++) {
                final float[] dataCol = getIntensityColumn(rtOffset + i);
                int mzOffset = 0;
                // Each output cell is the maximum over its rtScale by mzScale block; cells start
                // at 0, so a block of only negative values stays 0.
                for (int mz = 0; mz < mzCount; mz++) {
                    // maxJ cuts the last mz bin short at the end of the row in the same way.
                    final int maxJ = Math.min(mzScale, dataCol.length - mzOffset);
                    for (int j = 0; j < maxJ; j++) {
                        final float maxIntensity = dataCol[mzOffset + j];
                        if (maxIntensity > rtIntensities[mz]) {
                            rtIntensities[mz] = maxIntensity;
                        }
                    }
                    mzOffset += mzScale;
                }
            }
            rtOffset += rtScale;
        }
        // The new grid keeps every setting except the shortened rt and mz arrays.
        return new MSImageFloat(new MSGrid(rtGrid, mzGrid, grid.getMzChunkSize(), grid.getImageType(), grid.getTransformationType(), grid.getCompressionType(), grid.getDataType(), grid.isGlobalRtGrid()), newIntensities);
    }

    @Override
    public BufferedImage createMatrixImage() {
        return createMatrixImage(true);
    }

    @Override
    public BufferedImage createMatrixImage(boolean zeroDownFlag) {
        final int rowCount = getIntensityRowSize();
        final int colCount;
        // Width is the number of rows; height is the grid's mz count when rows are rts, and its rt
        // count otherwise.
        if (orientation) {
            colCount = grid.getMzCount();
        } else {
            colCount = grid.getRtCount();
        }
        BufferedImage image = new BufferedImage(rowCount, colCount, BufferedImage.TYPE_INT_ARGB);
        Dimension imageSize = new Dimension(image.getWidth(), image.getHeight());
        Graphics g = image.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, imageSize.width, imageSize.height);
        ColorFactory clorFactory = new ColorFactory(0.0f);
        // Fills the maxIntensity cache, which is read directly from the field below.
        this.getMaxIntensity();
        double maxValue = this.maxIntensity;
        boolean transform = false;
        // Above 256, both the maximum and each value are square-rooted to narrow the range: a
        // maximum of 10000 gives a scale of 100, and a value of 2500 becomes 50, which is 50
        // percent.
        if (this.maxIntensity > 256) {
            maxValue = Math.sqrt(this.maxIntensity);
            transform = true;
        }

        WritableRaster raster = image.getRaster();
        final int[] colors = new int[]{0, 0, 0, 255};
        for (int i = 0; i < rowCount; i++) {
            final float[] row = getIntensityColumn(i);
            for (int j = 0; j < row.length; j++) {
                double intensity = row[j];
                // Cells at or below 0 are not drawn and stay white.
                if (intensity > 0) {
                    int mzInd = j;
                    if (transform) {
                        intensity = Math.sqrt(intensity);
                    }
                    // Relative abundance in percent of the maximum, square-rooted if transform is
                    // set, passed to ColorFactory together with the shared colors array.
                    final float relativeAbundance = (float) (100 * intensity / maxValue);
                    clorFactory.getColor(relativeAbundance, colors);
                    // zeroDownFlag mirrors j so mz index 0 is the bottom pixel row; without it
                    // index 0 is the top row.
                    if (zeroDownFlag) {
                        raster.setPixel(i, imageSize.height - mzInd - 1, colors);
                    } else {
                        raster.setPixel(i, j, colors);
                    }
                }
            }
        }
        return image;
    }

    @Override
    public BufferedImage createTransposedMatrixImage() {
        final int rowCount = getIntensityRowSize();
        final int colCount;
        if (orientation) {
            colCount = grid.getMzCount();
        } else {
            colCount = grid.getRtCount();
        }
        // Rows become the vertical axis with row 0 at the bottom, and mz runs across.
        BufferedImage image = new BufferedImage(colCount, rowCount, BufferedImage.TYPE_INT_ARGB);
        Dimension imageSize = new Dimension(image.getWidth(), image.getHeight());
        Graphics g = image.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, imageSize.width, imageSize.height);
        ColorFactory clorFactory = new ColorFactory(0.0f);
        this.getMaxIntensity();

        WritableRaster raster = image.getRaster();
        final int[] colors = new int[]{0, 0, 0, 255};
        for (int i = 0; i < rowCount; i++) {
            final float[] row = getIntensityColumn(i);
            for (int j = 0; j < row.length; j++) {
                float intensity = row[j];
                if (intensity > 0) {
                    // Always square-root scaled, whatever the maximum: a value of 2500 with a
                    // maximum of 10000 gives 50 percent.
                    final float relativeAbundance = (float) (100 * Math.sqrt(intensity) / Math.sqrt(this.maxIntensity));
                    clorFactory.getColor(relativeAbundance, colors);
                    raster.setPixel(j, imageSize.height - i - 1, colors);
                }
            }
        }
        return image;
    }

    @Override
    public MSGrid getGrid() {
        return grid;
    }

    @Override
    public MSImageType getImageType() {
        return MSImageType.FLOAT_IMAGE;
    }

    @Override
    public void setGrid(MSGrid grid) {
        this.grid = grid;
    }

    @Override
    public void writeImage(File rawFileDir, String name) throws IOException {
        // mkdir creates one level at a time, so only rawFileDir's parent, rawFileDir and the named
        // subdirectory are created, in that order; anything above the parent must already exist.
        final File expFileDir = rawFileDir.getParentFile();
        if (!expFileDir.exists()) {
            expFileDir.mkdir();
        }
        if (!rawFileDir.exists()) {
            rawFileDir.mkdir();
        }
        if (!rawFileDir.exists()) {
            rawFileDir.mkdir();
        }
        final File funcDir = new File(rawFileDir, name);
        if (!funcDir.exists()) {
            funcDir.mkdir();
        }
        // The grid is written to the same directory as the chunk files.
        grid.write(funcDir);
        writeChunks(funcDir);
    }

    private void writeChunks(File funcDir) throws IOException {
        final int scanCount = getRtCount();
        final int mzCount = getMzCount();
        final int chunkSize = grid.getMzChunkSize();
        // Ceiling division: 2500 mzs with chunk size 1000 give 3 chunks.
        final int chunkCount = mzCount / chunkSize + (mzCount % chunkSize == 0 ? 0 : 1);
        final File[] outFiles = new File[chunkCount];
        for (int j = 0; j < chunkCount; j++) {
            outFiles[j] = new File(funcDir, "Chunk_" + j + ".bin");
        }
        final FileChannel[] outChannels = new FileChannel[chunkCount];
        // rt count and mz count ints precede the scan sizes
        final int headerOffset = 2 * 4;
        for (int i = 0; i < chunkCount; i++) {
            final FileChannel outChannel = new FileOutputStream(outFiles[i]).getChannel();
            outChannels[i] = outChannel;
            // Each header gets a zero-filled size array; the last chunk's mz count is the
            // remainder, so 2500 mzs with chunk size 1000 leave 500.
            if (i < chunkCount - 1) {
                writeEmptyHeader(outChannel, scanCount, chunkSize);
            } else {
                final int lastChunkSize = mzCount % chunkSize == 0 ? chunkSize : mzCount % chunkSize;
                writeEmptyHeader(outChannel, scanCount, lastChunkSize);
            }
        }
        final int[][] scanSizesPerChunk = new int[chunkCount][scanCount];
        for (int j = 0; j < scanCount; j++) {
            final float[] intensityColumn = getIntensityColumn(j);
            // Each scan is cut into chunk slices, and each slice is packed and compressed on its
            // own, so every chunk file holds complete packed rows for its mz range.
            for (int i = 0; i < chunkCount; i++) {
                final int startIndex = i * chunkSize;
                final int endIndex = Math.min(startIndex + chunkSize, mzCount);
                final float[] scanIntensities = Arrays.copyOfRange(intensityColumn, startIndex, endIndex);
                byte[] compressedIntensities = reduceAndCompressArray(scanIntensities);
                // The value returned by writeByteArray is stored as that slice's size in its chunk
                // file.
                scanSizesPerChunk[i][j] = FileChannelHelper.writeByteArray(outChannels[i], compressedIntensities);
            }
        }
        for (int i = 0; i < chunkCount; i++) {
            // After all scans are written, the real sizes overwrite the zeros just after the two
            // header ints, and then the end marker is added.
            FileChannelHelper.writeIntArrayAt(outChannels[i], scanSizesPerChunk[i], headerOffset);
            closeChannel(outChannels[i]);
        }
    }

    /**
     * Uses the same packing as getRow2FileFormat. A buffer as long as the input is enough because
     * each gap marker stands for at least one zero cell: [0, 7, 0, 0, 2] packs to [-1, 7, -2, 2],
     * and an all-zero array packs to nothing.
     */
    public static byte[] reduceAndCompressArray(float[] intensities) throws IOException {
        int gap;
        int cmprInd;
        cmprInd = 0;
        final int count = intensities.length;
        float[] newIntensities = new float[count];
        gap = 0;
        int elemCountPerChunk = 0;
        for (int j = 0; j < count; j++) {
            if (intensities[j] > 0) {
                if (gap > 0) {
                    newIntensities[cmprInd] = -gap;
                    cmprInd++;
                    elemCountPerChunk++;
                }
                newIntensities[cmprInd] = intensities[j];
                cmprInd++;
                elemCountPerChunk++;
                gap = 0;
            } else {
                gap++;
            }
        }
        // elemCountPerChunk grows in step with cmprInd, so the copy takes exactly the filled part.
        return Snappy.compress(Arrays.copyOfRange(newIntensities, 0, elemCountPerChunk));
    }

    private static void closeChannel(FileChannel outChannel) throws IOException {
        FileChannelHelper.writeEndOfFile(outChannel);
        outChannel.close();
    }

    /**
     * Writes rt count, this file's mz count and rtCount zero ints, which are overwritten later.
     */
    private static void writeEmptyHeader(FileChannel outChannel, int rtCount, int mzCount) throws IOException {
        FileChannelHelper.writeInt(outChannel, rtCount);
        FileChannelHelper.writeInt(outChannel, mzCount);
        FileChannelHelper.writeIntArray(outChannel, new int[rtCount]);
    }

    public double[] computeHistogram1d() {
        double maxIntensity = 1000000;
        final double maxArr = Math.sqrt(getMaxIntensity());
        // Bins are whole units of square-rooted intensity, at most 1000000 past bin 0: a maximum
        // of 10000 gives a square root of 100 and 101 bins.
        maxIntensity = Math.min(maxIntensity, maxArr);
        final int rows = getIntensityRowSize();
        final int cols = getIntensityColumnSize();
        System.out.println("Max SQRT Intensity = " + maxArr);
        final double[] h = new double[(int) maxIntensity + 1];
        double norm = 0.0;
        for (int i = 0; i < h.length; i++) {
            h[i] = 0;
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                double intensity = Math.sqrt(getIntensityValue(i, j));
                intensity = Math.min(maxIntensity, intensity);
                // Square roots below 1, which means values under 1, fall in bin 0 and are left out
                // of both the counts and the total; anything above the cap goes to the last bin.
                int ind = (int) intensity;
                if (ind > 0) {
                    h[ind]++;
                    norm++;
                }
            }
        }
        // Normalised so the bins add up to 1; with no value of at least 1 the total is 0 and every
        // bin becomes NaN.
        for (int i = 0; i < h.length; i++) {
            h[i] /= norm;
        }
        return h;
    }

    @Override
    public Mat sqrtAndByteScale(double highCut) {
        final double[] h1 = computeHistogram1d();
        final double[] h1c = computeCumHistogram1d(h1);
        int ic = h1.length - 1;
        double nrm = 0.0;
        // ic is the first bin whose computeCumHistogram1d value reaches highCut, or the last bin
        // if none does.
        for (int i = 0; i < h1c.length; i++) {
            if (h1c[i] >= highCut) {
                ic = i;
                break;
            }
        }
        final double icd = (double) ic;
        System.out.println("saturating from " + h1.length + " to " + ic + " to cut at " + highCut);
        // delta maps square-rooted bin ic to 255, so brighter values saturate: ic 50 gives a delta
        // of 5.1, and a value of 400 becomes 20 * 5.1 = 102.
        double delta = 255.0 / icd;
        final int rows = getIntensityRowSize();
        final int columns = getIntensityColumnSize();
        // Grey image with one column per row of the matrix and mz going up, mz 0 at the bottom,
        // the same layout convert2Ipl uses.
        BufferedImage im = new BufferedImage(rows, columns, BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster raster = im.getRaster();
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                double value = getIntensityValue(i, j);
                if (value != 0.0) {
                    value = Math.sqrt(value) * delta;
                    if (value > 255.0) {
                        value = 255.0;
                    }
                }
                // Zero cells are written as 0, so every sample of the raster is set.
                raster.setSample(i, columns - j - 1, 0, value);
            }
        }
        return createMatFromByteImage(im);
    }

    @Override
    public Mat gammaCorrectAndByteScale(double gamma, double highCut) {
        final double[] h1 = computeHistogram1d();
        final double[] h1c = computeCumHistogram1d(h1);
        int ic = h1.length - 1;
        double nrm = 0.0;
        for (int i = 0; i < h1c.length; i++) {
            if (h1c[i] >= highCut) {
                ic = i;
                break;
            }
        }
        // ic is in square-root units, so squaring it brings the cut back to raw intensity before
        // gamma is applied: ic 50 with gamma 0.5 gives 2500 and then 50, so delta is 5.1, and a
        // value of 400 maps to 400^0.5 * 5.1 = 102, the same as in sqrtAndByteScale.
        final double icd0 = Math.pow((double) ic, 2.0);
        final double icd = Math.pow(icd0, gamma);
        System.out.println("saturating from " + h1.length + " to " + ic + " to cut at " + highCut);
        double delta = 255.0 / icd;
        final int rows = getIntensityRowSize();
        final int columns = getIntensityColumnSize();
        BufferedImage im = new BufferedImage(rows, columns, BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster raster = im.getRaster();
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                double value = getIntensityValue(i, j);
                if (value != 0.0) {
                    value = Math.pow(value, gamma) * delta;
                    if (value > 255.0) {
                        value = 255.0;
                    }
                }
                raster.setSample(i, columns - j - 1, 0, value);
            }
        }

        return createMatFromByteImage(im);
    }

    @Override
    public Mat convert2Ipl() {
        final int rows = getIntensityRowSize();
        final int columns = getIntensityColumnSize();
        // Single-channel 32-bit float Mat with one Mat row per mz index and one Mat column per
        // matrix row.
        Mat mat = new Mat(columns, rows, CvType.CV_32FC1);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                // Mat row columns - j - 1 holds mz j, so the highest mz index is Mat row 0;
                // setIntensities(Mat) reads it back with the same flip.
                mat.put(columns - j - 1, i, getIntensityValue(i, j));
            }
        }
        return mat;
    }
}
