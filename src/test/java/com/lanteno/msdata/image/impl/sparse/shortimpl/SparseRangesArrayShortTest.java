/*
 * Fills a 2 x 3 SparseRangesArrayShort, then checks a nonzero and a zero cell, inflation back to
 * dense, and that transposition gives the 3 x 2 array.
 */
package com.lanteno.msdata.image.impl.sparse.shortimpl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SparseRangesArrayShortTest {

    @Test
    void storesReadsBackAndTransposes() {
        short[][] cells = {{0, 4, 0}, {6, 0, 8}};
        SparseRangesArrayShort array = new SparseRangesArrayShort(2, 3, 0.5f);
        array.setValues(cells);
        assertEquals((short) 8, array.getIntensityValue(1, 2));
        assertEquals((short) 0, array.getIntensityValue(0, 0));
        assertArrayEquals(cells, array.inflate());
        // Each cell (r, c) moves to (c, r).
        assertArrayEquals(new short[][]{{0, 6}, {4, 0}, {0, 8}}, ((SparseRangesArrayShort) array.transpose()).inflate());
    }
}
