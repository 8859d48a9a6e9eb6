/*
 * Stores isotope groups column by column: each of 22 named data columns holds one primitive list,
 * and a row is the set of values at the same position in every list plus the ID column. The
 * addRecord overloads append or insert one value into every column, and getIgRecord reads a row
 * back into an IsotopeGroupRecord. Column positions live in static fields shared by every
 * instance; setColumnIndexes fills them and each addRecord call relies on them. The lookup methods
 * share an m/z-sorted cache of row indexes, which initMzCache builds and getMzIndex
 * binary-searches, so that they scan only the rows inside an m/z window.
 */
package com.lanteno.msdata.model;

import com.lanteno.analysis.datacube.internal.impl.BasicDataTable;
import com.lanteno.analysis.datacube.internal.impl.IdentityBasicDataTable;
import com.lanteno.msdata.image.IsotopeGroup;

import java.util.Arrays;

import org.joda.primitives.list.impl.ArrayByteList;
import org.joda.primitives.list.impl.ArrayFloatList;
import org.joda.primitives.list.impl.ArrayIntList;
import org.joda.primitives.list.impl.ArrayLongList;

/**
 * Tolerances in the lookup methods are plain integers added to or compared with the stored m/z and
 * RT values, so callers must pass them in the same units as those columns.
 */
public class IsotopeGroupTable extends IdentityBasicDataTable {
    /**
     * These strings are the column names. setColumnIndexes, getIgRecord and
     * getIsotopeGroupByPeptide find columns by them, so renaming one changes which column is
     * found.
     */
    public static final String MONOISOTOPIC_MZ = "Monoisotopic m/z";
    public static final String CHARGE = "Charge";
    public static final String MASS = "Mass";
    public static final String RT_CENTROID = "Rt Centroid";
    public static final String RT_START = "Rt Start";
    public static final String RT_END = "Rt End";
    public static final String MZ_ERROR = "Mz Error";
    public static final String MZ_START = "Mz Start";
    public static final String MZ_END = "Mz End";
    public static final String INTENSITY = "Sum Intensity";
    public static final String PEAK_COUNT = "Peak Count";
    public static final String TOP_FEATURE_ID = "Top Feature Id";
    public static final String THEORETICAL_INDEX = "Theoretical Index";
    public static final String CORRELATION = "IG Correlation";
    public static final String HIGHEST_PEAK = "Highest Peak";
    public static final String RT_PEAK_SCORE = "rt Peak Score";
    public static final String MZ_PEAK_SCORE = "m/z Peak Score";
    public static final String PEPITDE_ID = "Peptide ID";
    public static final String PROTEIN_ID = "Protein ID";
    public static final String BEST_SCAN_INDEX = "Best Scan Index";
    public static final String BEST_SCAN_SCORE = "Best Scan Score";
    public static final String SCAN_NUMBER = "Scan Number";

    /**
     * These fields are static, so every call to setColumnIndexes on any instance overwrites the
     * positions that all instances use. They stay -1 until the first call, and tables that share
     * them must share one column layout.
     */
    public static int columnId = -1;
    public static int columnMonoisotopicMz = -1;
    public static int columnCharge = -1;
    public static int columnMass = -1;
    public static int columnRtCentroid = -1;
    public static int columnRtStart = -1;
    public static int columnRtEnd = -1;
    public static int columnMzError = -1;
    public static int columnMzStart = -1;
    public static int columnMzEnd = -1;
    public static int columnIntensity = -1;
    public static int columnPeakCount = -1;
    public static int columnTopFeature = -1;
    public static int columnTheoreticalIndex = -1;
    public static int columnIGCorrelationIndex = -1;
    public static int columnHighestPeak = -1;
    public static int columnRtPeakScore = -1;
    public static int columnMzPeakScore = -1;
    public static int columnPeptideId = -1;
    public static int columnProteinId = -1;
    public static int columnBestScanIndex = -1;
    public static int columnBestScore = -1;
    public static int columnScanNumber = -1;

    /**
     * Adds the data columns and resolves their positions only when the table holds at most one
     * column. Otherwise this constructor does neither.
     */
    public IsotopeGroupTable() {
        if (getColumnCount() <= 1) {
            addColumns();
            setColumnIndexes();
        }
    }

    /**
     * Takes over the columns of an existing table and resolves positions from their names. That
     * table must therefore use the same column names and list types as addColumns.
     */
    public IsotopeGroupTable(BasicDataTable dataTable) {
        setDataColumns(dataTable.getDataColumns());
        setColumnIndexes();
    }

    /**
     * Re-resolving the column positions here keeps the static index fields in step with this
     * table's columns.
     */
    @Override
    protected void init() {
        setColumnIndexes();
    }

    /**
     * Appends one row using the record's own ID. Each cast must match the list type that
     * addColumns gave that column, or a ClassCastException is thrown. Every column receives
     * exactly one value, which keeps all columns the same length.
     */
    public synchronized void addRecord(IsotopeGroupRecord record) {
        getIdColumnData().add(record.ID);
        ((ArrayIntList) getColumn(columnMonoisotopicMz).getData()).add(record.monoisotopicMz);
        ((ArrayByteList) getColumn(columnCharge).getData()).add(record.charge);
        ((ArrayFloatList) getColumn(columnMass).getData()).add(record.mass);
        ((ArrayIntList) getColumn(columnRtCentroid).getData()).add(record.rtCentroid);
        ((ArrayIntList) getColumn(columnRtStart).getData()).add(record.rtStart);
        ((ArrayIntList) getColumn(columnRtEnd).getData()).add(record.rtEnd);
        ((ArrayFloatList) getColumn(columnMzError).getData()).add(record.mzError);
        ((ArrayIntList) getColumn(columnMzStart).getData()).add(record.mzStart);
        ((ArrayIntList) getColumn(columnMzEnd).getData()).add(record.mzEnd);
        ((ArrayFloatList) getColumn(columnIntensity).getData()).add(record.intensity);
        ((ArrayByteList) getColumn(columnPeakCount).getData()).add(record.peakCount);
        ((ArrayIntList) getColumn(columnTopFeature).getData()).add(record.topFeature);
        ((ArrayByteList) getColumn(columnTheoreticalIndex).getData()).add(record.theoreticalIndex);
        ((ArrayByteList) getColumn(columnIGCorrelationIndex).getData()).add(record.correlation);
        ((ArrayByteList) getColumn(columnHighestPeak).getData()).add(record.highestPeak);
        ((ArrayByteList) getColumn(columnRtPeakScore).getData()).add(record.rtPeakScore);
        ((ArrayByteList) getColumn(columnMzPeakScore).getData()).add(record.mzPeakScore);
        ((ArrayLongList) getColumn(columnPeptideId).getData()).add(record.peptideId);
        ((ArrayLongList) getColumn(columnProteinId).getData()).add(record.proteinId);
        ((ArrayIntList) getColumn(columnBestScanIndex).getData()).add(record.bestScanIndex);
        ((ArrayByteList) getColumn(columnBestScore).getData()).add(record.bestScanScore);
        ((ArrayIntList) getColumn(columnScanNumber).getData()).add(record.scanNumber);
    }

