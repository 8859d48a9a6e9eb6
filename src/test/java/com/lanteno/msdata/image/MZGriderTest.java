/*
 * Checks MZGrider and MzGrid: regular grids, the m/z and spacing pairs gathered for a polynomial
 * fit, and grids built from an m/z array or from fitted parameters. A single synthetic spectrum,
 * whose spacing grows by 1% of m/z, feeds every step after the regular-grid checks.
 */
package com.lanteno.msdata.image;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteno.common.utils.array.FloatArray;

import org.junit.jupiter.api.Test;

class MZGriderTest {

    @Test
    void regularArrayAndPolynomialGrids() throws Exception {
        // A step of 5 from 0 gives 0, 5 and 10; the next step, 15, passes 12, so 12 is appended as
        // the end point.
        assertArrayEquals(new int[]{0, 5, 10, 12}, MZGrider.generateRegularGrid(5, 0, 12));
        assertArrayEquals(new int[]{1000, 1250, 1500}, new MzGrid(250, 1000, 1500).getMzs());

        // a spectrum whose m/z spacing grows by 1% of m/z; one empty point breaks two spacings
        int[] mzs = new int[40];
        float[] intensities = new float[40];
        mzs[0] = 100000;
        for (int i = 0; i < mzs.length; i++) {
            // Integer division truncates each step: 100000 becomes 101000, then 102010, and so on.
            if (i > 0) mzs[i] = mzs[i - 1] + mzs[i - 1] / 100;
            // Point 20 is the only zero-intensity point.
            intensities[i] = i == 20 ? 0 : 10;
        }
        // 40 points have 39 spacings; the two that touch point 20 (19 to 20 and 20 to 21) are
        // dropped, which leaves 37. Entry 18 is therefore spacing 18 to 19, and entry 19 is
        // spacing 21 to 22.
        double[][] xy = MZGrider.getXY4PolynomialFunction(mzs, new FloatArray(intensities), false);
        assertEquals(37, xy[0].length);
        assertEquals(mzs[19] - mzs[18], xy[1][18], 0);
        assertEquals(mzs[22] - mzs[21], xy[1][19], 0);

        MzGrid array = new MzGrid(mzs);
        // A value just above point 20 is expected to map to the next index, 21.
        assertEquals(21, array.getMzIndex(mzs[20] + 1));

        double[] mzDoubles = new double[mzs.length];
        for (int i = 0; i < mzs.length; i++) mzDoubles[i] = mzs[i];
        double[] params = MZGrider.getMzGrid(mzDoubles, new FloatArray(intensities), 0, 0);
        MzGrid polynomial = new MzGrid(params, mzs[0], mzs[39]);
        int[] grid = polynomial.getMzs();
        // truncated steps fall slightly behind, so the end point is appended
        assertEquals(mzs[39], grid[grid.length - 1]);
        // The tolerance grows as 1 + i because truncation errors add up along the grid.
        for (int i = 0; i < mzs.length - 1; i++) assertEquals(mzs[i], grid[i], 1 + i, "point " + i);

        double[] fitted = MZGrider.getMzGridProfileFunc(mzs, new FloatArray(intensities), mzs[0], mzs[39]);
        // The fitted function is expected to map an m/z to the following grid point, here mzs[0]
        // to mzs[1] within 2.
        assertEquals(mzs[1], MZGrider.polinomialFunc4(fitted, mzs[0]), 2);
    }

    @Test
    void peaksOnlyWithClosePeaksRecordsEachSpacingOnce() {
        // peaks at 1, 3, 5 and 7: their three-point windows overlap
        int[] mzs = {1000, 1010, 1020, 1030, 1040, 1050, 1060, 1070, 1080, 1090};
        float[] intensities = {1, 2, 1, 2, 1, 2, 1, 2, 1, 1};
        // Each spacing from 1000 to 1070 is expected once, even though the peaks' windows share
        // points; that gives seven entries of 10.
        double[][] xy = MZGrider.getXY4PolynomialFunction(mzs, new FloatArray(intensities), true);
        assertArrayEquals(new double[]{1000, 1010, 1020, 1030, 1040, 1050, 1060}, xy[0], 0);
        assertArrayEquals(new double[]{10, 10, 10, 10, 10, 10, 10}, xy[1], 0);
    }
}
