/*
 * Checks the index sorts of FloatArray and IntArray, and the trimmed copy that a growable
 * DoubleArray hands out.
 */
package com.lanteno.common.utils.array;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ArraySortTest {

    @Test
    void sortGivesAscendingIndexPermutationAndLeavesInputUntouched() {
        float[] values = {3f, -1f, 2.5f, 3f, 0f, -7f};
        int[] order = FloatArray.sort(values);
        assertArrayEquals(new float[] {3f, -1f, 2.5f, 3f, 0f, -7f}, values);
        assertEquals(values.length, order.length);
        for (int i = 1; i < order.length; i++)
            assertEquals(true, values[order[i - 1]] <= values[order[i]], "order at " + i);
        // The result lists positions, not values: 8 sits at index 2, 9 at index 0 and 10 at index
        // 1.
        assertArrayEquals(new int[] {2, 0, 1}, IntArray.sort(new int[] {9, 10, 8}));
    }

    @Test
    void getArrayIsTrimmedToSize() {
        DoubleArray array = new DoubleArray(10);
        array.add(1.5);
        array.add(-2);
        // The capacity is 10 but the size is 2, so getArray gives two entries, and a later add
        // shows up in the next call.
        assertArrayEquals(new double[] {1.5, -2}, array.getArray());
        array.add(4);
        assertArrayEquals(new double[] {1.5, -2, 4}, array.getArray());
    }
}
