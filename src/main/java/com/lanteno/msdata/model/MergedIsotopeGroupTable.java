/*
 * Stores merged isotope groups column by column in an identity table: one primitive list per
 * field, with each row holding one group's m/z, charge, mass, retention-time and m/z bounds,
 * scores, and peptide and protein IDs. The no-argument constructor builds the schema with
 * addColumns when the table has at most one column, then resolves each column's position into
 * static index fields with setColumnIndexes. The addRecord overloads and getIsotopeGroup read
 * those shared indexes, so that step must have run first. Rows come back out either as
 * MergedIsotopeGroupRecord objects looked up by column name, or as an IsotopeGroup whose peaks are
 * rebuilt from the stored bounds and charge.
 */
package com.lanteno.msdata.model;

import com.lanteno.analysis.datacube.internal.DataColumn;
import com.lanteno.analysis.datacube.internal.impl.IdentityBasicDataTable;
import com.lanteno.common.constant.MSConstants;
import com.lanteno.msdata.image.IsotopeGroup;
import com.lanteno.msdata.image.MSPeak;
import com.lanteno.msdata.image.MSRect;

import java.util.ArrayList;

import org.joda.primitives.list.impl.ArrayByteList;
import org.joda.primitives.list.impl.ArrayFloatList;
import org.joda.primitives.list.impl.ArrayIntList;
import org.joda.primitives.list.impl.ArrayLongList;

/**
 * Each column holds a typed primitive list, and a row is the same index in all of them, so every
 * write must touch each column exactly once to keep the lists the same length.
 */
public class MergedIsotopeGroupTable extends IdentityBasicDataTable {

    /**
     * table schema
     */
    public final static String MONOISOTOPIC_MZ = "Monoisotopic m/z";
    public final static String CHARGE = "Charge";
    public final static String MASS = "Mass";
    public final static String RT_CENTROID = "Rt Centroid";
    public final static String RT_START = "Rt Start";
    public final static String RT_END = "Rt End";
    public final static String MZ_ERROR = "Mz Error";
    public final static String MZ_START = "Mz Start";
    public final static String MZ_END = "Mz End";
    public final static String PEAK_COUNT = "Peak Count";
    public final static String RT_PEAK_SCORE = "rt Peak Score";
    public final static String MZ_PEAK_SCORE = "m/z Peak Score";
    /**
     * The stored value of each constant is what columns are created under and looked up by, so
     * renaming one changes the schema and every name-based read together; PEPITDE_ID keeps its
     * spelling as the constant's name.
     */
    public final static String PEPITDE_ID = "Peptide ID";
    public final static String PROTEIN_ID = "Protein ID";

    /**
     * columns' indexes
     */
    public static int columnId = -1;
    /**
     * The index fields are static, so all instances share one set: a call to setColumnIndexes from
     * any instance overwrites them, and they stay -1 until one runs.
     */
    public static int columnMonoisotopicMz = -1;
    public static int columnCharge = -1;
    public static int columnMass = -1;
    public static int columnRtCentroid = -1;
    public static int columnRtStart = -1;
    public static int columnRtEnd = -1;
    public static int columnMzError = -1;
    public static int columnMzStart = -1;
    public static int columnMzEnd = -1;
    public static int columnPeakCount = -1;
    public static int columnRtPeakScore = -1;
    public static int columnMzPeakScore = -1;
    public static int columnPeptideId = -1;
    public static int columnProteinId = -1;

    /**
     * Constructor; creates the columns if the table has none besides the ID column
     */
    public MergedIsotopeGroupTable() {
        // The ID column counts as one, so the named columns are added, and their indexes resolved,
        // only when the table holds at most that column.
        if (getColumnCount() <= 1) {
            addColumns();
            setColumnIndexes();
        }
    }

    /**
     * Builds the schema through this(), then fills each slot with igTable's column of the same
     * name, slot 0 taking igTable's first column, so the result carries igTable's data in this
     * table's column order.
     */
    public MergedIsotopeGroupTable(IsotopeGroupTable igTable){

        this();

        // Read after this() so that the count includes the columns that call just added.
        final int colCount = getColumnCount();
        setColumn(0, igTable.getColumn(0));
        DataColumn dataColumn;
        for (int i=1; i<colCount; i++){
            dataColumn = igTable.getColumn(getColumn(i).getName());
            setColumn(i, dataColumn);
        }
        int i = 0;
    }

