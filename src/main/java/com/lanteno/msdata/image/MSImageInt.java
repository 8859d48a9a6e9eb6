/*
 * Holds a retention-time by m/z matrix of int intensities, together with the MSGrid that gives the
 * rt and mz value of each index, and derives spectra, chromatograms, rescaled copies and images
 * from it. Most queries first pass an MSIndexRect through grid.campMSIndexRect and then loop over
 * the half-open index ranges startRt..endRt and startMz..endMz of the matrix. On disk, rows are
 * packed (runs of zeros become negative gap counts) and Snappy-compressed. They go either into one
 * file, whose table of row sizes is filled in after the rows are written, or into several chunk
 * files split along m/z. Methods that reshape this image in place replace the rows first and then
 * build a new MSGrid, so the grid's counts follow the matrix.
 */
package com.lanteno.msdata.image;

import com.lanteno.common.io.FileChannelHelper;
import com.lanteno.common.processing.ProgressMonitor;
import com.lanteno.common.utils.ColorFactory;
import com.lanteno.common.utils.array.IntArray;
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

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.xerial.snappy.Snappy;

public class MSImageInt extends MSImageAbstract implements Serializable {

    private static final long serialVersionUID = 1L;
    //true for rt, false for mz.
    boolean orientation = true;

    /**
     * Gives the axis values for the matrix; the loops below take rt and mz counts from it, so it
     * has to agree with the row count and row length of intensities.
     */
    MSGrid grid;
    /**
     * Indexed [rt][mz] when orientation is true; rows are whole arrays, and several methods
     * replace them one at a time through setIntensityColumn.
     */
    private int[][] intensities = null;

    /**
     * Integer.MIN_VALUE marks the maximum as not yet computed; getMaxIntensity fills it on first
     * use and keeps it until setMaxIntensity or the three-argument constructor sets another value.
     */
    int maxIntensity = Integer.MIN_VALUE;

    /**
     * Passed to the spectra, BPI results and the spectrum-type results built here; the TIC and
     * average chromatograms use the two-argument MSSpectrum constructor and do not receive it.
     */
    DataType dataType = DataType.PROFILE;

    /**
     * Leaves intensities null, so the matrix has to be supplied by setIntensities or one of the
     * read methods before any query runs.
     */
    public MSImageInt(MSGrid grid) {
        this.grid = grid;
    }

    public MSImageInt(MSGrid grid, int[][] intensities) {
        this(grid);
        this.intensities = intensities;
    }

    /**
     * A supplied maxIntensity other than Integer.MIN_VALUE is returned by getMaxIntensity without
     * scanning the matrix.
     */
    public MSImageInt(MSGrid grid, int[][] intensities, int maxIntensity) {
        this(grid);
        this.intensities = intensities;
        this.maxIntensity = maxIntensity;
    }

    /**
     * First index is the row (rt under the default orientation), second the position within that
     * row; only Java's own array bounds checks apply.
     */
    protected int getIntensityValue(int i, int j) {
        return intensities[i][j];
    }

    /**
     * Returns the stored row array itself, not a copy, so writes into it change the image;
     * cleanSinglePoints and reduceArrayTrailingZeros rely on this.
     */
    protected int[] getIntensityColumn(int i) {
        return intensities[i];
    }

    /**
     * Reads the length of row 0 only, so it needs at least one row and treats every row as having
     * that length.
     */
    protected int getIntensityColumnSize() {
        return intensities[0].length;
    }

    protected int getIntensityRowSize() {
        return intensities.length;
    }

    protected void setIntensityValue(int i, int j, int value) {
        intensities[i][j] = value;
    }

    protected void setIntensityColumn(int i, int[] values) {
        intensities[i] = values;
    }

    protected void updateRawIntensities(int[][] intensities) {
        this.intensities = intensities;
    }

