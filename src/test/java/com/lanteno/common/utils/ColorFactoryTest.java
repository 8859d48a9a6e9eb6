/*
 * Checks the hue, saturation, lightness conversion in ColorFactory and the size of its cold-to-hot
 * palette.
 */
package com.lanteno.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class ColorFactoryTest {

    @Test
    void hueSaturationLightnessToRgb() {
        // HSL(30, 100%, 50%) is orange (255, 127, 0); HSL(210, 100%, 50%) is (0, 127, 255);
        // HSL(240, 100%, 50%) is blue
        assertEquals(new Color(255, 127, 0), ColorFactory.ColorFromAhsb(30f / 360, 1f, 0.5f));
        assertEquals(new Color(0, 127, 255), ColorFactory.ColorFromAhsb(210f / 360, 1f, 0.5f));
        assertEquals(Color.BLUE, ColorFactory.ColorFromAhsb(240f / 360, 1f, 0.5f));
        // CreateColdHotColors returns as many colors as requested, here 7.
        assertEquals(7, ColorFactory.CreateColdHotColors(7, false).length);
    }
}