    /**
     * sets column indexes
     */
    @Override
    protected void init() {
        // Recomputes the static indexes from this table's current columns.
        setColumnIndexes();
    }

    /**
     * adds new MergedIsotopeGroupRecord
     *
     * @param igToBeMerged MergedIsotopeGroupRecord that will be added to table
     */
    public synchronized void addRecord(final MergedIsotopeGroupRecord igToBeMerged) {
        // Uses the record's own ID field; values go to the end of each list. Each cast must match
        // the list type addColumns created, otherwise a ClassCastException is thrown after the ID
        // has already been added.
        getIdColumnData().add(igToBeMerged.ID);
        ((ArrayIntList) getColumn(columnMonoisotopicMz).getData()).add(igToBeMerged.monoisotopicMz);
        ((ArrayByteList) getColumn(columnCharge).getData()).add(igToBeMerged.charge);
        ((ArrayFloatList) getColumn(columnMass).getData()).add(igToBeMerged.mass);
        ((ArrayIntList) getColumn(columnRtCentroid).getData()).add(igToBeMerged.rtCentroid);
        ((ArrayIntList) getColumn(columnRtStart).getData()).add(igToBeMerged.rtStart);
        ((ArrayIntList) getColumn(columnRtEnd).getData()).add(igToBeMerged.rtEnd);
        ((ArrayFloatList) getColumn(columnMzError).getData()).add(igToBeMerged.mzError);
        ((ArrayIntList) getColumn(columnMzStart).getData()).add(igToBeMerged.mzStart);
        ((ArrayIntList) getColumn(columnMzEnd).getData()).add(igToBeMerged.mzEnd);
        ((ArrayByteList) getColumn(columnPeakCount).getData()).add(igToBeMerged.peakCount);
        ((ArrayByteList) getColumn(columnRtPeakScore).getData()).add(igToBeMerged.rtPeakScore);
        ((ArrayByteList) getColumn(columnMzPeakScore).getData()).add(igToBeMerged.mzPeakScore);
        ((ArrayLongList) getColumn(columnPeptideId).getData()).add(igToBeMerged.peptideId);
        ((ArrayLongList) getColumn(columnProteinId).getData()).add(igToBeMerged.proteinId);
    }

    /**
     * Adds new MergedIsotopeGroupRecord.
     *
     * @param igToBeMerged MergedIsotopeGroupRecord that will be added to table
     * @param ID toBeMerged record ID to be assigned
     */
    public synchronized void addRecord(final MergedIsotopeGroupRecord igToBeMerged, long ID) {
        // Same as the one-argument append, except the caller's ID is stored and the record's ID
        // field is ignored.
        getIdColumnData().add(ID);
        ((ArrayIntList) getColumn(columnMonoisotopicMz).getData()).add(igToBeMerged.monoisotopicMz);
        ((ArrayByteList) getColumn(columnCharge).getData()).add(igToBeMerged.charge);
        ((ArrayFloatList) getColumn(columnMass).getData()).add(igToBeMerged.mass);
        ((ArrayIntList) getColumn(columnRtCentroid).getData()).add(igToBeMerged.rtCentroid);
        ((ArrayIntList) getColumn(columnRtStart).getData()).add(igToBeMerged.rtStart);
        ((ArrayIntList) getColumn(columnRtEnd).getData()).add(igToBeMerged.rtEnd);
        ((ArrayFloatList) getColumn(columnMzError).getData()).add(igToBeMerged.mzError);
        ((ArrayIntList) getColumn(columnMzStart).getData()).add(igToBeMerged.mzStart);
        ((ArrayIntList) getColumn(columnMzEnd).getData()).add(igToBeMerged.mzEnd);
        ((ArrayByteList) getColumn(columnPeakCount).getData()).add(igToBeMerged.peakCount);
        ((ArrayByteList) getColumn(columnRtPeakScore).getData()).add(igToBeMerged.rtPeakScore);
        ((ArrayByteList) getColumn(columnMzPeakScore).getData()).add(igToBeMerged.mzPeakScore);
        ((ArrayLongList) getColumn(columnPeptideId).getData()).add(igToBeMerged.peptideId);
        ((ArrayLongList) getColumn(columnProteinId).getData()).add(igToBeMerged.proteinId);
    }

