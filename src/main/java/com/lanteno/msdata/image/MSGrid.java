/*
 * MSGrid pairs the grid data (a retention-time array, optional scan numbers and an m/z grid) with
 * metadata that describes how the image values are stored. It converts between value rectangles
 * (MSRect) and half-open index rectangles (MSIndexRect), clamps requests to the grid bounds and
 * cuts sub-grids. It also writes and reads its parts as four binary files in one directory. The
 * lookups use binary search, so the rt, scan and m/z arrays are expected in ascending order. Scan
 * numbers are not read with the rest; the first call to getScanNumbers loads them lazily from
 * funcDir.
 */
package com.lanteno.msdata.image;

import com.amazonaws.services.kms.model.NotFoundException;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class MSGrid implements Serializable {

    private static final Logger LOG = Logger.getLogger(MSGrid.class);
    /**
     * Fixed names of the four files that write and readMSGrid place side by side in one directory.
     */
    public static final String MZ_GRID_FILE_NAME = "mzGrid.bin";
    public static final String RT_GRID_FILE_NAME = "rtGrid.bin";
    public static final String SCAN_NUMBERS_FILE_NAME = "scanNumbers.bin";
    public static final String META_DATA_FILE_NAME = "MetaData.bin";

    private MSGridData gridData;
    private MSGridMetaData metaData;

    /**
     * Only the File constructor sets this; getScanNumbers resolves the scan file against it. With
     * a null parent, new File(null, name) resolves the name against the working directory.
     */
    File funcDir;

    /**
     * Creates empty data and metadata for readMSGrid to fill, and keeps the directory for the lazy
     * scan-number load.
     */
    public MSGrid(File funcDir) {
        this.gridData = new MSGridData();
        this.metaData = new MSGridMetaData();
        this.funcDir = funcDir;
    }

    /**
     * Stores the given objects as they are, so the grid shares them with the caller; funcDir stays
     * null.
     */
    public MSGrid(MSGridMetaData metaData, MSGridData gridData) {
        this.gridData = gridData;
        this.metaData = metaData;
    }

    /**
     * MSGridData reads the rt and m/z files itself; the scan-number fields stay as that
     * constructor leaves them.
     */
    public MSGrid(MSGridMetaData metaData, File rtGridFile, File mzGridFile) throws IOException {
        this.metaData = metaData;
        gridData = new MSGridData(rtGridFile, mzGridFile);
    }

    /**
     * This constructor and the ones that follow build the metadata from the same options and
     * differ only in how the m/z axis is given: a ready MzGrid, params with a range, a step with a
     * range, or an explicit array.
     */
    public MSGrid(int[] rts, MzGrid mzGrid, int mzChunkSize, MSImageType imageType,
                  TransformationType transformationType, CompressionType compressionType, DataType dataType,
                  boolean isGlobalRtGrid) {
        this.metaData = new MSGridMetaData(mzChunkSize, imageType, transformationType, compressionType, dataType,
                isGlobalRtGrid);
        this.gridData = new MSGridData(rts, mzGrid);
    }

    public MSGrid(int[] rts, double[] params, int mzStart, int mzEnd, int mzChunkSize, MSImageType imageType,
                  TransformationType transformationType, CompressionType compressionType, DataType dataType,
                  boolean isGlobalRtGrid) {
        this.metaData = new MSGridMetaData(mzChunkSize, imageType, transformationType, compressionType, dataType,
                isGlobalRtGrid);
        this.gridData = new MSGridData(rts, params, mzStart, mzEnd);
    }

    public MSGrid(int[] rts, int step, int mzStart, int mzEnd, int mzChunkSize, MSImageType imageType,
                  TransformationType transformationType, CompressionType compressionType, DataType dataType,
                  boolean isGlobalRtGrid) {
        this.metaData = new MSGridMetaData(mzChunkSize, imageType, transformationType, compressionType, dataType,
                isGlobalRtGrid);
        this.gridData = new MSGridData(rts, step, mzStart, mzEnd);
    }

    public MSGrid(int[] rts, int[] mzs, int mzChunkSize, MSImageType imageType, TransformationType transformationType,
                  CompressionType compressionType, DataType dataType, boolean isGlobalRtGrid) {
        this.gridData = new MSGridData(rts, mzs);
        this.metaData = new MSGridMetaData(mzChunkSize, imageType, transformationType, compressionType, dataType,
                isGlobalRtGrid);
    }

    public MSGrid(MSGridMetaData metaData, File rtGridFile, File scanFile, File mzGridFile) throws IOException {
        this.metaData = metaData;
        gridData = new MSGridData(rtGridFile, scanFile, mzGridFile);
    }

    /**
     * Same as the earlier variants, but the scan numbers are supplied up front, so getScanNumbers
     * never needs to read them from disk.
     */
    public MSGrid(int[] rts, int[] scans, MzGrid mzGrid, int mzChunkSize, MSImageType imageType,
                  TransformationType transformationType, CompressionType compressionType, DataType dataType,
                  boolean isGlobalRtGrid) {
        this.metaData = new MSGridMetaData(mzChunkSize, imageType, transformationType, compressionType, dataType,
                isGlobalRtGrid);
        this.gridData = new MSGridData(rts, scans, mzGrid);
    }

    public MSGrid(int[] rts, int[] scans, double[] params, int mzStart, int mzEnd, int mzChunkSize,
                  MSImageType imageType, TransformationType transformationType, CompressionType compressionType,
                  DataType dataType, boolean isGlobalRtGrid) {
        this.metaData = new MSGridMetaData(mzChunkSize, imageType, transformationType, compressionType, dataType,
                isGlobalRtGrid);
        this.gridData = new MSGridData(rts, scans, params, mzStart, mzEnd);
    }

    public MSGrid(int[] rts, int[] scans, int step, int mzStart, int mzEnd, int mzChunkSize, MSImageType imageType,
                  TransformationType transformationType, CompressionType compressionType, DataType dataType,
                  boolean isGlobalRtGrid) {
        this.metaData = new MSGridMetaData(mzChunkSize, imageType, transformationType, compressionType, dataType,
                isGlobalRtGrid);
        this.gridData = new MSGridData(rts, scans, step, mzStart, mzEnd);
    }

    public MSGrid(int[] rts, int[] scans, int[] mzs, int mzChunkSize, MSImageType imageType,
                  TransformationType transformationType, CompressionType compressionType, DataType dataType,
                  boolean isGlobalRtGrid) {
        this.gridData = new MSGridData(rts, scans, mzs);
        this.metaData = new MSGridMetaData(mzChunkSize, imageType, transformationType, compressionType, dataType,
                isGlobalRtGrid);
    }

    public MSGridData getGridData() {
        return gridData;
    }

    public MSGridMetaData getMetaData() {
        return metaData;
    }

    /**
     * Takes the last element because rts is ascending; an empty array makes the index -1 and
     * throws ArrayIndexOutOfBoundsException.
     */
    public int getMaxRt() {
        return gridData.rts[getRtCount() - 1];
    }

    public int getMinRt() {
        return gridData.rts[0];
    }

    public int getMaxMz() {
        return gridData.getMzGrid().getMaxMz();
    }

    public int getMinMz() {
        return gridData.getMzGrid().getMinMz();
    }

    public int[] getRts() {
        return gridData.rts;
    }

    /**
     * Loads lazily on the first call. If the file is absent, or reading throws an IOException
     * (logged only at debug), scans stays null and null is returned. A later call then tries the
     * read again.
     */
    public int[] getScanNumbers() {
        if (gridData.scans == null) {
            try {
                final File readScanNumbersFile = new File(funcDir, SCAN_NUMBERS_FILE_NAME);
                readScanNumbers(readScanNumbersFile);
            } catch (IOException e) {
                LOG.debug(e.getMessage());
            }
        }
        return gridData.scans;
    }

    /**
     * Returns -1 when no scan numbers are available; the index is not range-checked.
     */
    public int getScanNumber(int index) {
        int[] scanNumbers = getScanNumbers();
        if (scanNumbers != null) {
            return scanNumbers[index];
        }
        return -1;
    }

    /**
     * The position of a scan in the ascending scan array is also its row in rts. For example, with
     * scans {10,12,15} and rts {100,200,300}, scan 12 is at index 1 and gives 200, while scan 11
     * makes binarySearch negative and throws.
     */
    public int getRtByScanNumber(int scanNumber) throws NotFoundException {
        int[] scanNumbers = getScanNumbers();
        if (scanNumbers != null) {
            int index = Arrays.binarySearch(scanNumbers, scanNumber);
            if (index >= 0) {
                return getRt(index);
            } else {
                throw new NotFoundException("There is no MS1 scan = " + scanNumber);
            }
        }
        throw new NotFoundException("Scan numbers are not saved for this file. Old translator was used.");
    }

    public int[] getMzs() {
        return gridData.getMzGrid().getMzs();
    }

    public int getRtCount() {
        return getRts().length;
    }

    public int getMzCount() {
        return getMzs().length;
    }

    public int getRt(int index) {
        return gridData.rts[index];
    }

    public int getMz(int index) {
        return gridData.getMzGrid().getMz(index);
    }

    public MSImageType getImageType() {
        return metaData.getImageType();
    }

    public int getMzChunkSize() {
        return metaData.getMzChunkSize();
    }

    public TransformationType getTransformationType() {
        return metaData.getTransformationType();
    }

    public CompressionType getCompressionType() {
        return metaData.getCompressionType();
    }

    public DataType getDataType() {
        return metaData.getDataType();
    }

    public boolean isGlobalRtGrid() {
        return metaData.isGlobalRtGrid();
    }

    /**
     * The index rect is half-open, so each end index is reduced by one to reach the last included
     * point. With rts {0,10,20,30} and startRt 1, endRt 3, the rt range is 10 to 20.
     */
    public MSRect getMSRect(MSIndexRect indexRect) {
        indexRect = campMSIndexRect(indexRect);
        return new MSRect(gridData.rts[indexRect.startRt], gridData.rts[indexRect.endRt - 1],
                gridData.mzGrid.mzs[indexRect.startMz], gridData.mzGrid.mzs[indexRect.endMz - 1]);
    }

    /**
     * Modification of the MSRect is required when the requested rectangle:
     * - is out of MSGrid rect and has intersections
     * - is out of MSGrid rect and has no intersections
     * - has intersections with MSGrid rect
     */
    public MSRect campMSRect(MSRect msRect) {
        // A rect marked whole-range takes the full bounds. Otherwise a side equal to -1 takes the
        // matching grid bound, and any other value is clamped into [min,max]. With rts from 100 to
        // 500, startRt 50 becomes 100 and endRt 900 becomes 500. A rect lying entirely past the
        // grid collapses onto the edge: 600..700 becomes 500..500.
        MSRect campedRect;

        if (msRect.isWholeRange()) {
            campedRect = new MSRect(gridData.rts[0], gridData.rts[getRtCount() - 1], gridData.mzGrid.mzs[0], gridData.mzGrid.mzs[getMzCount() - 1]);
        } else {
            final int startRt;
            if (msRect.startRt == -1) {
                startRt = gridData.rts[0];
            } else {
                startRt = Math.min(Math.max(gridData.rts[0], msRect.startRt), gridData.rts[getRtCount() - 1]);
            }

            final int endRt;
            if (msRect.endRt == -1) {
                endRt = gridData.rts[getRtCount() - 1];
            } else {
                endRt = Math.min(Math.max(gridData.rts[0], msRect.endRt), gridData.rts[getRtCount() - 1]);
            }

            final int startMz;
            if (msRect.startMz == -1) {
                startMz = gridData.mzGrid.mzs[0];
            } else {
                startMz = Math.min(Math.max(gridData.mzGrid.mzs[0], msRect.startMz), gridData.mzGrid.mzs[getMzCount() - 1]);
            }

            final int endMz;
            if (msRect.endMz == -1) {
                endMz = gridData.mzGrid.mzs[getMzCount() - 1];
            } else {
                endMz = Math.min(Math.max(gridData.mzGrid.mzs[0], msRect.endMz), gridData.mzGrid.mzs[getMzCount() - 1]);
            }
            campedRect = new MSRect(startRt, endRt, startMz, endMz);
        }
        return campedRect;
    }

    /**
     * Modification of the MSIndexRect is required when the requested rectangle:
     * - is out of MSGrid rect and has intersections
     * - is out of MSGrid rect and has no intersections
     * - has intersections with MSGrid rect
     */
    public static MSIndexRect campMSIndexRect(MSIndexRect indexRect, int mzCount, int rtCount) {
        // Ends are exclusive. A negative start becomes 0, and a negative or too-large end becomes
        // the count; the start is not limited from above. With rtCount 5, rt indexes (-1, 7)
        // become (0, 5).
        final int startRt = indexRect.startRt < 0 ? 0 : indexRect.startRt;
        final int endRt = indexRect.endRt < 0 || indexRect.endRt > rtCount ? rtCount : indexRect.endRt;
        final int startMz = indexRect.startMz < 0 ? 0 : indexRect.startMz;
        final int endMz = indexRect.endMz < 0 || indexRect.endMz > mzCount ? mzCount : indexRect.endMz;

        return new MSIndexRect(startRt, endRt, startMz, endMz);
    }

    /**
     * Clamps against this grid's current rt and m/z counts.
     */
    public MSIndexRect campMSIndexRect(MSIndexRect indexRect) {
        return campMSIndexRect(indexRect, getMzCount(), getRtCount());
    }

    /**
     * Copies the clamped rt and m/z slices into a new grid built from explicit arrays. The result
     * carries the same metadata options but has no scan numbers and no funcDir.
     */
    public MSGrid getMSGrid(MSIndexRect indexRect) {
        indexRect = campMSIndexRect(indexRect);
        return new MSGrid(getRts(indexRect.startRt, indexRect.endRt), getMzs(indexRect.startMz, indexRect.endMz),
                metaData.getMzChunkSize(), metaData.getImageType(), metaData.getTransformationType(),
                metaData.getCompressionType(), metaData.getDataType(), metaData.isGlobalRtGrid());
    }

    public MSGrid getMSGrid(MSRect msRect) {
        final MSIndexRect indexRect = getMSIndexRect(msRect);
        return getMSGrid(indexRect);
    }

    /**
     * Converts a value rect to a half-open index rect after clamping it to the grid. A side that
     * stays at the grid edge keeps index 0 or the full count without a lookup.
     */
    public MSIndexRect getMSIndexRect(MSRect msRect) {
        msRect = campMSRect(msRect);
        int startRt = 0;
        int endRt = getRtCount();
        int startMz = 0;
        int endMz = getMzCount();

        if (msRect.startRt > getMaxRt()) {
            throw new IllegalArgumentException("StartRt " + msRect.startRt + " is greater than max rt: "
                    + gridData.rts[getRtCount() - 1]);
        }
        if (msRect.endRt < getMinRt()) {
            throw new IllegalArgumentException("EndRt " + msRect.endRt + "  is less than min rt: " + gridData.rts[0]);
        }
        if (msRect.startMz > getMaxMz()) {
            throw new IllegalArgumentException("StartMz " + msRect.startMz + " is greater than max mz: "
                    + gridData.mzGrid.mzs[getMzCount() - 1]);
        }
        if (msRect.endMz < getMinMz()) {
            throw new IllegalArgumentException("EndMz " + msRect.endMz + " is less than min mz: "
                    + gridData.mzGrid.mzs[0]);
        }

        // A zero-width rt range picks the single nearest row. Otherwise getRtIndex rounds both
        // ends up to a grid point, and the end gets +1 to become exclusive. With rts {0,10,20,30},
        // startRt 5 and endRt 25 give indexes 1..4, which covers rts 10 to 30.
        if (msRect.startRt == msRect.endRt) {
            startRt = getClosestRtIndex(msRect.startRt);
            endRt = startRt + 1;
        } else {
            if (msRect.startRt > getMinRt()) {
                startRt = getRtIndex(msRect.startRt);
            }
            if (msRect.endRt < getMaxRt()) {
                endRt = getRtIndex(msRect.endRt) + 1;
            }
        }
        // The m/z axis follows the same rules through the MzGrid lookups.
        if (msRect.startMz == msRect.endMz) {
            startMz = getClosestMzIndex(msRect.startMz);
            endMz = startMz + 1;
        } else {
            if (msRect.startMz > getMinMz()) {
                startMz = getMzIndex(msRect.startMz);
            }
            if (msRect.endMz < getMaxMz()) {
                endMz = getMzIndex(msRect.endMz) + 1;
            }
        }
        // The final clamp keeps the end within the counts after the +1.
        return campMSIndexRect(new MSIndexRect(startRt, endRt, startMz, endMz));
    }

    /**
     * Copies the half-open range [startRt, endRt); an end before the start gives a negative size
     * and throws.
     */
    public synchronized int[] getRts(int startRt, int endRt) {
        final int newRtCount = endRt - startRt;
        final int[] rtArray = new int[newRtCount];
        System.arraycopy(gridData.rts, startRt, rtArray, 0, newRtCount);
        return rtArray;
    }

    /**
     * Both ends come from getRtIndex, so each is rounded up to a grid point, and the end is not
     * made exclusive as it is in index rects.
     */
    public int[] getRtRangeIndexes(int startRt, int endRt) {
        return new int[]{getRtIndex(startRt), getRtIndex(endRt)};
    }

    public int[] getMzRangeIndexes(int startMz, int endMz) {
        return gridData.mzGrid.getMzRangeIndexes(startMz, endMz);
    }

    public synchronized int[] getMzs(int startMz, int endMz) {
        return gridData.mzGrid.getMzs(startMz, endMz);
    }

    public int getClosestMzIndex(int mz) {
        return gridData.mzGrid.getClosestMzIndex(mz);
    }

    /**
     * getRtIndex returns the first index whose rt is at least the value; that point is compared
     * with the one before it, and a tie goes to the lower index. With rts {0,10,20}, rt 14 gives 1
     * (4 below against 6 above) and rt 16 gives 2.
     */
    public int getClosestRtIndex(int rt) {
        final int rtIndex = getRtIndex(rt);
        if (rtIndex == 0) {
            return 0;
        }
        if ((rt - gridData.rts[rtIndex - 1]) > (gridData.rts[rtIndex] - rt)) {
            return rtIndex;
        } else {
            return rtIndex - 1;
        }
    }

    /**
     * Returns the two grid indexes that bracket rt. Both are the same index when rt is exactly on
     * the grid or is at the first point; callers then take that row instead of interpolating.
     */
    public int[] getClosestRtIndexes(int rt) {
        // With rts {0,10,20}, rt 14 gives {1,2}, while rt 10 or rt 0 gives a pair with both
        // entries the same.
        final int rtIndex = getRtIndex(rt);
        if (gridData.rts[rtIndex] == rt || rtIndex == 0) {
            return new int[]{rtIndex, rtIndex};
        }

        return new int[]{(rtIndex - 1), rtIndex};
    }

    public int getMzIndex(int mz) {
        return gridData.mzGrid.getMzIndex(mz);
    }

    public float getMzIndexPrecise(int mz) {
        return gridData.mzGrid.getMzIndexPrecise(mz);
    }

    public int getMzPrecise(float mzIndex) {
        return gridData.mzGrid.getMzPrecise(mzIndex);
    }

    /**
     * Values outside the grid throw IllegalStateException, not IllegalArgumentException. For a
     * value between points, binarySearch returns -(insertion point)-1, which is turned into the
     * next higher index: rt 14 in {0,10,20} gives -3, and then 2.
     */
    public int getRtIndex(int rt) {
        if (rt < gridData.rts[0] || rt > gridData.rts[getRtCount() - 1]) {
            throw new IllegalStateException("rt " + rt + " is outside of the range: [" + gridData.rts[0] + ", "
                    + gridData.rts[getRtCount() - 1] + "]");
        }
        int startInd = Arrays.binarySearch(gridData.rts, rt);
        if (startInd < 0) {
            startInd = -startInd - 1;
        }
        return startInd;
    }

    /**
     * Only two forms count as full: all four sides -1, or exactly 0..count on both axes. A mix
     * such as startMz -1 with endMz equal to the count returns false here, although isFullMzRange
     * accepts it.
     */
    public boolean isFullRange(MSIndexRect indexRect) {
        if (indexRect.startMz == -1 && indexRect.endMz == -1 && indexRect.startRt == -1 && indexRect.endRt == -1) {
            return true;
        }
        if (indexRect.startMz == 0 && indexRect.endMz == getMzCount() && indexRect.startRt == 0 && indexRect.endRt == getRtCount()) {
            return true;
        }
        return false;
    }

    public boolean isFullMzRange(MSIndexRect indexRect) {
        // Each side may use either the -1 marker or its explicit bound on its own.
        if ((indexRect.startMz == -1 || indexRect.startMz == 0) && (indexRect.endMz == -1 || indexRect.endMz == getMzCount())) {
            return true;
        }
        return false;
    }

    public boolean isFullRtRange(MSIndexRect indexRect) {
        if ((indexRect.startRt == -1 || indexRect.startRt == 0) && (indexRect.endRt == -1 || indexRect.endRt == getRtCount())) {
            return true;
        }
        return false;
    }

    /**
     * Uses only the first two points, so the grid needs at least two rts, and the value matches
     * other steps only on an evenly spaced grid.
     */
    public int getRtGridStep() {
        return gridData.rts[1] - gridData.rts[0];
    }

    /**
     * Returns the step that ends at mzIndex; index 0 and negative indexes fall back to the first
     * step. With mzs {100,105,115}, index 2 gives 10 and index 0 gives 5.
     */
    public int getMzGridStep(int mzIndex) {
        if (mzIndex > 0) {
            return gridData.mzGrid.mzs[mzIndex] - gridData.mzGrid.mzs[mzIndex - 1];
        } else if (mzIndex == 0) {
            return gridData.mzGrid.mzs[1] - gridData.mzGrid.mzs[0];
        }
        return gridData.mzGrid.mzs[1] - gridData.mzGrid.mzs[0];
    }

    /**
     * The image class is chosen from the metadata image type, and each receives this grid for its
     * axes.
     */
    public MSImage getMSImageInstance() {
        final MSImageType imageType = getImageType();
        if (MSImageType.SHORT_IMAGE.equals(imageType)) {
            return new MSImageShort(this);
        } else if (MSImageType.INT_IMAGE.equals(imageType)) {
            return new MSImageInt(this);
        } else if (MSImageType.FLOAT_IMAGE.equals(imageType)) {
            return new MSImageFloat(this);
        }
        throw new RuntimeException("Unknown image type: " + imageType);
    }

    /**
     * Metadata and the m/z grid live in the parent of rawFileDir. The rt and scan files live there
     * too when the rt grid is global, and in rawFileDir itself otherwise. The results of delete
     * are ignored.
     */
    public void deleteGridFiles(File rawFileDir) {
        final File metaDataFile = new File(rawFileDir.getParent(), META_DATA_FILE_NAME);
        if (metaDataFile.exists()) {
            metaDataFile.delete();
        }

        final File mzGridFile = new File(rawFileDir.getParentFile(), MZ_GRID_FILE_NAME);
        if (mzGridFile.exists()) {
            mzGridFile.delete();
        }
        if (metaData.isGlobalRtGrid()) {
            final File rtGridFile = new File(rawFileDir.getParentFile(), RT_GRID_FILE_NAME);
            if (rtGridFile.exists()) {
                rtGridFile.delete();
            }
        } else {
            final File rtGridFile = new File(rawFileDir, RT_GRID_FILE_NAME);
            if (rtGridFile.exists()) {
                rtGridFile.delete();
            }
        }
        if (metaData.isGlobalRtGrid()) {
            final File scanGridFile = new File(rawFileDir.getParentFile(), SCAN_NUMBERS_FILE_NAME);
            if (scanGridFile.exists()) {
                scanGridFile.delete();
            }
        } else {
            final File scanGridFile = new File(rawFileDir, SCAN_NUMBERS_FILE_NAME);
            if (scanGridFile.exists()) {
                scanGridFile.delete();
            }
        }
    }

    /**
     * Writes metadata, rt grid, scan numbers and m/z grid in that order. Each step skips a file
     * that already exists, so an existing file is never overwritten and a partial set gets
     * completed.
     */
    public void write(File funcDir) throws IOException {
        writeMetaData(funcDir);
        writeRtGridIfAbsent(funcDir);
        writeScanNumbersIfAbsent(funcDir);
        writeMzGridIfAbsent(funcDir);
    }

    /**
     * An IOException while opening or writing is rethrown as a RuntimeException, and the stream is
     * closed quietly in either case.
     */
    public void writeMetaData(File funcDir) throws IOException {
        final File metaDataFile = new File(funcDir, META_DATA_FILE_NAME);
        if (!metaDataFile.exists()) {
            LOG.debug("Writing Metadata.bin. Raw file dir = " + funcDir.getAbsolutePath());
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(metaDataFile);
                final FileChannel channel = fos.getChannel();
                metaData.writeMetaData(channel);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                IOUtils.closeQuietly(fos);
            }
        } else {
            LOG.debug("Metadata.bin already exists at raw file dir = " + funcDir.getAbsolutePath());
        }
    }

    public void writeMzGridIfAbsent(File funcDir) throws IOException {
        final File mzGridFile = new File(funcDir, MZ_GRID_FILE_NAME);
        if (!mzGridFile.exists()) {
            LOG.debug("Writing MzGrid.bin. Raw file dir = " + funcDir.getAbsolutePath());
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(mzGridFile);
                final FileChannel channel = fos.getChannel();
                // Preconditions throws NullPointerException if the data or its m/z grid is
                // missing.
                Preconditions.checkNotNull(gridData);
                Preconditions.checkNotNull(gridData.mzGrid);
                gridData.mzGrid.writeMzGrid(channel);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                IOUtils.closeQuietly(fos);
            }
        } else {
            LOG.debug("MzGrid.bin already exists at raw file dir = " + funcDir.getAbsolutePath());
        }
    }

    public void writeRtGridIfAbsent(File funcDir) throws IOException {
        final File rtGridFile = new File(funcDir, RT_GRID_FILE_NAME);
        if (!rtGridFile.exists()) {
            LOG.debug("Writing RtGrid.bin func file dir = " + funcDir.getAbsolutePath());
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(rtGridFile);
                final FileChannel channel = fos.getChannel();
                gridData.writeRtGrid(channel);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                IOUtils.closeQuietly(fos);
            }
        } else {
            LOG.debug("RtGrid.bin already exists at path: " + rtGridFile.getAbsolutePath());
        }
    }

    public void writeScanNumbersIfAbsent(File funcDir) throws IOException {
        final File scanNumberFile = new File(funcDir, SCAN_NUMBERS_FILE_NAME);
        if (!scanNumberFile.exists()) {
            LOG.debug("Writing RtGrid.bin func file dir = " + funcDir.getAbsolutePath());
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(scanNumberFile);
                final FileChannel channel = fos.getChannel();
                gridData.writeScanNumbers(channel);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                IOUtils.closeQuietly(fos);
            }
        } else {
            LOG.debug("RtGrid.bin already exists at path: " + scanNumberFile.getAbsolutePath());
        }
    }

    /**
     * Fills the existing metadata and grid objects in place: metadata first, then rt, then m/z.
     * Scan numbers are not read here; getScanNumbers later loads them from the funcDir field, not
     * from this parameter.
     */
    public void readMSGrid(File funcDir) throws IOException {
        final File metaDataFile = new File(funcDir, META_DATA_FILE_NAME);
        try (FileInputStream fis = new FileInputStream(metaDataFile)) {
            metaData.readMetaData(fis.getChannel());
        }

        final File mzGridFile = new File(funcDir, MZ_GRID_FILE_NAME);
        final File rtGridFile = new File(funcDir, RT_GRID_FILE_NAME);
        readRtGrid(rtGridFile);
        readMzGrid(mzGridFile);
    }

    /**
     * Reads only the two grid files and leaves the metadata as it is.
     */
    public void readMSGridData(File mzGridFile, File rtGridFile) throws IOException {
        readRtGrid(rtGridFile);
        readMzGrid(mzGridFile);
    }

    private void readRtGrid(File rtGridFile) throws IOException {
        try (FileInputStream fis = new FileInputStream(rtGridFile)) {
            gridData.readRtGrid(fis.getChannel());
        }
    }

    /**
     * A missing file is skipped without error, which leaves scans null for getScanNumbers to
     * report.
     */
    private void readScanNumbers(File rtGridFile) throws IOException {
        if (rtGridFile.exists()) {
            try (FileInputStream fis = new FileInputStream(rtGridFile)) {
                gridData.readScanNumbers(fis.getChannel());
            }
        }
    }

    /**
     * Reads into the existing mzGrid object instead of replacing it, so gridData.mzGrid must
     * already be set.
     */
    private void readMzGrid(File mzGridFile) throws IOException {
        try (FileInputStream fis = new FileInputStream(mzGridFile)) {
            gridData.mzGrid.readMzGrid(fis.getChannel());
        }
    }
}