    /**
     * Works like the previous overload but stores the given ID instead of record.ID.
     */
    public synchronized void addRecord(IsotopeGroupRecord record, long ID) {
        getIdColumnData().add(ID);
        ((ArrayIntList) getColumn(columnMonoisotopicMz).getData()).add(record.monoisotopicMz);
        ((ArrayByteList) getColumn(columnCharge).getData()).add(record.charge);
        ((ArrayFloatList) getColumn(columnMass).getData()).add(record.mass);
        ((ArrayIntList) getColumn(columnRtCentroid).getData()).add(record.rtCentroid);
        ((ArrayIntList) getColumn(columnRtStart).getData()).add(record.rtStart);
        ((ArrayIntList) getColumn(columnRtEnd).getData()).add(record.rtEnd);
        ((ArrayFloatList) getColumn(columnMzError).getData()).add(record.mzError);
        ((ArrayIntList) getColumn(columnMzStart).getData()).add(record.mzStart);
        ((ArrayIntList) getColumn(columnMzEnd).getData()).add(record.mzEnd);
        ((ArrayFloatList) getColumn(columnIntensity).getData()).add(record.intensity);
        ((ArrayByteList) getColumn(columnPeakCount).getData()).add(record.peakCount);
        ((ArrayIntList) getColumn(columnTopFeature).getData()).add(record.topFeature);
        ((ArrayByteList) getColumn(columnTheoreticalIndex).getData()).add(record.theoreticalIndex);
        ((ArrayByteList) getColumn(columnIGCorrelationIndex).getData()).add(record.correlation);
        ((ArrayByteList) getColumn(columnHighestPeak).getData()).add(record.highestPeak);
        ((ArrayByteList) getColumn(columnRtPeakScore).getData()).add(record.rtPeakScore);
        ((ArrayByteList) getColumn(columnMzPeakScore).getData()).add(record.mzPeakScore);
        ((ArrayLongList) getColumn(columnPeptideId).getData()).add(record.peptideId);
        ((ArrayLongList) getColumn(columnProteinId).getData()).add(record.proteinId);
        ((ArrayIntList) getColumn(columnBestScanIndex).getData()).add(record.bestScanIndex);
        ((ArrayByteList) getColumn(columnBestScore).getData()).add(record.bestScanScore);
        ((ArrayIntList) getColumn(columnScanNumber).getData()).add(record.scanNumber);
    }

    /**
     * Inserts at the given row position, shifting later rows down by one in every column; index
     * must lie between 0 and the row count. Because the row count changes, the next lookup
     * rebuilds the m/z cache.
     */
    public synchronized void addRecord(int index, IsotopeGroupRecord record, long ID) {
        getIdColumnData().add(index, ID);
        ((ArrayIntList) getColumn(columnMonoisotopicMz).getData()).add(index, record.monoisotopicMz);
        ((ArrayByteList) getColumn(columnCharge).getData()).add(index, record.charge);
        ((ArrayFloatList) getColumn(columnMass).getData()).add(index, record.mass);
        ((ArrayIntList) getColumn(columnRtCentroid).getData()).add(index, record.rtCentroid);
        ((ArrayIntList) getColumn(columnRtStart).getData()).add(index, record.rtStart);
        ((ArrayIntList) getColumn(columnRtEnd).getData()).add(index, record.rtEnd);
        ((ArrayFloatList) getColumn(columnMzError).getData()).add(index, record.mzError);
        ((ArrayIntList) getColumn(columnMzStart).getData()).add(index, record.mzStart);
        ((ArrayIntList) getColumn(columnMzEnd).getData()).add(index, record.mzEnd);
        ((ArrayFloatList) getColumn(columnIntensity).getData()).add(index, record.intensity);
        ((ArrayByteList) getColumn(columnPeakCount).getData()).add(index, record.peakCount);
        ((ArrayIntList) getColumn(columnTopFeature).getData()).add(index, record.topFeature);
        ((ArrayByteList) getColumn(columnTheoreticalIndex).getData()).add(index, record.theoreticalIndex);
        ((ArrayByteList) getColumn(columnIGCorrelationIndex).getData()).add(index, record.correlation);
        ((ArrayByteList) getColumn(columnHighestPeak).getData()).add(index, record.highestPeak);
        ((ArrayByteList) getColumn(columnRtPeakScore).getData()).add(index, record.rtPeakScore);
        ((ArrayByteList) getColumn(columnMzPeakScore).getData()).add(index, record.mzPeakScore);
        ((ArrayLongList) getColumn(columnPeptideId).getData()).add(index, record.peptideId);
        ((ArrayLongList) getColumn(columnProteinId).getData()).add(index, record.proteinId);
        ((ArrayIntList) getColumn(columnBestScanIndex).getData()).add(index, record.bestScanIndex);
        ((ArrayByteList) getColumn(columnBestScore).getData()).add(index, record.bestScanScore);
        ((ArrayIntList) getColumn(columnScanNumber).getData()).add(index, record.scanNumber);
    }