    /**
     * Adds new MergedIsotopeGroupRecord.
     *
     * @param rowInsert     defines insert row
     * @param igToBeMerged MergedIsotopeGroupRecord that will be added to table
     * @param ID toBeMerged record ID to be assigned
     */
    public synchronized void addRecord(final int rowInsert, final MergedIsotopeGroupRecord igToBeMerged, long ID) {
        // Inserts at rowInsert in every column, shifting the rows at and after that position down
        // by one; inserting at the row count behaves like an append.
        getIdColumnData().add(rowInsert, ID);
        ((ArrayIntList) getColumn(columnMonoisotopicMz).getData()).add(rowInsert, igToBeMerged.monoisotopicMz);
        ((ArrayByteList) getColumn(columnCharge).getData()).add(rowInsert, igToBeMerged.charge);
        ((ArrayFloatList) getColumn(columnMass).getData()).add(rowInsert, igToBeMerged.mass);
        ((ArrayIntList) getColumn(columnRtCentroid).getData()).add(rowInsert, igToBeMerged.rtCentroid);
        ((ArrayIntList) getColumn(columnRtStart).getData()).add(rowInsert, igToBeMerged.rtStart);
        ((ArrayIntList) getColumn(columnRtEnd).getData()).add(rowInsert, igToBeMerged.rtEnd);
        ((ArrayFloatList) getColumn(columnMzError).getData()).add(rowInsert, igToBeMerged.mzError);
        ((ArrayIntList) getColumn(columnMzStart).getData()).add(rowInsert, igToBeMerged.mzStart);
        ((ArrayIntList) getColumn(columnMzEnd).getData()).add(rowInsert, igToBeMerged.mzEnd);
        ((ArrayByteList) getColumn(columnPeakCount).getData()).add(rowInsert, igToBeMerged.peakCount);
        ((ArrayByteList) getColumn(columnRtPeakScore).getData()).add(rowInsert, igToBeMerged.rtPeakScore);
        ((ArrayByteList) getColumn(columnMzPeakScore).getData()).add(rowInsert, igToBeMerged.mzPeakScore);
        ((ArrayLongList) getColumn(columnPeptideId).getData()).add(rowInsert, igToBeMerged.peptideId);
        ((ArrayLongList) getColumn(columnProteinId).getData()).add(rowInsert, igToBeMerged.proteinId);
    }

    /**
     * Adds new MergedIsotopeGroupRecord.
     *
     * @param rowInsert     defines insert row
     * @param igToBeMerged add MergedIsotopeGroupRecord
     */
    public synchronized void addRecord(final int rowInsert, final MergedIsotopeGroupRecord igToBeMerged) {
        // The new ID is one above the largest ID in the table, or 0 if the table was empty; the
        // last row's ID is not enough, since earlier inserts may hold larger IDs.
        getIdColumnData().add(rowInsert, getMaxID()+1);
        ((ArrayIntList) getColumn(columnMonoisotopicMz).getData()).add(rowInsert, igToBeMerged.monoisotopicMz);
        ((ArrayByteList) getColumn(columnCharge).getData()).add(rowInsert, igToBeMerged.charge);
        ((ArrayFloatList) getColumn(columnMass).getData()).add(rowInsert, igToBeMerged.mass);
        ((ArrayIntList) getColumn(columnRtCentroid).getData()).add(rowInsert, igToBeMerged.rtCentroid);
        ((ArrayIntList) getColumn(columnRtStart).getData()).add(rowInsert, igToBeMerged.rtStart);
        ((ArrayIntList) getColumn(columnRtEnd).getData()).add(rowInsert, igToBeMerged.rtEnd);
        ((ArrayFloatList) getColumn(columnMzError).getData()).add(rowInsert, igToBeMerged.mzError);
        ((ArrayIntList) getColumn(columnMzStart).getData()).add(rowInsert, igToBeMerged.mzStart);
        ((ArrayIntList) getColumn(columnMzEnd).getData()).add(rowInsert, igToBeMerged.mzEnd);
        ((ArrayByteList) getColumn(columnPeakCount).getData()).add(rowInsert, igToBeMerged.peakCount);
        ((ArrayByteList) getColumn(columnRtPeakScore).getData()).add(rowInsert, igToBeMerged.rtPeakScore);
        ((ArrayByteList) getColumn(columnMzPeakScore).getData()).add(rowInsert, igToBeMerged.mzPeakScore);
        ((ArrayLongList) getColumn(columnPeptideId).getData()).add(rowInsert, igToBeMerged.peptideId);
        ((ArrayLongList) getColumn(columnProteinId).getData()).add(rowInsert, igToBeMerged.proteinId);
    }

