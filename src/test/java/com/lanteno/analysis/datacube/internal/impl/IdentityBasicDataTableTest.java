package com.lanteno.analysis.datacube.internal.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanteno.analysis.datacube.DataContainer;

import java.util.Arrays;

import org.joda.primitives.list.impl.ArrayObjectList;
import org.junit.jupiter.api.Test;

class IdentityBasicDataTableTest {

    @Test
    void sortOrdersRowsByIdInACloneAndFindsIdsByBinarySearch() {
        IdentityBasicDataTable table = new IdentityBasicDataTable(Arrays.asList(30L, 10L, 20L));
        table.addColumn("name", new ArrayObjectList<>(Arrays.asList("c", "a", "b")));

        DataContainer sorted = table.sort();
        assertEquals(Arrays.asList(10L, 20L, 30L), sorted.getIdColumnData());
        assertEquals(Arrays.asList("a", "b", "c"), sorted.getColumn("name").getData());
        assertEquals(Arrays.asList(30L, 10L, 20L), table.getIdColumnData());
        assertEquals(Integer.valueOf(2), sorted.getIndexForId(30L));
        assertNull(sorted.getIndexForId(25L));
        assertEquals(Integer.valueOf(0), table.getIndexForId(30L));
    }
}