    /**
     * The inserted row takes a new ID, one above the largest ID in the table. On an empty table
     * that ID is 1.
     */
    public synchronized void addRecord(int index, IsotopeGroupRecord record) {
        // Example: with IDs 5, 9 and 3 in the table, the new row gets 10. getMaxID reads every
        // row, so this step takes time linear in the table size.
        getIdColumnData().add(index, getMaxID() + 1);
        ((ArrayIntList) getColumn(columnMonoisotopicMz).getData()).add(index, record.monoisotopicMz);
        ((ArrayByteList) getColumn(columnCharge).getData()).add(index, record.charge);
        ((ArrayFloatList) getColumn(columnMass).getData()).add(index, record.mass);
        ((ArrayIntList) getColumn(columnRtCentroid).getData()).add(index, record.rtCentroid);
        ((ArrayIntList) getColumn(columnRtStart).getData()).add(index, record.rtStart);
        ((ArrayIntList) getColumn(columnRtEnd).getData()).add(index, record.rtEnd);
        ((ArrayFloatList) getColumn(columnMzError).getData()).add(index, record.mzError);
        ((ArrayIntList) getColumn(columnMzStart).getData()).add(index, record.mzStart);
        ((ArrayIntList) getColumn(columnMzEnd).getData()).add(index, record.mzEnd);
        ((ArrayFloatList) getColumn(columnIntensity).getData()).add(index, record.intensity);
        ((ArrayByteList) getColumn(columnPeakCount).getData()).add(index, record.peakCount);
        ((ArrayIntList) getColumn(columnTopFeature).getData()).add(index, record.topFeature);
        ((ArrayByteList) getColumn(columnTheoreticalIndex).getData()).add(index, record.theoreticalIndex);
        ((ArrayByteList) getColumn(columnIGCorrelationIndex).getData()).add(index, record.correlation);
        ((ArrayByteList) getColumn(columnHighestPeak).getData()).add(index, record.highestPeak);
        ((ArrayByteList) getColumn(columnRtPeakScore).getData()).add(index, record.rtPeakScore);
        ((ArrayByteList) getColumn(columnMzPeakScore).getData()).add(index, record.mzPeakScore);
        ((ArrayLongList) getColumn(columnPeptideId).getData()).add(index, record.peptideId);
        ((ArrayLongList) getColumn(columnProteinId).getData()).add(index, record.proteinId);
        ((ArrayIntList) getColumn(columnBestScanIndex).getData()).add(index, record.bestScanIndex);
        ((ArrayByteList) getColumn(columnBestScore).getData()).add(index, record.bestScanScore);
        ((ArrayIntList) getColumn(columnScanNumber).getData()).add(index, record.scanNumber);
    }

    /**
     * Converts an isotope group into a new last row and returns its ID. When record is null it
     * adds nothing and returns -1.
     */
    public synchronized long addRecord(IsotopeGroup record) {
        if (record != null) {
            // The ID follows the last row's ID, not the largest one. With IDs 5, 9 and 3 in row
            // order this gives 4, where the index-based overload would give 10.
            long id = (getLastID() + 1);
            // Mass is narrowed to float, and peak count and highest-peak index to byte.
            // Correlation is multiplied by 100 and truncated to a byte, so 0.876 becomes 87. RT
            // and m/z bounds come from the mono rect, and the error column takes the maximum m/z
            // error. Peptide and protein IDs start at 0 and the scan number at -1.
            getIdColumnData().add(id);
            ((ArrayIntList) getColumn(columnMonoisotopicMz).getData()).add(record.getMonoIsotopicMz());
            ((ArrayByteList) getColumn(columnCharge).getData()).add(record.getCharge());
            ((ArrayFloatList) getColumn(columnMass).getData()).add((float) record.getMass());
            ((ArrayIntList) getColumn(columnRtCentroid).getData()).add(record.getRt());
            ((ArrayIntList) getColumn(columnRtStart).getData()).add(record.getMonoMsRect().getStartRt());
            ((ArrayIntList) getColumn(columnRtEnd).getData()).add(record.getMonoMsRect().getEndRt());
            ((ArrayFloatList) getColumn(columnMzError).getData()).add(record.getMaxMzError());
            ((ArrayIntList) getColumn(columnMzStart).getData()).add(record.getMonoMsRect().getStartMz());
            ((ArrayIntList) getColumn(columnMzEnd).getData()).add(record.getMonoMsRect().getEndMz());
            ((ArrayFloatList) getColumn(columnIntensity).getData()).add(record.getIntensity());
            ((ArrayByteList) getColumn(columnPeakCount).getData()).add((byte) record.getPeakCount());
            ((ArrayIntList) getColumn(columnTopFeature).getData()).add(record.getStartFeatureID());
            ((ArrayByteList) getColumn(columnTheoreticalIndex).getData()).add(record.getDistributionIndex());
            ((ArrayByteList) getColumn(columnIGCorrelationIndex).getData()).add((byte) (int) (record.getCorrelation() * 100));
            ((ArrayByteList) getColumn(columnHighestPeak).getData()).add((byte) record.getHighestPeakIndex());
            ((ArrayByteList) getColumn(columnRtPeakScore).getData()).add(record.getRtPeakScore());
            ((ArrayByteList) getColumn(columnMzPeakScore).getData()).add(record.getMzPeakScore());
            ((ArrayLongList) getColumn(columnPeptideId).getData()).add((long) 0);
            ((ArrayLongList) getColumn(columnProteinId).getData()).add((long) 0);
            ((ArrayIntList) getColumn(columnBestScanIndex).getData()).add(record.getScanIndex());
            ((ArrayByteList) getColumn(columnBestScore).getData()).add(record.getCompositeMs2Score());
            ((ArrayIntList) getColumn(columnScanNumber).getData()).add(-1);
            return id;
        } else return -1;
    }