    /**
     * adds new record to the table
     *
     * @param toBeMerged record to be added
     */
    public synchronized void addRecord(IsotopeGroupTable.IsotopeGroupRecord toBeMerged) {
        // A null record is ignored and nothing is written.
        if (toBeMerged != null) {
            // The new ID is the last row's ID plus one, so an empty table (getLastID gives -1)
            // starts at 0 and a last row with ID 9 gives 10. Peptide and protein IDs are written
            // as 0, since this overload takes none from the source record.
            getIdColumnData().add(getLastID()+1);
            ((ArrayIntList) getColumn(columnMonoisotopicMz).getData()).add(toBeMerged.monoisotopicMz);
            ((ArrayByteList) getColumn(columnCharge).getData()).add(toBeMerged.charge);
            ((ArrayFloatList) getColumn(columnMass).getData()).add(toBeMerged.mass);
            ((ArrayIntList) getColumn(columnRtCentroid).getData()).add(toBeMerged.rtCentroid);
            ((ArrayIntList) getColumn(columnRtStart).getData()).add(toBeMerged.rtStart);
            ((ArrayIntList) getColumn(columnRtEnd).getData()).add(toBeMerged.rtEnd);
            ((ArrayFloatList) getColumn(columnMzError).getData()).add(toBeMerged.mzError);
            ((ArrayIntList) getColumn(columnMzStart).getData()).add(toBeMerged.mzStart);
            ((ArrayIntList) getColumn(columnMzEnd).getData()).add(toBeMerged.mzEnd);
            ((ArrayByteList) getColumn(columnPeakCount).getData()).add(toBeMerged.peakCount);
            ((ArrayByteList) getColumn(columnRtPeakScore).getData()).add(toBeMerged.rtPeakScore);
            ((ArrayByteList) getColumn(columnMzPeakScore).getData()).add(toBeMerged.mzPeakScore);
            ((ArrayLongList) getColumn(columnPeptideId).getData()).add((long) 0);
            ((ArrayLongList) getColumn(columnProteinId).getData()).add((long) 0);
        }
    }

    /**
     * Gets MergedIsotopeGroupRecord object based on it's row
     *
     * @param dt table containig the data
     * @param row the row's number
     * @return the record
     */
    public static MergedIsotopeGroupRecord getMergedIsotopeGroupRecord(IdentityBasicDataTable dt, int row) {
        // Reads by column name rather than by the static indexes, so it works on any
        // IdentityBasicDataTable carrying these names, whatever its column order. Each value is
        // taken as a Number and narrowed, so for example a stored 300 read as a byte gives 44.
        MergedIsotopeGroupRecord igRecord = new MergedIsotopeGroupRecord();
        // The ID column must hold Long objects; any other type there fails this cast.
        igRecord.setID((Long) dt.getIdColumnData().get(row));
        igRecord.setMonoisotopicMz(((Number) dt.getValueAt(row, MONOISOTOPIC_MZ)).intValue());
        igRecord.setCharge(((Number) dt.getValueAt(row, CHARGE)).byteValue());
        igRecord.setMass(((Number) dt.getValueAt(row, MASS)).floatValue());
        igRecord.setRtCentroid(((Number) dt.getValueAt(row, RT_CENTROID)).intValue());
        igRecord.setRtStart(((Number) dt.getValueAt(row, RT_START)).intValue());
        igRecord.setRtEnd(((Number) dt.getValueAt(row, RT_END)).intValue());
        igRecord.setMzError(((Number) dt.getValueAt(row, MZ_ERROR)).floatValue());
        igRecord.setMzStart(((Number) dt.getValueAt(row, MZ_START)).intValue());
        igRecord.setMzEnd(((Number) dt.getValueAt(row, MZ_END)).intValue());
        igRecord.setPeakCount(((Number) dt.getValueAt(row, PEAK_COUNT)).byteValue());
        igRecord.setRtPeakScore(((Number) dt.getValueAt(row, RT_PEAK_SCORE)).byteValue());
        igRecord.setMzPeakScore(((Number) dt.getValueAt(row, MZ_PEAK_SCORE)).byteValue());
        igRecord.setPeptideId(((Number) dt.getValueAt(row, PEPITDE_ID)).longValue());
        igRecord.setProteinId(((Number) dt.getValueAt(row, PROTEIN_ID)).longValue());
        return igRecord;
    }

