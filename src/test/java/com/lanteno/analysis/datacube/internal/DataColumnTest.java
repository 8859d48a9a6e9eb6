/*
 * Tests DataColumn statistics for int, float, long and object lists, the copies made by clone and
 * cloneNoData, and Java serialization of a column.
 */
package com.lanteno.analysis.datacube.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.joda.primitives.list.impl.ArrayFloatList;
import org.joda.primitives.list.impl.ArrayIntList;
import org.joda.primitives.list.impl.ArrayLongList;
import org.joda.primitives.list.impl.ArrayObjectList;
import org.junit.jupiter.api.Test;

class DataColumnTest {

    @Test
    void collectsMinMaxAndUniqueValuesByListType() {
        DataColumn<ArrayIntList> charges = new DataColumn<>("charge", new ArrayIntList(new int[]{3, 1, 3, 2}));
        charges.collectStatistics();
        assertEquals(1, charges.getMinValue());
        assertEquals(3, charges.getMaxValue());
        // Values 3, 1, 3, 2 have three distinct values, returned sorted.
        assertEquals(3, charges.getUniqueValueCount());
        assertEquals(Arrays.asList(1, 2, 3), charges.getUniqueValues());

        DataColumn<ArrayFloatList> mzs = new DataColumn<>("mz", new ArrayFloatList(new float[]{500.5f, 120.25f, 999f}));
        mzs.collectStatistics();
        assertEquals(120.25f, mzs.getMinValue());
        assertEquals(999f, mzs.getMaxValue());
        // The float column still gets a min and max, but its unique count is -1.
        assertEquals(-1, mzs.getUniqueValueCount());

        // Past 100 distinct values only the count is kept.
        ArrayLongList ids = new ArrayLongList();
        // 200 distinct descending ids, more than the 100 for which unique values are kept.
        for (long id = 200; id > 0; id--) {
            ids.add(id);
        }
        DataColumn<ArrayLongList> idColumn = new DataColumn<>("id", ids);
        idColumn.collectStatistics();
        assertEquals(1L, idColumn.getMinValue());
        assertEquals(200L, idColumn.getMaxValue());
        assertEquals(200, idColumn.getUniqueValueCount());
        assertNull(idColumn.getUniqueValues());
        // The max is also stored as the "MaxValue" attribute.
        assertEquals(200L, idColumn.getAttributes().get("MaxValue"));

        DataColumn<ArrayObjectList<String>> names = new DataColumn<>("name", new ArrayObjectList<>(Arrays.asList("b", null, "a", "b")));
        names.collectStatistics();
        // The null is not counted and "b" twice counts once, leaving 2 values in sorted order.
        assertEquals(2, names.getUniqueValueCount());
        assertEquals(Arrays.asList("a", "b"), names.getUniqueValues());
    }

    @Test
    void cloneHasItsOwnListAndColumnsSerialize() throws Exception {
        DataColumn<ArrayIntList> column = new DataColumn<>("charge", new ArrayIntList(new int[]{2, 4}));
        column.collectStatistics();
        DataColumn<ArrayIntList> clone = (DataColumn<ArrayIntList>) column.clone();
        // The clone owns its own list, so adding to it leaves the original's two values.
        clone.getData().add(6);
        assertEquals(Arrays.asList(2, 4), column.getData());
        assertEquals(Arrays.asList(2, 4, 6), clone.getData());

        DataColumn<ArrayObjectList<String>> names = new DataColumn<>("name", new ArrayObjectList<>(Arrays.asList("x")));
        DataColumn<ArrayObjectList<String>> namesClone = (DataColumn<ArrayObjectList<String>>) names.clone();
        // For object lists too, setting an element in the clone leaves the original's element
        // unchanged.
        namesClone.getData().set(0, "y");
        assertEquals("x", names.getData().get(0));
        namesClone.setAttribute("unit", "rt");
        assertNull(names.getAttributes().get("unit"));
        // Attributes set on a cloneNoData copy do not appear on the original.
        names.cloneNoData().setAttribute("unit", "mz");
        assertNull(names.getAttributes().get("unit"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Written after collectStatistics, so the read-back column must keep its unique values
            // as well as equal the original.
            out.writeObject(column);
        }
        DataColumn<ArrayIntList> read = (DataColumn<ArrayIntList>) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(column, read);
        assertEquals(Arrays.asList(2, 4), read.getUniqueValues());
    }
}
