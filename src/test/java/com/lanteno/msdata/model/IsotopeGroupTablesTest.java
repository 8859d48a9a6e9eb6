/*
 * Exercises the isotope group tables. It covers adding records, the modification columns, ID
 * assignment on insert, writing and reading with TablePersistence, and Java serialization. It also
 * builds isotope groups from a merged table. The record helper derives every field from an id, a
 * monoisotopic m/z and an rt, so each assertion can be traced back to those three numbers.
 */
package com.lanteno.msdata.model;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteno.analysis.datacube.internal.LineDataType;
import com.lanteno.common.utils.columnset.persistence.TablePersistence;
import com.lanteno.msdata.image.IsotopeGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IsotopeGroupTablesTest {

    @TempDir
    Path tmp;

    /**
     * The rt range spans 100 either side of rt and the m/z range 500 either side of m/z; the q
     * value is 0.01 times the id, so id 1 gives 0.01.
     */
    static IsotopeGroupTable.IsotopeGroupRecord record(long id, int mz, int rt) {
        IsotopeGroupTable.IsotopeGroupRecord record = new IsotopeGroupTable.IsotopeGroupRecord();
        record.setID(id);
        record.setMonoisotopicMz(mz);
        record.setCharge((byte) 2);
        record.setMass(1598.78f);
        record.setRtCentroid(rt);
        record.setRtStart(rt - 100);
        record.setRtEnd(rt + 100);
        record.setMzStart(mz - 500);
        record.setMzEnd(mz + 500);
        record.setPeakCount((byte) 3);
        record.setRtPeakScore((byte) 7);
        record.setMzPeakScore((byte) 9);
        record.setPeptideWithModifications("PEPM[ox]K" + id);
        record.setqValue(0.01f * id);
        return record;
    }

    @Test
    void modificationColumnsFollowEachTablesOwnLayout() {
        IsotopeGroupTableWithModifications table = new IsotopeGroupTableWithModifications();
        // a second table over a layout without the modification columns
        new IsotopeGroupTableWithModifications(new IsotopeGroupTable());
        table.addRecord(record(1, 90000000, 3000));
        assertEquals("PEPM[ox]K1", table.getIgRecord(0).getPeptideWithModifications());
        assertEquals(0.01f, table.getIgRecord(0).getqValue());
    }

    @Test
    void insertedRowsGetFreshIds() {
        IsotopeGroupTable table = new IsotopeGroupTable();
        table.addRecord(record(5, 90000000, 3000));
        // Both inserted records carry id 0, so the table must assign them fresh ids, giving three
        // distinct ids in all.
        table.addRecord(0, record(0, 80040000, 2000));
        table.addRecord(0, record(0, 80050000, 2000));
        assertEquals(3, table.getIdColumnData().stream().distinct().count());

        MergedIsotopeGroupTable merged = new MergedIsotopeGroupTable();
        // Empty merged records inserted at the front must likewise end up with three distinct ids.
        for (int i = 0; i < 3; i++) merged.addRecord(0, new MergedIsotopeGroupTable.MergedIsotopeGroupRecord());
        assertEquals(3, merged.getIdColumnData().stream().distinct().count());
    }

    @Test
    void tablesWriteAndReadBack() throws Exception {
        IsotopeGroupTable table = new IsotopeGroupTable();
        table.addRecord(record(1, 90000000, 3000));
        table.addRecord(record(2, 80040000, 2000));
        File file = new File(tmp.toFile(), "ig.zip");
        // Two rows are written; read back, row 1 must still carry id 2 and its fields.
        TablePersistence.writeToFile(table, file);
        IsotopeGroupTable read = TablePersistence.readFromFile(file, IsotopeGroupTable.class);
        assertEquals(2, read.getRowCount());
        IsotopeGroupTable.IsotopeGroupRecord second = read.getIgRecord(1);
        assertEquals(2, second.getID());
        assertEquals(80040000, second.getMonoisotopicMz());
        assertEquals(1598.78f, second.getMass());
        assertEquals(9, second.getMzPeakScore());
        // sorted by m/z the second row comes first
        assertEquals(0, read.getMzIndex(80040000));
        // 85000000 is not stored, and index 1 is where 90000000 sits in m/z order.
        assertEquals(1, read.getMzIndex(85000000));
        // With a tolerance of 5, a group at 80040100 and rt 2010 matches the stored one at
        // 80040000 and rt 2000, while one at 80140000 does not.
        assertTrue(read.containsIsotopeGroup(record(3, 80040100, 2010), 5));
        assertFalse(read.containsIsotopeGroup(record(3, 80140000, 2010), 5));

        // Java serialization keeps the rows, and leaves the column layout of live tables as it is
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(table);
        }
        // The deserialized copy must still give row 1's m/z and report the Features data type.
        IsotopeGroupTable deserialized = (IsotopeGroupTable) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(80040000, deserialized.getIgRecord(1).getMonoisotopicMz());
        assertEquals(LineDataType.Features, deserialized.getDataType());
        // A table read from a file must still accept new rows, appended after the existing two.
        read.addRecord(record(3, 70000000, 1000));
        assertEquals(70000000, read.getIgRecord(2).getMonoisotopicMz());

        IsotopeGroupTableWithModifications modified = new IsotopeGroupTableWithModifications();
        modified.addRecord(record(1, 90000000, 3000));
        // This record is inserted at index 0 with a third argument of 2; after writing and
        // reading, rows are in id order, so it becomes row 1.
        modified.addRecord(0, record(2, 80040000, 2000), 2);
        File modifiedFile = new File(tmp.toFile(), "igmod.zip");
        TablePersistence.writeToFile(modified, modifiedFile);
        IsotopeGroupTableWithModifications modifiedRead = TablePersistence.readFromFile(modifiedFile, IsotopeGroupTableWithModifications.class);
        // rows come back in ID order
        assertEquals(2, modifiedRead.getIgRecord(1).getID());
        assertEquals("PEPM[ox]K2", modifiedRead.getIgRecord(1).getPeptideWithModifications());
        assertEquals(0.01f, modifiedRead.getIgRecord(0).getqValue());

        // The merged table is built from the plain table's two rows.
        MergedIsotopeGroupTable merged = new MergedIsotopeGroupTable(table);
        File mergedFile = new File(tmp.toFile(), "merged.zip");
        TablePersistence.writeToFile(merged, mergedFile);
        MergedIsotopeGroupTable mergedRead = TablePersistence.readFromFile(mergedFile, MergedIsotopeGroupTable.class);
        assertEquals(2, mergedRead.getRowCount());
        assertEquals(90000000, mergedRead.getIgRecord(0).getMonoisotopicMz());
        // Row 1 is the record at 80040000 and rt 2000; its group reports rt 2050, and peak 2 sits
        // 2 × 50140 above the monoisotopic m/z.
        IsotopeGroup group = mergedRead.getIsotopeGroup(1, 50);
        assertEquals(3, group.getPeakCount());
        assertEquals(80040000 + 2 * 50140, group.getPeak(2).getMzCentroid());
        assertEquals(2050, group.getRt());
        assertEquals(9, group.getMzPeakScore());
    }
}