    /**
     * Rebuilds a record from one row by looking each column up by name and converting the boxed
     * value through Number; the ID column value must be a Long. Fields that have no column (the
     * extra intensities, rtDiff, notAlignedRt, q-value and both strings) keep their defaults.
     */
    public IsotopeGroupRecord getIgRecord(int row) {
        IsotopeGroupRecord igRecord = new IsotopeGroupRecord();
        igRecord.setID((Long) getIdColumnData().get(row));
        igRecord.setMonoisotopicMz(((Number) getValueAt(row, MONOISOTOPIC_MZ)).intValue());
        igRecord.setCharge(((Number) getValueAt(row, CHARGE)).byteValue());
        igRecord.setMass(((Number) getValueAt(row, MASS)).floatValue());
        igRecord.setRtCentroid(((Number) getValueAt(row, RT_CENTROID)).intValue());
        igRecord.setRtStart(((Number) getValueAt(row, RT_START)).intValue());
        igRecord.setRtEnd(((Number) getValueAt(row, RT_END)).intValue());
        igRecord.setMzError(((Number) getValueAt(row, MZ_ERROR)).floatValue());
        igRecord.setMzStart(((Number) getValueAt(row, MZ_START)).intValue());
        igRecord.setMzEnd(((Number) getValueAt(row, MZ_END)).intValue());
        igRecord.setIntensity(((Number) getValueAt(row, INTENSITY)).floatValue());
        igRecord.setPeakCount(((Number) getValueAt(row, PEAK_COUNT)).byteValue());
        igRecord.setTopFeature(((Number) getValueAt(row, TOP_FEATURE_ID)).intValue());
        igRecord.setTheoreticalIndex(((Number) getValueAt(row, THEORETICAL_INDEX)).byteValue());
        igRecord.setCorrelation(((Number) getValueAt(row, CORRELATION)).byteValue());
        igRecord.setHighestPeak(((Number) getValueAt(row, HIGHEST_PEAK)).byteValue());
        igRecord.setRtPeakScore(((Number) getValueAt(row, RT_PEAK_SCORE)).byteValue());
        igRecord.setMzPeakScore(((Number) getValueAt(row, MZ_PEAK_SCORE)).byteValue());
        igRecord.setPeptideId(((Number) getValueAt(row, PEPITDE_ID)).longValue());
        igRecord.setProteinId(((Number) getValueAt(row, PROTEIN_ID)).longValue());
        igRecord.setBestScanIndex(((Number) getValueAt(row, BEST_SCAN_INDEX)).intValue());
        igRecord.setBestScanScore(((Number) getValueAt(row, BEST_SCAN_SCORE)).byteValue());
        igRecord.setScanNumber(((Number) getValueAt(row, SCAN_NUMBER)).intValue());
        return igRecord;
    }

    /**
     * Returns the ID in the last row, which is the largest ID only when rows were added in ID
     * order. An empty table gives 0, so the first group appended through addRecord(IsotopeGroup)
     * gets ID 1.
     */
    public long getLastID() {
        if (getRowCount() > 0) {
            return (Long) getIdColumnData().get(getRowCount() - 1);
        } else return 0;
    }

    /**
     * Starts at 0, so an empty table, or one holding only non-positive IDs, gives 0.
     */
    private long getMaxID() {
        long max = 0;
        for (int i = 0; i < getRowCount(); i++) {
            max = Math.max(max, (Long) getIdColumnData().get(i));
        }
        return max;
    }

    /**
     * Finds the row that best matches masterRecord after shifting its retention time by rtShift. A
     * match needs the same charge, an m/z within ±mzError and a close enough retention time, and
     * the smallest m/z error wins among matches. Returns that row index, or -1 when nothing
     * matches or the master's charge is 0.
     */
    public int getIsotopeGroup(final IsotopeGroupRecord masterRecord, int mzError, int rtShift, double rtStdv, boolean limitRtLength) {
        initMzCache();

        final int mz = masterRecord.getMonoisotopicMz();
        // The shift is added to the centroid, start and end alike, so the master's RT length does
        // not change.
        final int rt = masterRecord.getRtCentroid() + rtShift;
        final int rtStart = masterRecord.getRtStart() + rtShift;
        final int rtEnd = masterRecord.getRtEnd() + rtShift;
        final int rtLength = rtEnd - rtStart;
        final int mzStart = mz - mzError;
        final int mzEnd = mz + mzError;
        final int charge = masterRecord.getCharge();
        final int peakCount = masterRecord.getPeakCount();
        if (charge != 0) {
            float minCompositeError = Integer.MAX_VALUE;
            int bestRow = -1;
            // Walks the cache from the first m/z not below mzStart and stops once values pass
            // mzEnd. Example: mz 500000 with mzError 20 scans the values 499980 through 500020.
            for (int i = getMzIndex(mzStart); i < sortedMzs.length && sortedMzs[i] <= mzEnd; i++) {
                int row = sortedMzsInd[i];
                int rowCharge = ((Number) getValueAt(row, columnCharge)).intValue();
                if (charge == rowCharge) {
                    int localID = ((Number) getValueAt(row, columnId)).intValue();
                    int localRtStart = ((Number) getValueAt(row, columnRtStart)).intValue();
                    int localRtEnd = ((Number) getValueAt(row, columnRtEnd)).intValue();
                    int localRtLength = localRtEnd - localRtStart;
                    int localPeakCount = ((Number) getValueAt(row, columnPeakCount)).intValue();
                    int localMz = ((Number) getValueAt(row, columnMonoisotopicMz)).intValue();
                    int localMzStart = ((Number) getValueAt(row, columnMzStart)).intValue();
                    int localMzEnd = ((Number) getValueAt(row, columnMzEnd)).intValue();
                    int localRt = ((Number) getValueAt(row, columnRtCentroid)).intValue();
                    float actualMzError = Math.abs(localMz - mz);
                    int actualRtError = Math.abs(rt - localRt);
                    if (actualMzError <= mzError) {
                        boolean isRtMatch = false;
                        // Retention time matches when the centroid distance is below the longer of
                        // the two RT spans, or below four times rtStdv. Example: master span 40,
                        // row span 60 and distance 50 pass, because 50 < 60.
                        if ((actualRtError < Math.max(localRtLength, rtLength)) || (actualRtError < 4 * rtStdv)) {
                            isRtMatch = true;
                        }
                        if (isRtMatch) {
                            // The strict comparison keeps the first of equally close rows in
                            // ascending m/z order.
                            if (actualMzError < minCompositeError) {
                                minCompositeError = actualMzError;
                                bestRow = row;
                            }
                        }
                    }
                }
            }
            return bestRow;
        } else return -1;
    }

