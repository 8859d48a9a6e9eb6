/*
 * Holds a mass-spectrometry image as a short matrix indexed [rt index][mz index], together with an
 * MSGrid that gives the rt and mz value of each index. Spectra and chromatograms come from looping
 * over a rectangle of indexes and summing, averaging or keeping the maximum per mz column or per
 * rt row. Rows are persisted in a sparse form, where each positive value is kept and each run of
 * zeros before it becomes one negative short, and the result is Snappy-compressed into either one
 * file or one file per mz chunk. Rendering turns the matrix into a BufferedImage or an OpenCV Mat.
 * Methods that change the shape replace both the intensity array and the grid, so the row count
 * stays equal to the grid rt count and each row length stays equal to the grid mz count.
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

import org.joda.primitives.list.impl.ArrayShortList;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.xerial.snappy.Snappy;

public class MSImageShort extends MSImageAbstract implements Serializable {
	private static final long serialVersionUID = 1L;
	/* Determines the direction of the matrix. "true" in case of first grid coordinate is rts and second is mzs (default).
	 * "False" otherwise (mzs and rts accordingly). 
	 * */
	boolean orientation = true;
	/**
	 * Supplies the rt and mz values for each index; it is replaced as a whole whenever rows or
	 * columns are added, removed or resampled.
	 */
	MSGrid grid;
	/**
	 * Outer index is the rt row and inner index is the mz column. It is null until a constructor,
	 * setter or read method fills it.
	 */
	private short[][] intensities = null;
	/**
	 * Short.MIN_VALUE marks the cache as not yet computed; getMaxIntensity fills it on first use.
	 * Changing intensities does not refresh it; only setMaxIntensity or a constructor sets it
	 * directly.
	 */
	short maxIntensity = Short.MIN_VALUE;
	/**
	 * Passed unchanged into each MSSpectrum built below.
	 */
	DataType dataType = DataType.PROFILE;

	public MSImageShort(MSGrid grid) {
		this.grid = grid;
	}
	/**
	 * Keeps the given array reference rather than a copy, so later edits through either side are
	 * shared.
	 */
	public MSImageShort(MSGrid grid, short[][] intensities) {
		this(grid);
		this.intensities = intensities;
	}
	/**
	 * A supplied maximum bypasses the lazy scan in getMaxIntensity.
	 */
	public MSImageShort(MSGrid grid, short[][] intensities, short maxIntensity) {
		this(grid);
		this.intensities = intensities;
		this.maxIntensity = maxIntensity;
	}

	/**
	 * Every cell read goes through these accessors, with i the rt row and j the mz column.
	 */
	protected short getIntensityValue(final int i, final int j) {
		return intensities[i][j];
	}
	protected short[] getIntensityColumn(final int i) {
		return intensities[i];
	}
	/**
	 * Reads the length of row 0 only, so it needs at least one row and assumes that all rows have
	 * the same length.
	 */
	protected int getIntensityColumnSize() {
		return intensities[0].length;
	}
	protected int getIntensityRowSize() {
		return intensities.length;
	}
	protected void setIntensityValue(int i, int j, short value) {
		intensities[i][j] = value;
	}
	/**
	 * Replaces the row reference, so the row may get a different length; the compaction and read
	 * paths rely on this.
	 */
	protected void setIntensityColumn(int i, short[] values) {
		intensities[i] = values;
	}
	/**
	 * Swaps the whole matrix without touching the grid; callers must rebuild or check the grid
	 * themselves.
	 */
	protected void updateRawIntensities(short[][] intensities) {
		this.intensities = intensities;
	}
	
	@Deprecated
	public short[][] getIntensities() {
		// Returns the live array, not a copy.
		return intensities;
	}

	@Override
	public MSSpectrum getInterpolatedSpectrum(int rt, int startMz, int endMz) {
		// The two rt indexes around rt are used as the interpolation ends. The mz range is
		// half-open, so spSize is end minus start.
		int[] rtIndexes = grid.getClosestRtIndexes(rt);
		int[] mzIndexes = grid.getMzRangeIndexes(startMz, endMz);
		final int spSize = mzIndexes[1] - mzIndexes[0];
		final int[] spMzs = grid.getMzs(mzIndexes[0], mzIndexes[1]);
		final float[] avgIntensities = new float[spSize];
		for (int i = mzIndexes[0]; i < mzIndexes[1]; i++) {
			try {
				// rt on a scan gives one row twice, which is taken as it is.
				avgIntensities[i - mzIndexes[0]] = rtIndexes[0] == rtIndexes[1] ? getIntensityValue(rtIndexes[0], i) : Interpolator.interpolateShort(grid.getRts()[rtIndexes[0]], grid.getRts()[rtIndexes[1]],
						getIntensityValue(rtIndexes[0], i), getIntensityValue(rtIndexes[1], i), rt);
				
			} catch (ArrayIndexOutOfBoundsException e) {
				// A cell outside the matrix is only logged, and its slot keeps the float default
				// 0.
				e.printStackTrace();
			}
		}
		return new MSSpectrum(spMzs, avgIntensities, dataType);
	}

	/**
	 * Returns the index of the first largest positive value. It returns 0 when the array is empty
	 * or holds no positive value. Example: [3,7,7,2] gives 1, because the strict < keeps the first
	 * 7.
	 */
	private int getMaxValue(short[] array) {
		short maxIntensity = 0;
		int maxInd = 0;
		for (int i = 0; i < array.length; i++) {
			final short intensity = array[i];
			if (maxIntensity < intensity) {
				maxIntensity = intensity;
				maxInd = i;
			}
		}
		return maxInd;
	}
	@Override
	public MSSpectrum getAvgSpectrum(MSIndexRect indexRect) {
		indexRect = grid.campMSIndexRect(indexRect);
		final int rtCount = indexRect.getRtCount();
		final int mzCount = indexRect.getMzCount();
		final float[] avgIntensities = new float[mzCount];
		int startMz = indexRect.startMz;
		int endMz = indexRect.endMz;
		for (int i = startMz; i < endMz; i++) {
			float avgIntensity = 0;
			for (int j = indexRect.startRt; j < indexRect.endRt; j++) {
				avgIntensity += getIntensityValue(j, i);
			}
			avgIntensities[i - startMz] = (avgIntensity / rtCount);
		}
		return new MSSpectrum(grid.getMzs(startMz, endMz), avgIntensities, dataType);
	}
	@Override
	public MSSpectrum getTicSpectrum(MSIndexRect indexRect) {
		indexRect = grid.campMSIndexRect(indexRect);
		final int mzCount = indexRect.getMzCount();
		final float[] ticIntensities = new float[mzCount];
		int startMz = indexRect.startMz;
		int endMz = indexRect.endMz;
		for (int j = indexRect.startRt; j < indexRect.endRt; j++) {
			for (int i = startMz; i < endMz; i++) {
				ticIntensities[i - startMz] += getIntensityValue(j, i);
			}
		}
		final int[] mzs = grid.getMzs(startMz, endMz);
		return new MSSpectrum(mzs, ticIntensities, dataType);
	}
	@Override
	public MSSpectrum getBpiSpectrum(MSIndexRect indexRect) {
		indexRect = grid.campMSIndexRect(indexRect);
		final int mzCount = indexRect.getMzCount();
		final float[] bpiIntensities = new float[mzCount];
		final int[] bpiRts = new int[mzCount];
		int startMz = indexRect.startMz;
		int endMz = indexRect.endMz;
		for (int j = indexRect.startRt; j < indexRect.endRt; j++) {
			for (int i = startMz; i < endMz; i++) {
				short intensity = getIntensityValue(j, i);
				final int rt = grid.getRts()[j];
				if (bpiIntensities[i - startMz] < intensity) {
					bpiIntensities[i - startMz] = intensity;
					bpiRts[i - startMz] = rt;
				}
			}
		}
		return new MSSpectrum(SpectrumType.BPI_SPECTRUM, bpiRts, grid.getMzs(startMz, endMz), bpiIntensities, dataType);
	}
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
	@Override
	public float getTic(MSIndexRect indexRect) {
		indexRect = grid.campMSIndexRect(indexRect);
		final int rtCount = indexRect.getRtCount();
		final short[] ticIntensities = new short[rtCount];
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
	@Override
	public MSSpectrum getTicChromatogram(MSIndexRect indexRect) {
		indexRect = grid.campMSIndexRect(indexRect);
		final int rtCount = indexRect.getRtCount();
		final float[] ticIntensities = new float[rtCount];
		int startRt = indexRect.startRt;
		int endRt = indexRect.endRt;
		for (int j = startRt; j < endRt; j++) {
			for (int i = indexRect.startMz; i < indexRect.endMz; i++) {
				ticIntensities[j - startRt] += getIntensityValue(j, i);
			}
		}
		return new MSSpectrum(grid.getRts(indexRect.startRt, indexRect.endRt), ticIntensities);
	}
	@Override
	public MSSpectrum getTicChromatogram(MSIndexRect[] indexRect) {
		int peakCount = indexRect.length;
		final int rtCount = indexRect[0].getRtCount();
		final float[] ticIntensities = new float[rtCount];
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
	@Override
	public MSSpectrum getAvgChromatogram(MSIndexRect indexRect) {
		indexRect = grid.campMSIndexRect(indexRect);
		final int rtCount = indexRect.getRtCount();
		final float[] ticIntensities = new float[rtCount];
		int startRt = indexRect.startRt;
		int endRt = indexRect.endRt;
		for (int j = startRt; j < endRt; j++) {
			int mzCount = 0;
			float avgIntensity = 0;
			for (int i = indexRect.startMz; i < indexRect.endMz; i++) {
				avgIntensity += getIntensityValue(j, i);
				mzCount++;
			}
			avgIntensity /= mzCount;
			ticIntensities[j - startRt] = avgIntensity;
		}
		return new MSSpectrum(grid.getRts(indexRect.startRt, indexRect.endRt), ticIntensities);
	}
	@Override
	public MSSpectrum getAvgChromatogram(MSIndexRect[] indexRect) {
		int peakCount = indexRect.length;
		final int rtCount = indexRect[0].getRtCount();
		final float[] ticIntensities = new float[rtCount];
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
	@Override
	public MSSpectrum getBpiChromatogram(MSIndexRect indexRect) {
		indexRect = grid.campMSIndexRect(indexRect);
		final int rtCount = indexRect.getRtCount();
		final float[] bpiIntensities = new float[rtCount];
		final int[] bpiMzs = new int[rtCount];
		int startRt = indexRect.startRt;
		int endRt = indexRect.endRt;
		for (int j = startRt; j < endRt; j++) {
			for (int i = indexRect.startMz; i < indexRect.endMz; i++) {
				short intensity = getIntensityValue(j, i);
				final int mz = grid.getMzs()[i];
				if (bpiIntensities[j - startRt] < intensity) {
					bpiIntensities[j - startRt] = intensity;
					bpiMzs[j - startRt] = mz;
				}
			}
		}
		return new MSSpectrum(SpectrumType.BPI_CHROMATOGRAM, grid.getRts(startRt, endRt), bpiMzs,
				bpiIntensities, dataType);
	}
	@Override
	public MSSpectrum getBpiChromatogram(MSIndexRect[] indexRect) {
		final int rtCount = indexRect[0].getRtCount();
		final int[] mzs = grid.getMzs();
		final float[] bpiIntensities = new float[rtCount];
		final int[] bpiMzs = new int[rtCount];
		final int peakCount = indexRect.length;
		int startRt = indexRect[0].startRt;
		int endRt = indexRect[0].endRt;
		for (int j = startRt; j < endRt; j++) {
			float maxIntensity = 0;
			int maxMz = 0;
			for (int k = 0; k < peakCount; k++) {
				final int startMz = indexRect[k].startMz;
				final int endMz = indexRect[k].endMz;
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
		return new MSSpectrum(SpectrumType.BPI_CHROMATOGRAM, grid.getRts(startRt, endRt), bpiMzs,
				bpiIntensities, dataType);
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
		final short[][] newIntensities = new short[rtCount][mzCount];
		int startRt = indexRect.startRt;
		int endRt = indexRect.endRt;
		for (int j = startRt; j < endRt; j++) {
			System.arraycopy(getIntensityColumn(j), indexRect.startMz, newIntensities[j - startRt], 0, mzCount);
		}
		return new MSImageShort(grid.getMSGrid(indexRect), newIntensities);
	}
	/**
	 * Compacts one row in place, dropping each zero whose neighbours are both zero, and returns
	 * the original mz index of every kept cell. The row is then replaced by the shorter array.
	 * Example: [0,0,0,5,0,0,0] keeps indexes 2,3,4 with values 0,5,0. Writing back into the same
	 * array is possible because newInd never passes i.
	 */
	private int[] reduceArrayTrailingZeros(final int rtIndex) {
		int newInd = 0;
		final int size = getIntensityRowSize();
		final int[] mzIndexes = new int[size];
		short prevIntensitiy = 0;
		final short[] rtIntensities = getIntensityColumn(rtIndex);
		short intensitiy = rtIntensities[0];
		for (int i = 0; i < size - 1; i++) {
			short nextIntensitiy = rtIntensities[i + 1];
			// A zero is dropped only inside a run of at least three zeros, so each kept value
			// keeps its zero border on both sides.
			if (intensitiy == 0 && prevIntensitiy == 0 && nextIntensitiy == 0) {
				prevIntensitiy = intensitiy;
				intensitiy = nextIntensitiy;
			} else {
				rtIntensities[newInd] = intensitiy;
				mzIndexes[newInd] = i;
				prevIntensitiy = intensitiy;
				intensitiy = nextIntensitiy;
				newInd++;
			}
		}
		// After the loop, intensitiy holds the last cell, which the loop never stored; it is
		// appended when it is nonzero.
		if (intensitiy != 0 || rtIntensities[size - 1] != 0) {
			rtIntensities[newInd] = rtIntensities[size - 1];
			mzIndexes[newInd] = size - 1;
			newInd++;
		}
		final short[] intensityArray = new short[newInd];
		System.arraycopy(rtIntensities, 0, intensityArray, 0, newInd);
		setIntensityColumn(rtIndex, intensityArray);
		final int[] newMzIndexes = new int[newInd];
		System.arraycopy(mzIndexes, 0, newMzIndexes, 0, newInd);
		return newMzIndexes;
	}
	@Override
	public void setNewRtGrid(int[] rtGrid) {
		// An empty grid is rejected before any data is touched.
		if (rtGrid.length == 0) {
			throw new RuntimeException("RT grid size is 0.");
		}
		// Resamples every row onto the new rt values through Interpolator.interpolateRt. It must
		// run before the grid is replaced, because it reads the old rt values.
		updateRawIntensities(Interpolator.interpolateRt(getIntensities(), grid.getRts(), rtGrid));
		// Rebuilds the grid with the new rts, copying the mz values and every other grid property.
		grid = new MSGrid(rtGrid, grid.getMzs(), grid.getMzChunkSize(), grid.getImageType(),
				grid.getTransformationType(), grid.getCompressionType(), grid.getDataType(), grid.isGlobalRtGrid());
	}
	
	@Deprecated
	public short getIntensity(int rtInd, int mzInd) {
		return getIntensityValue(rtInd, mzInd);
	}
	private void setIntensity(int rowInd, int colInd, short intensity) {
		setIntensityValue(rowInd, colInd, intensity);
	}
	@Override
	public int firstNotNullMz() {
		for (int i = 0; i < getIntensityRowSize(); i++) {
			for (int j = 0; j < getIntensityColumnSize(); j++) {
				if (getIntensityValue(i, j) > 0) {
					return j;
				}
			}
		}
		return -1;
	}
	public short getMaxIntensity() {
		// Scans only while the sentinel is set. If every cell equals Short.MIN_VALUE, the sentinel
		// stays and each call scans again.
		if (maxIntensity == Short.MIN_VALUE) {
			for (int i = 0; i < getIntensityRowSize(); i++) {
				for (int j = 0; j < getIntensityColumnSize(); j++) {
					short intensity = getIntensityValue(i, j);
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
		for (int i = indexRect.startRt; i < indexRect.endRt; i++) {
			for (int j = indexRect.startMz; j < indexRect.endMz; j++) {
					sumIntensity += getIntensityValue(i, j);
			}
		}
		return sumIntensity;
	}
	@Override
	public int cleanImageRecursively(boolean initDirection, ProgressMonitor fileProgressMonitor) {
		int totalCleaned = 0;
		int cleanedCount = 1;
		int cleanedTimes = 0;
		while (cleanedCount > 0) {
			if (fileProgressMonitor != null) {
				fileProgressMonitor.setMessage("Cleaning chemical noise iteration " + (cleanedTimes + 1));
				try {
					// Integer division reports 0 for the first 100 iterations and 1 for the next
					// 100.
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
	 * true walks each rt row along mz; false walks each mz column along rt. The count comes from
	 * the grid, so the matrix must match the grid shape.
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
	 * Finds runs of consecutive nonzero cells and zeroes only runs of length one. Example:
	 * [0,5,0,3,4,0] zeroes the 5, keeps 3 and 4, and returns 1.
	 */
	private int cleanSinglePoints(int rowInd, boolean direction) {
		int cleanedCount = 0;
		if (direction) {
			short[] rtIntensities = getIntensityColumn(rowInd);
			for (int i = 0; i < grid.getMzCount(); i++) {
				if (rtIntensities[i] != 0) {
					boolean remove = true;

					// Moves i to the end of the run, so the outer loop resumes after it and never
					// tests a run's inner cells again.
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
			for (int i = 0; i < grid.getRtCount(); i++) {
				if (getIntensityValue(i, rowInd) != 0) {
					boolean remove = true;

					while (i + 1 < grid.getRtCount() && getIntensityValue(i + 1, rowInd) != 0) {
						remove = false;
						i++;
					}

					if (remove) {
						setIntensityValue(i, rowInd, (short) 0);
						cleanedCount++;
					}
				}
			}
		}
		return cleanedCount;
	}
	/**
	 * Widens to int. The parameter shadows the field: true gives [rt][mz] and false gives the
	 * transposed [mz][rt].
	 */
	public int[][] getIntensitiesAsInt(boolean orientation) {
		int rtCount = getRtCount();
		int mzCount = getMzCount();
		int newIntensities[][] = orientation ? new int[rtCount][mzCount] : new int[mzCount][rtCount];
		if (orientation) {
			for (int i = 0; i < rtCount; i++) {
				for (int j = 0; j < mzCount; j++) {
					newIntensities[i][j] = getIntensityValue(i, j);
				}
			}
		} else {
			for (int i = 0; i < rtCount; i++) {
				for (int j = 0; j < mzCount; j++) {
					newIntensities[j][i] = getIntensityValue(i, j);
				}
			}
		}
		return newIntensities;
	}
	/**
	 * Copies the clipped rect into a fresh [rt][mz] double array that starts at index 0.
	 */
	public double[][] getIntensitiesAsDouble(MSIndexRect rect) {
		rect = grid.campMSIndexRect(rect);
		int rtCount = rect.endRt - rect.startRt;
		int mzCount = rect.endMz - rect.startMz;
		double newIntensities[][] = new double[rtCount][mzCount];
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
	 * Orientation becomes true when the new row count equals the grid rt count. Example: a grid
	 * with 100 rts and an array of 100 rows gives true. When rt and mz counts are equal, the
	 * result is always true.
	 */
	public void setIntensities(short intensities[][]) {
		updateRawIntensities(intensities);
		if (getIntensityRowSize() == grid.getRtCount()) {
			this.orientation = true;
		} else {
			this.orientation = false;
		}
	}
	@Override
	public void setIntensities(Mat mat) {
		int columns = mat.height();
		int rows = mat.width();
		// The array is allocated only when none exists; an existing array must already cover rows
		// by columns.
		if (getIntensities() == null) {
			updateRawIntensities(new short[rows][columns]);
		}
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				// The cast truncates toward zero. Values beyond the short range go through Java's
				// double to int to short narrowing and wrap.
				double value = mat.get(columns - j - 1, i)[0];
				setIntensityValue(i, j, (short) value);
			}
		}
	}
	public void setMaxIntensity(short maxIntensity) {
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
		// Writes one file: the rt count, the mz count, one size per row, then each row's
		// compressed bytes.
		FileChannel outChannel = new FileOutputStream(outFile).getChannel();
		int[] packetCount = new int[grid.getRtCount()];
		// The size array is first written as zeros, because each size is known only after its row
		// is compressed.
		writeHeader(outChannel, packetCount);
		// The size table starts right after the two leading ints. Example: 3 rows give a 20-byte
		// header, and 20 - 12 = 8.
		long offset = outChannel.size() - (grid.getRtCount() << 2);
		for (int i = 0; i < grid.getRtCount(); i++) {

			byte[] reducedIntensities = getRow2FileFormat(i);

			FileChannelHelper.writeByteArray(outChannel, reducedIntensities);

			packetCount[i] = reducedIntensities.length;

		}
		// Overwrites the zero placeholders with the real byte counts once all rows are written.
		FileChannelHelper.writeIntArrayAt(outChannel, packetCount, offset);
		closeOutChannel(outChannel);
	}
	private byte[] getRow2FileFormat(int row) throws IOException {
		// Example: [0,0,7,0,3,0,0] becomes [-2,7,-1,3]. Trailing zeros are dropped, and cells that
		// are zero or negative are both counted as gap.
		short[] rtIntensities = getIntensityColumn(row);
		ArrayShortList newIntensities = new ArrayShortList(rtIntensities.length);
		short gap = 0;
		for (int i = 0; i < rtIntensities.length; i++) {
			short value = rtIntensities[i];
			if (value > 0) {
				if (gap > 0) {
					newIntensities.add((short) (-gap));
				}
				newIntensities.add(value);
				gap = 0;
			} else {
				gap++;
			}
		}
		return Snappy.compress(newIntensities.toShortArray());
	}
	@Override
	public void readAllIntensities(File inFile) throws IOException {
		// The file must hold exactly the grid's rt and mz counts; after the header and size table,
		// each row is read by its byte count, decompressed and expanded to full width.
		FileChannel inputChannel = new FileInputStream(inFile).getChannel();
		int rtCount = FileChannelHelper.readInt(inputChannel);
		if (rtCount != grid.getRtCount()) {
			throw new RuntimeException("RtCount in files: " + rtCount + " doesn't correspond the grid: "
					+ grid.getRtCount());
		}
		int mzCount = FileChannelHelper.readInt(inputChannel);
		if (mzCount != grid.getMzCount()) {
			throw new RuntimeException("mzCount in files: " + mzCount + " doesn't correspond the grid: "
					+ grid.getMzCount());
		}
		int packetCounts[] = FileChannelHelper.readIntArray(inputChannel, grid.getRtCount());
		// Rows start as null and are filled one by one; a failed row aborts the read with its scan
		// index in the message.
		updateRawIntensities(new short[grid.getRtCount()][]);
		for (int i = 0; i < grid.getRtCount(); i++) {
			try {
				byte[] compressedArray = FileChannelHelper.readByteArray(inputChannel, packetCounts[i]);

				short[] reducedIntensities = Snappy.uncompressShortArray(compressedArray);
				setIntensityColumn(i, unpackIntensities(reducedIntensities, grid.getMzCount()));
			} catch (Exception e) {
				final String errorMessage = "Error reading scan " + i + " from file " + inFile.getName();
				System.out.println(errorMessage);
				e.printStackTrace();
				throw new RuntimeException(errorMessage, e);
			}
		}
		inputChannel.close();
	}
	@Override
	public void readIntensities(File inFile, MSIndexRect indexRect) throws IOException {
		indexRect = grid.campMSIndexRect(indexRect);
		FileChannel inputChannel = new FileInputStream(inFile).getChannel();
		int rtCount = FileChannelHelper.readInt(inputChannel);
		if (rtCount < grid.getRtCount()) {
			throw new RuntimeException("RtCount in files: " + rtCount + " doesn't correspond the grid: "
					+ grid.getRtCount());
		}
		int mzCount = FileChannelHelper.readInt(inputChannel);
		if (mzCount < grid.getMzCount()) {
			throw new RuntimeException("mzCount in files: " + mzCount + " doesn't correspond the grid: "
					+ grid.getMzCount());
		}
		int packetCounts[] = FileChannelHelper.readIntArray(inputChannel, rtCount);
		int skip = 0;
		// Skips the compressed bytes of the rows before startRt. Example: sizes [10,12,9] with
		// startRt 2 skip 22 bytes.
		for (int i = 0; i < indexRect.startRt; i++) {
			skip += packetCounts[i];
		}
		inputChannel.position(inputChannel.position() + skip);
		int newRtCount = indexRect.endRt - indexRect.startRt;
		int newMzCount = indexRect.endMz - indexRect.startMz;
		updateRawIntensities(new short[newRtCount][newMzCount]);
		for (int i = indexRect.startRt; i < indexRect.endRt; i++) {
			try {
				byte[] compressedBytes = FileChannelHelper.readByteArray(inputChannel, packetCounts[i]);
				short[] reducedIntensities = Snappy.uncompressShortArray(compressedBytes);
				setIntensityColumn(i - indexRect.startRt,
						unpackIntensities(reducedIntensities, indexRect.startMz, indexRect.endMz));
			} catch (IOException e) {
				System.err.println("Error reading scan " + i + " from file " + inFile.getName() + "\n" + e.getMessage());
				e.printStackTrace();
				throw e;
			}
		}
		inputChannel.close();
		// Must come after the loop, because the loop reads indexRect against the old, full grid.
		this.grid = grid.getMSGrid(indexRect);
	}
	@Override
	public void readIntensitiesFromRaster(File inFile) throws IOException {
		FileChannel inputChannel = new FileInputStream(inFile).getChannel();
		int rtCount = FileChannelHelper.readInt(inputChannel);
		FileChannelHelper.readInt(inputChannel);
		int packetCounts[] = FileChannelHelper.readIntArray(inputChannel, rtCount);
		updateRawIntensities(new short[rtCount][]);
		for (int i = 0; i < rtCount; i++) {
			setIntensityColumn(i, unpackIntensities(FileChannelHelper.readShortArray(inputChannel, packetCounts[i]), grid.getMzCount()));
		}
		inputChannel.close();
	}
	/**
	 * Reverses the sparse encoding: a negative value advances the index by its magnitude, and any
	 * other value is stored before the index moves one step. Example: [-2,7,-1,3] with mzCount 7
	 * gives [0,0,7,0,3,0,0]. An index past mzCount throws ArrayIndexOutOfBoundsException.
	 */
	public static short[] unpackIntensities(short[] reducedIntensities, int mzCount) {
		short[] rtIntensities = new short[mzCount];
		int ind = 0;
		int reducedCount = reducedIntensities.length;
		for (int i = 0; i < reducedCount; i++) {
			final short intensity = reducedIntensities[i];
			if (intensity < 0) {
				ind -= intensity;
			} else {
				rtIntensities[ind] = intensity;
				ind++;
			}
		}
		return rtIntensities;
	}
	/**
	 * Keeps only indexes in [mzStart, mzEnd), shifted to start at 0, and stops once a value falls
	 * at or past mzEnd. Example: [-2,7,-1,3] with range [3,5) gives [0,3].
	 */
	public static short[] unpackIntensities(short[] reducedIntensities, int mzStart, int mzEnd) {
		final int count = mzEnd - mzStart;
		short[] rtIntensities = new short[count];
		int ind = 0;
		int reducedCount = reducedIntensities.length;
		for (int i = 0; i < reducedCount; i++) {
			final short intensity = reducedIntensities[i];
			if (intensity < 0) {
				ind -= intensity;
			} else {
				if (ind < mzStart) {
					ind++;
				} else if (ind >= mzStart && ind < mzEnd) {
					rtIntensities[ind - mzStart] = intensity;
					ind++;
				} else if (ind >= mzEnd) {
					return rtIntensities;
				}
			}
		}
		return rtIntensities;
	}
	/**
	 * Keeps the first mzCount cells and stops at the first value whose index is past them.
	 */
	private static short[] unpackIntensitiesBottomMzs(short[] reducedIntensities, int mzCount) {
		short[] rtIntensities = new short[mzCount];
		int ind = 0;
		int reducedCount = reducedIntensities.length;
		for (int i = 0; i < reducedCount; i++) {
			final short intensity = reducedIntensities[i];
			if (intensity < 0) {
				ind -= intensity;
			} else {
				if (ind >= mzCount) {
					return rtIntensities;
				} else {
					rtIntensities[ind] = intensity;
					ind++;
				}
			}
		}
		return rtIntensities;
	}
	/**
	 * Values whose running index is still below startInd are skipped; later ones are stored at ind
	 * - startInd.
	 */
	private static short[] unpackIntensitiesTopMzs(short[] reducedIntensities, int startInd, int mzCount) {
		short[] rtIntensities = new short[mzCount];
		int ind = 0;
		int reducedCount = reducedIntensities.length;
		for (int i = 0; i < reducedCount; i++) {
			final short intensity = reducedIntensities[i];
			if (intensity < 0) {
				ind -= intensity;
			} else {
				if (ind < startInd) {
					continue;
				} else {
					rtIntensities[ind - startInd] = intensity;
					ind++;
				}
			}
		}
		return rtIntensities;
	}
	/**
	 * Two ints and then the size array; the file offset used by writeChunk depends on this exact
	 * layout.
	 */
	private void writeHeader(FileChannel outChannel, int[] scanSizesPerChunk) throws IOException {
		FileChannelHelper.writeInt(outChannel, grid.getRtCount());
		FileChannelHelper.writeInt(outChannel, grid.getMzCount());
		FileChannelHelper.writeIntArray(outChannel, scanSizesPerChunk);
	}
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
		if (mzReduction > grid.getMzCount()) {
			return;
		}
		int newMzCount = grid.getMzCount() - mzReduction;
		for (int i = 0; i < grid.getRtCount(); i++) {
			short[] newIntensities = new short[newMzCount];
			System.arraycopy(getIntensityColumn(i), mzReduction, newIntensities, 0, newMzCount);
			setIntensityColumn(i, newIntensities);
		}
		grid = new MSGrid(grid.getRts(), grid.getMzs(mzReduction, grid.getMzCount()), grid.getMzChunkSize(),
				grid.getImageType(), grid.getTransformationType(), grid.getCompressionType(), grid.getDataType(),
				grid.isGlobalRtGrid());
	}
	@Override
	public void removeTopMzs(int mzReduction) {
		if (mzReduction > grid.getMzCount()) {
			return;
		}
		int newMzCount = grid.getMzCount() - mzReduction;
		for (int i = 0; i < grid.getRtCount(); i++) {
			short[] newIntensities = new short[newMzCount];
			System.arraycopy(getIntensityColumn(i), 0, newIntensities, 0, newMzCount);
			setIntensityColumn(i, newIntensities);
		}
		grid = new MSGrid(grid.getRts(), grid.getMzs(0, grid.getMzCount() - mzReduction), grid.getMzChunkSize(),
				grid.getImageType(), grid.getTransformationType(), grid.getCompressionType(), grid.getDataType(),
				grid.isGlobalRtGrid());
	}
	@Override
	public void appendImage(MSImage addedImage) {
		if (!addedImage.getImageType().equals(getImageType())) {
			throw new IllegalArgumentException("Cannot append image of type " + addedImage.getImageType()
					+ " to the image of " + getImageType() + " type.");
		}
		if (grid.getRtCount() != addedImage.getRtCount()) {
			throw new RuntimeException("Can't apppend - wrong rt array size.");
		}
		if (getMinRt() != addedImage.getMinRt()) {
			throw new RuntimeException("Can't apppend - rts don't correspond.");
		}
		int newMzCount = grid.getMzCount() + addedImage.getGrid().getMzCount();
		int[] addedMZs = addedImage.getMzs();
		int[] newMzs = new int[newMzCount];
		// Example: this image spans mz 100 to 200 and the added one 300 to 400, so the added
		// columns go after the existing ones.
		if (getMaxMz() < addedImage.getMinMz()) {
			System.arraycopy(grid.getMzs(), 0, newMzs, 0, grid.getMzCount());
			System.arraycopy(addedMZs, 0, newMzs, grid.getMzCount(), addedImage.getGrid().getMzCount());
			// The cast relies on the type check above, which requires the added image to be a
			// short image.
			short[][] addedIntensities = (short[][]) addedImage.getIntensitiesAsObject();
			appendIntensitiesToTop(addedIntensities);
		} else if (addedImage.getMaxMz() < getMinMz()) {
			System.arraycopy(addedMZs, 0, newMzs, 0, addedImage.getGrid().getMzCount());
			System.arraycopy(grid.getMzs(), 0, newMzs, addedImage.getGrid().getMzCount(), grid.getMzCount());
			short[][] addedIntensities = (short[][]) addedImage.getIntensitiesAsObject();
			appendIntensitiesToBottom(addedIntensities);
		} else {
			throw new RuntimeException("Can't apppend - mz ranges overlap.");
		}
		grid = new MSGrid(grid.getRts(), newMzs, grid.getMzChunkSize(), grid.getImageType(),
				grid.getTransformationType(), grid.getCompressionType(), grid.getDataType(), grid.isGlobalRtGrid());
	}
	/**
	 * Each new row holds the old columns followed by the added ones.
	 */
	private void appendIntensitiesToTop(short[][] addIntensities) {
		if (addIntensities.length != getIntensityRowSize()) {
			throw new RuntimeException("Can't apppend -  wrong rt array size.");
		}
		int addSize = addIntensities[0].length;
		int oldSize = getIntensityColumnSize();
		int newMzCount = addSize + oldSize;
		for (int i = 0; i < grid.getRtCount(); i++) {
			short[] newIntensities = new short[newMzCount];
			System.arraycopy(getIntensityColumn(i), 0, newIntensities, 0, oldSize);
			System.arraycopy(addIntensities[i], 0, newIntensities, oldSize, addSize);
			setIntensityColumn(i, newIntensities);
		}
	}
	/**
	 * Each new row holds the added columns first, so the old ones shift right by addSize.
	 */
	private void appendIntensitiesToBottom(short[][] addIntensities) {
		if (addIntensities.length != getIntensityRowSize()) {
			throw new RuntimeException("Can't apppend - wrong rt array size.");
		}
		int addSize = addIntensities[0].length;
		int oldSize = getIntensityColumnSize();
		int newMzCount = oldSize + addSize;
		for (int i = 0; i < grid.getRtCount(); i++) {
			short[] newIntensities = new short[newMzCount];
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
			if (file.exists()) {
				file.delete();
			}
			final BufferedImage image = createMatrixImage();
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
		// Each output cell holds the largest value in its rtScale by mzScale block. The grids get
		// one entry per bin, the last holding the last original rt and the last original mz.
		int rtCount = (int) Math.ceil((double) getIntensityRowSize() / rtScale);
		// Example: 10 rows with rtScale 3 give 4 bins. The grid takes rts[0], rts[3] and rts[6],
		// and its last entry is rts[9].
		int mzCount = (int) Math.ceil((double) getIntensityColumnSize() / mzScale);
		int[] rtGrid = new int[rtCount];
		for (int i = 0; i < rtGrid.length - 1; i++) {
			rtGrid[i] = grid.getRts()[i * rtScale];
		}
		rtGrid[rtGrid.length - 1] = grid.getRts()[grid.getRtCount() - 1];
		int[] mzGrid = new int[mzCount];
		for (int i = 0; i < mzGrid.length - 1; i++) {
			mzGrid[i] = grid.getMzs()[i * mzScale];
		}
		mzGrid[mzGrid.length - 1] = grid.getMzs()[grid.getMzCount() - 1];

		short[][] newIntensities = new short[rtCount][mzCount];

		int rtOffset = 0;
		for (int rt = 0; rt < rtCount; rt++) {
			short[] rtIntensities = newIntensities[rt];
			// The last bin can be narrower. Example: 10 rows with scale 3 give a last bin of
			// min(3, 1) = 1 row.
			int rtBinSize = Math.min(rtScale, getIntensityRowSize() - rtOffset);

			for (int i = 0; i < rtBinSize; i++) {
				short[] dataCol = getIntensityColumn(rtOffset + i);
				int mzOffset = 0;
				for (int mz = 0; mz < mzCount; mz++) {
					// Clamps the last mz bin to the columns left in this row.
					int maxJ = Math.min(mzScale, dataCol.length - mzOffset);
					for (int j = 0; j < maxJ; j++) {
						short maxIntensity = dataCol[mzOffset + j];
						// Output cells start at 0, so a block holding only negative values stays
						// 0.
						if (maxIntensity > rtIntensities[mz]) {
							rtIntensities[mz] = maxIntensity;
						}
					}

					mzOffset += mzScale;
				}
			}

			rtOffset += rtScale;
		}

		return new MSImageShort(new MSGrid(rtGrid, mzGrid, grid.getMzChunkSize(), grid.getImageType(),
				grid.getTransformationType(), grid.getCompressionType(), grid.getDataType(), grid.isGlobalRtGrid()), newIntensities);
	}
	@Override
	public BufferedImage createMatrixImage() {
		return createMatrixImage(true);
	}
	@Override
	public BufferedImage createMatrixImage(boolean zeroDownFlag) {
		int rowCount = getIntensityRowSize();
		int colCount;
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
		ColorFactory clorFactory = new ColorFactory(0.0F);
		// Called only to fill the cache, since the field is read directly below.
		getMaxIntensity();

		double maxValue = maxIntensity;
		boolean transform = false;
		// A maximum above 256 switches to square-root scaling. Example: max 10000 gives 100, and a
		// cell of 2500 gives 50. Without the switch, max 200 and a cell of 50 give 25.
		if (maxIntensity > 256) {
			maxValue = Math.sqrt(maxIntensity);
			transform = true;
		}
		WritableRaster raster = image.getRaster();
		int[] colors = new int[] { 0, 0, 0, 255 };

		for (int i = 0; i < rowCount; i++) {
			short[] row = getIntensityColumn(i);
			for (int j = 0; j < row.length; j++) {
				double intensity = row[j];
				if (intensity > 0) {
					int mzInd = j;
					if (transform) {
						intensity = Math.sqrt(intensity);
					}
					// Abundance runs from 0 to 100 and is passed to ColorFactory.getColor together
					// with the reused colors array.
					final short relativeAbundance = (short) (100.0 * intensity / maxValue);
					clorFactory.getColor(relativeAbundance, colors);
					if (zeroDownFlag) { // first mz index at the bottom of the image
						raster.setPixel(i, imageSize.height - mzInd - 1, colors);
					} else { // first mz index at the top of the image
						raster.setPixel(i, j, colors);
					}
				}
			}
		}
		return image;
	}
	@Override
	public BufferedImage createTransposedMatrixImage() {
		int rowCount = getIntensityRowSize();
		int colCount;
		if (orientation) {
			colCount = grid.getMzCount();
		} else {
			colCount = grid.getRtCount();
		}
		BufferedImage image = new BufferedImage(colCount, rowCount, BufferedImage.TYPE_INT_ARGB);
		Dimension imageSize = new Dimension(image.getWidth(), image.getHeight());
		Graphics g = image.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, imageSize.width, imageSize.height);
		ColorFactory clorFactory = new ColorFactory(0.0F);
		getMaxIntensity();

		WritableRaster raster = image.getRaster();
		int[] colors = new int[] { 0, 0, 0, 255 };
		for (int i = 0; i < rowCount; i++) {
			short[] row = getIntensityColumn(i);
			for (int j = 0; j < row.length; j++) {
				short intensity = row[j];
				if (intensity > 0) {
					final short relativeAbundance = (short) (100.0 * Math.sqrt(intensity) / Math.sqrt(maxIntensity));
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
		return MSImageType.SHORT_IMAGE;
	}
	@Override
	public void setGrid(final MSGrid grid) {
		this.grid = grid;
	}
	@Override
	public void writeImage(File rawFileDir, String name) throws IOException {
		File expFileDir = rawFileDir.getParentFile();
		if (!expFileDir.exists()) {
			expFileDir.mkdir();
		}
		if (!rawFileDir.exists()) {
			rawFileDir.mkdir();
		}
		if (!rawFileDir.exists()) {
			rawFileDir.mkdir();
		}
		File funcDir = new File(rawFileDir, name);
		if (!funcDir.exists()) {
			funcDir.mkdir();
		}
		grid.write(funcDir);
		writeChunks(funcDir);
	}
	private void writeChunks(File funcDir) throws IOException {
		int scanCount = getRtCount();
		int mzCount = getMzCount();
		int chunkSize = grid.getMzChunkSize();
		// Ceiling division. Example: 2500 mzs with chunk size 1000 give 3 chunks, the last with
		// 500. A chunk size of 0 throws ArithmeticException.
		int chunkCount = (mzCount / chunkSize) + ((mzCount % chunkSize == 0) ? 0 : 1);
		File[] outFiles = new File[chunkCount];
		for (int j = 0; j < chunkCount; j++) {
			outFiles[j] = new File(funcDir, "Chunk_" + j + ".bin");
		}
		FileChannel[] outChannels = new FileChannel[chunkCount];
		// write header first
		int headerOffset = 2 * Integer.SIZE / 8;
		// All chunk channels stay open together, because every scan writes one slice to each
		// chunk.
		for (int i = 0; i < chunkCount; i++) {
			final FileChannel outChannel = new FileOutputStream(outFiles[i]).getChannel();
			outChannels[i] = outChannel;
			if (i < chunkCount - 1) {
				writeEmptyHeader(outChannel, scanCount, chunkSize);
			} else {
				// A remainder of 0 means the last chunk is full size.
				int lastChunkSize = mzCount % chunkSize;
				if (lastChunkSize == 0) {
					lastChunkSize = chunkSize;
				}
				writeEmptyHeader(outChannel, scanCount, lastChunkSize);
			}
		}
		int[][] scanSizesPerChunk = new int[chunkCount][scanCount];
		// write every scan split into the chunks
		int startIndex;
		int endIndex;
		short[] scanIntensities;
		byte[] compressedIntensities;
		for (int j = 0; j < scanCount; j++) {
			short[] intensityColumn = getIntensityColumn(j);
			for (int i = 0; i < chunkCount; i++) {
				startIndex = i * chunkSize;
				endIndex = Math.min(startIndex + chunkSize, mzCount);
				scanIntensities = Arrays.copyOfRange(intensityColumn, startIndex, endIndex);
				compressedIntensities = reduceAndCompressArray(scanIntensities);
				// The value returned by writeByteArray is recorded as that scan's size in that
				// chunk.
				scanSizesPerChunk[i][j] = FileChannelHelper.writeByteArray(outChannels[i], compressedIntensities);
			}
		}
		// write chunk headers
		for (int i = 0; i < chunkCount; i++) {
			// Fills the placeholder table now that all sizes are known, then closes the channel.
			FileChannelHelper.writeIntArrayAt(outChannels[i], scanSizesPerChunk[i], headerOffset);
			closeChannel(outChannels[i]);
		}
	}
	/**
	 * Same encoding as getRow2FileFormat, in a plain array. The output never exceeds the input
	 * length, because a gap marker is emitted only after at least one skipped cell. Example:
	 * [5,0,5,0,5] gives [5,-1,5,-1,5].
	 */
	public static byte[] reduceAndCompressArray(short[] intensities) throws IOException {
		int cmprInd = 0;
		int count = intensities.length;
		short[] newIntensities = new short[count];
		short gap = 0;
		int elemCountPerChunk = 0;
		for (int j = 0; j < count; j++) {
			if (intensities[j] > 0) {
				if (gap > 0) {
					newIntensities[cmprInd] = (short) (-gap);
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
		return Snappy.compress(Arrays.copyOfRange(newIntensities, 0, elemCountPerChunk));
	}
	private static void closeChannel(FileChannel outChannel) throws IOException {
		FileChannelHelper.writeEndOfFile(outChannel);
		outChannel.close();
	}
	private static void writeEmptyHeader(FileChannel outChannel, int rtCount, int mzCount) throws IOException {
		FileChannelHelper.writeInt(outChannel, rtCount);
		FileChannelHelper.writeInt(outChannel, mzCount);
		FileChannelHelper.writeIntArray(outChannel, new int[rtCount]);
	}
	/**
	 * Counts positive cells by floor(sqrt(intensity)) and normalizes the counts to sum to 1.
	 * Example: max 10000 gives 101 bins, and a cell of 50 falls in bin 7. With no cell at or above
	 * 1, every bin is 0/0, which is NaN.
	 */
	public double[] computeHistogram1d() {
		double maxIntensity = 1e6;
		double maxArr = Math.sqrt(getMaxIntensity());
		// A short is at most 32767, so its square root stays near 181 and the 1e6 cap does not
		// bind.
		maxIntensity = Math.min(maxIntensity, maxArr);
		int rows = getIntensityRowSize();
		int cols = getIntensityColumnSize();
		System.out.println("Max SQRT Intensity = " + maxArr);
		double[] h = new double[(int) maxIntensity + 1];
		double norm = 0;
		for (int i = 0; i < h.length; i++) {
			h[i] = 0;
		}
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				double intensity = Math.sqrt(getIntensityValue(i, j));
				intensity = Math.min(maxIntensity, intensity);
				int ind = (int) intensity;
				if (ind > 0) {
					h[ind] += 1.0;
					norm += 1.0;
				}
			}
		}
		for (int i = 0; i < h.length; i++) {
			h[i] /= norm;
		}
		return h;
	}
	@Override
	public Mat sqrtAndByteScale(final double highCut) {
		double[] h1 = computeHistogram1d();
		double[] h1c = computeCumHistogram1d(h1);

		int ic = h1.length - 1;
		double nrm = 0.0;

		for (int i = 0; i < h1c.length; i++) {
			if (h1c[i] >= highCut) {
				ic = i;
				break;
			}
		}
		double icd = ic;
		System.out.println("saturating from " + h1.length + " to " + ic + " to cut at " + highCut);
		double delta = 255 / (icd);
		int rows = getIntensityRowSize();
		int columns = getIntensityColumnSize();

		BufferedImage im = new BufferedImage(rows, columns, BufferedImage.TYPE_BYTE_GRAY);
		final WritableRaster raster = im.getRaster();
		for (int i = 0; i < rows; i++) {
			double value;
			for (int j = 0; j < columns; j++) {
				value = getIntensityValue(i, j);
				if (value != 0) {
					value = Math.sqrt(value) * delta;
					if (value > 255) {
						value = 255;
					}
				}
				// The image is rows wide and columns high, with mz 0 on the bottom line.
				raster.setSample(i, columns - j - 1, 0, value);
			}
		}
		return createMatFromByteImage(im);
	}
	@Override
	public Mat gammaCorrectAndByteScale(final double gamma, final double highCut) {

		double[] h1 = computeHistogram1d();
		double[] h1c = computeCumHistogram1d(h1);

		int ic = h1.length - 1;
		double nrm = 0.0;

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
		int rows = getIntensityRowSize();
		int columns = getIntensityColumnSize();
		BufferedImage im = new BufferedImage(rows, columns, BufferedImage.TYPE_BYTE_GRAY);
		final WritableRaster raster = im.getRaster();
		for (int i = 0; i < rows; i++) {
			double value;
			for (int j = 0; j < columns; j++) {
				value = getIntensityValue(i, j);
				if (value != 0) {
					value = Math.pow(value, gamma) * delta;
					if (value > 255) {
						value = 255;
					}
				}
				raster.setSample(i, columns - j - 1, 0, value);
			}
		}
		return createMatFromByteImage(im);
	}
	@Override
	public Mat convert2Ipl() {
		int rows = getIntensityRowSize();
		int columns = getIntensityColumnSize();
		Mat mat = new Mat(columns, rows, CvType.CV_16SC1);
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				mat.put(columns - j - 1, i, getIntensityValue(i, j));
			}
		}
		return mat;
	}
}