    /**
     * Gets MergedIsotopeGroupRecord based on it's row
     *
     * @param row the row's number
     * @return the record
     */
    public MergedIsotopeGroupRecord getIgRecord(int row) {
        // Same field mapping as getMergedIsotopeGroupRecord, read from this table by column name.
        MergedIsotopeGroupRecord igRecord = new MergedIsotopeGroupRecord();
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
        igRecord.setPeakCount(((Number) getValueAt(row, PEAK_COUNT)).byteValue());
        igRecord.setRtPeakScore(((Number) getValueAt(row, RT_PEAK_SCORE)).byteValue());
        igRecord.setMzPeakScore(((Number) getValueAt(row, MZ_PEAK_SCORE)).byteValue());
        igRecord.setPeptideId(((Number) getValueAt(row, PEPITDE_ID)).longValue());
        igRecord.setProteinId(((Number) getValueAt(row, PROTEIN_ID)).longValue());
        return igRecord;
    }

    /**
     * Scans every row, so each call costs one pass over the table; starting at -1 makes an empty
     * table yield -1, and the caller's +1 then yields 0.
     */
    private long getMaxID() {
        long max = -1;
        for (int i = 0; i < getRowCount(); i++) {
            max = Math.max(max, (Long) getIdColumnData().get(i));
        }
        return max;
    }

    /**
     * gets ID for last record; or negative number (not valid) if datacube is empty.
     * @return id
     */
    public long getLastID() {
        // Returns the ID in the last row, which is the largest only when rows were appended with
        // increasing IDs.
        if (getRowCount() > 0) {
            return (Long) getIdColumnData().get(getRowCount() - 1);
        } else {
            return -1;
        }
    }
    /**
     * composes id string of the form ID_intensity_monoMz
     *
     * @param ID        record ID
     * @param intensity intensity value
     * @param monoMz    monoisotopic mz
     */
    public static String composeUniqueID(final int ID, final float intensity, final int monoMz) {
        // Joins the three values with underscores: for example ID 7, intensity 1.5f and monoMz 500
        // give 7_1.5_500. The float is printed by Java's float-to-string rules, so 2.0f appears as
        // 2.0.
        StringBuilder id = new StringBuilder();
        id.append(ID).append("_").append(intensity).append("_").append(monoMz);
        return id.toString();
    }

    // schema operation

    /**
     * adds columns to template
     */
    protected void addColumns() {
        // The order here fixes the column positions after the ID column, and the list types fix
        // what addRecord casts to and what getValueAt returns.
        addColumn(MONOISOTOPIC_MZ, new ArrayIntList());
        addColumn(CHARGE, new ArrayByteList());
        addColumn(MASS, new ArrayFloatList());
        addColumn(RT_CENTROID, new ArrayIntList());
        addColumn(RT_START, new ArrayIntList());
        addColumn(RT_END, new ArrayIntList());
        addColumn(MZ_ERROR, new ArrayFloatList());
        addColumn(MZ_START, new ArrayIntList());
        addColumn(MZ_END, new ArrayIntList());
        addColumn(PEAK_COUNT, new ArrayByteList());
        addColumn(RT_PEAK_SCORE, new ArrayByteList());
        addColumn(MZ_PEAK_SCORE, new ArrayByteList());
        addColumn(PEPITDE_ID, new ArrayLongList());
        addColumn(PROTEIN_ID, new ArrayLongList());
    }