    /**
     * Convenience overload that takes the RT centroid, m/z and charge from localRecord.
     */
    public int getIsotopeGroup(IsotopeGroupRecord localRecord, int mzGridStep, double maxRtDelta) {
        int rt = localRecord.rtCentroid;
        int mz = localRecord.getMonoisotopicMz();
        int charge = localRecord.getCharge();
        return getIsotopeGroupIndex(rt, mz, charge, mzGridStep, maxRtDelta);
    }

    /**
     * Scans the cache over mz ± mzGridStep/2, using integer division. Returns the row with the
     * same charge, a centroid RT within maxRtDelta and the least m/z error, or -1.
     */
    public int getIsotopeGroupIndex(int rt, int mz, int charge, int mzGridStep, double maxRtDelta) {
        initMzCache();
        int minMz = mz - mzGridStep / 2;
        int maxMz = mz + mzGridStep / 2;

        int minError = Integer.MAX_VALUE;
        int bestRow = -1;

        int startMzInd = getMzIndex(minMz);
        // getMzIndex(maxMz) is used as an exclusive end, so cache entries equal to maxMz can be
        // left out; the strict error test below rejects them anyway.
        int endMzInd = Math.min(getMzIndex(maxMz), sortedMzs.length);

        for (int i = startMzInd; i < endMzInd; i++) {
            int row = sortedMzsInd[i];
            int rowCharge = ((Number) getValueAt(row, columnCharge)).intValue();
            int localRt = ((Number) getValueAt(row, columnRtCentroid)).intValue();
            int localRtEnd = ((Number) getValueAt(row, columnRtEnd)).intValue();
            int localMonoMz = ((Number) getValueAt(row, columnMonoisotopicMz)).intValue();
            int actualMzError = Math.abs(localMonoMz - mz);
            // Example: mz 1000 with mzGridStep 10 gives the window 995..1005, but only rows with
            // m/z 996 to 1004 pass the strict error test. An odd step such as 9 gives a half-width
            // of 4.
            if ((rowCharge == charge) && (Math.abs(localRt - rt) < maxRtDelta) && (actualMzError < mzGridStep / 2)) {
                if (actualMzError < minError) {
                    minError = actualMzError;
                    bestRow = row;
                }
            }
        }
        return bestRow;
    }

    /**
     * Returns the first row in ascending m/z order that lies within a ppm window of the record's
     * m/z and carries the same charge and the same positive peptide ID. That row is not
     * necessarily the closest. Returns -1 when the record's peptide ID is not positive or no row
     * matches.
     */
    public int getIsotopeGroupByPeptide(IsotopeGroupRecord localRecord, float ppmError) {
        initMzCache();
        long peptideId = localRecord.getPeptideId();
        if (peptideId > 0) {
            int mz = localRecord.getMonoisotopicMz();
            int rt = localRecord.getRtCentroid();
            int charge = localRecord.getCharge();
            // The tolerance is in m/z units and truncated toward zero: mz 50000000 at 10 ppm gives
            // 500.
            int muError = (int) (mz * ppmError / 1000000);
            int minMz = mz - muError;
            int maxMz = mz + muError;
            for (int i = getMzIndex(minMz); i < sortedMzs.length && sortedMzs[i] <= maxMz; i++) {
                int row = sortedMzsInd[i];
                int rowCharge = ((Number) getValueAt(row, CHARGE)).intValue();
                long rowPeptideId = ((Number) getValueAt(row, PEPITDE_ID)).longValue();
                if ((rowPeptideId > 0) && (rowCharge == charge) && (peptideId == rowPeptideId)) {
                    int rowMonoMz = ((Number) getValueAt(row, MONOISOTOPIC_MZ)).intValue();
                    int rowRt = ((Number) getValueAt(row, RT_CENTROID)).intValue();
                    // Prints a diagnostic only when the RT centroids differ by more than 200000;
                    // the row is returned either way.
                    if (Math.abs(rt - rowRt) > 200000) {
                        System.out.println("Matser Rt = " + rowRt / 100000.0f + " , IG Rt = " + rt / 100000.0f + ", Rt diff = " + (Math.abs(rt - rowRt) / 100000.0f));
                    }
                    return row;
                }
            }
        }
        return -1;
    }

    /**
     * Joins the three values with underscores: ID 7, intensity 1500 and m/z 500123 give
     * "7_1500.0_500123".
     */
    public static String composeUniqueID(int ID, float intensity, int monoMz) {
        return "" + ID + "_" + intensity + "_" + monoMz;
    }