    /**
     * Builds the spectrum at an rt that may fall between scans. grid.getClosestRtIndexes gives two
     * row indexes, and each mz in the range is passed, with both rows' rts and intensities, to
     * Interpolator.interpolateFloat. Positions that throw ArrayIndexOutOfBoundsException are
     * printed and left at 0 in the result.
     */
    @Override
    public MSSpectrum getInterpolatedSpectrum(int rt, int startMz, int endMz) {

        int[] rtIndexes = grid.getClosestRtIndexes(rt);
        int[] mzIndexes = grid.getMzRangeIndexes(startMz, endMz);
        // The mz index range is half-open: mzIndexes of 100 and 104 give 4 points, indexes 100 to
        // 103.
        int spSize = mzIndexes[1] - mzIndexes[0];

        int[] spMzs = grid.getMzs(mzIndexes[0], mzIndexes[1]);
        float[] avgIntensities = new float[spSize];

        for (int i = mzIndexes[0]; i < mzIndexes[1]; i++) {
            try {
                int firstIntensity = getIntensityValue(rtIndexes[0], i);
                int secondIntensity = getIntensityValue(rtIndexes[1], i);
                int firstRt = grid.getRts()[rtIndexes[0]];
                int secondRt = grid.getRts()[rtIndexes[1]];
                // rt on a scan gives one row twice, which is taken as it is.
                avgIntensities[i - mzIndexes[0]] = rtIndexes[0] == rtIndexes[1] ? firstIntensity : Interpolator.interpolateFloat(firstRt, secondRt, firstIntensity, secondIntensity, rt);

            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return new MSSpectrum(spMzs, avgIntensities, dataType);
    }

     /**
      * Returns the index of the first largest element; the running maximum starts at 0, so an
      * array with no positive value gives index 0.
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

    /**
     * Mean per mz over the rect's rows: each mz position is summed over startRt..endRt and divided
     * by rtCount, so rows holding 4, 0 and 2 at one mz give 2.
     */
    @Override
    public MSSpectrum getAvgSpectrum(MSIndexRect indexRect) {
        indexRect = grid.campMSIndexRect(indexRect);
        int rtCount = indexRect.getRtCount();
        int mzCount = indexRect.getMzCount();

        float[] avgIntensities = new float[mzCount];

        int startMz = indexRect.startMz;
        int endMz = indexRect.endMz;

        for (int i = startMz; i < endMz; i++) {
            float avgIntensity = 0;
            for (int j = indexRect.startRt; j < indexRect.endRt; j++) {
                avgIntensity += getIntensityValue(j, i);
            }
            avgIntensities[i - startMz] = avgIntensity / rtCount;
        }
        return new MSSpectrum(grid.getMzs(startMz, endMz), avgIntensities, dataType);
    }

    /**
     * Sums each mz position over all rows of the rect; rows are the outer loop, so each row array
     * is read front to back.
     */
    @Override
    public MSSpectrum getTicSpectrum(MSIndexRect indexRect) {
        indexRect = grid.campMSIndexRect(indexRect);
        int mzCount = indexRect.getMzCount();

        float[] ticIntensities = new float[mzCount];

        int startMz = indexRect.startMz;
        int endMz = indexRect.endMz;

        for (int j = indexRect.startRt; j < indexRect.endRt; j++) {
            for (int i = startMz; i < endMz; i++) {
                ticIntensities[i - startMz] += getIntensityValue(j, i);
            }
        }
        return new MSSpectrum(grid.getMzs(startMz, endMz), ticIntensities, dataType);
    }

    /**
     * For each mz, keeps the largest intensity over the rect's rows and the rt of the row where it
     * first appears; the strict comparison keeps the earliest row on ties, so rows at rt 10, 20
     * and 30 holding 5, 9 and 9 give 9 at rt 20. Cells start at 0, so an mz with no positive value
     * keeps intensity 0 and rt 0.
     */
    @Override
    public MSSpectrum getBpiSpectrum(MSIndexRect indexRect) {
        indexRect = grid.campMSIndexRect(indexRect);
        int mzCount = indexRect.getMzCount();

        float[] bpiIntensities = new float[mzCount];
        int[] bpiRts = new int[mzCount];

        int startMz = indexRect.startMz;
        int endMz = indexRect.endMz;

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
        return new MSSpectrum(SpectrumType.BPI_SPECTRUM, bpiRts, grid.getMzs(startMz, endMz), bpiIntensities, dataType);
    }

    /**
     * Uses MSIndexRect's no-argument constructor, while the other whole-image forms pass -1 for
     * every bound; both go through campMSIndexRect in the indexed overload.
     */
    @Override
    public MSSpectrum getBpiSpectrum() {
        return getBpiSpectrum(new MSIndexRect());
    }

    @Override
    public MSSpectrum getAvgSpectrum() {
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

    /**
     * Adds every cell of the rect, after campMSIndexRect, into one float.
     */
    @Override
    public float getTic(MSIndexRect indexRect) {
        indexRect = grid.campMSIndexRect(indexRect);
        int rtCount = indexRect.getRtCount();

        float[] ticIntensities = new float[rtCount];

        int startRt = indexRect.startRt;
        int endRt = indexRect.endRt;

        float sumIntensity = 0;

        for (int j = startRt; j < endRt; j++) {
            for (int i = indexRect.startMz; i < indexRect.endMz; i++) {
                sumIntensity += getIntensityValue(j, i);
            }
        }
        return sumIntensity;
    }

    /**
     * One value per row: the sum over the rect's mz range, paired with the rts of startRt..endRt.
     */
    @Override
    public MSSpectrum getTicChromatogram(MSIndexRect indexRect) {
        indexRect = grid.campMSIndexRect(indexRect);
        int rtCount = indexRect.getRtCount();

        float[] ticIntensities = new float[rtCount];

        int startRt = indexRect.startRt;
        int endRt = indexRect.endRt;

        for (int j = startRt; j < endRt; j++) {
            for (int i = indexRect.startMz; i < indexRect.endMz; i++) {
                ticIntensities[j - startRt] += getIntensityValue(j, i);
            }
        }
        return new MSSpectrum(grid.getRts(indexRect.startRt, indexRect.endRt), ticIntensities);
    }

    /**
     * Sums several mz windows at each rt. The rt range comes from the first rect alone and no rect
     * is passed through campMSIndexRect, so all bounds must already be valid indexes. An mz
     * covered by two windows is added twice, and an empty array fails on indexRect[0].
     */
    @Override
    public MSSpectrum getTicChromatogram(MSIndexRect[] indexRect) {
        int peakCount = indexRect.length;
        int rtCount = indexRect[0].getRtCount();

        float[] ticIntensities = new float[rtCount];

        int startRt = indexRect[0].startRt;
        int endRt = indexRect[0].endRt;

        for (int j = startRt; j < endRt; j++) {
            float sumIntensity = 0;
            for (int k = 0; k < peakCount; k++) {
                int startMz = indexRect[k].startMz;
                int endMz = indexRect[k].endMz;
                for (int i = startMz; i < endMz; i++) {
                    sumIntensity += getIntensityValue(j, i);
                }
            }
            ticIntensities[j - startRt] = sumIntensity;
        }
        return new MSSpectrum(grid.getRts(startRt, endRt), ticIntensities);
    }

    /**
     * Mean over the rect's mz range for each row; mzCount counts the cells actually added, so an
     * empty mz range gives 0/0, which is NaN.
     */
    @Override
    public MSSpectrum getAvgChromatogram(MSIndexRect indexRect) {
        indexRect = grid.campMSIndexRect(indexRect);
        int rtCount = indexRect.getRtCount();
        float[] ticIntensities = new float[rtCount];

        int startRt = indexRect.startRt;
        int endRt = indexRect.endRt;

        for (int j = startRt; j < endRt; j++) {
            int mzCount = 0;
            float avgIntensity = 0;
            for (int i = indexRect.startMz; i < indexRect.endMz; i++) {
                avgIntensity += getIntensityValue(j, i);
                mzCount++;
            }
            avgIntensity = avgIntensity / mzCount;
            ticIntensities[j - startRt] = avgIntensity;
        }
        return new MSSpectrum(grid.getRts(indexRect.startRt, indexRect.endRt), ticIntensities);
    }

    /**
     * Averages over all cells of all windows at each rt, so windows of 2 and 3 points with sums 10
     * and 20 give 30/5 = 6, not the mean of the two window means. The rt range and the lack of
     * campMSIndexRect work as in the multi-rect TIC chromatogram.
     */
    @Override
    public MSSpectrum getAvgChromatogram(MSIndexRect[] indexRect) {
        int peakCount = indexRect.length;
        int rtCount = indexRect[0].getRtCount();
        float[] ticIntensities = new float[rtCount];

        int startRt = indexRect[0].startRt;
        int endRt = indexRect[0].endRt;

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
            ticIntensities[j - startRt] = sumIntensity / mzCount;
        }
        return new MSSpectrum(grid.getRts(startRt, endRt), ticIntensities);
    }

    /**
     * Keeps the largest intensity per row and the mz value where it first occurs; a row with no
     * positive value keeps 0 for both.
     */
    @Override
    public MSSpectrum getBpiChromatogram(MSIndexRect indexRect) {
        indexRect = grid.campMSIndexRect(indexRect);
        int rtCount = indexRect.getRtCount();
        float[] bpiIntensities = new float[rtCount];
        int[] bpiMzs = new int[rtCount];

        int startRt = indexRect.startRt;
        int endRt = indexRect.endRt;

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

    /**
     * Takes the maximum across all windows at each rt; on ties the window earlier in the array
     * wins. Bounds are used unchecked and the rt range comes from the first rect.
     */
    @Override
    public MSSpectrum getBpiChromatogram(MSIndexRect[] indexRect) {
        int rtCount = indexRect[0].getRtCount();
        int[] mzs = grid.getMzs();
        float[] bpiIntensities = new float[rtCount];
        int[] bpiMzs = new int[rtCount];
        int peakCount = indexRect.length;

        int startRt = indexRect[0].startRt;
        int endRt = indexRect[0].endRt;

        for (int j = startRt; j < endRt; j++) {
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

    /**
     * Returns the int autoboxed as an Integer.
     */
    @Override
    public Number getIntensityAsNumber(int rtIndex, int mzIndex) {
        return getIntensityValue(rtIndex, mzIndex);
    }

    @Override
    public MSSpectrum getAvgChromatogram() {
        return this.getAvgChromatogram(new MSIndexRect(-1, -1, -1, -1));
    }

    @Override
    public MSSpectrum getBpiChromatogram() {
        return this.getBpiChromatogram(new MSIndexRect(-1, -1, -1, -1));
    }

    @Override
    public MSSpectrum getTicChromatogram() {
        return this.getTicChromatogram(new MSIndexRect(-1, -1, -1, -1));
    }

    /**
     * Copies the rect's block into new row arrays, so the result shares no rows with this image,
     * and pairs them with grid.getMSGrid(indexRect). Row j of the new image is row startRt + j
     * here, and its element 0 is mz index startMz.
     */
    @Override
    public MSImage getImage(MSIndexRect indexRect) {
        indexRect = grid.campMSIndexRect(indexRect);
        int rtCount = indexRect.getRtCount();

        int mzCount = indexRect.getMzCount();
        int[][] newIntensities = new int[rtCount][mzCount];

        int startRt = indexRect.startRt;
        int endRt = indexRect.endRt;

        for (int j = startRt; j < endRt; j++) {
            System.arraycopy(getIntensityColumn(j), indexRect.startMz, newIntensities[j - startRt], 0, mzCount);
        }

        return new MSImageInt(grid.getMSGrid(indexRect), newIntensities);
    }

    /**
     * Compacts one row in place. A position is kept when it or either neighbour is nonzero, and
     * kept values are moved to the front of the same array. The row is then replaced by a trimmed
     * copy, and the original indexes of the kept positions are returned.
     */
    private int[] reduceArrayTrailingZeros(int rtIndex) {
        int newInd = 0;
        int size = getIntensityRowSize();
        int[] mzIndexes = new int[size];
        int prevIntensitiy = 0;
        int[] rtIntensities = getIntensityColumn(rtIndex);
        int intensitiy = rtIntensities[0];
        for (int i = 0; i < size - 1; i++) {
            int nextIntensitiy = rtIntensities[i + 1];
            if (intensitiy != 0 || prevIntensitiy != 0 || nextIntensitiy != 0) {
                rtIntensities[newInd] = intensitiy;
                mzIndexes[newInd] = i;
                prevIntensitiy = intensitiy;
                intensitiy = nextIntensitiy;
                newInd++;
            } else {
                prevIntensitiy = intensitiy;
                intensitiy = nextIntensitiy;
            }
        }
        if (intensitiy != 0 || rtIntensities[size - 1] != 0) {
            rtIntensities[newInd] = rtIntensities[size - 1];
            mzIndexes[newInd] = size - 1;
            newInd++;
        }
        int[] intensityArray = new int[newInd];
        System.arraycopy(rtIntensities, 0, intensityArray, 0, newInd);
        setIntensityColumn(rtIndex, intensityArray);
        int[] newMzIndexes = new int[newInd];
        System.arraycopy(mzIndexes, 0, newMzIndexes, 0, newInd);
        return newMzIndexes;
    }

    /**
     * Resamples the matrix onto new rt values with Interpolator.interpolateRt, which is given the
     * old rts, so that call has to run before grid is replaced. The new MSGrid keeps the mzs and
     * every other setting of the old one.
     */
    @Override
    public void setNewRtGrid(int[] rtGrid) {
        if (rtGrid.length == 0) throw new RuntimeException("RT grid size is 0.");
        updateRawIntensities(Interpolator.interpolateRt(getIntensities(), grid.getRts(), rtGrid));
        grid = new MSGrid(rtGrid, grid.getMzs(),
                                                 grid.getMzChunkSize(), grid.getImageType(),
                                                 grid.getTransformationType(), grid.getCompressionType(), grid.getDataType(),
                                                 grid.isGlobalRtGrid());
    }

    @Deprecated
    public int getIntensity(int rtInd, int mzInd) {
        return getIntensityValue(rtInd, mzInd);
    }

    private void setIntensity(int rowInd, int colInd, int intensity) {
        setIntensityValue(rowInd, colInd, intensity);
    }

    /**
     * Scans rows in order and returns the position of the first positive value in the first row
     * that has one, which need not be the smallest such position over the whole image; returns -1
     * when no value is positive.
     */
    @Override
    public int firstNotNullMz() {
        for (int i = 0; i < getIntensityRowSize(); ++i) {
            for (int j = 0; j < getIntensityColumnSize(); ++j) {
                if (getIntensityValue(i, j) > 0) return j;
            }
        }
        return -1;
    }

    /**
     * Lazy maximum: the full scan runs only while the field still holds Integer.MIN_VALUE. An
     * image of all zeros yields 0, which is cached like any other value.
     */
    public int getMaxIntensity() {
        if (maxIntensity == Integer.MIN_VALUE) {
            for (int i = 0; i < getIntensityRowSize(); i++) {
                for (int j = 0; j < getIntensityColumnSize(); j++) {
                    int intensity = getIntensityValue(i, j);
                    if (intensity > maxIntensity) {
                        maxIntensity = intensity;
                    }
                }
            }
        }
        return maxIntensity;
    }

    /**
     * Sums the rect without campMSIndexRect, so its bounds must already be valid row and position
     * indexes.
     */
    @Override
    public float getSumIntensity(MSIndexRect indexRect) {
        float sumIntensity = 0;
        for (int i = indexRect.startRt; i < indexRect.endRt; i++) {
            for (int j = indexRect.startMz; j < indexRect.endMz; j++) {
                sumIntensity += getIntensityValue(i, j);
            }
        }
        return sumIntensity;
    }

    /**
     * Repeats single-point removal until a pass removes nothing, switching between row-wise and
     * column-wise passes, because zeroing a point in one direction can leave another point
     * isolated in the other. The progress monitor may be null, and EnumConstantNotPresentException
     * from setProgress is ignored. Returns the total removed over all passes.
     */
    @Override
    public int cleanImageRecursively( boolean initDirection,  ProgressMonitor fileProgressMonitor) {
        int totalCleaned = 0;
        int cleanedCount = 1;
        int cleanedTimes = 0;

        while (cleanedCount > 0) {
            if (fileProgressMonitor != null) {
                fileProgressMonitor.setMessage("Cleaning chemical noise iteration " + (cleanedTimes + 1));
                try {
                    fileProgressMonitor.setProgress(cleanedTimes / 100);
                } catch (EnumConstantNotPresentException e) {
                }
            }
            cleanedCount = cleanSinglePoints(initDirection);
            System.out.println(cleanedCount);
            totalCleaned += cleanedCount;
            cleanedTimes++;
            initDirection = !initDirection;
        }
        System.out.println("Cleaned = " + totalCleaned + " in " + cleanedTimes + " iterations.");
        return totalCleaned;
    }

    /**
     * Runs one pass: true walks each rt row along mz, false walks each mz position along rt.
     * Returns how many cells were zeroed.
     */
    private int cleanSinglePoints(boolean direction) {
        int rowCount;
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
     * Zeroes each nonzero cell whose following neighbour in the walked direction is zero and which
     * is not the tail of a longer run. On a nonzero cell the while loop moves i to the end of its
     * run, so only runs of length one are cleared. For [0,4,0,2,3,0] the 4 is zeroed, the 2 and 3
     * stay, and 1 is returned. The true branch writes straight into the live row array.
     */
    private int cleanSinglePoints(int rowInd, boolean direction) {
        int cleanedCount = 0;
        if (direction) {
            int[] rtIntensities = getIntensityColumn(rowInd);
            for (int i = 0; i < grid.getMzCount(); i++) {
                if (rtIntensities[i] != 0) {
                    boolean remove = true;
                    while (i + 1 < grid.getMzCount() && rtIntensities[i + 1] != 0) {
                        i++;
                        remove = false;
                    }
                    if (remove) {
                        rtIntensities[i] = 0;
                        cleanedCount++;
                    }
                }
            }
        } else {
            for (int i = 0; i < grid.getRtCount(); i++) {
                if (getIntensityValue(i, rowInd) != 0) {
                    boolean remove = true;
                    while (i + 1 < grid.getRtCount() && getIntensityValue(i + 1, rowInd) != 0) {
                        i++;
                        remove = false;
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
     * Returns the stored matrix itself, so changes to it change this image.
     */
    public int[][] getIntensities() {
        return intensities;
    }

    /**
     * The parameter, not the field, chooses the layout. True returns the stored matrix itself;
     * false builds a transposed [mz][rt] copy sized from the grid counts.
     */
    public int[][] getIntensitiesAsInt(boolean orientation) {
        int rtCount = getRtCount();
        int mzCount = getMzCount();
        if (orientation)
            return getIntensities();
        else {
            int[][] newIntensities = new int[mzCount][rtCount];
            for (int i = 0; i < rtCount; i++) {
                for (int j = 0; j < mzCount; j++) {
                    newIntensities[j][i] = getIntensityValue(i, j);
                }
            }
            return newIntensities;
        }
    }

    /**
     * Copies the rect, after campMSIndexRect, into a new double matrix indexed from 0; its row i
     * is rt index startRt + i.
     */
    public double[][] getIntensitiesAsDouble(MSIndexRect rect) {
        rect = grid.campMSIndexRect(rect);
        int rtCount = rect.endRt - rect.startRt;
        int mzCount = rect.endMz - rect.startMz;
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
     * After replacing the rows, sets orientation by comparing the outer length with the grid's rt
     * count. Equal means [rt][mz], and any other length is taken as [mz][rt], so a square matrix
     * always counts as [rt][mz].
     */
    public void setIntensities(int[][] intensities) {
        updateRawIntensities(intensities);
        if (getIntensityRowSize() == grid.getRtCount())
            orientation = true;
        else
            orientation = false;
    }

    /**
     * Reverses convert2Ipl. The Mat's width is the row count, its height the position count, and
     * Mat row 0 holds the last position, so position j is read from Mat row columns - j - 1. Rows
     * are allocated only when no matrix exists; otherwise values go into the current rows, which
     * must be at least that large. Only channel 0 is read, cast to int.
     */
    @Override
    public void setIntensities(Mat mat) {
        int columns = mat.height();
        int rows = mat.width();
        if (getIntensities() == null) {
            updateRawIntensities(new int[rows][columns]);
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                setIntensityValue(i, j, (int) mat.get(columns - j - 1, i)[0]);
            }
        }
    }

    public void setMaxIntensity(int maxIntensity) {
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

    /**
     * Writes one file: the rt count, the mz count, a table of per-row byte sizes, then each row
     * packed and Snappy-compressed. The table is written as zeros first because sizes are known
     * only after compressing. offset is the file size minus 4 bytes per rt, which is the start of
     * the table since the table is the last thing written. The real sizes overwrite the zeros
     * there once every row is out.
     */
    @Override
    public void writeChunk( File outFile) throws IOException {
        FileChannel outChannel = new FileOutputStream(outFile).getChannel();
        int[] packetCount = new int[grid.getRtCount()];
        writeHeader(outChannel, packetCount);

        long offset = outChannel.size() - (grid.getRtCount() << 2);
        for (int i = 0; i < grid.getRtCount(); i++) {
            byte[] reducedIntensities = getRow2FileFormat(i);
            FileChannelHelper.writeByteArray(outChannel, reducedIntensities);
            packetCount[i] = reducedIntensities.length;
        }

        FileChannelHelper.writeIntArrayAt(outChannel, packetCount, offset);
        closeOutChannel(outChannel);
    }

    /**
     * Packs one row. For example, [0,0,5,0,7,0,0] becomes [-2,5,-1,7]. A value that is not
     * positive counts toward a gap, so negative intensities come back as zeros.
     */
    private byte[] getRow2FileFormat(int row) throws IOException {
        // runs of zeros are stored as negative gap lengths, trailing zeros are dropped
        int[] rtIntensities = getIntensityColumn(row);
        IntArray newIntensities = new IntArray(rtIntensities.length);
        int gap = 0;

        for (int i = 0; i < rtIntensities.length; i++) {
            int value = rtIntensities[i];
            if (value > 0) {
                if (gap > 0) {
                    newIntensities.add(-gap);
                }
                newIntensities.add(value);
                gap = 0;
            } else {
                ++gap;
            }
        }

        // compress array
        return Snappy.compress(newIntensities.getArray());
    }

    /**
     * Loads a file in the writeChunk layout into fresh rows. The stored rt and mz counts must
     * equal the grid's, or a RuntimeException is thrown before any row is replaced. Each row is
     * read using its size from the table, decompressed and expanded to the full mz count. Any
     * failure is rethrown as a RuntimeException naming the scan index.
     */
    @Override
    public void readAllIntensities( File inFile) throws IOException {
        FileChannel inputChannel = new FileInputStream(inFile).getChannel();

        int rtCount = FileChannelHelper.readInt(inputChannel);
        if (rtCount != grid.getRtCount()) {
            throw new RuntimeException("RtCount in files: " + rtCount +
                                               " doesn't correspond the grid: " +
                                               grid.getRtCount());
        }

        int mzCount = FileChannelHelper.readInt(inputChannel);
        if (mzCount != grid.getMzCount()) {
            throw new RuntimeException("mzCount in files: " + mzCount +
                                               " doesn't correspond the grid: " +
                                               grid.getMzCount());
        }

        int[] packetCounts = FileChannelHelper.readIntArray(inputChannel, grid.getRtCount());

        updateRawIntensities(new int[grid.getRtCount()][]);

         for (int i = 0; i < grid.getRtCount(); i++) {
            try {
                byte[] compressedArray = FileChannelHelper.readByteArray(inputChannel, packetCounts[i]);
                int[] reducedIntensities = Snappy.uncompressIntArray(compressedArray);
                setIntensityColumn(i, MSImageInt.unpackIntensities(reducedIntensities, grid.getMzCount()));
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
     * Loads only the rect's block; the file may hold more rows and positions than the grid, but
     * not fewer. The channel skips the compressed rows before startRt by adding their table sizes,
     * so sizes 40, 55 and 30 skip 125 bytes to begin at row 3. Each row keeps only startMz..endMz.
     * The grid is narrowed last because indexRect is in the old grid's coordinates.
     */
    @Override
    public void readIntensities( File inFile,  MSIndexRect indexRect) throws IOException {
        indexRect = grid.campMSIndexRect(indexRect);
        FileChannel inputChannel = new FileInputStream(inFile).getChannel();

        int rtCount = FileChannelHelper.readInt(inputChannel);
        if (rtCount < grid.getRtCount())
            throw new RuntimeException("RtCount in files: " + rtCount + " doesn't correspond the grid: " + grid.getRtCount());

        int mzCount = FileChannelHelper.readInt(inputChannel);
        if (mzCount < grid.getMzCount())
            throw new RuntimeException("mzCount in files: " + mzCount + " doesn't correspond the grid: " + grid.getMzCount());

        // The table is read with the file's own rt count, so the whole table is consumed before
        // the skip even when the file has more rows than the grid.
        int[] packetCounts = FileChannelHelper.readIntArray(inputChannel, rtCount);

        int skip = 0;
        for (int i = 0; i < indexRect.startRt; i++) {
            skip += packetCounts[i];
        }
        inputChannel.position(inputChannel.position() + skip);

        inputChannel.size();

        int newRtCount = indexRect.endRt - indexRect.startRt;
        updateRawIntensities(new int[newRtCount][]);

        for (int i = indexRect.startRt; i < indexRect.endRt; i++) {
            try {
                byte[] compressedBytes = FileChannelHelper.readByteArray(inputChannel, packetCounts[i]);
                int[] reducedIntensities = Snappy.uncompressIntArray(compressedBytes);
                setIntensityColumn(i - indexRect.startRt, unpackIntensities(reducedIntensities, indexRect.startMz, indexRect.endMz));
            } catch (IOException e) {
                System.err.println("Error reading scan " + i + " from file " + inFile.getName() + "\n" + e.getMessage());
                e.printStackTrace();
                throw e;
            }
        }
        inputChannel.close();
        this.grid = grid.getMSGrid(indexRect);
    }

    /**
     * Reads the same header layout, but the rows are packed int arrays with no Snappy step, and
     * the table entries serve as element counts for readIntArray. The stored mz count is read and
     * discarded; rows are expanded to the grid's mz count.
     */
    @Override
    public void readIntensitiesFromRaster( File inFile) throws IOException {
        FileChannel inputChannel = new FileInputStream(inFile).getChannel();

        int rtCount = FileChannelHelper.readInt(inputChannel);
        FileChannelHelper.readInt(inputChannel);
        int[] packetCounts = FileChannelHelper.readIntArray(inputChannel, rtCount);
        updateRawIntensities(new int[rtCount][]);
        for (int i = 0; i < rtCount; i++) {
            setIntensityColumn(i, MSImageInt.unpackIntensities(FileChannelHelper.readIntArray(inputChannel, packetCounts[i]), grid.getMzCount()));
        }
        inputChannel.close();
    }

    /**
     * Reverses the packing: a negative entry moves the write position forward by its magnitude,
     * and any other entry is stored there and moves it by one. [-2,5,-1,7] with mzCount 7 gives
     * [0,0,5,0,7,0,0]; positions never written stay 0, which restores the dropped trailing zeros.
     */
    public static int[] unpackIntensities(int[] reducedIntensities, int mzCount) {
        int[] rtIntensities = new int[mzCount];
        int reducedCount = reducedIntensities.length;
        int ind = 0;
        for (int i = 0; i < reducedCount; i++) {
            int intensity = reducedIntensities[i];
            if (intensity < 0) { // gap is detected
                ind -= intensity;
            } else {
                rtIntensities[ind] = intensity;
                ind++;
            }
        }
        return rtIntensities;
    }

    /**
     * Keeps only positions in [mzStart, mzEnd), shifted down by mzStart. Values below the range
     * just advance the index, and the first value at or past mzEnd stops the loop. For [-2,5,-1,7]
     * with mzStart 3 and mzEnd 6, the 5 at index 2 is skipped and the 7 at index 4 lands at
     * position 1 of a 3-element result.
     */
    public static int[] unpackIntensities(int[] reducedIntensities, int mzStart, int mzEnd) {
        int count = mzEnd - mzStart;
        int[] rtIntensities = new int[count];
        int reducedCount = reducedIntensities.length;
        int ind = 0;
        for (int i = 0; i < reducedCount; i++) {
            int intensity = reducedIntensities[i];
            if (intensity < 0) { // gap is detected
                ind -= intensity;
            } else if (ind < mzStart) {
                ind++;
            } else if (ind >= mzStart && ind < mzEnd) {
                rtIntensities[ind - mzStart] = intensity;
                ind++;
            } else if (ind >= mzEnd) {
                break;
            }
        }
        return rtIntensities;
    }

    /**
     * Expands only the first mzCount positions and stops at the first value that would land at or
     * beyond mzCount.
     */
    private static int[] unpackIntensitiesBottomMzs(int[] reducedIntensities, int mzCount) {
        int[] rtIntensities = new int[mzCount];
        int reducedCount = reducedIntensities.length;
        int ind = 0;
        for (int i = 0; i < reducedCount; i++) {
            int intensity = reducedIntensities[i];
            if (intensity < 0) { // gap is detected
                ind -= intensity;
            } else {
                if (ind >= mzCount)
                    break;
                rtIntensities[ind] = intensity;
                ind++;
            }
        }
        return rtIntensities;
    }

    private static int[] unpackIntensitiesTopMzs(int[] reducedIntensities, int startInd, int mzCount) {
        int[] rtIntensities = new int[mzCount];
        int reducedCount = reducedIntensities.length;
        int ind = 0;
        for (int i = 0; i < reducedCount; i++) {
            int intensity = reducedIntensities[i];
            if (intensity < 0) { // gap is detected
                ind -= intensity;
            } else {
                if (ind >= startInd) {
                    rtIntensities[ind - startInd] = intensity;
                    ind++;
                }
            }
        }
        return rtIntensities;
    }

    /**
     * Expands a packed row into sparse form: intensities[rtInd] gets the stored values in order
     * and sparsedIndexes[rtInd] their positions, while gaps only move the position. For
     * [-2,5,-1,7] this collects 5 and 7 with positions 2 and 4.
     */
    private static void unpackSparseIntensities(int rtInd, int[] reducedIntensities, int[][] intensities, int[][] sparsedIndexes, int size) {
        int reducedCount = reducedIntensities.length;
        int mzInd = 0;
        IntArray rtIntensities = new IntArray(size);
        IntArray rtMzIndexes = new IntArray(size);
        for (int i = 0; i < reducedCount; i++) {
            int intensity = reducedIntensities[i];
            if (intensity < 0) { // gap is detected
                mzInd -= intensity;
            } else {
                rtIntensities.add(intensity);
                rtMzIndexes.add(mzInd);
                mzInd++;
            }
        }
        intensities[rtInd] = rtIntensities.getArray();
        sparsedIndexes[rtInd] = rtMzIndexes.getArray();
    }

    /**
     * Writes two ints, then the table; writeChunk passes a zero table here and overwrites it
     * later.
     */
    private void writeHeader( FileChannel outChannel,  int[] scanSizesPerChunk) throws IOException {
        FileChannelHelper.writeInt(outChannel, grid.getRtCount());
        FileChannelHelper.writeInt(outChannel, grid.getMzCount());
        FileChannelHelper.writeIntArray(outChannel, scanSizesPerChunk);
    }

    /**
     * Calls FileChannelHelper.writeEndOfFile before closing, the same as closeChannel does for
     * chunk files.
     */
    protected static void closeOutChannel( FileChannel outChannel) throws IOException {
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

    /**
     * Drops the first mzReduction positions from every row and from the grid's mzs, so with 10 mzs
     * and a reduction of 3 each row keeps positions 3 to 9. A reduction larger than the mz count
     * does nothing, and one equal to it leaves zero-length rows.
     */
    @Override
    public void removeBottomMzs(int mzReduction) {
        if (mzReduction > grid.getMzCount()) return;
        int newMzCount = grid.getMzCount() - mzReduction;
        for (int i = 0; i < grid.getRtCount(); i++) {
            int[] newIntensities = new int[newMzCount];
            System.arraycopy(getIntensityColumn(i), mzReduction, newIntensities, 0, newMzCount);
            setIntensityColumn(i, newIntensities);
        }
        grid = new MSGrid(grid.getRts(), grid.getMzs(mzReduction, grid.getMzCount()),
                                                 grid.getMzChunkSize(), grid.getImageType(),
                                                 grid.getTransformationType(), grid.getCompressionType(), grid.getDataType(), grid.isGlobalRtGrid());
    }

    /**
     * Keeps positions 0 up to mzCount - mzReduction - 1 of every row, with the same limits as
     * removeBottomMzs.
     */
    @Override
    public void removeTopMzs(int mzReduction) {
        if (mzReduction > grid.getMzCount()) return;
        int newMzCount = grid.getMzCount() - mzReduction;

        for (int i = 0; i < grid.getRtCount(); i++) {
            int[] newIntensities = new int[newMzCount];
            System.arraycopy(getIntensityColumn(i), 0, newIntensities, 0, newMzCount);
            setIntensityColumn(i, newIntensities);
        }
        grid = new MSGrid(grid.getRts(), grid.getMzs(0, grid.getMzCount() - mzReduction),
                                                 grid.getMzChunkSize(), grid.getImageType(),
                                                 grid.getTransformationType(), grid.getCompressionType(), grid.getDataType(), grid.isGlobalRtGrid());
    }

    /**
     * Joins another image along mz. Both must have the same rt count, and the added image must
     * return an int[][] from getIntensitiesAsObject, or the cast fails. If its lowest mz is above
     * this image's highest, its positions go after ours; if its highest is below our lowest,
     * before. Touching or overlapping ranges are rejected. The mz arrays are merged in the same
     * order as the rows.
     */
    @Override
    public void appendImage(MSImage addedImage) {
        int[][] addedIntensities = (int[][]) addedImage.getIntensitiesAsObject();
        if (grid.getRtCount() != addedImage.getRtCount()) {
            throw new RuntimeException("Can't apppend - wrong rt array size.");
        }
        if (getMinRt() != addedImage.getMinRt() && getMinRt() != addedImage.getMinRt()) {
            throw new RuntimeException("Can't apppend - rts don't correspond.");
        }

        int newMzCount = grid.getMzCount() + addedImage.getGrid().getMzCount();
        int[] addedMZs = addedImage.getMzs();
        int[] newMzs = new int[newMzCount];

        // append on the top
        if (getMaxMz() < addedImage.getMinMz()) {
            System.arraycopy(grid.getMzs(), 0, newMzs, 0, grid.getMzCount());
            System.arraycopy(addedMZs, 0, newMzs, grid.getMzCount(), addedImage.getGrid().getMzCount());
            appendIntensitiesToTop(addedIntensities);

        } else if (addedImage.getMaxMz() < getMinMz()) { // append on the bottom
            System.arraycopy(addedMZs, 0, newMzs, 0, addedImage.getGrid().getMzCount());
            System.arraycopy(grid.getMzs(), 0, newMzs, addedImage.getGrid().getMzCount(), grid.getMzCount());
            appendIntensitiesToBottom(addedIntensities);
        } else {
            throw new RuntimeException("Can't apppend - mz ranges overlap.");
        }

        grid =
                new MSGrid(grid.getRts(), newMzs,
                                                  grid.getMzChunkSize(), grid.getImageType(),
                                                  grid.getTransformationType(), grid.getCompressionType(), grid.getDataType(), grid.isGlobalRtGrid());
    }

    /**
     * Each row becomes our values followed by the added row; the added width is taken from the
     * added row 0.
     */
    private void appendIntensitiesToTop(int[][] addIntensities) {
        if (addIntensities.length != getIntensityRowSize()) {
            throw new RuntimeException("Can't apppend -  wrong rt array size.");
        }
        int addSize = addIntensities[0].length;
        int oldSize = getIntensityColumnSize();
        int newMzCount = addSize + oldSize;
        for (int i = 0; i < grid.getRtCount(); i++) {
            int[] newIntensities = new int[newMzCount];
            System.arraycopy(getIntensityColumn(i), 0, newIntensities, 0, oldSize);
            System.arraycopy(addIntensities[i], 0, newIntensities, oldSize, addSize);
            setIntensityColumn(i, newIntensities);
        }
    }


    /**
     * Each row becomes the added row followed by our values, which shift up by the added width.
     */
    private void appendIntensitiesToBottom(int[][] addIntensities) {
        if (addIntensities.length != getIntensityRowSize()) {
            throw new RuntimeException("Can't apppend - wrong rt array size.");
        }
        int addSize = addIntensities[0].length;
        int oldSize = getIntensityColumnSize();
        int newMzCount = oldSize + addSize;
        for (int i = 0; i < grid.getRtCount(); i++) {
            int[] newIntensities = new int[newMzCount];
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

    /**
     * Deletes any existing file, renders createMatrixImage with position 0 on the bottom line and
     * writes it as PNG; an IOException is printed, not passed on.
     */
    @Override
    public void write2png( File file) {
        try {
            if (file.exists())
                file.delete();
            BufferedImage image = createMatrixImage();
            ImageIO.write(image, "png", file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Max-pools the matrix into bins of rtScale rows by mzScale positions, using ceiling division
     * so a partial bin at the end still gets a cell. With 10 rows and rtScale 3 there are 4 output
     * rows, built from rows 0-2, 3-5, 6-8 and 9, and rtBinSize shrinks the last bin to 1 row.
     * Cells start at 0 and only larger values replace them, so a bin with no positive value yields
     * 0.
     */
    @Override
    public MSImage getScaledImage(int rtScale, int mzScale) {
        if (rtScale < 1) {
            throw new IllegalArgumentException("Bad x scale: " + rtScale);
        }
        if (mzScale < 1) {
            throw new IllegalArgumentException("Bad y scale: " + mzScale);
        }
        
        int rtCount = (int) Math.ceil(getIntensityRowSize() / (double) rtScale);
        int mzCount = (int) Math.ceil(getIntensityColumnSize() / (double) mzScale);

        // The grids have one entry per bin, and the last one holds the last original rt or mz, so
        // the scaled grid still covers the full range. With 9 rts and a scale of 3, this gives
        // rts[0], rts[3] and rts[8].
        int rtGrid[] = new int[rtCount];
        for (int i = 0; i < rtGrid.length - 1; i++) {
            rtGrid[i] = grid.getRts()[i * rtScale];
        }
        rtGrid[rtGrid.length - 1] = grid.getRts()[grid.getRtCount() - 1];

        int mzGrid[] = new int[mzCount];
        for (int i = 0; i < mzGrid.length - 1; i++) {
            mzGrid[i] = grid.getMzs()[i * mzScale];
        }
        mzGrid[mzGrid.length - 1] = grid.getMzs()[grid.getMzCount() - 1];

        // each new cell keeps the maximum intensity of its rtScale x mzScale bin
        int newIntensities[][] = new int[rtCount][mzCount];
        int rtOffset = 0;
        for (int rt = 0; rt < rtCount; rt++) {
            int[] rtIntensities = newIntensities[rt];
            int rtBinSize = Math.min(rtScale, getIntensityRowSize() - rtOffset);
            for (int i = 0; i < rtBinSize; i++) {
                int[] dataCol = getIntensityColumn(rtOffset + i);
                int mzOffset = 0;
                for (int mz = 0; mz < mzCount; mz++) {
                    // maxJ trims the last mz bin the same way, using the actual row length.
                    int maxJ = Math.min(mzScale, dataCol.length - mzOffset);
                    for (int j = 0; j < maxJ; j++) {
                        int maxIntensity = dataCol[mzOffset + j];
                        if (maxIntensity > rtIntensities[mz]) {
                            rtIntensities[mz] = maxIntensity;
                        }
                    }
                    mzOffset += mzScale;
                }
            }
            rtOffset += rtScale;
        }
        return new MSImageInt(new MSGrid(rtGrid, mzGrid,
                                                                        grid.getMzChunkSize(), grid.getImageType(),
                                                                        grid.getTransformationType(), grid.getCompressionType(),
                                                                        grid.getDataType(), grid.isGlobalRtGrid()), newIntensities);
    }

    /**
     * Passes true, so position 0 is drawn on the bottom line.
     */
    @Override
    public BufferedImage createMatrixImage() {
        return createMatrixImage(true);
    }

    /**
     * Draws one pixel per cell on a white image, as wide as the row count and, under the default
     * orientation, as high as the mz count. ColorFactory colours each pixel on a 0 to 100 scale
     * relative to the maximum. Above a maximum of 256 both value and maximum are square-rooted, so
     * with a maximum of 10000 an intensity of 2500 maps to 50. Cells that are not positive stay
     * white, and zeroDownFlag puts position 0 on the bottom line.
     */
    @Override
    public BufferedImage createMatrixImage(boolean zeroDownFlag) {
        int rowCount = getIntensityRowSize();
        int colCount;
        if (orientation)
            colCount = grid.getMzCount();
        else colCount = grid.getRtCount();
        BufferedImage image = new BufferedImage(rowCount, colCount, BufferedImage.TYPE_INT_ARGB);
        Dimension imageSize = new Dimension(image.getWidth(), image.getHeight());

        Graphics g = image.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, imageSize.width, imageSize.height);
        ColorFactory clorFactory = new ColorFactory(0.0F);

        // Called for its side effect of filling maxIntensity, which the next line reads.
        getMaxIntensity();
        double maxValue = maxIntensity;
        boolean transform = false;
        if (maxIntensity > 256) {
            maxValue = Math.sqrt(maxIntensity);
            transform = true;
        }
        WritableRaster raster = image.getRaster();
        // A buffer reused for every pixel that ColorFactory.getColor writes into; its last element
        // starts at 0xFF, full alpha.
        int[] colors = new int[]{0, 0, 0, 0xFF};
        for (int i = 0; i < rowCount; i++) {
            int[] row = getIntensityColumn(i);
            for (int j = 0; j < row.length; j++) {
                double intensity = row[j];
                if (intensity > 0) {
                    int mzInd = j;
                    if (transform) {
                        intensity = Math.sqrt(intensity);
                    }
                    float relativeAbundance = (float) (100. * intensity / maxValue);
                    clorFactory.getColor(relativeAbundance, colors);
                    if (zeroDownFlag)
                        raster.setPixel(i, imageSize.height - mzInd - 1, colors); // i - rt, j - mz
                    else
                        raster.setPixel(i, j, colors); // i - rt, j - mz
                }
            }
        }
        return image;
    }

    /**
     * Puts positions across and rows upward, with row 0 on the bottom line. It always uses the
     * square-root scale, so a cell at a quarter of the maximum is drawn at 50.
     */
    @Override
    public BufferedImage createTransposedMatrixImage() {
        int rowCount = getIntensityRowSize();
        int colCount;
        if (orientation)
            colCount = grid.getMzCount();
        else colCount = grid.getRtCount();
        BufferedImage image = new BufferedImage(colCount, rowCount, BufferedImage.TYPE_INT_ARGB);
        Dimension imageSize = new Dimension(image.getWidth(), image.getHeight());

        Graphics g = image.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, imageSize.width, imageSize.height);
        ColorFactory clorFactory = new ColorFactory(0.0F);

        getMaxIntensity();
        WritableRaster raster = image.getRaster();
        int[] colors = new int[]{0, 0, 0, 0xFF};
        for (int i = 0; i < rowCount; i++) {
            int[] row = getIntensityColumn(i);
            for (int j = 0; j < row.length; j++) {
                int intensity = row[j];
                if (intensity > 0) {
                    float relativeAbundance = (float) (100. * Math.sqrt(intensity) / Math.sqrt(maxIntensity));
                    clorFactory.getColor(relativeAbundance, colors);
                    raster.setPixel(j, imageSize.height - i - 1, colors); // i - rt, j - mz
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
        return MSImageType.INT_IMAGE;
    }

    @Override
    public void setGrid(MSGrid grid) {
        this.grid = grid;
    }

    /**
     * Writes the grid and the chunk files into rawFileDir/name; mkdir creates only one level, so
     * the parent of rawFileDir is created before rawFileDir itself.
     */
    @Override
    public void writeImage( File rawFileDir,  String name) throws IOException {
        File expFileDir = rawFileDir.getParentFile();
        if (!expFileDir.exists()) expFileDir.mkdir();
        if (!rawFileDir.exists()) rawFileDir.mkdir();
        if (!rawFileDir.exists()) rawFileDir.mkdir();

        File funcDir = new File(rawFileDir, name);
        if (!funcDir.exists()) funcDir.mkdir();
        grid.write(funcDir);
        writeChunks(funcDir);
    }

    /**
     * Splits the mz axis into files Chunk_0.bin upward, each grid.getMzChunkSize() positions wide,
     * all open at once. Each file starts with the rt count, its own mz count and a zeroed size
     * table. Rows are then written scan by scan, one packed and compressed slice per file, and
     * each table is overwritten at the end. 2500 mzs with chunk size 1000 give files of 1000, 1000
     * and 500 positions; 2000 give two files of 1000.
     */
    private void writeChunks( File funcDir) throws IOException {
        int scanCount = getRtCount();
        int mzCount = getMzCount();

        int chunkSize = grid.getMzChunkSize();
        int chunkCount = mzCount / chunkSize + (((mzCount % chunkSize) == 0) ? 0 : 1);
        File[] outFiles = new File[chunkCount];
        for (int j = 0; j < chunkCount; j++) {
            outFiles[j] = new File(funcDir, "Chunk_" + j + ".bin");
        }

        FileChannel[] outChannels = new FileChannel[chunkCount];
        // Byte offset of the size table, just past two 4-byte ints.
        int headerOffset = Integer.SIZE / Byte.SIZE + Integer.SIZE / Byte.SIZE;

        for (int i = 0; i < chunkCount; i++) {
            FileChannel outChannel = new FileOutputStream(outFiles[i]).getChannel();
            outChannels[i] = outChannel;
            if (i < chunkCount - 1)
                writeEmptyHeader(outChannel, scanCount, chunkSize);
            else {
                int lastChunkSize = mzCount % chunkSize;
                if (lastChunkSize == 0) lastChunkSize = chunkSize; // m/z count is a multiple of chunkSize
                writeEmptyHeader(outChannel, scanCount, lastChunkSize);
            }
        }
        int[][] scanSizesPerChunk = new int[chunkCount][scanCount];

        for (int j = 0; j < scanCount; j++) {
            int[] intensityColumn = getIntensityColumn(j);
            for (int i = 0; i < chunkCount; i++) {
                int startIndex = i * chunkSize;
                int endIndex = Math.min(startIndex + chunkSize, mzCount);
                int[] scanIntensities = Arrays.copyOfRange(intensityColumn, startIndex, endIndex);
                byte[] compressedIntensities = MSImageInt.reduceAndCompressArray(scanIntensities);
                // Stores the value that writeByteArray returns as this slice's entry in the table.
                scanSizesPerChunk[i][j] = FileChannelHelper.writeByteArray(outChannels[i], compressedIntensities);
            }
        }

        for (int i = 0; i < chunkCount; i++) {
            FileChannelHelper.writeIntArrayAt(outChannels[i], scanSizesPerChunk[i], headerOffset);
            closeChannel(outChannels[i]);
        }
    }

    /**
     * Uses the same packing as getRow2FileFormat, into a plain array. Every packed entry consumes
     * at least one input element, so an array of the input length always suffices; [0,1,0,1] packs
     * to [-1,1,-1,1]. elemCountPerChunk always equals cmprInd, the packed length.
     */
    public static byte[] reduceAndCompressArray(int[] intensities) throws IOException {
        int cmprInd = 0;
        int count = intensities.length;
        int[] newIntensities = new int[count];
        int gap = 0;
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
            } else gap++;
        }
        return Snappy.compress(Arrays.copyOfRange(newIntensities, 0, elemCountPerChunk));
    }

    private static void closeChannel( FileChannel outChannel) throws IOException {
        FileChannelHelper.writeEndOfFile(outChannel);
        outChannel.close();
    }

    /**
     * The zero table reserves room for rtCount sizes, which writeChunks fills in once the rows are
     * written.
     */
    private static void writeEmptyHeader( FileChannel outChannel, int rtCount, int mzCount) throws IOException {
        FileChannelHelper.writeInt(outChannel, rtCount);
        FileChannelHelper.writeInt(outChannel, mzCount);
        FileChannelHelper.writeIntArray(outChannel, new int[rtCount]);
    }

    /**
     * Histograms floor(sqrt(intensity)) over all cells, with one bin per unit up to the square
     * root of the maximum intensity, capped at 1000000. Bin 0 is never counted, so values below 1
     * are left out, and the bins are divided by the number of counted cells so they sum to 1. An
     * intensity of 50 falls in bin 7. If no value reaches 1, norm is 0 and every bin becomes NaN.
     */
    public double[] computeHistogram1d() {
        double maxIntensity = 1000000;
        double maxArr = Math.sqrt(getMaxIntensity());
        maxIntensity = Math.min(maxIntensity, maxArr);
        int rows = getIntensityRowSize();
        int cols = getIntensityColumnSize();
        System.out.println("Max SQRT Intensity = " + maxArr);
        double[] h = new double[(int) maxIntensity + 1];
        double norm = 0;
        for (int i = 0; i < h.length; i++) h[i] = 0;
        // compute histogram
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                double intensity = Math.sqrt(getIntensityValue(i, j));
                intensity = Math.min(maxIntensity, intensity);
                int ind = (int) intensity;
                if (ind > 0) {
                    h[ind]++;
                    norm++;
                }
            }
        }
        for (int i = 0; i < h.length; i++) h[i] /= norm;
        return h;
    }

  /**
   * Maps each cell to an 8-bit grey level on the square-root scale. ic is the first bin whose
   * value from computeCumHistogram1d reaches highCut, or the last bin when none does, and delta
   * spreads 0 to ic over 0 to 255, so brighter cells saturate. With ic 100, an intensity of 2500
   * gives 50 times 2.55, or 127.5. The x axis is the row and y is flipped so position 0 is at the
   * bottom.
   */
  @Override
    public Mat sqrtAndByteScale(double highCut) {
        // compute 1d histogram
        double[] h1 = computeHistogram1d();
        double[] h1c = computeCumHistogram1d(h1);
        // find saturation
        int ic = h1.length - 1;
        double nrm = 0;
        for (int i = 0; i < h1c.length; i++) {
            if (h1c[i] >= highCut) {
                ic = i;
                break;
            }
        }
        double icd = ic;
        System.out.println("saturating from " + h1.length + " to " + ic + " to cut at " + highCut);
        // When ic is 0, delta is infinite and every positive cell saturates at 255.
        double delta = 255. / icd;
        // put into matrix
        int rows = getIntensityRowSize();
        int columns = getIntensityColumnSize();
        BufferedImage im = new BufferedImage(rows, columns, BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster raster = im.getRaster();
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                double value = getIntensityValue(i, j);
                if (value != 0) {
                    value = Math.sqrt(value) * delta;
                    if (value > 255)
                        value = 255;
                }
                raster.setSample(i, columns - j - 1, 0, value);
            }
        }
        return createMatFromByteImage(im);
    }

    /**
     * Uses the same saturation search, but because bins are square roots, squaring ic returns to
     * raw intensity, and raising that to gamma gives the value that maps to 255. Each nonzero cell
     * becomes intensity^gamma times 255/icd, cut to int and capped at 255. With ic 100 and gamma
     * 0.5, icd is 100, and an intensity of 2500 gives 50 times 2.55, or 127.
     */
    @Override
    public Mat gammaCorrectAndByteScale(double gamma, double highCut) {
        // compute 1d histogram
        double[] h1 = computeHistogram1d();
        double[] h1c = computeCumHistogram1d(h1);
        // find saturation
        int ic = h1.length - 1;
        double nrm = 0;
        for (int i = 0; i < h1c.length; i++) {
            if (h1c[i] >= highCut) {
                ic = i;
                break;
            }
        }
        double icd0 = Math.pow(ic, 2);
        double icd = Math.pow(icd0, gamma);
        System.out.println("saturating from " + h1.length + " to " + ic + " to cut at " + highCut);
        double delta = 255. / icd;
        // put into matrix
        int rows = getIntensityRowSize();
        int columns = getIntensityColumnSize();
        BufferedImage im = new BufferedImage(rows, columns, BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster raster = im.getRaster();
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                int value = getIntensityValue(i, j);
                if (value != 0) {
                    value = (int) (Math.pow(getIntensityValue(i, j), gamma) * delta);
                    if (value > 255)
                        value = 255;
                }
                raster.setSample(i, columns - j - 1, 0, value);
            }
        }
        return createMatFromByteImage(im);
    }

    /**
     * Builds a single-channel 32-bit float Mat with one Mat row per position and one Mat column
     * per matrix row, position 0 on the last Mat row; setIntensities(Mat) reads this layout back.
     */
    @Override
    public Mat convert2Ipl() {
        int rows = getIntensityRowSize();
        int columns = getIntensityColumnSize();
        Mat mat = new Mat(columns, rows, CvType.CV_32FC1);

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                mat.put(columns - j - 1, i, getIntensityValue(i, j));
            }
        }
        return mat;
    }

}