    /**
     * finds column indexes in underlying data table
     */
    public void setColumnIndexes() {
        // The ID column is looked up under a literal name, not one of the constants.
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
        columnPeakCount = getColumnIndex(PEAK_COUNT);
        columnRtPeakScore = getColumnIndex(RT_PEAK_SCORE);
        columnMzPeakScore = getColumnIndex(MZ_PEAK_SCORE);
        columnPeptideId = getColumnIndex(PEPITDE_ID);
        columnProteinId = getColumnIndex(PROTEIN_ID);
    }

    /**
     * Gets Isotope Group from table
     *
     * @param row   row's number
     * @param rtOff offset
     * @return new Isotope Group
     */
    public IsotopeGroup getIsotopeGroup(int row, final int rtOff) {
        // Reads through the static indexes, so setColumnIndexes must have run on a table with this
        // schema; the row number also becomes the identifier passed to IsotopeGroup.
        final int charge = ((Number) getValueAt(row, columnCharge)).intValue();
        IsotopeGroup igRecord = new IsotopeGroup(row, charge);

        ArrayList<MSPeak> al = new ArrayList<MSPeak>(10);

        byte peakCount = ((Number) getValueAt(row, columnPeakCount)).byteValue();

        // rtOff shifts all three retention-time values by the same amount, while the m/z values
        // are used unchanged.
        int rtStart = ((Number) getValueAt(row, columnRtStart)).intValue()+rtOff;

        int rtEnd = ((Number) getValueAt(row, columnRtEnd)).intValue()+rtOff;

        int rtCentroid = ((Number) getValueAt(row, columnRtCentroid)).intValue()+rtOff;

        int mzStart = ((Number) getValueAt(row, columnMzStart)).intValue();
        int mzEnd = ((Number) getValueAt(row, columnMzEnd)).intValue();
        int mzCentroid = ((Number) getValueAt(row, columnMonoisotopicMz)).intValue();

        igRecord.setRtPeakScore(((Number) getValueAt(row, columnRtPeakScore)).byteValue());
        igRecord.setMzPeakScore(((Number) getValueAt(row, columnMzPeakScore)).byteValue());

        // spacing between isotope peaks in mz units, divided by charge
        double stepSize = 0;
        if (charge != 0) {
            // Integer division of NEUTRON_MASS by charge, so the step is truncated before it is
            // stored in the double; with NEUTRON_MASS (100280) and charge 2 the step is 50140, and
            // with charge 3 it is 33426. When charge is 0 the step stays 0 and every generated
            // peak sits at the monoisotopic position.
            stepSize = MSConstants.NEUTRON_MASS / charge;
        }
        // for each peak record
        MSPeak msPeak;
        // One peak is built per stored peak count; a count of zero or less (the byte is signed)
        // yields a group with no peaks.
        for (int i=0; i<peakCount; i++) {
            // The cast binds to stepSize before the multiplication, so peak i sits i whole steps
            // above the monoisotopic m/z and its box shifts by the same amount. For example, with
            // a step of 50, mzCentroid 1000 and bounds 990 to 1010, peak 2 is at 1100 with bounds
            // 1090 to 1110. Every peak shares the same rt centroid and rt bounds.
            msPeak = new MSPeak(
                    rtCentroid,
                    mzCentroid + (int) stepSize * i,
                    new MSRect(
                            rtStart,
                            rtEnd,
                            mzStart + (int) stepSize * i,
                            mzEnd + (int) stepSize * i),
                    0,
                    0,
                    1,
                    1,
                    0,
                    false
            );

            igRecord.addPeak(msPeak);
        }
        // Besides the rebuilt peaks, only the two scores from the row are set on the group here;
        // mass, error and IDs are not carried over.
        return igRecord;
    }