    /**
     * Reports whether any row in the ppm m/z window has the same charge and a centroid RT strictly
     * within ±50000 of the record's; peptide IDs are not checked. The first hit is printed and
     * ends the scan.
     */
    public boolean containsIsotopeGroup(IsotopeGroupRecord record, float ppmError) {
        initMzCache();
        int rtError = 50000;
        int mz = record.getMonoisotopicMz();
        int charge = record.getCharge();
        int rt = record.getRtCentroid();
        int muError = (int) (mz * ppmError / 1000000);
        int minMz = mz - muError;
        int maxMz = mz + muError;
        // Example: mz 1000000 at 5 ppm gives a window of 999995 to 1000005.
        for (int startInd = getMzIndex(minMz); startInd < sortedMzs.length && sortedMzs[startInd] <= maxMz; startInd++) {
            final int row = sortedMzsInd[startInd];
            int rowMz = ((Number) getValueAt(row, columnMonoisotopicMz)).intValue();
            int rowCharge = ((Number) getValueAt(row, columnCharge)).intValue();
            int rowRt = ((Number) getValueAt(row, columnRtCentroid)).intValue();
            if (rowCharge == charge && rowRt > (rt - rtError) && rowRt < (rt + rtError)) {
                System.out.println("Found the same IG mz = " + mz + " / " + rowMz + ", charge = " + charge);
                return true;
            }
        }
        return false;
    }

    /**
     * These are parallel arrays: sortedMzsInd[i] is a row index and sortedMzs[i] is that row's
     * monoisotopic m/z, ascending in m/z. Both stay null until the first lookup.
     */
    int[] sortedMzsInd = null;
    int[] sortedMzs = null;

    /**
     * Rebuilds the cache only when none exists or its length differs from the row count, so it
     * reflects the m/z values as of the last rebuild.
     */
    private void initMzCache() {
        if (sortedMzsInd == null || sortedMzsInd.length != getRowCount()) {
            ArrayIntList columnArray = (ArrayIntList) getColumn(columnMonoisotopicMz).getData();
            // The loop below reads each returned entry as a row of the m/z column, and getMzIndex
            // binary-searches the result. sort() must therefore yield row indexes in ascending m/z
            // order.
            sortedMzsInd = columnArray.sort();
            sortedMzs = new int[sortedMzsInd.length];
            for (int i = 0; i < sortedMzsInd.length; i++) {
                sortedMzs[i] = columnArray.get(sortedMzsInd[i]);
            }
        }
    }

    /**
     * Returns the position of mz in the sorted cache, or the position where it would be inserted
     * when absent. It builds the cache only when none exists, so callers that need a current cache
     * call initMzCache first.
     */
    public int getMzIndex(int mz) {
        if (sortedMzs == null)
            initMzCache();
        int startInd = Arrays.binarySearch(sortedMzs, mz);
        if (startInd < 0) {
            // binarySearch returns -(insertion point) - 1 for a missing key: in {100, 200, 300} a
            // search for 250 gives -3, which becomes 2. A value above every entry gives the array
            // length, which ends the scan loops at once. When mz occurs more than once,
            // binarySearch may return any of the equal positions.
            startInd = -startInd - 1;
        }
        return startInd;
    }

    /**
     * The list type chosen for each column must match the cast used for it in the addRecord
     * overloads. Positions are looked up by name, so the order here only decides where each column
     * lands.
     */
    protected void addColumns() {
        addColumn(MONOISOTOPIC_MZ, new ArrayIntList());
        addColumn(CHARGE, new ArrayByteList());
        addColumn(MASS, new ArrayFloatList());
        addColumn(RT_CENTROID, new ArrayIntList());
        addColumn(RT_START, new ArrayIntList());
        addColumn(RT_END, new ArrayIntList());
        addColumn(MZ_ERROR, new ArrayFloatList());
        addColumn(MZ_START, new ArrayIntList());
        addColumn(MZ_END, new ArrayIntList());
        addColumn(INTENSITY, new ArrayFloatList());
        addColumn(PEAK_COUNT, new ArrayByteList());
        addColumn(TOP_FEATURE_ID, new ArrayIntList());
        addColumn(THEORETICAL_INDEX, new ArrayByteList());
        addColumn(CORRELATION, new ArrayByteList());
        addColumn(HIGHEST_PEAK, new ArrayByteList());
        addColumn(RT_PEAK_SCORE, new ArrayByteList());
        addColumn(MZ_PEAK_SCORE, new ArrayByteList());
        addColumn(PEPITDE_ID, new ArrayLongList());
        addColumn(PROTEIN_ID, new ArrayLongList());
        addColumn(BEST_SCAN_INDEX, new ArrayIntList());
        addColumn(BEST_SCAN_SCORE, new ArrayByteList());
        addColumn(SCAN_NUMBER, new ArrayIntList());
    }

    /**
     * Looks up each column by name, with the ID column under "ID_COLUMN". It must run after the
     * columns exist and before addRecord or the lookups read the index fields.
     */
    public void setColumnIndexes() {
        columnId = getColumnIndex("ID_COLUMN");
        columnMonoisotopicMz = getColumnIndex(MONOISOTOPIC_MZ);
        columnCharge = getColumnIndex(CHARGE);
        columnMass = getColumnIndex(MASS);
        columnRtCentroid = getColumnIndex(RT_CENTROID);
        columnRtStart = getColumnIndex(RT_START);
        columnRtEnd = getColumnIndex(RT_END);
        columnMzError = getColumnIndex(MZ_ERROR);
        columnMzStart = getColumnIndex(MZ_START);
        columnMzEnd = getColumnIndex(MZ_END);
        columnIntensity = getColumnIndex(INTENSITY);
        columnPeakCount = getColumnIndex(PEAK_COUNT);
        columnTopFeature = getColumnIndex(TOP_FEATURE_ID);
        columnTheoreticalIndex = getColumnIndex(THEORETICAL_INDEX);
        columnIGCorrelationIndex = getColumnIndex(CORRELATION);
        columnHighestPeak = getColumnIndex(HIGHEST_PEAK);
        columnRtPeakScore = getColumnIndex(RT_PEAK_SCORE);
        columnMzPeakScore = getColumnIndex(MZ_PEAK_SCORE);
        columnPeptideId = getColumnIndex(PEPITDE_ID);
        columnProteinId = getColumnIndex(PROTEIN_ID);
        columnBestScanIndex = getColumnIndex(BEST_SCAN_INDEX);
        columnBestScore = getColumnIndex(BEST_SCAN_SCORE);
        columnScanNumber = getColumnIndex(SCAN_NUMBER);
    }


