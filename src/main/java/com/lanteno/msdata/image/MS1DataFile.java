/*
 * Gives access to one function directory whose intensity image is split along m/z into chunk
 * files, laid out by an MSGrid that is either read from the directory or passed in. Requests in
 * RT/m/z units become index rectangles on the grid; these are clamped, mapped to a chunk range,
 * loaded through the MSDataFileLoader, and merged chunk by chunk into an image, chromatogram or
 * spectrum. Whole-range BPI, TIC and average results are written as .bin files in the directory
 * and read back on later calls when present. The sliding cached image (getCacheChunks, then
 * moveCacheUp) and the lazily computed maximum intensity are the mutable state shared between
 * calls.
 */
package com.lanteno.msdata.image;

import com.lanteno.common.constant.MSConstants;
import com.lanteno.common.utils.array.IntArray;
import com.lanteno.computations.api.SimpleMath;
import com.lanteno.msdata.server.api.ChunkRange;
import com.lanteno.msdata.services.MS1DataService;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class MS1DataFile {
    private static final Logger LOGGER = Logger.getLogger(MS1DataFile.class);

    /**
     * Prefix of every chunk file name: chunk i lives in the function directory as this prefix,
     * then i, then ".bin", e.g. Chunk_0.bin, Chunk_1.bin.
     */
    public static final String CHUNK_FILE_NAME_TEMPALTE = "Chunk_";
    public static final String BPI_CHROMATOGRAM_FILE_NAME = "BpiChrommatogram.bin";
    public static final String TIC_CHROMATOGRAM_FILE_NAME = "TicChrommatogram.bin";
    public static final String BPI_SPECTRUM_FILE_NAME = "BpiSpectrum.bin";
    public static final String TIC_SPECTRUM_FILE_NAME = "TicSpectrum.bin";
    private static final String AVG_CHROMATOGRAM_FILE_NAME = "AvgChrommatogram.bin";
    /**
     * For each chunk except the last, the m/z value at the first grid index past that chunk,
     * filled by init; the last entry stays 0.0 because the final chunk ends at the grid's end.
     */
    double[] chunkEndMzs = null;
    MSGrid msGrid;
    File[] chunkFiles;
    File funcDir;

    /**
     * Stays -1 until init runs; both constructors call init before they size chunkFiles from it.
     */
    int chunkCount = -1;
    /**
     * Window of consecutive chunks startCachedChunk..endCachedChunk (both inclusive), built by
     * getCacheChunks and slid one chunk at a time by moveCacheUp.
     */
    MSImage cachedImage;
    int startCachedChunk;
    int endCachedChunk;

    /**
     * NaN means not yet computed; getMaxIntensity fills it once and returns the stored value
     * afterwards.
     */
    float maxIntensity = Float.NaN;
    /**
     * Every chunk read behind readChunks goes through this loader, which is handed this instance
     * and the consecutive, current-thread strategy.
     */
    private final MSDataFileLoader dataLoader = new MSDataFileLoader(this, MSDataFileLoader.Strategy.CONSECUTIVE_IN_CURRENT_THREAD);

    /**
     * Any failure while reading the grid or computing the chunk layout is rethrown as a
     * RuntimeException that names the directory; chunk File objects are only created here, and no
     * file is opened.
     */
    public MS1DataFile(File funcDir) {
        try {
            this.funcDir = funcDir;
            msGrid = new MSGrid(funcDir);
            // The grid must be read before init, since init needs its m/z count, chunk size and
            // m/z values.
            msGrid.readMSGrid(funcDir);
            init();
            chunkFiles = new File[chunkCount];
            for (int i = 0; i < chunkCount; i++)
                chunkFiles[i] = new File(funcDir, CHUNK_FILE_NAME_TEMPALTE + i + ".bin");
        } catch (Exception e) {
            throw new RuntimeException("No file " + funcDir.getAbsolutePath(), e);
        }
    }

    /**
     * Uses the supplied grid as is, without reading anything from funcDir, and does not wrap
     * exceptions the way the other constructor does.
     */
    public MS1DataFile(File funcDir, MSGrid grid) {
        this.funcDir = funcDir;
        this.msGrid = grid;
        init();
        chunkFiles = new File[chunkCount];
        for (int i = 0; i < chunkCount; i++)
            chunkFiles[i] = new File(funcDir, CHUNK_FILE_NAME_TEMPALTE + i + ".bin");
    }

    /**
     * Maps the four cached spectrum kinds to their file names; any other SpectrumType reaches the
     * throw below.
     */
    public static String determineFilenameForSpectrum(SpectrumType spectrumType) {
        switch (spectrumType) {
            case BPI_CHROMATOGRAM:
                return BPI_CHROMATOGRAM_FILE_NAME;
            case BPI_SPECTRUM:
                return BPI_SPECTRUM_FILE_NAME;
            case TIC_CHROMATOGRAM:
                return TIC_CHROMATOGRAM_FILE_NAME;
            case TIC_SPECTRUM:
                return TIC_SPECTRUM_FILE_NAME;
        }
        throw new RuntimeException("Unknown type: " + spectrumType);
    }

    private void init() {
        final int chunkSize = msGrid.getMzChunkSize();
        // Ceiling division of m/z count by chunk size: 2500 m/z points with chunk size 1000 give 2
        // + 1 = 3 chunks, 2000 give exactly 2; a chunk size of 0 throws ArithmeticException.
        chunkCount = msGrid.getMzCount() / chunkSize + ((msGrid.getMzCount() % chunkSize == 0) ? 0 : 1);
        chunkEndMzs = new double[chunkCount];
        int[] mzs = msGrid.getMzs();
        // Stops before the last chunk because its end is the grid's m/z count, which has no index
        // in mzs; with chunk size 1000 and 3 chunks, entries 0 and 1 get mzs[1000] and mzs[2000].
        for (int i = 0; i < chunkCount - 1; i++) {
            chunkEndMzs[i] = mzs[getMsGrid().getMzChunkSize() * (i + 1)];
        }
    }

    /**
     * Reads the whole chunk file into an image shaped by the chunk's sub-grid; an index at or
     * beyond chunkCount makes getMSGridForChunk return null and ends in the RuntimeException
     * below.
     */
    public MSImage readChunk(int chunkInd) throws IOException {
        MSGrid grid = getMSGridForChunk(chunkInd);
        if (grid != null) {
            MSImage image = grid.getMSImageInstance();
            image.readAllIntensities(chunkFiles[chunkInd]);
            return image;
        }
        throw new RuntimeException("Chunk " + chunkInd + " greater than number of chunks " + chunkCount);
    }

    public MSGrid getMSGridForChunk(int chunkInd) {
        // Only the upper bound is checked; a negative index is passed on to MS1DataService
        // unchanged.
        if (chunkInd < chunkCount) {
            int startMz = MS1DataService.getStartMzIndex(msGrid, chunkInd);
            int endMz = MS1DataService.getEndMzIndex(msGrid, chunkInd);
            // RT bounds are -1, the same values the no-argument chromatogram getters pass for
            // their whole-range requests; m/z bounds are the chunk's own index span.
            MSIndexRect indexRect = new MSIndexRect(-1, -1, startMz, endMz);
            return msGrid.getMSGrid(indexRect);
        } else {
            return null;
        }
    }

    /**
     * Same result as readChunk(chunkInd); it reads the chunk file again on every call.
     */
    public MSImage getImageForChunk(int chunkInd) throws Exception {
        return readChunk(chunkInd);
    }

    /**
     * The grid covers the whole chunk, while chunkRect is the caller's rectangle shifted into
     * chunk-local indexes, so only that part of the file's intensities is read.
     */
    public MSImage readChunk(int chunkInd, MSIndexRect indexRect) throws IOException {
        MSIndexRect chunkRect = MS1DataService.getChunkLocalIndexRect(msGrid, chunkInd, indexRect);
        MSGrid grid = msGrid.getMSGrid(MS1DataService.getIndexRectForChunk(msGrid, chunkInd));
        MSImage image = grid.getMSImageInstance();
        image.readIntensities(chunkFiles[chunkInd], chunkRect);
        return image;
    }

    /**
     * The physical rectangle is converted to indexes on the full grid first, then handled as an
     * index request.
     */
    public MSImage readChunk(int chunkInd, MSRect rect) throws Exception {
        MSIndexRect indexRect = msGrid.getMSIndexRect(rect);
        return readChunk(chunkInd, indexRect);
    }

    /**
     * Builds a float image from chunkInd and then appends every chunk from chunkInd + 1 up to, but
     * not including, the parameter chunkCount. That parameter shadows the field of the same name.
     * The cached window it records is what moveCacheUp slides.
     */
    public MSImage getCacheChunks(int chunkInd, final int chunkCount) throws Exception {
        // Example: getCacheChunks(2, 5) reads chunks 2, 3 and 4 and records the window as 2..4;
        // getCacheChunks(3, 2) reads only chunk 3, and Math.max keeps the end at 3.
        startCachedChunk = chunkInd;
        endCachedChunk = Math.max(chunkInd, chunkCount - 1);
        MSGrid grid = msGrid.getMSGrid(MS1DataService.getIndexRectForChunk(msGrid, chunkInd));
        // The cache is always a float image, whatever image type the chunk files use, and later
        // chunks are appended to it in m/z order.
        cachedImage = new MSImageFloat(grid);
        cachedImage.readAllIntensities(chunkFiles[chunkInd]);
        for (int i = chunkInd + 1; i < chunkCount; i++) {
            MSImage image = readChunk(i);
            cachedImage.appendImage(image);
        }
        return cachedImage;
    }

    public void clearCachedImage() {
        cachedImage = null;
    }

    /**
     * Requires an earlier getCacheChunks call, because it works on cachedImage and the recorded
     * window; returns false without changes once the window already ends at the last chunk.
     */
    public boolean moveCacheUp() throws Exception {
        try {
            if (endCachedChunk >= chunkFiles.length - 1) {
                return false;
            } else {
                // Number of m/z rows owned by the oldest chunk, e.g. 1000 for chunk 0 with chunk
                // size 1000. Dropping them and then appending the next chunk keeps the window the
                // same number of chunks wide.
                int mzCount = getEndMzIndex(startCachedChunk) - getStartMzIndex(startCachedChunk);
                cachedImage.removeBottomMzs(mzCount);
                startCachedChunk++;
                endCachedChunk++;
                MSImage image = readChunk(endCachedChunk);
                cachedImage.appendImage(image);
                return true;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Overwrites the chunk's existing file in place; rebuildWithGlobalRtGridAndClean relies on
     * this to rewrite each chunk.
     */
    public void writeChunk(MSImage image, int chunkInd) throws IOException {
        image.writeChunk(chunkFiles[chunkInd]);
    }

    /**
     * Chunk i starts at m/z index i times the chunk size, e.g. chunk 2 of size 1000 starts at
     * 2000.
     */
    public int getStartMzIndex(int chunkInd) {
        return chunkInd * msGrid.getMzChunkSize();
    }

    /**
     * Every chunk but the last ends where the next begins; the last ends at the m/z count, so with
     * 2500 points and size 1000 chunk 2 spans 2000..2500 and is shorter.
     */
    public int getEndMzIndex(int chunkInd) {
        if (chunkInd < chunkCount - 1)
            return (chunkInd + 1) * msGrid.getMzChunkSize();
        else
            return msGrid.getMzCount();
    }

    public MSSpectrum getBpiChromatogram(MSRect msRect) throws Exception {
        MSIndexRect indexRect = msGrid.getMSIndexRect(msRect);
        return getBpiChromatogram(indexRect);
    }

    /**
     * A request covering the whole m/z range is served from the stored BPI chromatogram file when
     * it exists, cropped to the requested rectangle. Otherwise each chunk's BPI chromatogram is
     * merged into the first with addBpiSpectrum.
     */
    public MSSpectrum getBpiChromatogram(MSIndexRect indexRect) throws IOException {
        boolean isFullMzRange = msGrid.isFullMzRange(indexRect);
        File bpiFile = null;
        if (isFullMzRange) {
            bpiFile = new File(funcDir, BPI_CHROMATOGRAM_FILE_NAME);
            if (bpiFile.exists()) {
                return MSSpectrum.read(bpiFile, msGrid.getMSRect(indexRect));
            }
        }
        // The full-m/z-range test above runs on the caller's rectangle; clamping to the grid
        // happens only after that.
        indexRect = msGrid.campMSIndexRect(indexRect);
        ChunkRange chunkRange = calculateChunkRangeInd(indexRect.startMz, indexRect.endMz);
        // Rough size of the requested area in MiB at 4 bytes per cell: 2000 RT rows by 20000 m/z
        // points is 160,000,000 bytes, or 152 MiB after the two divisions, which logs the warning;
        // nothing is refused.
        long size = (indexRect.getRtCount() * (indexRect.getMzCount() * 4)) / 1024 / 1024;
        if (size > 100) {
            LOGGER.warn("Warning: asked image is huge: " + size + "M");
        }
        MSSpectrum bpi = null;
        for (MSImage image : readChunks(chunkRange.getStartChunk(), chunkRange.getEndChunk(), indexRect)) {
            if (bpi == null)
                bpi = image.getBpiChromatogram();
            else
                bpi.addBpiSpectrum(image.getBpiChromatogram());
        }
        bpi.reduceSize();
        // The file is written only when the clamped rectangle spans the whole grid and no file
        // exists yet, so a partial result never becomes the stored copy.
        boolean isFullRange = msGrid.isFullRange(indexRect);
        if (isFullRange && !bpiFile.exists())
            bpi.write(bpiFile);
        return bpi;
    }

    public MSSpectrum getBpiChromatogram() throws IOException {
        return getBpiChromatogram(new MSIndexRect(-1, -1, -1, -1));
    }

    public MSSpectrum getTicChromatogram(MSRect msRect) throws Exception {
        MSIndexRect indexRect = msGrid.getMSIndexRect(msRect);
        return getTicChromatogram(indexRect);
    }

    /**
     * Same flow as the BPI chromatogram, but chunk TIC chromatograms are merged with
     * addTicSpectrum and the cache file is TicChrommatogram.bin.
     */
    public MSSpectrum getTicChromatogram(MSIndexRect indexRect) throws Exception {
        boolean isFullMzRange = msGrid.isFullMzRange(indexRect);
        File ticFile = new File(funcDir, TIC_CHROMATOGRAM_FILE_NAME);
        if (isFullMzRange && ticFile.exists()) {
            return MSSpectrum.read(ticFile, msGrid.getMSRect(indexRect));
        }
        indexRect = msGrid.campMSIndexRect(indexRect);
        ChunkRange chunkRange = calculateChunkRangeInd(indexRect.startMz, indexRect.endMz);
        long size = (indexRect.getRtCount() * (indexRect.getMzCount() * 4)) / 1024 / 1024;
        if (size > 100) {
            LOGGER.warn("Warning: asked image is huge: " + size + "M");
        }
        MSSpectrum tic = null;
        for (MSImage image : readChunks(chunkRange.getStartChunk(), chunkRange.getEndChunk(), indexRect)) {
            if (tic == null) {
                tic = image.getTicChromatogram();
            } else {
                tic.addTicSpectrum(image.getTicChromatogram());
            }
        }
        tic.reduceSize();
        boolean isFullRange = msGrid.isFullRange(indexRect);
        if (isFullRange && !ticFile.exists()) {
            tic.write(ticFile);
        }
        return tic;
    }

    public MSSpectrum getTicChromatogram() throws Exception {
        return getTicChromatogram(new MSIndexRect(-1, -1, -1, -1));
    }

    /**
     * Builds one chromatogram over several isotope peaks of a given charge. Charge 0 or below
     * forces a single peak with step 0; otherwise the step is NEUTRON_MASS / charge in integer
     * division. One image is read with its upper m/z extended by step times peakCount, and peak k
     * uses the request shifted up by k steps. With charge 2 and 3 peaks, the shifts are 0, one
     * step and two steps.
     */
    public MSSpectrum getTicChromatogram(MSRect msRect, byte charge, int peakCount) throws Exception {
        peakCount = charge > 0 ? peakCount : 1;
        final int stepSize = charge > 0 ? MSConstants.NEUTRON_MASS / charge : 0;
        MSImage image = getMSImage(new MSRect(msRect.startRt, msRect.endRt, msRect.startMz, msRect.endMz + stepSize * peakCount));
        MSIndexRect[] indexRect = new MSIndexRect[peakCount];
        for (int k = 0; k < peakCount; k++) {
            // Index rectangles come from the loaded image's own grid, not the file's full grid, so
            // they index into that image.
            indexRect[k] = image.getGrid().getMSIndexRect(new MSRect(msRect.startRt, msRect.endRt, msRect.startMz + stepSize * k, msRect.endMz + stepSize * k));
        }
        return image.getTicChromatogram(indexRect);
    }

    public MSSpectrum getAvgChromatogram(MSRect msRect) throws Exception {
        MSIndexRect indexRect = msGrid.getMSIndexRect(msRect);
        return getAvgChromatogram(indexRect);
    }

    /**
     * Same flow as the TIC chromatogram, but each chunk supplies getAvgChromatogram, and the
     * results are still combined with addTicSpectrum.
     */
    public MSSpectrum getAvgChromatogram(MSIndexRect indexRect) throws Exception {
        boolean isFullMzRange = msGrid.isFullMzRange(indexRect);
        // Reads from and writes to a separate averaged chromatogram file, so the TIC
        // chromatogram file only ever holds TIC data.
        File avgFile = new File(funcDir, AVG_CHROMATOGRAM_FILE_NAME);
        if (isFullMzRange && avgFile.exists()) {
            return MSSpectrum.read(avgFile, msGrid.getMSRect(indexRect));
        }
        indexRect = msGrid.campMSIndexRect(indexRect);
        ChunkRange chunkRange = calculateChunkRangeInd(indexRect.startMz, indexRect.endMz);
        long size = (indexRect.getRtCount() * (indexRect.getMzCount() * 4)) / 1024 / 1024;
        if (size > 100) {
            LOGGER.warn("Warning: asked image is huge: " + size + "M");
        }
        MSSpectrum tic = null;
        for (MSImage image : readChunks(chunkRange.getStartChunk(), chunkRange.getEndChunk(), indexRect)) {
            if (tic == null) {
                tic = image.getAvgChromatogram();
            } else {
                tic.addTicSpectrum(image.getAvgChromatogram());
            }
        }
        tic.reduceSize();
        boolean isFullRange = msGrid.isFullRange(indexRect);
        if (isFullRange && !avgFile.exists()) {
            tic.write(avgFile);
        }
        return tic;
    }

    public MSSpectrum getAvgChromatogram() throws Exception {
        return getAvgChromatogram(new MSIndexRect(-1, -1, -1, -1));
    }

    /**
     * Each rectangle goes through the single-rectangle average path, so it may be read from the
     * stored file or computed from chunks; results are merged with addTicSpectrum, and an empty
     * array returns null.
     */
    public MSSpectrum getAvgChromatogram(MSIndexRect[] indexRect) throws Exception {
        MSSpectrum tic = null;
        int peakCount = indexRect.length;
        for (int i = 0; i < peakCount; i++) {
            MSSpectrum avg = getAvgChromatogram(indexRect[i]);
            if (tic == null) {
                tic = avg;
            } else {
                tic.addTicSpectrum(avg);
            }
        }
        return tic;
    }

    /**
     * Same isotope-peak pattern as the charged TIC chromatogram, ending in the image's average
     * chromatogram over the shifted rectangles.
     */
    public MSSpectrum getAvgChromatogram(MSRect msRect, byte charge, int peakCount) throws Exception {
        peakCount = charge > 0 ? peakCount : 1;
        final int stepSize = charge > 0 ? MSConstants.NEUTRON_MASS / charge : 0;
        MSImage image = getMSImage(new MSRect(msRect.startRt, msRect.endRt, msRect.startMz, msRect.endMz + stepSize * peakCount));
        MSIndexRect[] indexRect = new MSIndexRect[peakCount];
        for (int k = 0; k < peakCount; k++) {
            indexRect[k] = image.getGrid().getMSIndexRect(new MSRect(msRect.startRt, msRect.endRt, msRect.startMz + stepSize * k, msRect.endMz + stepSize * k));
        }
        return image.getAvgChromatogram(indexRect);
    }

    public MSSpectrum getBpiSpectrum(MSRect msRect) throws Exception {
        MSIndexRect indexRect = msGrid.getMSIndexRect(msRect);
        return getBpiSpectrum(indexRect);
    }

    /**
     * The stored spectrum is used when the request spans the full RT range, since a spectrum runs
     * along m/z. Chunk spectrums are joined end to end with appendSpectrum in chunk order, and no
     * reduceSize is applied, unlike the chromatograms.
     */
    public MSSpectrum getBpiSpectrum(MSIndexRect indexRect) throws Exception {
        boolean isFullRtRange = msGrid.isFullRtRange(indexRect);
        File bpiFile = new File(funcDir, BPI_SPECTRUM_FILE_NAME);
        if (isFullRtRange && bpiFile.exists()) {
            return MSSpectrum.read(bpiFile, msGrid.getMSRect(indexRect));
        }
        indexRect = msGrid.campMSIndexRect(indexRect);
        ChunkRange chunkRange = calculateChunkRangeInd(indexRect.startMz, indexRect.endMz);
        long size = (indexRect.getRtCount() * (indexRect.getMzCount() * 4)) / 1024 / 1024;
        if (size > 100) {
            LOGGER.warn("Warning: asked image is huge: " + size + "M");
        }
        MSSpectrum bpi = null;
        for (MSImage image : readChunks(chunkRange.getStartChunk(), chunkRange.getEndChunk(), indexRect)) {
            if (bpi == null)
                bpi = image.getBpiSpectrum();
            else
                bpi.appendSpectrum(image.getBpiSpectrum());
        }
        boolean isFullRange = msGrid.isFullRange(indexRect);
        if (isFullRange && !bpiFile.exists()) {
            bpi.write(bpiFile);
        }
        return bpi;
    }

    /**
     * Same isotope-peak pattern as the charged TIC chromatogram, ending in the image's BPI
     * chromatogram over the shifted rectangles.
     */
    public MSSpectrum getBpiChromatogram(MSRect msRect, byte charge, int peakCount) throws Exception {
        peakCount = charge > 0 ? peakCount : 1;
        final int stepSize = charge > 0 ? MSConstants.NEUTRON_MASS / charge : 0;
        MSImage image = getMSImage(new MSRect(msRect.startRt, msRect.endRt, msRect.startMz, msRect.endMz + stepSize * peakCount));
        MSIndexRect[] indexRect = new MSIndexRect[peakCount];
        for (int k = 0; k < peakCount; k++) {
            indexRect[k] = image.getGrid().getMSIndexRect(new MSRect(msRect.startRt, msRect.endRt, msRect.startMz + stepSize * k, msRect.endMz + stepSize * k));
        }
        return image.getBpiChromatogram(indexRect);
    }

    /**
     * Uses the no-argument MSIndexRect constructor, whereas the chromatogram getters pass -1 for
     * every bound.
     */
    public MSSpectrum getBpiSpectrum() throws Exception {
        return getBpiSpectrum(new MSIndexRect());
    }

    /**
     * Computed once from the whole-range BPI chromatogram; the first call can therefore write
     * BpiChrommatogram.bin as a side effect.
     */
    public float getMaxIntensity() throws IOException {
        if (Float.isNaN(maxIntensity)) {
            MSSpectrum bpi = getBpiChromatogram();
            maxIntensity = bpi.getMaxIntensity();
        }
        return maxIntensity;
    }

    public MSSpectrum getTicSpectrum(MSRect msRect) throws Exception {
        MSIndexRect indexRect = msGrid.getMSIndexRect(msRect);
        return getTicSpectrum(indexRect);
    }

    public MSSpectrum getTicSpectrum(MSIndexRect indexRect) throws Exception {
        boolean isFullRtRange = msGrid.isFullRtRange(indexRect);
        File ticFile = new File(funcDir, TIC_SPECTRUM_FILE_NAME);
        if (isFullRtRange && ticFile.exists()) {
            return MSSpectrum.read(ticFile, msGrid.getMSRect(indexRect));
        }
        indexRect = msGrid.campMSIndexRect(indexRect);
        ChunkRange chunkRange = calculateChunkRangeInd(indexRect.startMz, indexRect.endMz);
        long size = (indexRect.getRtCount() * (indexRect.getMzCount() * 4)) / 1024 / 1024;
        if (size > 100) {
            LOGGER.warn("Warning: asked image is huge: " + size + "M");
        }
        MSSpectrum tic = null;
        for (MSImage image : readChunks(chunkRange.getStartChunk(), chunkRange.getEndChunk(), indexRect)) {
            if (tic == null)
                tic = image.getTicSpectrum();
            else
                tic.appendSpectrum(image.getTicSpectrum());
        }
        boolean isFullRange = msGrid.isFullRange(indexRect);
        if (isFullRange && !ticFile.exists()) {
            tic.write(ticFile);
        }
        return tic;
    }

    public MSSpectrum getTicSpectrum() throws Exception {
        return getTicSpectrum(new MSIndexRect());
    }


    /**
     * Takes the two RT indexes closest to rt, reads an image spanning both (the end is given as
     * second index + 1), and interpolates the spectrum at rt from it.
     */
    public MSSpectrum getInerpolatedSpectrum(int rt, int startMzInd, int endMzInd, boolean isIndexes) {
        final int[] rtIndexs = msGrid.getClosestRtIndexes(rt);
        final MSImage image = getMSImage(new MSIndexRect(rtIndexs[0], rtIndexs[1] + 1, startMzInd, endMzInd));
        return image.getInterpolatedSpectrum(rt, -1, -1);
    }

    /**
     * Converts the m/z values to grid indexes first, then follows the same two-scan interpolation
     * as the index overload.
     */
    public MSSpectrum getInerpolatedSpectrum(int rt, int startMz, int endMz) throws Exception {
        int startMzInd = msGrid.getMzIndex(startMz);
        int endMzInd = msGrid.getMzIndex(endMz);
        final int[] rtIndexs = msGrid.getClosestRtIndexes(rt);
        final MSImage image = getMSImage(new MSIndexRect(rtIndexs[0], rtIndexs[1] + 1, startMzInd, endMzInd));
        return image.getInterpolatedSpectrum(rt, -1, -1);
    }


    /**
     * Resolves rt to the closest RT index and returns the spectrum of that single scan.
     */
    public MSSpectrum getClosestSpectrum(int rt, int startMzInd, int endMzInd) throws Exception {
        // The end index rtIndex + 1 makes the image one row tall, so its TIC spectrum is that
        // row's intensities across the m/z range.
        final int rtIndex = msGrid.getClosestRtIndex(rt);
        return getMSImage(new MSIndexRect(rtIndex, rtIndex + 1, startMzInd, endMzInd)).getTicSpectrum();
    }

    /**
     * The physical rectangle is mapped to indexes on the full grid before loading.
     */
    public MSImage getMSImage(MSRect msRect) {
        MSIndexRect indexRect = msGrid.getMSIndexRect(msRect);
        return getMSImage(indexRect);
    }

    /**
     * The first loaded chunk image becomes the result, and later chunks are appended to it in the
     * order readChunks yields them.
     */
    public MSImage getMSImage(MSIndexRect indexRect)  {
        indexRect = msGrid.campMSIndexRect(indexRect);
        ChunkRange chunkRange = calculateChunkRangeInd(indexRect.startMz, indexRect.endMz);
        long size = (indexRect.getRtCount() * (indexRect.getMzCount() * 4)) / 1024 / 1024;
        if (size > 100) {
            LOGGER.warn("Warning: asked image is huge: " + size + "M");
        }
        MSImage image = null;
        for (MSImage img : readChunks(chunkRange.getStartChunk(), chunkRange.getEndChunk(), indexRect)) {
            if (image == null)
                image = img;
            else
                image.appendImage(img);
        }
        return image;
    }


    public MSImage getScaledImage(MSRect msRect, int rtScale, int mzScale) throws Exception {
        MSIndexRect indexRect = msGrid.getMSIndexRect(msRect);
        return getScaledImage(indexRect, rtScale, mzScale);
    }

    /**
     * Each chunk is scaled by rtScale and mzScale before it is appended, so the merged image is
     * built only at the reduced resolution.
     */
    public MSImage getScaledImage(MSIndexRect indexRect, int rtScale, int mzScale) throws Exception {
        indexRect = msGrid.campMSIndexRect(indexRect);
        ChunkRange chunkRange = calculateChunkRangeInd(indexRect.startMz, indexRect.endMz);
        long size = (indexRect.getRtCount() * (indexRect.getMzCount() * 4)) / 1024 / 1024;
        if (size > 100) {
            LOGGER.warn("Warning: asked image is huge: " + size + "M");
        }
        MSImage image = null;
        for (MSImage img : readChunks(chunkRange.getStartChunk(), chunkRange.getEndChunk(), indexRect)) {
            if (image == null)
                image = img.getScaledImage(rtScale, mzScale);
            else
                image.appendImage(img.getScaledImage(rtScale, mzScale));
        }
        return image;
    }

    /**
     * Resamples every chunk onto rtGrid, optionally cleans it, and writes it back over its own
     * file, one chunk at a time. The new RT values are set on the grid data before the empty-grid
     * check, so an empty rtGrid throws after the grid has already been changed.
     */
    public void rebuildWithGlobalRtGridAndClean(int[] rtGrid, boolean cleanChemicalNoise) throws IOException {
        msGrid.getRts();
        msGrid.getGridData().setRts(rtGrid);
        if (rtGrid.length == 0) {
            throw new RuntimeException("RT grid size is 0.");
        }
        for (int j = 0; j < chunkCount; j++) {
            MSImage chunkImage = readChunk(j);
            chunkImage.setNewRtGrid(rtGrid);
            if (cleanChemicalNoise)
                chunkImage.cleanImageRecursively(false, null);
            writeChunk(chunkImage, j);
        }
        // The grid files in the parent of funcDir are deleted before metadata and grids are
        // written again, so the write-if-absent calls below always produce fresh RT and m/z grid
        // files.
        msGrid.deleteGridFiles(funcDir.getParentFile());
        msGrid.writeMetaData(funcDir.getParentFile());
        msGrid.writeRtGridIfAbsent(funcDir.getParentFile());
        msGrid.writeMzGridIfAbsent(funcDir.getParentFile());
    }

    /**
     * Builds a regular RT grid from the first RT, stepping by the median gap between consecutive
     * RTs and ending with the last RT. For RTs 0, 10, 20, 35 the gaps are 10, 10 and 15, the
     * median is 10, and the grid is 0, 10, 20, 30, 35.
     */
    private int[] getGloablRtGrid(int[] rts) throws IOException {
        int rtCount = rts.length;
        int rtMin = rts[0];
        int rtMax = rts[rts.length - 1];

        int[] rtDiff = getRtDiffs(rts);
        int rtGridSize = SimpleMath.median(rtDiff);

        IntArray rtGridArray = new IntArray(rtCount);
        for (int endRt = rtMin; endRt < rtMax; ) {
            rtGridArray.add(endRt);
            endRt += rtGridSize;
        }
        rtGridArray.add(rtMax);
        return rtGridArray.getArray();
    }

    /**
     * Returns the n - 1 gaps between consecutive RT values, e.g. 0, 10, 25 gives 10, 15.
     */
    private int[] getRtDiffs(int[] rts) {
        int count = rts.length;
        int[] rtDiffs = new int[count - 1];
        for (int i = 0; i < count - 1; i++) {
            rtDiffs[i] = rts[i + 1] - rts[i];
        }
        return rtDiffs;
    }

    /**
     * Chunk boundaries come from the grid metadata through MS1DataService, using m/z indexes.
     */
    public ChunkRange calculateChunkRangeInd(int startMzInd, int endMzInd) {
        return MS1DataService.calculateChunkRange(msGrid.getMetaData(), startMzInd, endMzInd);
    }

    /**
     * The first element of the index pair is the start and the second the end, both converted from
     * m/z values on the grid.
     */
    public ChunkRange calculateChunkRangeMz(int startMz, int endMz) throws Exception {
        int[] mzRange = msGrid.getMzRangeIndexes(startMz, endMz);
        return calculateChunkRangeInd(mzRange[0], mzRange[1]);
    }

    public int getChunkCount() {
        return chunkCount;
    }

    public MSGrid getMsGrid() {
        return msGrid;
    }

    public void setMsGrid(MSGrid msGrid) {
        this.msGrid = msGrid;
    }

    public int[] getRts() {
        return msGrid.getRts();
    }

    public int[] getMzs() {
        return msGrid.getMzs();
    }

    public int getRtCount() {
        return msGrid.getRtCount();
    }

    public int getMzCount() {
        return msGrid.getMzCount();
    }

    /**
     * Gap between the first two RT values only, so the grid needs at least two RT entries.
     */
    public int getRtGridSize() {
        return msGrid.getRts()[1] - msGrid.getRts()[0];
    }

    public MSImage getCachedImage() {
        return cachedImage;
    }

    private Iterable<MSImage> readChunks(int startIndex, int endIndex, MSIndexRect rect) {
        return dataLoader.loadChunks(startIndex, endIndex, rect);
    }

    public File[] getChunkFiles() {
        return chunkFiles;
    }

    public File getFuncDir() {
        return funcDir;
    }

    @Override
    public String toString() {
        return "MS1DataFile{" +
                "funcDir=" + funcDir.getAbsolutePath() +
                '}';
    }

    /**
     * The chunkFiles parameter shadows the field and must hold exactly one file per chunk. The
     * grid is written to the new directory, and then each file is read as raster data into an
     * image of the grid's type (int, float, otherwise short) and written there under the same file
     * name.
     */
    public void saveChunksToNewDir(File newFuncDir, File[] chunkFiles) throws IOException {
        int chunkCount = getChunkCount();
        if (chunkCount != chunkFiles.length) {
            throw new RuntimeException(funcDir.getCanonicalPath() + " Number of chunked files " + chunkFiles.length + " doesn't correspond to number of original chunks " + chunkCount);
        }
        MSImageType imageType = msGrid.getImageType();
        msGrid.write(newFuncDir);
        MSImage msImage;
        for (int i = 0; i < chunkCount; i++) {
            MSGrid chunkGrid = getMSGridForChunk(i);
            if (imageType == MSImageType.INT_IMAGE) {
                msImage = new MSImageInt(chunkGrid);
            } else if (imageType == MSImageType.FLOAT_IMAGE) {
                msImage = new MSImageFloat(chunkGrid);
            } else {
                msImage = new MSImageShort(chunkGrid);
            }
            msImage.readIntensitiesFromRaster(chunkFiles[i]);
            msImage.writeChunk(new File(newFuncDir, chunkFiles[i].getName()));
        }
    }

    /**
     * Builds the missing TIC/BPI chromatograms and TIC/BPI spectrums and writes them to the function directory.
     */
    public void prebuildAllSpectrums() throws IOException {
        // Covers the whole grid: the -1 rectangle is clamped first, so the chunk range and reads
        // below span every m/z index.
        MSIndexRect indexRect = new MSIndexRect(-1, -1, -1, -1);
        indexRect = msGrid.campMSIndexRect(indexRect);
        File ticChromatogramFile = new File(funcDir, TIC_CHROMATOGRAM_FILE_NAME);
        File bpiChromatogramFile = new File(funcDir, BPI_CHROMATOGRAM_FILE_NAME);
        File ticSpectrumFile = new File(funcDir, TIC_SPECTRUM_FILE_NAME);
        File bpiSpectrumFile = new File(funcDir, BPI_SPECTRUM_FILE_NAME);
        boolean ticChromatogramExists = ticChromatogramFile.exists();
        boolean bpiChromatogramExists = bpiChromatogramFile.exists();
        boolean ticSpectrumExists = ticSpectrumFile.exists();
        boolean bpiSpectrumExists = bpiSpectrumFile.exists();
        // Returns at once when all four files exist; otherwise only the missing results are
        // accumulated below.
        if (ticChromatogramExists && bpiChromatogramExists && ticSpectrumExists && bpiSpectrumExists) {
            return;
        }
        LOGGER.debug("Prebuilding all the missing spectrums.");
        if (!ticChromatogramExists) {
            LOGGER.debug("TIC chromatogram is missing. Building...");
        }
        if (!bpiChromatogramExists) {
            LOGGER.debug("BPI chromatogram is missing. Building...");
        }
        if (!ticSpectrumExists) {
            LOGGER.debug("TIC spectrum is missing. Building...");
        }
        if (!bpiSpectrumExists) {
            LOGGER.debug("BPI spectrum is missing. Building...");
        }
        ChunkRange chunkRange = calculateChunkRangeInd(indexRect.startMz, indexRect.endMz);
        long size = (indexRect.getRtCount() * (indexRect.getMzCount() * 4)) / 1024 / 1024;
        if (size > 100) {
            LOGGER.warn("Warning: asked image is huge: " + size + "M");
        }
        MSSpectrum ticChromatogram = null;
        MSSpectrum bpiChromatogram = null;
        MSSpectrum ticSpectrum = null;
        MSSpectrum bpiSpectrum = null;
        // Reads each chunk once and feeds every missing result from that same image, instead of a
        // separate pass per result; the end chunk is included in the loop.
        for (int chunkIndex = chunkRange.getStartChunk(); chunkIndex <= chunkRange.getEndChunk(); chunkIndex++) {
            LOGGER.debug("Reading chunk #" + chunkIndex);
            MSImage image = readChunk(chunkIndex, indexRect);

            if (!ticChromatogramExists) {
                if (ticChromatogram == null) {
                    ticChromatogram = image.getTicChromatogram();
                } else {
                    ticChromatogram.addTicSpectrum(image.getTicChromatogram());
                }
            }
            if (!bpiChromatogramExists) {
                if (bpiChromatogram == null) {
                    bpiChromatogram = image.getBpiChromatogram();
                } else {
                    bpiChromatogram.addBpiSpectrum(image.getBpiChromatogram());
                }
            }
            if (!ticSpectrumExists) {
                if (ticSpectrum == null) {
                    ticSpectrum = image.getTicSpectrum();
                } else {
                    ticSpectrum.appendSpectrum(image.getTicSpectrum());
                }
            }
            if (!bpiSpectrumExists) {
                if (bpiSpectrum == null) {
                    bpiSpectrum = image.getBpiSpectrum();
                } else {
                    bpiSpectrum.appendSpectrum(image.getBpiSpectrum());
                }
            }
        }
        // Chromatograms get reduceSize before writing while spectrums do not, matching what the
        // single getters store.
        if (!ticChromatogramExists) {
            ticChromatogram.reduceSize();
            ticChromatogram.write(ticChromatogramFile);
        }
        if (!bpiChromatogramExists) {
            bpiChromatogram.reduceSize();
            bpiChromatogram.write(bpiChromatogramFile);
        }
        if (!ticSpectrumExists) {
            ticSpectrum.write(ticSpectrumFile);
        }
        if (!bpiSpectrumExists) {
            bpiSpectrum.write(bpiSpectrumFile);
        }
    }

}
