/*
 * Fills a 2 x 3 SparseRangesArrayFloat, then checks cell reads, inflation back to a dense array, a
 * row-range read and transposition.
 */
package com.lanteno.msdata.image.impl.sparse.floatimpl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SparseRangesArrayFloatTest {

    @Test
    void storesReadsBackRowRangesAndTransposes() {
        float[][] cells = {{0f, 1.5f, 0f}, {2.5f, 0f, 3.5f}};
        SparseRangesArrayFloat array = new SparseRangesArrayFloat(2, 3, 0.5f);
        array.setValues(cells);
        assertEquals(3.5f, array.getIntensityValue(1, 2));
        assertEquals(0f, array.getIntensityValue(1, 1));
        assertArrayEquals(cells, array.inflate());

        // Reads all 3 columns of row 1.
        FloatRangeValueProvider.RealValuesAndIndexes row1 = array.readRowRange(1, 0, 3).realValues();
        assertEquals(Arrays.asList(2.5f, 3.5f), row1.values);
        // The indexes are row-major flat positions: (1, 0) gives 1 * 3 + 0 = 3 and (1, 2) gives 1
        // * 3 + 2 = 5.
        assertEquals(Arrays.asList(3, 5), row1.indexes);

        // Transposing the 2 x 3 array gives a 3 x 2 array, with each cell (r, c) moved to (c, r).
        assertArrayEquals(new float[][]{{0f, 2.5f}, {1.5f, 0f}, {0f, 3.5f}}, ((SparseRangesArrayFloat) array.transpose()).inflate());
    }
}
