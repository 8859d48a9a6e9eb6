/*
 * Stores and reloads the per-scan data of one MS2 run kept in a directory. A header file holds
 * scan count, types, retention times, scan numbers, precursors and mz bounds; a scans file holds
 * the packed spectra; a processed file plus optional statistics and isotope-group files hold
 * values derived later. Constructors either load the header and processed data from disk or take
 * header arrays in memory, set methods fill lazily allocated per-scan arrays, and the write
 * methods persist them. A spectrum is found by summing the packed sizes of earlier scans, then
 * parent ions and derived values are attached. Range queries map rt and precursor-mz rectangles to
 * scan index ranges by binary search.
 */
package com.lanteno.msdata.image;

import com.lanteno.common.io.FileChannelHelper;
import com.lanteno.common.utils.Coercion;
import com.lanteno.common.utils.array.IntArray;
import com.lanteno.common.utils.columnset.persistence.TablePersistence;
import com.lanteno.msdata.model.IsotopeGroupTable;
import com.lanteno.msdata.utils.CentroidUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MS2DataFile
{
    /**
     * Every file name below is resolved against parentDir, so all files of one run share a single
     * directory.
     */
    public static final String MS2_PROCESSED_FILE_NAME = "ms2processed.bin";
    public static final String MS2_ISOTOPE_GROUPS_FILE_NAME = "ms2isotopeGroups.bin";
    public static final String MS2_SCANS_FILE_NAME = "ms2scans.bin";
    public static final String MS2_HEADER_FILE_NAME = "ms2header.bin";
    public static final String MS2_STATISTICS_FILE_NAME = "ms2statistics.bin";

    public static final String MS2_DDA_DIR_NAME = "MS2_DDA";
    public static final String SIM_DIR_NAME = "SIM";

    File parentDir;
    /**
     * Opened on the first scan read and reused by later reads; close() releases it and the next
     * read opens it again.
     */
    FileChannel readScanChannel;

    // ONLY the MSScans in a ms2file range should have the same datatype (centroid/profile) and imagetype (intensity/float)
    DataType dataType; // Datatype of scans: profile or centroid
    MSImageType imageType; // Imagetype of scans: int, float or short intensities

    /**
     * Set from the header, from the processed file, or from rts.length in the array constructor;
     * every init method sizes its per-scan arrays with it, so it must be set before any set method
     * runs.
     */
    int scanCount; // number of scans

    // Headers
    int[] compressedPacketCountMzs = null;
    /**
     * Per-scan packed sizes of the mz and intensity blocks in the scans file;
     * calculateOffsetForScan sums them to find where a scan starts, so both must match the written
     * data exactly.
     */
    int[] compressedPacketCountIntensities = null;
    int[] rts = null;
    int[] scans = null;
    int[] precursorMzs = null;
    int[] lowMzs = null;
    int[] highMzs = null;
    /**
     * When non-null the mzs are not stored per scan: the header flag is true, no mz packet counts
     * exist, and scans are rebuilt from the grid between lowMzs and highMzs.
     */
    MzGrid mzGrid = null;

    // variable-length dimension fields - left as a dimension in the data array for convenient usage
    int parentIonCount = 0;
    /**
     * Indexed [ion][scan], so one scan's parent ions are read as a column across the rows;
     * parentIonCount of 0 means scan reads fall back to the single precursor mz.
     */
    int[][] parentMzs = null;
    byte[][] charges = null;
    byte[][] percentages = null;

    // Data
    float[] precursorIntensities = null;
    float[] tics = null;
    int[] bpiMzs = null;
    int[] bpiIntensities = null;
    int[] startRt = null;
    int[] endRt = null;
    int[] startMz = null;
    int[] endMz = null;
    byte[] peakCounts = null;
    float[] isotopeDistributionCorr;
    float[] avgMassError;
    float[] maxMassError;
    float[] score;

    /**
     * sortedMzs holds indexes into precursorMzs in ascending precursor order and is built by
     * campMSRect; sortedParenMzs is a sorted copy of the values themselves, built by
     * getSortedIndexByPrecursor.
     */
    int[] sortedMzs = null;
    int[] sortedParenMzs = null;

    IsotopeGroupTable isotopeGroupTable;
    /**
     * Maps each "Best Scan Index" value of the isotope-group table to its row; rebuilt whenever a
     * table is set.
     */
    Map<Integer, Integer> scan2isotopeGroup;

    public MS2DataFile(File parentDir)
    {
        // Loads any existing processed data instead of discarding it.
        this(parentDir, false);
    }

    public MS2DataFile(File parentDir, boolean reprocessFlag)
    {
        this.parentDir = parentDir;

        dataType = dataType;
        try
        {
            // The header is read first so dataType, imageType, packet counts and rts are in place
            // for later scan reads; without a header file these stay unset.
            readMS2Header();

            File scanFile = new File(parentDir, MS2_PROCESSED_FILE_NAME);
            if (reprocessFlag)
            {
                if (scanFile.exists())
                {
                    // Deleting the processed file discards derived data; the derived arrays stay
                    // null until set methods refill them, and neither the isotope-group nor the
                    // statistics file is read on this path.
                    scanFile.delete();
                }
            }
            else
            {
                readProcessedFile();

            }
        }
        catch (IOException e)
        {
            // Read errors are only printed, so the object keeps whatever was loaded before the
            // failure.
            e.printStackTrace();
        }
    }

    public MS2DataFile(DataType dataType, MSImageType imageType, File parentDir, int[] rts, int[] scans,
                       int[] precursorMzs, int[] lowMzs, int[] highMzs, MzGrid mzGrid)
    {
        this.dataType = dataType;
        this.imageType = imageType;
        this.parentDir = parentDir;
        this.rts = rts;
        this.scans = scans;
        this.precursorMzs = precursorMzs;
        // The scan count comes from rts, so every other per-scan array passed in is expected to
        // have the same length; no file is read or written here.
        this.scanCount = rts.length;
        this.lowMzs = lowMzs;
        this.highMzs = highMzs;
        this.mzGrid = mzGrid;
    }

    public void readMS2Header() throws IOException
    {
        File headerFile = new File(parentDir, MS2_HEADER_FILE_NAME);
        if (headerFile.exists())
        {
            FileChannel inChannel = new FileInputStream(headerFile).getChannel();

            // Read the header
            scanCount = FileChannelHelper.readInt(inChannel);
            // The field order here must match writeMS2Header exactly, since the channel is read
            // sequentially with no markers.
            dataType = DataType.fromInt(FileChannelHelper.readInt(inChannel));
            imageType = MSImageType.fromInt(FileChannelHelper.readInt(inChannel));

            // Read scan mzs
            boolean isMZGrid = FileChannelHelper.readBoolean(inChannel);
            // Mz packet counts are only present in files without a grid; with a grid the grid
            // comes from its own file in the same directory.
            if (!isMZGrid)
            {
                compressedPacketCountMzs = FileChannelHelper.readIntArray(inChannel, scanCount);
            }
            else
            {
                FileChannel mzInChannel = new FileInputStream(new File(parentDir, "mzGrid.bin"))
                        .getChannel();
                mzGrid = new MzGrid();
                mzGrid.readMzGrid(mzInChannel);

            }

            // Each of these six arrays is read with scanCount entries, in the same order they are
            // written.
            compressedPacketCountIntensities = FileChannelHelper.readIntArray(inChannel, scanCount);
            rts = FileChannelHelper.readIntArray(inChannel, scanCount);
            scans = FileChannelHelper.readIntArray(inChannel, scanCount);
            precursorMzs = FileChannelHelper.readIntArray(inChannel, scanCount);
            lowMzs = FileChannelHelper.readIntArray(inChannel, scanCount);
            highMzs = FileChannelHelper.readIntArray(inChannel, scanCount);

            inChannel.close();
        }
    }

    public void writeMS2Header() throws IOException
    {
        boolean isMZGrid = mzGrid != null;
        File headerFile = new File(parentDir, MS2_HEADER_FILE_NAME);
        FileChannel outChannel = new FileOutputStream(headerFile).getChannel();

        // The count written comes from rts.length, not the scanCount field, so rts must be set
        // before writing.
        int scanCount = getScanCount();
        System.out.println("Wrote scan count = " + scanCount);
        FileChannelHelper.writeInt(outChannel, scanCount);
        FileChannelHelper.writeInt(outChannel, dataType.intValue());
        FileChannelHelper.writeInt(outChannel, imageType.intValue());

        // Write scan mzs
        FileChannelHelper.writeBoolean(outChannel, isMZGrid);
        // Exactly one of the two mz sources is written, and the boolean tells readMS2Header which
        // to expect.
        if (!isMZGrid)
        {
            FileChannelHelper.writeIntArray(outChannel, compressedPacketCountMzs);
        }
        else
        {
            FileChannel mzOutChannel = new FileOutputStream(new File(parentDir, "mzGrid.bin")).getChannel();
            mzGrid.writeMzGrid(mzOutChannel);
        }

        FileChannelHelper.writeIntArray(outChannel, compressedPacketCountIntensities);
        FileChannelHelper.writeIntArray(outChannel, rts);
        FileChannelHelper.writeIntArray(outChannel, scans);
        FileChannelHelper.writeIntArray(outChannel, precursorMzs);
        FileChannelHelper.writeIntArray(outChannel, lowMzs);
        FileChannelHelper.writeIntArray(outChannel, highMzs);

        // The header file is overwritten on each call, so all arrays written must be populated or
        // the stored layout will not read back.
        FileChannelHelper.writeEndOfFile(outChannel);

        outChannel.close();
    }

    /**
     * Both count arrays are allocated together because setCompressedPacketCounts checks only the
     * intensity array before writing both.
     */
    private void initCompressedCounts()
    {
        compressedPacketCountIntensities = new int[scanCount];
        compressedPacketCountMzs = new int[scanCount];
    }

    private void initBpi()
    {
        // Allocated as a pair because setBpi checks only bpiMzs and then writes both arrays.
        bpiMzs = new int[scanCount];
        bpiIntensities = new int[scanCount];
    }

    private void initTic()
    {
        tics = new float[scanCount];
    }

    private void initPrecursorIntensities()
    {
        precursorIntensities = new float[scanCount];
    }

    public void setIsotopeGroupTable(IsotopeGroupTable isotopeGroupTable)
    {
        this.isotopeGroupTable = isotopeGroupTable;

        int rowCount = isotopeGroupTable.getRowCount();

        // Sized to the row count to avoid rehashing while every row is added.
        scan2isotopeGroup = new HashMap<Integer, Integer>(rowCount);

        for (int i = 0; i < rowCount; i++)
        {
            // Keys come from the table's best-scan column, cast to Integer; when two rows share a
            // scan index the later row replaces the earlier one.
            scan2isotopeGroup.put((Integer) isotopeGroupTable.getValueAt(i, "Best Scan Index"),
                    i);
        }
    }

    private void initParentMzs(int parentIonCount)
    {
        this.parentIonCount = parentIonCount;

        // Rows are ions and columns are scans; scanCount must already be known, or each row is
        // sized wrongly.
        parentMzs = new int[parentIonCount][scanCount];
        charges = new byte[parentIonCount][scanCount];
        percentages = new byte[parentIonCount][scanCount];
    }

    private void initFeatureRect()
    {
        // All five arrays are created together because setFeatureRect only tests startRt before
        // writing all of them.
        startRt = new int[scanCount];
        endRt = new int[scanCount];
        startMz = new int[scanCount];
        endMz = new int[scanCount];
        peakCounts = new byte[scanCount];
    }

    private void initStatistics()
    {
        // setStatistics tests only maxMassError, so all four statistic arrays must be created here
        // at once.
        isotopeDistributionCorr = new float[scanCount];
        avgMassError = new float[scanCount];
        maxMassError = new float[scanCount];
        score = new float[scanCount];
    }


    // *************************************
    // getScan methods
    // *************************************
    public Ms2Scan getScanByNumber(int scanNumber) throws Exception
    {
        return getScanByNumber(scanNumber, false);
    }

    /**
     * The scans array must be sorted ascending for the binary search to work. The centroid flag is
     * passed on to getScanByIndex. The error message shows the negative search result, not the
     * scan number that was asked for.
     */
    public Ms2Scan getScanByNumber(int scanNumber, boolean centroid) throws Exception
    {
        int scan = Arrays.binarySearch(scans, scanNumber);
        if (scan >= 0)
        {
            // The found position is the index shared by every per-scan array, so it is handed
            // straight to the index-based read.
            return getScanByIndex(scan, centroid);
        }
        else
        {
            throw new Exception("No such scan " + scan);
        }
    }

    /**
     * Index here is the same index as is used by RT and scan data.
     */
    public int getPrecursor(int index)
    {
        return precursorMzs[index];
    }

    /**
     * Gathers one scan's column across the ion rows; with parentIonCount 0 this returns an empty
     * array, unlike the scan read, which falls back to the precursor.
     */
    public int[] getMzsByIndex(int index)
    {
        int[] pMzs = new int[parentIonCount];
        for (int i = 0; i < parentIonCount; i++)
        {
            pMzs[i] = parentMzs[i][index];
        }
        return pMzs;
    }

    /**
     * Same column gathering as getMzsByIndex, over the charge rows.
     */
    public byte[] getChrgesByIndex(int index)
    {
        byte[] pZs = new byte[parentIonCount];
        for (int i = 0; i < parentIonCount; i++)
        {
            pZs[i] = charges[i][index];
        }
        return pZs;
    }

    /**
     * Same column gathering, over the percentage rows.
     */
    public byte[] getPercentagesByIndex(int index)
    {
        byte[] ps = new byte[parentIonCount];
        for (int i = 0; i < parentIonCount; i++)
        {
            ps[i] = percentages[i][index];
        }
        return ps;
    }

    public int getRtByIndex(int index)
    {
        return rts[index];
    }

    public Ms2Scan getScanByIndex(int scan) throws IOException
    {
        return getScanByIndex(scan, false);
    }

    public Ms2Scan getScanByIndex(int scan, boolean centroid) throws IOException
    {
        // The offset is recomputed on every call by summing all earlier scans, so the cost grows
        // with the index.
        long offset = calculateOffsetForScan(scan);
        return getScanByIndexWithCustomOffset(scan, offset, centroid);
    }

    @Deprecated
    public Ms2Scan getScanByIndexWithCustomOffset(int scan, long offset)
            throws IOException
    {
        return getScanByIndexWithCustomOffset(scan, offset, false);
    }

    /**
     * Each call builds a new MSScan of the file's data and image type from the packed data at the
     * given offset, then decorates it with parent ions and any derived values.
     */
    private Ms2Scan getScanByIndexWithCustomOffset(int scan, long offset, boolean centroid)
            throws IOException
    {
        MSScan msScan;
        File ms2ScanFile = new File(parentDir, MS2_SCANS_FILE_NAME);
        // The channel is reused across reads and only reopened when it was never opened or was
        // closed by close().
        if (readScanChannel == null || !readScanChannel.isOpen())
        {
            readScanChannel = new FileInputStream(ms2ScanFile).getChannel();
        }

        // Positioning is absolute, so reads need no particular order and earlier reads leave no
        // state behind.
        readScanChannel.position(offset);

        msScan = new MSScan(dataType, imageType);

        if (mzGrid == null)
        {
            // Without a grid both the mz and intensity packets are read, using this scan's two
            // packet sizes.
            msScan.readMs2(readScanChannel, compressedPacketCountMzs[scan],
                    compressedPacketCountIntensities[scan]);
        }
        else
        {
            // With a grid only intensities are stored; the mzs are taken from the grid between
            // this scan's low and high mz.
            msScan.readMs2(readScanChannel, mzGrid, lowMzs[scan], highMzs[scan],
                    compressedPacketCountIntensities[scan]);
        }

        int[] pMzs;
        byte[] pZs;
        byte[] ps;
        // No parent ions were assigned, so the header precursor stands in as the single parent
        // with charge 0 and percentage 0.
        if (parentIonCount == 0)
        {
            pMzs = new int[]{precursorMzs[scan]};
            pZs = new byte[]{0};
            ps = new byte[]{0};
        }
        else
        {
            pMzs = new int[parentIonCount];
            pZs = new byte[parentIonCount];
            ps = new byte[parentIonCount];
            for (int i = 0; i < parentIonCount; i++)
            {
                pMzs[i] = parentMzs[i][scan];
                pZs[i] = charges[i][scan];
                ps[i] = percentages[i][scan];
            }
        }

        Ms2Scan ms2scan = new Ms2Scan(msScan, pMzs, pZs, ps, rts[scan], scans[scan]);

        // Each derived value is attached only when its array was loaded or set, so a scan from a
        // freshly reprocessed file carries none of them.
        if (precursorIntensities != null)
        {
            ms2scan.setPrecursorIntensity(precursorIntensities[scan]);
        }

        if (tics != null)
        {
            ms2scan.setTic(tics[scan]);
        }

        // bpiIntensities is read without its own null check because it is always allocated or
        // loaded together with bpiMzs.
        if (bpiMzs != null)
        {
            ms2scan.setBpi(bpiMzs[scan], bpiIntensities[scan]);
        }

        // Only profile files are converted; centroid files are returned as stored even when
        // centroid is requested.
        if (centroid && dataType == DataType.PROFILE)
        {
            //interpretation of profile scan as centroid
            MSSpectrum spectrum;

            // The intensities are turned into floats according to the image type; the last branch
            // covers short images and any other type.
            if (ms2scan.imageType == MSImageType.INT_IMAGE)
            {
                spectrum = CentroidUtils.getCentroidData(Coercion.doubleArray(ms2scan.mzs), Coercion.floatArray(
                        ms2scan.intensitiesInt), true);
            }
            else if (ms2scan.imageType == MSImageType.FLOAT_IMAGE)
            {
                spectrum = CentroidUtils.getCentroidData(Coercion.doubleArray(ms2scan.mzs), ms2scan.intensitiesFloat,
                        true);
            }
            else
            {
                spectrum = CentroidUtils.getCentroidData(Coercion.doubleArray(ms2scan.mzs), Coercion
                        .floatArray(ms2scan.intensitiesShort), true);
            }

            ms2scan.setMzs(spectrum.mzs);
            ms2scan.setIntensities(spectrum.getIntensities());

            // The data type of the whole file stays as stored, so every later read is still
            // constructed as profile data and centroided on request.
        }

        return ms2scan;
    }

    /**
     * Offsets are byte positions in the scans file: for packet sizes mz {10, 12} and intensity {8,
     * 9}, scan 2 starts at 10+8+12+9 = 39; with a grid the mz sizes are skipped, giving 17.
     */
    public long calculateOffsetForScan(int scan) throws FileNotFoundException
    {
        long offset = 0;
        for (int i = 0; i < scan; i++)
        {
            if (mzGrid == null)
            {
                offset += (long) compressedPacketCountMzs[i];
            }
            offset += (long) compressedPacketCountIntensities[i];
        }
        return offset;
    }

    // Index here is the same index as is used by RT and scan data.
    public int[] getScanIndexes(MSRect msRect)
    {
        // The rt window is clamped, but the precursor test uses the rect as given, so a negative
        // startMz still admits every precursor; bounds are inclusive.
        int[] rtRange = getRtIndexRange(msRect);

        IntArray indexes = new IntArray(10);
        for (int i = rtRange[0]; i < rtRange[1]; i++)
        {
            int parentMz = precursorMzs[i];
            if (parentMz >= msRect.startMz && parentMz <= msRect.endMz)
            {
                indexes.add(i);
            }
        }
        return indexes.getArray();
    }

    // Rt indexes are in retention-time order, mz indexes in sorted-precursor order
    public MSIndexRect getMSIndexRect(MSRect msRect)
    {
        // The two ranges use different index spaces: rt bounds index scans in stored order, mz
        // bounds index positions in precursor-sorted order.
        msRect = campMSRect(msRect);

        // Ensure that the rects are within the file bounds and sort the mzs order
        int[] rtRange = getRtIndexRange(msRect);
        int[] mzRange = getPrecursorSortedIndexRange(msRect);

        return new MSIndexRect(rtRange[0], rtRange[1], mzRange[0], mzRange[1]);
    }

    public int[] getRtIndexRange(MSRect msRect)
    {
        msRect = campMSRect(msRect);

        // Returned as [start, end) with end exclusive. For rts {100, 200, 300, 400} and rt 150 to
        // 350, getIndexByRt(150) is 1 so start is 0, and getIndexByRt(350) is 3 so end is 4,
        // widening the window by one scan each side.
        int startRt = 0;
        int endRt = scanCount;

        if (msRect.startRt == msRect.endRt)
        {
            startRt = getClosestRtIndex(msRect.startRt);
            endRt = startRt + 1;
        }
        else
        {
            // A bound is only narrowed when it lies strictly inside the file, which keeps start at
            // least 0 and end at most scanCount.
            if (msRect.startRt > rts[0])
            {
                startRt = getIndexByRt(msRect.startRt) - 1;
            }
            if (msRect.endRt < rts[scanCount - 1])
            {
                endRt = getIndexByRt(msRect.endRt) + 1;
            }
        }

        return new int[]{startRt, endRt};
    }

    public int[] getPrecursorSortedIndexRange(MSRect msRect)
    {
        msRect = campMSRect(msRect);

        int startMz = 0;
        int endMz = scanCount;

        // Equal bounds select the single closest precursor position, as in the rt case.
        if (msRect.startMz == msRect.endMz)
        {
            startMz = getClosestPrecursorIndex(msRect.startMz);
            endMz = startMz + 1;
        }
        else
        {
            if (msRect.startMz > precursorMzs[sortedMzs[0]])
            {
                startMz = getSortedIndexByPrecursor(msRect.startMz) - 1;
            }
            if (msRect.endMz < precursorMzs[sortedMzs[scanCount - 1]])
            {
                endMz = getSortedIndexByPrecursor(msRect.endMz) + 1;
            }
        }

        return new int[]{startMz, endMz};
    }

    public int getClosestPrecursorIndex(int mz)
    {
        // Values are compared through precursorMzs[sortedMzs[...]], so sortedMzs must already
        // exist from campMSRect; on a tie the lower position wins.
        int mzIndex = getSortedIndexByPrecursor(mz);

        if (mzIndex == 0)
        {
            return 0;
        }
        if (mz - precursorMzs[sortedMzs[mzIndex - 1]] > precursorMzs[sortedMzs[mzIndex]] -
                mz)
        {
            return mzIndex;
        }
        else
        {
            return mzIndex - 1;
        }
    }

    public int getClosestRtIndex(int rt)
    {
        // For rts {100, 200, 300} and rt 240, the insertion point is 2; 240-200=40 is not more
        // than 300-240=60, so index 1 is returned. An exact hit at k returns k, and ties go to the
        // lower index.
        int rtIndex = getIndexByRt(rt);

        if (rtIndex == 0)
        {
            return 0;
        }

        if (rt - rts[rtIndex - 1] > rts[rtIndex] - rt)
        {
            return rtIndex;
        }
        else
        {
            return rtIndex - 1;
        }
    }

    public int[] getClosestRtIndexes(int rt) throws Exception
    {
        // Returns the pair of indexes that bracket rt, or the same index twice on an exact match
        // or at the first scan.
        int rtIndex = getIndexByRt(rt);
        if (rts[rtIndex] == rt || rtIndex == 0)
        {
            return new int[]{rtIndex, rtIndex};
        }
        else
        {
            return new int[]{rtIndex - 1, rtIndex};
        }
    }

    public int getSortedIndexByPrecursor(int mz)
    {
        // The range test reads sortedMzs, so campMSRect must have run first; the returned position
        // refers to the sorted copy of the values, not to a scan index.
        if (mz >= precursorMzs[sortedMzs[0]] && mz <= precursorMzs[sortedMzs[scanCount - 1]])
        {
            // Hasn't been sorted yet
            if (sortedParenMzs == null)
            {
                sortedParenMzs = precursorMzs.clone();
                Arrays.sort(sortedParenMzs);
            }
            int startInd = Arrays.binarySearch(sortedParenMzs, mz);
            // if not found, binary search returns in index = -(Insertion Point) - 1.
            if (startInd < 0)
            {
                // Converts a miss into its insertion point, the first position whose value exceeds
                // mz.
                startInd = -startInd - 1;
            }

            return startInd;
        }
        else
        {
            throw new IllegalStateException(
                    "mz " + mz + " is outside of the range: [" + precursorMzs[0] + ", " + precursorMzs[sortedMzs[scanCount - 1]] + "]");
        }
    }

    public int getIndexByRt(int rt)
    {
        // rts must be sorted ascending; values outside the first and last rt throw instead of
        // returning an edge index.
        if (rt >= rts[0] && rt <= rts[scanCount - 1])
        {
            int startInd = Arrays.binarySearch(rts, rt);
            // if not found, binary search returns in index = -(Insertion Point) - 1.
            if (startInd < 0)
            {
                // A miss becomes its insertion point: for rts {100, 200, 300} and rt 150 the
                // search returns -2, giving 1.
                startInd = -startInd - 1;
            }

            return startInd;
        }
        else
        {
            throw new IllegalStateException(
                    "rt " + rt + " is outside of the range: [" + rts[0] + ", " + rts[scanCount - 1] + "]");
        }
    }

    // Replaces negative rts/mzs and upper bounds beyond the file with the file bounds
    public MSRect campMSRect(MSRect msRect)
    {
        // Built on first use and kept; every mz range and closest-precursor method depends on it,
        // so this call has to come first.
        if (sortedMzs == null)
        {
            sortedMzs = IntArray.sort(precursorMzs);
        }

        int startRt = msRect.startRt;
        // A negative start is an open bound and becomes the file's lowest value; the end is also
        // pulled back when it runs past the file.
        if (startRt < 0)
        {
            startRt = rts[0];
        }
        int endRt = msRect.endRt;
        if (endRt < 0 || endRt > rts[scanCount - 1])
        {
            endRt = rts[scanCount - 1];
        }
        int startMz = msRect.startMz;
        if (startMz < 0)
        {
            startMz = precursorMzs[sortedMzs[0]];
        }
        int endMz = msRect.endMz;
        if (endMz < 0 || endMz > precursorMzs[sortedMzs[scanCount - 1]])
        {
            endMz = precursorMzs[sortedMzs[scanCount - 1]];
        }
        return new MSRect(startRt, endRt, startMz, endMz);
    }

    public void close()
    {
        try
        {
            // Only the shared read channel is closed; the object remains usable and reopens it on
            // the next read.
            if (readScanChannel != null && readScanChannel.isOpen())
            {
                readScanChannel.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    // ***********
    // Set Methods
    // ***********
    public synchronized void setParentMass(int scan, int[] parentMz, byte[] charge, byte[] percent)
    {
        // The first call fixes parentIonCount from its array length; later calls store only that
        // many entries and need arrays at least that long.
        if (parentMzs == null || parentMzs.length == 0)
        {
            parentIonCount = parentMz.length;
            initParentMzs(parentIonCount);
        }
        for (int i = 0; i < parentIonCount; i++)
        {
            parentMzs[i][scan] = parentMz[i];
            charges[i][scan] = charge[i];
            percentages[i][scan] = percent[i];
        }
    }

    public synchronized void setBpi(int scan, int bpiMz, int bpiIntensity)
    {
        if (bpiMzs == null)
        {
            initBpi();
        }

        // Synchronized with the other setters so that lazy allocation happens once when several
        // threads fill scans concurrently.
        bpiMzs[scan] = bpiMz;
        bpiIntensities[scan] = bpiIntensity;
    }

    public synchronized void setFeatureRect(int scan, MSRect msRect, byte peakCount)
    {
        if (startRt == null)
        {
            initFeatureRect();
        }

        // The rect bounds and peak count are stored per scan, to be written as one flagged section
        // of the processed file.
        startRt[scan] = msRect.startRt;
        endRt[scan] = msRect.endRt;
        startMz[scan] = msRect.startMz;
        endMz[scan] = msRect.endMz;
        peakCounts[scan] = peakCount;
    }

    public synchronized void setTic(int scan, float tic)
    {
        if (tics == null)
        {
            initTic();
        }

        tics[scan] = tic;
    }

    public void setStatistics(int scan, float isotopeDistributionCorr, float avgMassError, float maxMassError,
                              float score)
    {
        // All four arrays are allocated on the first call, so unset scans read back as zero.
        if (this.maxMassError == null)
        {
            initStatistics();
        }

        this.isotopeDistributionCorr[scan] = isotopeDistributionCorr;
        this.avgMassError[scan] = avgMassError;
        this.maxMassError[scan] = maxMassError;
        this.score[scan] = score;
    }

    public synchronized void setStatistics(int scan, IsotopeGroup isotopeGroup)
    {
        if (maxMassError == null)
        {
            initStatistics();
        }

        // A null group still triggers allocation but leaves this scan's statistics at zero.
        if (isotopeGroup != null)
        {
            isotopeDistributionCorr[scan] = (float) isotopeGroup.getCorrelation();
            avgMassError[scan] = isotopeGroup.getAvgMzError();
            maxMassError[scan] = isotopeGroup.getMaxMzError();
            score[scan] = (float) isotopeGroup.getScore();
        }
    }

    public void setIsotopeGroup(IsotopeGroup isotopeGroup)
    {
        if (isotopeGroup != null)
        {
            // The group's ID is used directly as the scan index, so it must lie within 0 and
            // scanCount - 1.
            int scan = isotopeGroup.getID();
            // Each group contributes exactly one parent ion, so the first such call sets
            // parentIonCount to 1.
            setParentMass(scan, new int[]{isotopeGroup.getMonoIsotopicMz()}, new byte[]{isotopeGroup.getCharge()},
                    new byte[]{isotopeGroup.getCompositeMs2Score()});
            setPrecursorIntensity(scan, isotopeGroup.getParentMs2Intensity());
            setTic(scan, isotopeGroup.getMs2Tic());
            setBpi(scan, isotopeGroup.getMs2BpiMz(), (int) isotopeGroup.getMs2BpiIntensity());
            setStatistics(scan, isotopeGroup);
            // The feature rect comes from the group's first peak, and the peak count is narrowed
            // to a byte.
            setFeatureRect(scan, isotopeGroup.getPeak(0).msRect,
                    (byte) isotopeGroup.getPeakCount());
        }
    }

    // ************
    // Get Methods
    // ************
    public int[] getRts()
    {
        return rts;
    }

    public void setRts(int[] rts)
    {
        this.rts = rts;
    }

    public int[] getScans()
    {
        return scans;
    }

    public void setScans(int[] scans)
    {
        this.scans = scans;
    }

    public int[][] getParentMzs()
    {
        return parentMzs;
    }

    public void setParentMzs(int[][] parentMzs)
    {
        this.parentMzs = parentMzs;
    }

    public int[] getPrecursorMzs()
    {
        return precursorMzs;
    }

    public void setPrecursorMzs(int[] precursorMzs)
    {
        this.precursorMzs = precursorMzs;
    }

    public byte[][] getCharges()
    {
        return charges;
    }

    public void setCharges(byte[][] charges)
    {
        this.charges = charges;
    }

    public byte[][] getPercentages()
    {
        return percentages;
    }

    public void setPercentages(byte[][] percentages)
    {
        this.percentages = percentages;
    }

    public int getParentIonCount()
    {
        return parentIonCount;
    }

    public int getScanCount()
    {
        // Derived from rts rather than the scanCount field, so the two can differ after the
        // processed file rewrites scanCount.
        return rts.length;
    }

    public float[] getPrecursorIntensities()
    {
        return precursorIntensities;
    }

    public void setPrecursorIntensities(float[] precursorIntensities)
    {
        this.precursorIntensities = precursorIntensities;
    }

    public float getPrecursorIntensity(int index)
    {
        return precursorIntensities[index];
    }

    public void setPrecursorIntensity(int index, float intensity)
    {
        // Allocated on first use, so a file with no precursor intensities keeps the array null and
        // writes no such section.
        if (precursorIntensities == null)
        {
            initPrecursorIntensities();
        }

        precursorIntensities[index] = intensity;
    }

    public IsotopeGroupTable getIsotopeGroupTable()
    {
        return isotopeGroupTable;
    }

    // ****************
    // input / ouput
    // ****************
    public FileChannel writeProcessedFile() throws IOException
    {
        // Layout: ion count, scan count, three compressed arrays per ion, then four sections each
        // led by a boolean presence flag; readProcessedFile must consume them in this order.
        File outFile = new File(parentDir, MS2_PROCESSED_FILE_NAME);
        FileChannel outChannel = new FileOutputStream(outFile).getChannel();

        FileChannelHelper.writeInt(outChannel, parentIonCount);
        FileChannelHelper.writeInt(outChannel, scanCount);

        for (int i = 0; i < parentIonCount; i++)
        {
            FileChannelHelper.writeCompressedIntArray(outChannel, parentMzs[i]);
            FileChannelHelper.writeCompressedByteArray(outChannel, charges[i]);
            FileChannelHelper.writeCompressedByteArray(outChannel, percentages[i]);
        }

        // A false flag stands for an absent section, so nothing follows it and the reader leaves
        // the array null.
        if (precursorIntensities != null)
        {
            FileChannelHelper.writeBoolean(outChannel, true);
            FileChannelHelper.writeCompressedFloatArray(outChannel, precursorIntensities);
        }
        else
        {
            FileChannelHelper.writeBoolean(outChannel, false);
        }

        if (tics != null)
        {
            FileChannelHelper.writeBoolean(outChannel, true);
            FileChannelHelper.writeCompressedFloatArray(outChannel, tics);
        }
        else
        {
            FileChannelHelper.writeBoolean(outChannel, false);
        }

        if (bpiMzs != null)
        {
            FileChannelHelper.writeBoolean(outChannel, true);
            FileChannelHelper.writeCompressedIntArray(outChannel, bpiMzs);
            FileChannelHelper.writeCompressedIntArray(outChannel, bpiIntensities);
        }
        else
        {
            FileChannelHelper.writeBoolean(outChannel, false);
        }

        if (startRt != null)
        {
            FileChannelHelper.writeBoolean(outChannel, true);
            FileChannelHelper.writeCompressedIntArray(outChannel, startRt);
            FileChannelHelper.writeCompressedIntArray(outChannel, endRt);
            FileChannelHelper.writeCompressedIntArray(outChannel, startMz);
            FileChannelHelper.writeCompressedIntArray(outChannel, endMz);
            FileChannelHelper.writeCompressedByteArray(outChannel, peakCounts);
        }
        else
        {
            FileChannelHelper.writeBoolean(outChannel, false);
        }

        FileChannelHelper.writeEndOfFile(outChannel);

        // The companion files are written after the main file, each only when its data exists.
        writeIsotopeGroupsFile();
        writeStatisticsFile();

        // The returned channel is the one just written to the processed file.
        return outChannel;
    }

    public void writeIsotopeGroupsFile() throws IOException
    {
        // Nothing is written when no table was set, so an older file on disk is left in place.
        if (isotopeGroupTable != null)
        {
            File outFile = new File(parentDir, MS2_ISOTOPE_GROUPS_FILE_NAME);
            TablePersistence.writeToFile(isotopeGroupTable, outFile);
        }
    }

    public FileChannel writeStatisticsFile() throws IOException
    {
        // Statistics exist only after a setStatistics call; otherwise no file is written and null
        // is returned.
        if (maxMassError != null)
        {
            File outFile = new File(parentDir, MS2_STATISTICS_FILE_NAME);
            FileChannel outChannel = new FileOutputStream(outFile).getChannel();

            // The four arrays are written in the same order readStatisticsFile reads them back.
            FileChannelHelper.writeCompressedFloatArray(outChannel, isotopeDistributionCorr);
            FileChannelHelper.writeCompressedFloatArray(outChannel, avgMassError);
            FileChannelHelper.writeCompressedFloatArray(outChannel, maxMassError);
            FileChannelHelper.writeCompressedFloatArray(outChannel, score);

            FileChannelHelper.writeEndOfFile(outChannel);

            return outChannel;
        }
        else
        {
            return null;
        }
    }

    public void readStatisticsFile() throws IOException
    {
        File inFile = new File(parentDir, MS2_STATISTICS_FILE_NAME);
        if (inFile.exists())
        {
            FileChannel inChannel = new FileInputStream(inFile).getChannel();

            // A missing file leaves the statistic arrays as they were.
            isotopeDistributionCorr = FileChannelHelper.readCompressedFloatArray(inChannel);
            avgMassError = FileChannelHelper.readCompressedFloatArray(inChannel);
            maxMassError = FileChannelHelper.readCompressedFloatArray(inChannel);
            score = FileChannelHelper.readCompressedFloatArray(inChannel);
        }
    }

    public void readProcessedFile() throws IOException
    {
        File inFile = new File(parentDir, MS2_PROCESSED_FILE_NAME);

        if (inFile.exists())
        {
            FileChannel inChannel = new FileInputStream(inFile).getChannel();

            // The scan count from this file replaces the one read from the header.
            parentIonCount = FileChannelHelper.readInt(inChannel);
            scanCount = FileChannelHelper.readInt(inChannel);

            // Rows are left unsized here because each compressed array carries its own length.
            parentMzs = new int[parentIonCount][];
            charges = new byte[parentIonCount][];
            percentages = new byte[parentIonCount][];

            for (int i = 0; i < parentIonCount; i++)
            {
                parentMzs[i] = FileChannelHelper.readCompressedIntArray(inChannel);
                charges[i] = FileChannelHelper.readCompressedByteArray(inChannel);
                percentages[i] = FileChannelHelper.readCompressedByteArray(inChannel);
            }

            // Each flag read decides whether the next block belongs to this section, mirroring the
            // writer's order.
            boolean isPrecursorIntensities = FileChannelHelper.readBoolean(inChannel);
            if (isPrecursorIntensities)
            {
                precursorIntensities = FileChannelHelper.readCompressedFloatArray(inChannel);
            }

            boolean isTics = FileChannelHelper.readBoolean(inChannel);
            if (isTics)
            {
                tics = FileChannelHelper.readCompressedFloatArray(inChannel);
            }

            boolean isBpi = FileChannelHelper.readBoolean(inChannel);
            if (isBpi)
            {
                bpiMzs = FileChannelHelper.readCompressedIntArray(inChannel);
                bpiIntensities = FileChannelHelper.readCompressedIntArray(inChannel);
            }

            boolean isFeatureRect = FileChannelHelper.readBoolean(inChannel);
            if (isFeatureRect)
            {
                startRt = FileChannelHelper.readCompressedIntArray(inChannel);
                endRt = FileChannelHelper.readCompressedIntArray(inChannel);
                startMz = FileChannelHelper.readCompressedIntArray(inChannel);
                endMz = FileChannelHelper.readCompressedIntArray(inChannel);
                peakCounts = FileChannelHelper.readCompressedByteArray(inChannel);
            }
        }

        // The companion files are read even when the processed file is absent, each only if it
        // exists.
        readIsotopeGroupsFile();
        readStatisticsFile();
    }

    public void readIsotopeGroupsFile() throws IOException
    {
        File inFile = new File(parentDir, MS2_ISOTOPE_GROUPS_FILE_NAME);
        if (inFile.exists())
        {
            IsotopeGroupTable isotopeGroupTable = TablePersistence.readFromFile(inFile, IsotopeGroupTable.class);
            // Going through the setter rebuilds the scan-to-row map for the loaded table.
            setIsotopeGroupTable(isotopeGroupTable);
        }
    }


    // *******************
    // Custom Get Methods
    // *******************
    public void setCompressedPacketCountMzs(int[] compressedPacketCountMzs)
    {
        this.compressedPacketCountMzs = compressedPacketCountMzs;
    }

    public void setCompressedPacketCountIntensities(int[] compressedPacketCountIntensities)
    {
        this.compressedPacketCountIntensities = compressedPacketCountIntensities;
    }

    public void setCompressedPacketCounts(int scan, int compressedPacketCountMz,
                                          int compressedPacketCountIntensity)
    {
        // Allocation is keyed on the intensity array alone, since both arrays are created
        // together.
        if (compressedPacketCountIntensities == null)
        {
            initCompressedCounts();
        }

        compressedPacketCountIntensities[scan] = compressedPacketCountIntensity;
        compressedPacketCountMzs[scan] = compressedPacketCountMz;
    }

    public float[] getTics()
    {
        return tics;
    }

    public void setTics(float[] tics)
    {
        this.tics = tics;
    }

    public void setBpi(int[] bpiMzs, int[] bpiIntensities)
    {
        // Both arrays are replaced as a pair, which scan reads rely on when bpiMzs is non-null.
        this.bpiMzs = bpiMzs;
        this.bpiIntensities = bpiIntensities;
    }

    public int[] getBpiIntensities()
    {
        return bpiIntensities;
    }

    public DataType getDataType()
    {
        return dataType;
    }

    public void setDataType(DataType dataType)
    {
        this.dataType = dataType;
    }


    // *********
    // Statistics
    // *********
    public int[] getStatistics(boolean printFlag)
    {
        // Counts scans per charge of the first parent ion, so at least one ion row must exist; for
        // charges {2, 3, 2} the result is {0, 0, 2, 1}.
        int maxCharge = 0;
        int[] counts = new int[20];
        for (int i = 0; i < scanCount; i++)
        {
            int charge = charges[0][i];
            counts[charge]++;
            if (charge > maxCharge)
            {
                maxCharge = charge;
            }
        }

        int[] returnArray = new int[maxCharge + 1];
        // The result is trimmed to indexes 0 through the highest charge seen.
        System.arraycopy(counts, 0, returnArray, 0, maxCharge + 1);

        if (printFlag)
        {
            for (int i = 0; i < maxCharge + 1; i++)
            {
                System.out.println("Charge\t" + i + "\t" + counts[i]);
            }
        }
        return returnArray;
    }
}
