/*
 * Maps float values to colors along a piecewise-linear scale, and also builds fixed palettes. The
 * constructor stores a lower bound in maxVals[0] and adds five ranges. Each addColorRange call
 * starts a ColorRange where the previous one ended and stores its upper bound in the next maxVals
 * slot, which keeps the array sorted for getColorRangeIndex's binary search as long as each bound
 * exceeds the last. getColor picks the optional NaN or infinity color, or else a range that
 * interpolates red, green and blue. The static methods build cold-to-hot palettes without any
 * instance, with ColorFromAhsb driving the hue sweep.
 */
package com.lanteno.common.utils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class ColorFactory {
    /**
     * Slot 0 holds the scale's lower bound and slot k the upper bound of range k-1, giving room
     * for five ranges; the constructor fills all of them.
     */
    float maxVals[] = new float[6];
    List<ColorRange> colorRanges;

    Color nanColor;
    Color infinityColor;

    public ColorFactory(float minValue) {
        maxVals[0] = minValue;
        colorRanges = new ArrayList<ColorRange>(5);
        addColorRange(0.5f, Color.WHITE, Color.GRAY);
        addColorRange(3f, Color.GRAY, Color.BLUE);
        addColorRange(10f, Color.BLUE, Color.GREEN);
        addColorRange(30f, Color.GREEN, Color.YELLOW);
        addColorRange(100f, Color.YELLOW, Color.RED);
    }

    public void addColorRange(float maxValue, Color start, Color stop) {
        float min = maxVals[0];
        int count = colorRanges.size();
        // The first range starts at the constructor's lower bound and each later one at the
        // previous upper bound, so ranges are contiguous.
        if (count > 0)
            min = maxVals[count];
        colorRanges.add(new ColorRange(min, maxValue, start, stop));
        maxVals[colorRanges.size()] = maxValue;
    }

    public Color getColor(float value) {
        int rgba[] = new int[4];
        getColor(value, rgba);
        // The alpha slot is filled but dropped here, so the returned Color is opaque.
        return new Color(rgba[0], rgba[1], rgba[2]);
    }

    public void getColor(float value, int[] color) {
        if (colorRanges.size() == 0) {
            throw new IllegalStateException("no color ranges were added to the myColor scale");
        }

        // NaN and infinity get their own colors only when these fields are set; otherwise they go
        // through the range lookup like any other value.
        if (infinityColor != null && Float.isInfinite(value)) {
            color[0] = infinityColor.getRed();
            color[1] = infinityColor.getGreen();
            color[2] = infinityColor.getBlue();
            if (color.length > 3)
                color[3] = infinityColor.getAlpha();

        } else if (nanColor != null && Float.isNaN(value)) {
            color[0] = nanColor.getRed();
            color[1] = nanColor.getGreen();
            color[2] = nanColor.getBlue();
            if (color.length > 3)
                color[3] = nanColor.getAlpha();

        } else {
            int index = getColorRangeIndex(value);
            try {
                ColorRange source = colorRanges.get(index);
                source.getColor(value, color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private int getColorRangeIndex(float value) {
        // With bounds [m, 0.5, 3, 10, 30, 100], value 5 is not found and binarySearch returns -4
        // (insertion point 3), so -2 - (-4) gives range 2 (3 to 10); an exact hit such as 10
        // returns 3 and is decremented to 2, so a value equal to a bound maps to the range it
        // ends.
        int index = Arrays.binarySearch(maxVals, value);
        if (index < 0)
            index = -2 - index;
        else
            index--;
        // Values above the top bound (insertion point 6, giving 5) clamp to the last range, and
        // values below the lower bound (giving -1) clamp to the first; those ranges then return
        // their end or start color.
        if (index >= maxVals.length - 1)
            index = maxVals.length - 2;
        if (index < 0)
            index = 0;
        return index;
    }


    private static int[] toIntArray(final Color c) {
        return new int[]{c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha()};
    }

    private static void copyColor(final int[] from, int[] to) {
        to[0] = from[0];
        to[1] = from[1];
        to[2] = from[2];
        if (to.length == 4)
            to[3] = from[3];
    }

    private static class ColorRange {

        int cStart[];

        int cEnd[];

        float min;

        float max;

        float red;

        float green;

        float blue;

        public ColorRange(float min, float max, Color start, Color stop) {
            this.cStart = toIntArray(start);
            this.cEnd = toIntArray(stop);
            this.min = min;
            this.max = max;
            float range = max - min;
            // Per-unit slopes of each channel; alpha is not interpolated.
            this.red = (this.cEnd[0] - this.cStart[0]) / range;
            this.green = (this.cEnd[1] - this.cStart[1]) / range;
            this.blue = (this.cEnd[2] - this.cStart[2]) / range;
        }

        public void getColor(float value, int[] color) {
            if (value <= min) {
                copyColor(cStart, color);

            } else if (value >= max)
                copyColor(cEnd, color);

            else {
                // For the 3 to 10 range from blue to green, value 6.5 gives offset 3.5; green is
                // 3.5 * 255/7 = 127.5, cast to 127, and blue is 255 + (int)(-127.5) = 128, since
                // the cast truncates toward zero.
                value -= min;
                color[0] = this.cStart[0] + (int) (value * red);
                color[1] = this.cStart[1] + (int) (value * green);
                color[2] = this.cStart[2] + (int) (value * blue);
                // Interpolated colors are opaque, while the clamped branches copy the endpoint's
                // own alpha.
                if (color.length == 4)
                    color[3] = 255;
            }
        }

    }

    /************************************************************************************
     * Create the colors used for the cold to hot scale.
     *
     * @param scaleElementCount   the number of elements in the cold to hot scale.
     * @param doGreyscale         should the cold to hot scale be set to grey scale.
     * @return a set of colors to be used for the cold hot scale.
     ***********************************************************************************/
    public static Color[] CreateColdHotColors(final int scaleElementCount, final boolean doGreyscale) {
        Color[] result = new Color[scaleElementCount];
        FillColdHotColors(result, doGreyscale);
        return result;
    }
    
    public static void FillColdHotColors(final Color[] result, final boolean doGreyscale) {
        int scaleElementCount = result.length;
        if (doGreyscale) {
            // With 4 elements the step is 63.75 and the greys are 0, 63, 127 and 191; white is not
            // reached because i stops at n-1.
            double colorScale = 255.0f / scaleElementCount;
            for (int i = 0; i < scaleElementCount; i++) {
                int val = (int) (i * colorScale);
                result[i] = new Color(val, val, val, 255);
            }
        } else {
            // The first five entries are fixed darkened colors; a shorter array gets only a prefix
            // of them.
            if (result.length > 0)
                result[0] = Color.BLUE.darker();
            if (result.length > 1)
                result[1] = Color.RED.darker();
            if (result.length > 2)
                result[2] = Color.GREEN.darker();
            if (result.length > 3)
                result[3] = Color.MAGENTA.darker();
            if (result.length > 4)
                result[4] = Color.ORANGE.darker();

            if (result.length > 5) {
                final float SATURATION = 0.89f;
                final float BRIGHTNESS = 0.45f;
                final float COLD = 0.83f;
                final float HOT = -0.05f;

                // The step spreads the hue over the whole length although the sweep starts at
                // index 5; with six elements it is 0.88/6, and index 5 gets a hue of about 0.097.
                float colorScale = (COLD - HOT) / (scaleElementCount);
                for (int i = 5; i < scaleElementCount; i++) {
                    float hue = COLD - colorScale * (i);
                    result[i] = ColorFactory.ColorFromAhsb(hue, SATURATION, BRIGHTNESS).darker().darker();
                }
            }
        }
    }


    public static Color ColorFromAhsb(float h, float s, float b) {
        if (0.0f == s) {
            return (Color.getHSBColor(h, s, b));
        }

        // the color wheel has six sectors.
        h *= 360;
        float fMax, fMid, fMin;
        // Here b acts as lightness: at or below 0.5 the extremes are b(1 ± s), and above it they
        // are b ± s(1 - b).
        if (0.5 < b) {
            fMax = b - (b * s) + s;
            fMin = b + (b * s) - s;
        } else {
            fMax = b + (b * s);
            fMin = b - (b * s);
        }

        // Hues from 300 degrees up are shifted below zero, so sextant 5 measures its fraction back
        // from 360.
        int iSextant = (int) Math.floor(h / 60f);
        if (300.0f <= h) {
            h -= 360;
        }
        h /= 60;
        // Reduces h to its position inside the sextant: [0,1) for even sextants, where fMid rises
        // from fMin, and [-1,0) for odd ones, where it falls back toward fMin; in sextant 1 the
        // term is 2, taking 1.5 to -0.5.
        h -= 2 * (float) Math.floor(((iSextant + 1.0f) % 6.0f) / 2f);
        if (0 == iSextant % 2) {
            fMid = h * (fMax - fMin) + fMin;
        } else {
            fMid = fMin - h * (fMax - fMin);
        }

        // Example: hue 0.0967, s 0.89 and b 0.45 give 34.8 degrees, sextant 0, fraction 0.58, fMax
        // 0.8505, fMin 0.0495 and fMid 0.514, so the color is (216, 131, 12).
        int iMax = (int) (fMax * 255);
        int iMid = (int) (fMid * 255);
        int iMin = (int) (fMin * 255);

        switch (iSextant) {
            case 1:
                return (new Color(iMid, iMax, iMin));
            case 2:
                return (new Color(iMin, iMax, iMid));
            case 3:
                return (new Color(iMin, iMid, iMax));
            case 4:
                return (new Color(iMid, iMin, iMax));
            case 5:
                return (new Color(iMax, iMin, iMid));
            // Sextant 0 and any other value, such as -1 from a negative hue, use this ordering.
            default:
                return (new Color(iMax, iMid, iMin));
        }
    }

    public static Color randomColor() {
        Random rnd = new Random();
        return new Color(rnd.nextFloat(), rnd.nextFloat(), rnd.nextFloat());
    }

    public static void main(String[] args) {
        Color[] c = new Color[6];
        FillColdHotColors(c, false);
        for (Color color : c) {
            // getRGB packs alpha into the top byte, so for these opaque colors substring(2) drops
            // the leading alpha pair.
            System.out.print("\"#" + Integer.toHexString(color.getRGB()).substring(2) + "\", ");
        }
    }

}
