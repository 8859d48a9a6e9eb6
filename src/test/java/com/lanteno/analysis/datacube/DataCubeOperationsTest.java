/*
 * Tests the static data cube operations on the shared three-row, two-column test cube by comparing
 * each result with its text dump. The cases cover transposing, trimming by ids, by indexes and by
 * id sets, remapping the row view, and sorting. Each test builds a fresh cube, because
 * setViewIndexes changes a cube in place.
 */
package com.lanteno.analysis.datacube;

import static com.lanteno.analysis.datacube.TestCubes.cube;
import static com.lanteno.analysis.datacube.TestCubes.dump;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableSet;
import com.lanteno.analysis.datacube.internal.LineDataType;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.jupiter.api.Test;

class DataCubeOperationsTest {

    @Test
    void transposeSwapsRowsAndColumns() {
        DataCube transposed = DataCubeOperations.transpose(cube());
        // Transposing turns column ids 1 and 2 into rows and row ids 10 to 12 into columns, so the
        // intensity row for id 1 reads 0.5, 10.5, 20.5, the first column of the original sheet.
        assertEquals("rows [1, 2] charge=[2, 3] sample=[s1, s2] | columns [10, 11, 12] mass=[100.5, 200.25, 300.0]"
                + " name=[alpha, beta, gamma] | intensity [[0.5, 10.5, 20.5], [1.5, 11.5, 21.5]] | count [[0, 2, 4], [1, 3, 5]]",
                dump(transposed));
        // The Features data type that the test cube sets on rows moves to columns, and attributes
        // such as unit carry over.
        assertEquals(LineDataType.Features, transposed.getColumnsDataType());
        assertEquals("counts", transposed.getAttributes().get("unit"));
    }

    @Test
    void trimKeepsTheChosenRowsAndColumns() {
        DataCube cube = cube();
        assertEquals("rows [10, 12] mass=[100.5, 300.0] name=[alpha, gamma] | columns [1, 2] charge=[2, 3] sample=[s1, s2]"
                + " | intensity [[0.5, 1.5], [20.5, 21.5]] | count [[0, 1], [4, 5]]",
                dump(DataCubeOperations.trimByRowIds(cube, Arrays.asList(10L, 12L))));
        assertEquals("rows [10, 11, 12] mass=[100.5, 200.25, 300.0] name=[alpha, beta, gamma] | columns [2] charge=[3] sample=[s2]"
                + " | intensity [[1.5], [11.5], [21.5]] | count [[1], [3], [5]]",
                dump(DataCubeOperations.trimByColIds(cube, Arrays.asList(2L))));
        // Index 1 on each axis is row id 11 and column id 2, so trimming by indexes and trimming
        // by id sets must both leave the single cell with intensity 11.5 and count 3.
        String trimmed11and2 = "rows [11] mass=[200.25] name=[beta] | columns [2] charge=[3] sample=[s2] | intensity [[11.5]] | count [[3]]";
        assertEquals(trimmed11and2, dump(DataCubeOperations.trimByIndexes(cube, ImmutableSet.of(1), ImmutableSet.of(1))));
        assertEquals(trimmed11and2, dump(DataCubeOperations.trim(cube, new java.util.TreeSet<>(Arrays.asList(11L)),
                new java.util.TreeSet<>(Arrays.asList(2L)))));
    }

    @Test
    void trimByRowIdsRemapsTheView() {
        DataCube cube = cube();
        // View 2, 0, 1 shows rows 12, 10, 11. Keeping rows 10 and 12 puts them at indexes 0 and 1,
        // and since the view showed 12 before 10, it must become 1, 0.
        cube.setViewIndexes(new int[]{2, 0, 1});
        assertArrayEquals(new int[]{1, 0}, DataCubeOperations.trimByRowIds(cube, Arrays.asList(10L, 12L)).getViewIndexes());
    }

    @Test
    void trimByRowIndexesKeepsTheViewOnTheSameRowsWhateverTheSetOrder() {
        DataCube cube = cube();
        cube.setViewIndexes(new int[]{2, 0, 1});
        // A LinkedHashSet iterating 2 then 0 checks that the trimmed view follows the old view
        // order rather than the set's iteration order.
        DataCube trimmed = DataCubeOperations.trimByRowIndexes(cube, new LinkedHashSet<>(Arrays.asList(2, 0)));
        int[] view = trimmed.getViewIndexes();
        assertEquals(12L, trimmed.getRowsInfo().getIdColumnData().get(view[0]));
        assertEquals(10L, trimmed.getRowsInfo().getIdColumnData().get(view[1]));
    }

    @Test
    void sortRestoresIdOrderOfRowsAndSheets() {
        DataCube cube = cube();
        // Places rows in index order 2, 0, 1, so both sheets and the annotation columns move
        // together with their row ids.
        DataCube shuffled = DataCubeOperations.sortRows(cube, new int[]{2, 0, 1});
        assertEquals("rows [12, 10, 11] mass=[300.0, 100.5, 200.25] name=[gamma, alpha, beta] | columns [1, 2] charge=[2, 3]"
                + " sample=[s1, s2] | intensity [[20.5, 21.5], [0.5, 1.5], [10.5, 11.5]] | count [[4, 5], [0, 1], [2, 3]]",
                dump(shuffled));
        String shuffledDump = dump(shuffled);
        // Sorting must bring back id order 10, 11, 12, and the second assertion checks that the
        // shuffled input is left unchanged.
        assertEquals(dump(cube), dump(DataCubeOperations.sort(shuffled)));
        assertEquals(shuffledDump, dump(shuffled));
    }
}
