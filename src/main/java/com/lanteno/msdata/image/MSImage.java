/*
 * Contract for an intensity image indexed by retention time and m/z. It covers TIC, BPI and
 * average spectra and chromatograms over the whole image or over index rectangles, chunk file I/O,
 * trimming and appending along the m/z axis, and conversion to BufferedImage or OpenCV Mat.
 * MSImageFactory builds instances from an MSGrid and returns them behind a proxy. MSImageAbstract
 * implements the spectrum-type dispatch and the mass-error methods using only getGrid and
 * getIntensityAsNumber from this interface.
 */
package com.lanteno.msdata.image;

import com.lanteno.common.processing.ProgressMonitor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.opencv.core.Mat;

public interface MSImage extends Serializable {

    /**
     * Interface fields are implicitly public static final, so these two are shared constants, not
     * per-image state.
     */
    boolean RT_FIRST = true;
    boolean MZ_FIRST = false;

    MSSpectrum getInterpolatedSpectrum(int scanId, int mz, int leftHandMargin);

    MSImageType getImageType();

    MSSpectrum getAvgSpectrum(MSIndexRect indexRect);

    MSSpectrum getTicSpectrum(MSIndexRect indexRect);

    MSSpectrum getBpiSpectrum(MSIndexRect indexRect);

    MSSpectrum getBpiSpectrum();

    MSSpectrum getAvgSpectrum();

    MSSpectrum getTicSpectrum();

    MSSpectrum getTicChromatogram(MSIndexRect indexRect);

    MSSpectrum getTicChromatogram(MSIndexRect[] ranges);

    MSSpectrum getBpiChromatogram(MSIndexRect indexRect);

    MSSpectrum getBpiChromatogram(MSIndexRect[] ranges);

    MSSpectrum getAvgChromatogram(MSIndexRect indexRect);

    MSSpectrum getAvgChromatogram(MSIndexRect[] ranges);

    MSSpectrum getAvgChromatogram();

    MSSpectrum getBpiChromatogram();

    MSSpectrum getTicChromatogram();

    float getTic(MSIndexRect indexRect);

    float getTic();

    float getSumIntensity(MSIndexRect indexRect);

    MSImage getImage(MSIndexRect indexRect);

    void setNewRtGrid(int[] newRts);

    int firstNotNullMz();

    int cleanImageRecursively(boolean flag, ProgressMonitor progressMonitor);

    boolean isDirection();

    int[] getRts();

    /**
     * Behind the factory proxy, readIntensities and readAllIntensities first inspect the chunk
     * file header and may switch to a sparse implementation before the call runs.
     */
    void writeChunk(File file) throws IOException;

    void readAllIntensities(File file) throws IOException;

    void readIntensities(File file, MSIndexRect indexRect) throws IOException;

    void readIntensitiesFromRaster(File file) throws IOException;

    int getMinMz();

    int getMaxMz();

    int getMinRt();

    int getMaxRt();

    void removeBottomMzs(int count);

    void removeTopMzs(int count);

    void appendImage(MSImage imageChunk);

    int getRtCount();

    int getMzCount();

    int[] getMzs();


    void write2png(File pngFile);

    MSImage getScaledImage(int width, int height);

    BufferedImage createMatrixImage();

    BufferedImage createMatrixImage(boolean removeLowIntensities);

    MSGrid getGrid();

    void setGrid(MSGrid miniMzArray);

    Object getIntensitiesAsObject();

    BufferedImage createTransposedMatrixImage();

    void writeImage(File input, String format) throws IOException;

    void setIntensities(Mat intensities);

    Mat sqrtAndByteScale(double intMin);

    Mat gammaCorrectAndByteScale(double gamma, double coef);

    Mat convert2Ipl();

    /**
     * MSImageAbstract answers only the BPI and TIC chromatogram and spectrum kinds; any other kind
     * throws IllegalArgumentException.
     */
    MSSpectrum getSpectrumOfType(SpectrumType spectrumType);

    MSSpectrum getSpectrumOfType(SpectrumType spectrumType, MSIndexRect indexRect);

    /**
     * Returns one ppm value per RT row of the clipped rectangle, or null when it has no m/z
     * columns.
     */
    float[] getMzError(MSIndexRect image, int mz);

    float[] getMzError(int mz);

    /**
     * Returns a relative error per RT row, without the ppm scaling used by getMzError.
     */
    float[] getRelativeMassError(MSIndexRect image, int mz, SpectrumType spectrumType);

    float[] getRelativeMassError(int mz, SpectrumType spectrumType);

    /**
     * Index order is (rt, mz); the abstract error methods pass absolute row and column indices.
     */
    Number getIntensityAsNumber(int rt, int mz);
}
