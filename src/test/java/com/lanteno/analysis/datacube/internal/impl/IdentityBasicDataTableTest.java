/*
 * Checks that an ID-keyed table keeps its ID list in step with its data columns. Sorting by ID
 * returns a reordered copy, and ID lookups in that copy find present IDs and reject absent ones.
 * Trimming and cloning keep row order, and lookups still work on those unsorted rows. A table
 * built from columns treats the column carrying the ID column name as its IDs when rows are
 * removed.
 */
package com.lanteno.analysis.datacube.internal.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.internal.DataColumn;

import java.util.Arrays;
import java.util.Date;

import org.joda.primitives.list.impl.ArrayLongList;
import org.joda.primitives.list.impl.ArrayObjectList;
import org.junit.jupiter.api.Test;

class IdentityBasicDataTableTest {

    @Test
    void sortOrdersRowsByIdInACloneAndFindsIdsByBinarySearch() {
        // The IDs are given out of order, so the row for 30 sits at index 0 and should move to
        // index 2 once sorted.
        IdentityBasicDataTable table = new IdentityBasicDataTable(Arrays.asList(30L, 10L, 20L));
        table.addColumn("name", new ArrayObjectList<>(Arrays.asList("c", "a", "b")));
        table.addColumn("seen", new ArrayObjectList<>(Arrays.asList(new Date(3), new Date(1), new Date(2))));

        // Every column must follow the same permutation as the IDs, so the pairs 30→c, 10→a and
        // 20→b stay together after sorting.
        DataContainer sorted = table.sort();
        assertEquals(Arrays.asList(10L, 20L, 30L), sorted.getIdColumnData());
        assertEquals(Arrays.asList("a", "b", "c"), sorted.getColumn("name").getData());
        assertEquals(Arrays.asList(new Date(1), new Date(2), new Date(3)), sorted.getColumn("seen").getData());
        // The source table keeps its original order, which shows that sort works on a copy; its
        // own lookup still puts 30 at index 0.
        assertEquals(Arrays.asList(30L, 10L, 20L), table.getIdColumnData());
        assertEquals(Integer.valueOf(2), sorted.getIndexForId(30L));
        // 25 falls between 20 and 30 but is not present, so the lookup gives null rather than a
        // neighbouring index.
        assertNull(sorted.getIndexForId(25L));
        assertEquals(Integer.valueOf(0), table.getIndexForId(30L));
    }

    @Test
    void trimAndCloneFindIdsOfUnsortedRows() throws Exception {
        IdentityBasicDataTable table = new IdentityBasicDataTable(Arrays.asList(10L, 20L, 30L));
        table.addColumn("name", new ArrayObjectList<>(Arrays.asList("a", "b", "c")));
        // trim keeps the requested IDs in request order, 30 then 10, so 10 lands at index 1 even
        // though the rows are not sorted.
        assertEquals(Integer.valueOf(1), table.trim(Arrays.asList(30L, 10L)).getIndexForId(10L));
        // Indices 2 and 0 pick IDs 30 and 10 in that order, so both the array and the list
        // overloads must place 10 at index 1.
        assertEquals(Integer.valueOf(1), table.trimByIndices(new Integer[]{2, 0}).getIndexForId(10L));
        assertEquals(Integer.valueOf(1), table.trimByIndices(Arrays.asList(2, 0)).getIndexForId(10L));

        IdentityBasicDataTable unsorted = new IdentityBasicDataTable(Arrays.asList(30L, 10L, 20L));
        unsorted.addColumn("name", new ArrayObjectList<>(Arrays.asList("c", "a", "b")));
        // A clone of an unsorted table keeps its row order, so 30 stays at index 0.
        assertEquals(Integer.valueOf(0), unsorted.clone().getIndexForId(30L));
    }

    @Test
    void idColumnFollowsIdsAfterSetDataColumns() {
        IdentityBasicDataTable table = new IdentityBasicDataTable();
        // Position 0 carries the ID column name, so that column is taken as the ID list; removing
        // row 0 must drop 30 from it.
        table.setDataColumns(Arrays.asList(
                new DataColumn(0, IdentityBasicDataTable.ID_COLUMN_NAME, new ArrayLongList(new long[]{30L, 10L})),
                new DataColumn(1, "name", new ArrayObjectList<>(Arrays.asList("c", "a")))));
        table.removeRecordAt(0);
        assertEquals(Arrays.asList(10L), table.getColumn(0).getData());
    }
}
