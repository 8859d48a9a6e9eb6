/*
 * Checks that the two Mask classes, in common.utils and common.utils.array, both combine two masks
 * element by element with AND.
 */
package com.lanteno.common.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class MaskTest {

    @Test
    void andWithOverlaysTheOtherMaskOnThisOne() {
        Mask mask = new Mask(new boolean[]{true, true, false, true});
        mask.andWith(new Mask(new boolean[]{true, false, false, true}));
        // Index 1 is true AND false, so it is cleared; index 2 was already false and stays false.
        assertArrayEquals(new boolean[]{true, false, false, true}, mask.toArray());

        com.lanteno.common.utils.array.Mask arrayMask = new com.lanteno.common.utils.array.Mask(new boolean[]{true, true, false, true});
        arrayMask.AndWith(new com.lanteno.common.utils.array.Mask(new boolean[]{true, false, false, true}));
        assertArrayEquals(new boolean[]{true, false, false, true}, arrayMask.toArray());
    }
}