    /**
     * Plain holder for one row. ID and the fields that match the 22 stored columns round-trip
     * through the table. intensityIntermediate, intensityHeavy, rtDiff, notAlignedRt,
     * peptideWithModifications, qValue and intensitiesAsString exist only in the object.
     */
    public static class IsotopeGroupRecord {
        /**
         * MASS_LIMIT and MONOMZ_LIMIT are relative tolerances of 5 per million of the value, used
         * by matches. RT_DEVIATION is an absolute retention-time tolerance in the same units as
         * rtCentroid.
         */
        public static final double MASS_LIMIT = 0.000005;
        public static final double MONOMZ_LIMIT = 0.000005;
        public static final double RT_DEVIATION = 7200;

        long ID;
        int monoisotopicMz;
        byte charge;
        float mass;
        int rtCentroid;
        int rtStart;
        int rtEnd;
        float mzError;
        int mzStart;
        int mzEnd;
        float intensity;
        float intensityIntermediate;
        float intensityHeavy;
        byte peakCount;
        int topFeature;
        byte theoreticalIndex;
        byte correlation;
        byte highestPeak;
        byte rtPeakScore;
        byte mzPeakScore;
        long peptideId;
        long proteinId;
        /**
         * These fields start at -1, which stands for no best scan and no scan number until one is
         * set.
         */
        int bestScanIndex = -1;
        byte bestScanScore;
        int scanNumber = -1;
        int rtDiff = 0;
        int notAlignedRt;
        String peptideWithModifications;
        float qValue;
        String intensitiesAsString;

        public long getID() {
            return ID;
        }

        public void setID(long ID) {
            this.ID = ID;
        }

        public int getMonoisotopicMz() {
            return monoisotopicMz;
        }

        public void setMonoisotopicMz(int monoisotopicMz) {
            this.monoisotopicMz = monoisotopicMz;
        }

        public byte getCharge() {
            return charge;
        }

        public void setCharge(byte charge) {
            this.charge = charge;
        }

        public float getMass() {
            return mass;
        }

        public void setMass(float mass) {
            this.mass = mass;
        }

        public int getRtCentroid() {
            return rtCentroid;
        }

        public void setRtCentroid(int rtCentroid) {
            this.rtCentroid = rtCentroid;
        }

        public int getRtStart() {
            return rtStart;
        }

        public void setRtStart(int rtStart) {
            this.rtStart = rtStart;
        }

        public int getRtEnd() {
            return rtEnd;
        }

        public void setRtEnd(int rtEnd) {
            this.rtEnd = rtEnd;
        }

        public float getMzError() {
            return mzError;
        }

        public void setMzError(float mzError) {
            this.mzError = mzError;
        }

        public int getMzStart() {
            return mzStart;
        }

        public void setMzStart(int mzStart) {
            this.mzStart = mzStart;
        }

        public int getMzEnd() {
            return mzEnd;
        }

        public void setMzEnd(int mzEnd) {
            this.mzEnd = mzEnd;
        }

        public float getIntensity() {
            return intensity;
        }

        public void setIntensity(float intensity) {
            this.intensity = intensity;
        }

        public byte getPeakCount() {
            return peakCount;
        }

        public void setPeakCount(byte peakCount) {
            this.peakCount = peakCount;
        }

        public int getTopFeature() {
            return topFeature;
        }

        public void setTopFeature(int topFeature) {
            this.topFeature = topFeature;
        }

        public byte getTheoreticalIndex() {
            return theoreticalIndex;
        }

        public void setTheoreticalIndex(byte theoreticalIndex) {
            this.theoreticalIndex = theoreticalIndex;
        }

        public byte getCorrelation() {
            return correlation;
        }

        public void setCorrelation(byte correlation) {
            this.correlation = correlation;
        }

        public byte getHighestPeak() {
            return highestPeak;
        }

        public void setHighestPeak(byte highestPeak) {
            this.highestPeak = highestPeak;
        }

        public byte getRtPeakScore() {
            return rtPeakScore;
        }

        public void setRtPeakScore(byte rtPeakScore) {
            this.rtPeakScore = rtPeakScore;
        }

        public byte getMzPeakScore() {
            return mzPeakScore;
        }

        public void setMzPeakScore(byte mzPeakScore) {
            this.mzPeakScore = mzPeakScore;
        }

        public long getPeptideId() {
            return peptideId;
        }

        public void setPeptideId(long peptideId) {
            this.peptideId = peptideId;
        }

        public long getProteinId() {
            return proteinId;
        }

        public void setProteinId(long proteinId) {
            this.proteinId = proteinId;
        }

        public int getBestScanIndex() {
            return bestScanIndex;
        }

        public void setBestScanIndex(int bestScanIndex) {
            this.bestScanIndex = bestScanIndex;
        }

        public byte getBestScanScore() {
            return bestScanScore;
        }

        public void setBestScanScore(byte bestScanScore) {
            this.bestScanScore = bestScanScore;
        }

        public int getScanNumber() {
            return scanNumber;
        }

        public void setScanNumber(int scanNumber) {
            this.scanNumber = scanNumber;
        }

        public int getRtDiff() {
            return rtDiff;
        }

        public void setRtDiff(int rtDiff) {
            this.rtDiff = rtDiff;
        }

        public float getIntensityIntermediate() {
            return intensityIntermediate;
        }

        public void setIntensityIntermediate(float intensityIntermediate) {
            this.intensityIntermediate = intensityIntermediate;
        }

        public float getIntensityHeavy() {
            return intensityHeavy;
        }

        public void setIntensityHeavy(float intensityHeavy) {
            this.intensityHeavy = intensityHeavy;
        }

        public int getNotAlignedRt() {
            return notAlignedRt;
        }

