/*
 * Adds two columns to the isotope group table: a peptide sequence with modifications, stored as
 * objects, and a q-value, stored as floats. addColumns registers both columns after the parent's
 * columns, and setColumnIndexes caches their positions in static fields. Each addRecord overload
 * lets the parent add its cells first, then writes the two extra cells at the same end or index.
 * getIgRecord works the other way, filling the record the parent builds with the two stored
 * values.
 */
package com.lanteno.msdata.model;

import com.lanteno.analysis.datacube.internal.impl.BasicDataTable;

import org.joda.primitives.list.impl.ArrayFloatList;
import org.joda.primitives.list.impl.ArrayObjectList;

public class IsotopeGroupTableWithModifications extends IsotopeGroupTable {

    public static final String PEPTIDE_WITH_MODIFICATIONS = "Peptide Sequence with Modifications";
    public static final String Q_VALUES = "qValues";

    /**
     * These indexes are static, so every instance shares them; they stay -1 until setColumnIndexes
     * runs, and the last table to run it sets them for all.
     */
    public static int peptideWithModifications = -1;
    public static int qValues = -1;

    public IsotopeGroupTableWithModifications() {
        super();
    }

    public IsotopeGroupTableWithModifications(BasicDataTable st) {
        super(st);
    }

    @Override
    protected void addColumns() {
        super.addColumns();
        addColumn(PEPTIDE_WITH_MODIFICATIONS, new ArrayObjectList<>());
        addColumn(Q_VALUES, new ArrayFloatList());
    }

    @Override
    public void setColumnIndexes() {
        super.setColumnIndexes();
        peptideWithModifications = getColumnIndex(PEPTIDE_WITH_MODIFICATIONS);
        qValues = getColumnIndex(Q_VALUES);
    }

    @Override
    public synchronized void addRecord(IsotopeGroupRecord _igImport) {
        super.addRecord(_igImport);
        // The hasColumn guards skip any column the table lacks, so records can still be added.
        // Each call looks the index up by name rather than using the cached static field.
        if (hasColumn(PEPTIDE_WITH_MODIFICATIONS))
            ((ArrayObjectList<String>) getColumn(getColumnIndex(PEPTIDE_WITH_MODIFICATIONS)).getData()).add(_igImport.peptideWithModifications);
        if (hasColumn(Q_VALUES))
            ((ArrayFloatList) getColumn(getColumnIndex(Q_VALUES)).getData()).add(_igImport.qValue);
    }

    @Override
    public synchronized void addRecord(IsotopeGroupRecord _igImport, long groupID) {
        super.addRecord(_igImport, groupID);
        if (hasColumn(PEPTIDE_WITH_MODIFICATIONS))
            ((ArrayObjectList<String>) getColumn(getColumnIndex(PEPTIDE_WITH_MODIFICATIONS)).getData()).add(_igImport.peptideWithModifications);
        if (hasColumn(Q_VALUES))
            ((ArrayFloatList) getColumn(getColumnIndex(Q_VALUES)).getData()).add(_igImport.qValue);
    }

    @Override
    public synchronized void addRecord(int i, IsotopeGroupRecord _igImport, long groupID) {
        // Inserting at i in both extra columns, after the parent inserts at i, keeps row i aligned
        // across all columns; a plain append here would leave these cells on the wrong row.
        super.addRecord(i, _igImport, groupID);
        if (hasColumn(PEPTIDE_WITH_MODIFICATIONS))
            ((ArrayObjectList<String>) getColumn(getColumnIndex(PEPTIDE_WITH_MODIFICATIONS)).getData()).add(i, _igImport.peptideWithModifications);
        if (hasColumn(Q_VALUES))
            ((ArrayFloatList) getColumn(getColumnIndex(Q_VALUES)).getData()).add(i, _igImport.qValue);
    }

    @Override
    public synchronized void addRecord(int i, IsotopeGroupRecord _igImport) {
        super.addRecord(i, _igImport);
        if (hasColumn(PEPTIDE_WITH_MODIFICATIONS))
            ((ArrayObjectList<String>) getColumn(getColumnIndex(PEPTIDE_WITH_MODIFICATIONS)).getData()).add(i, _igImport.peptideWithModifications);
        if (hasColumn(Q_VALUES))
            ((ArrayFloatList) getColumn(getColumnIndex(Q_VALUES)).getData()).add(i, _igImport.qValue);
    }

    @Override
    public IsotopeGroupRecord getIgRecord(int ind) {
        IsotopeGroupRecord igRecord = super.getIgRecord(ind);
        if (hasColumn(PEPTIDE_WITH_MODIFICATIONS))
            igRecord.setPeptideWithModifications(getValueAt(ind, PEPTIDE_WITH_MODIFICATIONS).toString());
        if (hasColumn(Q_VALUES))
            igRecord.setqValue((Float)getValueAt(ind, Q_VALUES));

        return igRecord;
    }
 }