    /**
     * Holds one row's values. The table readers fill it through its setters, and the addRecord
     * overloads read its package-private fields directly.
     */
    public static class MergedIsotopeGroupRecord {
        //tolerances if necessary
        final public static double MASS_LIMIT = 0.000005;
        /**
         * Relative tolerances: matches multiplies them by this record's mass and monoisotopic m/z,
         * so a mass of 2000 allows a deviation of 0.01.
         */
        final public static double MONOMZ_LIMIT = 0.000005;
        /**
         * An absolute window of 7200 on each side of rtCentroid, in the same units as the stored
         * retention times.
         */
        final public static double RT_DEVIATION = 120*60;

        /**
         * table record schema
         */
        long ID;
        /**
         * The fields mirror the table columns one for one; rtPeakScore and mzPeakScore start at 0,
         * so a record built without them stores 0.
         */
        int monoisotopicMz;
        byte charge;
        float mass;
        int rtCentroid;
        int rtStart;
        int rtEnd;
        float mzError;
        int mzStart;
        int mzEnd;
        byte peakCount;
        byte rtPeakScore = 0;
        byte mzPeakScore = 0;
        long peptideId;
        long proteinId;

        public long getID() {
            return ID;
        }

        public void setID(long ID) {
            this.ID = ID;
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

        public byte getPeakCount() {
            return peakCount;
        }

        public void setPeakCount(byte peakCount) {
            this.peakCount = peakCount;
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

        /**
         * compares with given IsotopeGroup
         * @param isotopeGroup isotope group to compare with
         * @return true if records are similar
         */
        public boolean matches(IsotopeGroup isotopeGroup){
            // Charge must be equal before anything else is checked; then mass, monoisotopic m/z
            // and retention time must each fall inside their window, bounds included, and the
            // first value outside its window returns false.
            if (charge == isotopeGroup.getCharge()){
                // check masses
                double massIG = isotopeGroup.getMass();
                double monoIsotopicMZIG = isotopeGroup.getMonoIsotopicMz();
                int rtIG = isotopeGroup.getRt();

                // The window scales with this record's mass, so a mass of 0 accepts only a group
                // mass of exactly 0.
                double deviation = mass * MASS_LIMIT;
                if (massIG > mass + deviation  || massIG < mass - deviation) return false;
                // For example, monoisotopicMz 400000 allows the group's value to range from 399998
                // to 400002.
                double monoMzDeviation = monoisotopicMz * MONOMZ_LIMIT;
                if (monoIsotopicMZIG > monoisotopicMz + monoMzDeviation || monoIsotopicMZIG < monoisotopicMz - monoMzDeviation)
                    return false;
                // For example, rtCentroid 10000 accepts rtIG from 2800 to 17200.
                if (rtIG > rtCentroid + RT_DEVIATION || rtIG < rtCentroid - RT_DEVIATION) return false;
                return true;
            }
            return false;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MergedIsotopeGroupRecord that = (MergedIsotopeGroupRecord) o;

            // Equality covers charge, mass, monoisotopic m/z, m/z bounds, m/z error and rt
            // centroid only. ID, rt start and end, peak count, scores, and peptide and protein IDs
            // are ignored, so rows with different IDs can be equal. Floats compare with
            // Float.compare, so NaN equals NaN and 0.0f differs from -0.0f.
            if (charge != that.charge) return false;
            if (Float.compare(that.mass, mass) != 0) return false;
            if (monoisotopicMz != that.monoisotopicMz) return false;
            if (mzEnd != that.mzEnd) return false;
            if (Float.compare(that.mzError, mzError) != 0) return false;
            if (mzStart != that.mzStart) return false;
            if (rtCentroid != that.rtCentroid) return false;

            return true;
        }
        @Override
        public int hashCode() {
            // Hashes exactly the fields that equals compares, so equal records always get equal
            // hashes.
            int result = monoisotopicMz;
            result = 31 * result + (int) charge;
            // +0.0f and -0.0f both hash to 0, because != treats them as equal; the two zeros then
            // share a hash even though equals tells them apart.
            result = 31 * result + (mass != +0.0f ? Float.floatToIntBits(mass) : 0);
            result = 31 * result + rtCentroid;
            result = 31 * result + (mzError != +0.0f ? Float.floatToIntBits(mzError) : 0);
            result = 31 * result + mzStart;
            result = 31 * result + mzEnd;
            return result;
        }
    }

}