        public void setNotAlignedRt(int notAlignedRt) {
            this.notAlignedRt = notAlignedRt;
        }

        public String getPeptideWithModifications() {
            return peptideWithModifications;
        }

        public void setPeptideWithModifications(String peptideWithModifications) {
            this.peptideWithModifications = peptideWithModifications;
        }

        public float getqValue() {
            return qValue;
        }

        public void setqValue(float qValue) {
            this.qValue = qValue;
        }

        public String getIntensitiesAsString() {
            return intensitiesAsString;
        }

        public void setIntensitiesAsString(String intensitiesAsString) {
            this.intensitiesAsString = intensitiesAsString;
        }

        public IsotopeGroupRecord() {
        }

        /**
         * Copies from an isotope group, taking the bounds from getMsRect(0) and the error from
         * getAvgMzError; addRecord(IsotopeGroup) uses the mono rect and the maximum error instead.
         * Correlation is scaled by 100 and truncated to a byte. Peak scores and the peptide and
         * protein IDs stay 0, and scanNumber stays -1.
         */
        public IsotopeGroupRecord(IsotopeGroup isotopeGroup) {
            this.ID = isotopeGroup.getID();
            this.rtCentroid = isotopeGroup.getRt();
            this.mass = (float) isotopeGroup.getMass();
            this.rtStart = isotopeGroup.getMsRect(0).startRt;
            this.rtEnd = isotopeGroup.getMsRect(0).endRt;
            this.mzError = isotopeGroup.getAvgMzError();
            this.mzStart = isotopeGroup.getMsRect(0).startMz;
            this.mzEnd = isotopeGroup.getMsRect(0).endMz;
            this.intensity = isotopeGroup.getIntensity();
            this.peakCount = (byte) isotopeGroup.getPeakCount();
            this.monoisotopicMz = isotopeGroup.getMonoIsotopicMz();
            this.charge = isotopeGroup.getCharge();
            this.topFeature = isotopeGroup.getStartFeatureID();
            this.theoreticalIndex = isotopeGroup.getDistributionIndex();
            this.correlation = (byte) (int) (isotopeGroup.getCorrelation() * 100);
            this.highestPeak = (byte) isotopeGroup.getHighestPeakIndex();
            this.bestScanIndex = isotopeGroup.getScanIndex();
            this.bestScanScore = isotopeGroup.getCompositeMs2Score();
        }

        /**
         * Only the fields assigned below carry over. The peak scores, peptide and protein IDs,
         * scan number and the extra fields keep their defaults.
         */
        public IsotopeGroupRecord(IsotopeGroupRecord r) {
            this.ID = r.ID;
            this.rtCentroid = r.rtCentroid;
            this.mass = r.mass;
            this.rtStart = r.rtStart;
            this.rtEnd = r.rtEnd;
            this.mzError = r.mzError;
            this.mzStart = r.mzStart;
            this.mzEnd = r.mzEnd;
            this.intensity = r.intensity;
            this.peakCount = r.peakCount;
            this.monoisotopicMz = r.monoisotopicMz;
            this.charge = r.charge;
            this.topFeature = r.topFeature;
            this.theoreticalIndex = r.theoreticalIndex;
            this.correlation = r.correlation;
            this.highestPeak = r.highestPeak;
            this.bestScanIndex = r.bestScanIndex;
            this.bestScanScore = r.bestScanScore;
        }

        /**
         * Matches when the charge is equal and the mass, monoisotopic m/z and retention time each
         * lie within their tolerance, bounds included. Example: mass 2000 gives a limit of 0.01,
         * so 1999.99 to 2000.01 passes; mz 500000 allows ±2.5; RT must be within ±7200 of
         * rtCentroid.
         */
        public boolean matches(IsotopeGroup isotopeGroup) {
            if (this.charge != isotopeGroup.getCharge()) return false;
            double massIG = isotopeGroup.getMass();
            double monoIsotopicMZIG = isotopeGroup.getMonoIsotopicMz();
            int rtIG = isotopeGroup.getRt();
            double massLimit = MASS_LIMIT * this.mass;
            if ((massIG > this.mass + massLimit) || (massIG < this.mass - massLimit)) return false;
            double monoMZLimit = MONOMZ_LIMIT * this.monoisotopicMz;
            if ((monoIsotopicMZIG > this.monoisotopicMz + monoMZLimit) || (monoIsotopicMZIG < this.monoisotopicMz - monoMZLimit))
                return false;
            if ((rtIG > this.rtCentroid + RT_DEVIATION) || (rtIG < this.rtCentroid - RT_DEVIATION)) return false;
            return true;
        }

        /**
         * Equality uses only charge, mass, monoisotopic m/z, m/z start, end and error, and the RT
         * centroid. ID, RT bounds and intensity are ignored, so records with different IDs can be
         * equal. Float.compare treats NaN as equal to itself and tells -0.0 apart from 0.0.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            IsotopeGroupRecord that = (IsotopeGroupRecord) o;

            if (charge != that.charge) return false;
            if (Float.compare(that.mass, mass) != 0) return false;
            if (monoisotopicMz != that.monoisotopicMz) return false;
            if (mzEnd != that.mzEnd) return false;
            if (Float.compare(that.mzError, mzError) != 0) return false;
            if (mzStart != that.mzStart) return false;
            if (rtCentroid != that.rtCentroid) return false;

            return true;
        }

        /**
         * Hashes the same seven fields that equals compares, so equal records get equal hashes.
         * Both float zeros hash as 0, because -0.0f != +0.0f is false.
         */
        @Override
        public int hashCode() {
            int result = monoisotopicMz;
            result = 31 * result + (int) charge;
            result = 31 * result + (mass != +0.0f ? Float.floatToIntBits(mass) : 0);
            result = 31 * result + rtCentroid;
            result = 31 * result + (mzError != +0.0f ? Float.floatToIntBits(mzError) : 0);
            result = 31 * result + mzStart;
            result = 31 * result + mzEnd;
            return result;
        }
    }
}
