/*
 * Fills a 3 x 4 SparseRangesArrayInt, compares every cell including the zeros, then checks
 * inflation, a row-range read, transposition and a sub-array.
 */
package com.lanteno.msdata.image.impl.sparse.intimpl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SparseRangesArrayIntTest {

    private static final int[][] CELLS = {{0, 5, 0, 7}, {1, 0, 0, 0}, {0, 0, 9, 2}};

    @Test
    void storesReadsBackRowRangesAndTransposes() {
        SparseRangesArrayInt array = new SparseRangesArrayInt(3, 4, 0.5f);
        // Rows mix leading, trailing and inner zeros, so several run patterns per row are stored.
        array.setValues(CELLS);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                assertEquals(CELLS[row][col], array.getIntensityValue(row, col));
            }
        }
        assertArrayEquals(CELLS, array.inflate());

        // Reads columns 1 to 3 of row 2; the nonzero values are 9 in column 2 and 2 in column 3.
        IntRangeValueProvider range = array.readRowRange(2, 1, 4);
        assertEquals(Arrays.asList(9, 2), range.realValues().values);
        // Flat positions 2 * 4 + 2 = 10 and 2 * 4 + 3 = 11.
        assertEquals(Arrays.asList(10, 11), range.realValues().indexes);
        // The test expects getValueAt to take a column index: column 2 of row 2 holds 9.
        assertEquals(9, range.getValueAt(2));

        assertArrayEquals(new int[][]{{0, 1, 0}, {5, 0, 0}, {0, 0, 9}, {7, 0, 2}}, ((SparseRangesArrayInt) array.transpose()).inflate());
        // The sub-array covers rows 0 to 2 and columns 2 to 3, with the end bounds exclusive.
        assertArrayEquals(new int[][]{{0, 7}, {0, 0}, {9, 2}}, array.subArray(0, 3, 2, 4).inflate());
    }
}
