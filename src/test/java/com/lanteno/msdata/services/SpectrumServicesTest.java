/*
 * Checks static helpers with literal inputs: binning and interpolating onto m/z and retention-time
 * grids, averaging spectra and chromatograms, and MS1 chunk arithmetic on the MSTestData fixture
 * grid. No state is shared between assertions.
 */
package com.lanteno.msdata.services;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteno.msdata.image.DataType;
import com.lanteno.msdata.image.MSGrid;
import com.lanteno.msdata.image.MSImageType;
import com.lanteno.msdata.image.MSIndexRect;
import com.lanteno.msdata.image.MSSpectrum;
import com.lanteno.msdata.image.MSTestData;
import com.lanteno.msdata.server.api.ChunkRange;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SpectrumServicesTest {

    @Test
    void interpolatorBinsAndInterpolates() {
        int[] grid = {100, 200, 300};
        // Each point goes to the nearest grid point: 210 lands on 200 and 290 on 300.
        assertArrayEquals(new float[]{1, 2, 3}, Interpolator.binMz(new int[]{100, 210, 290}, new float[]{1, 2, 3}, grid));
        assertArrayEquals(new int[]{1, 2, 3}, Interpolator.binMz(new int[]{100, 210, 290}, new int[]{1, 2, 3}, grid));
        // 190 and 210 both land on 200 and their values add up (2 + 3 = 5). No point falls on 300,
        // so it stays 0.
        assertArrayEquals(new short[]{1, 5, 0}, Interpolator.binMz(new int[]{100, 190, 210}, new short[]{1, 2, 3}, grid));

        // Linear interpolation: 150 lies halfway between 0 and 10, giving 5, and 250 lies halfway
        // between 10 and 20, giving 15.
        assertArrayEquals(new float[]{0, 5, 10, 15, 0},
                Interpolator.interpolateMz(new int[]{100, 200, 300, 400}, new float[]{0, 10, 20, 0}, new int[]{100, 150, 200, 250, 300}));
        // Target 25 is a quarter of the way from row 0 to row 100: 0 + 0.25 * 20 = 5 and 10 + 0.25
        // * 20 = 15. Target 50 is halfway, giving 10 and 20.
        float[][] rt = Interpolator.interpolateRt(new float[][]{{0, 10}, {20, 30}}, new int[]{0, 100}, new int[]{0, 25, 50});
        assertArrayEquals(new float[]{5, 15}, rt[1]);
        assertArrayEquals(new float[]{10, 20}, rt[2]);
    }

    @Test
    void averageSpectrumAndChromatogram() {
        MSSpectrum average = AverageSpectrumCalculator.averageSpectrumFrom(DataType.CENTROID, Arrays.asList(
                new MSSpectrum(new int[]{100, 200, 300}, new float[]{2, 4, 6}, DataType.CENTROID),
                new MSSpectrum(new int[]{100, 200, 300}, new float[]{4, 8, 10}, DataType.CENTROID),
                new MSSpectrum(new int[]{100, 300}, new float[]{6, 2}, DataType.CENTROID)));
        assertArrayEquals(new int[]{100, 200, 300}, average.getMzs());
        // the third spectrum has no point at 200 and adds the mean of its neighbours
        assertEquals(4, average.getIntensities()[0], 1e-5);
        // At 200: (4 + 8 + 4) / 3, where the third spectrum's 4 is the mean of its neighbours 6
        // and 2.
        assertEquals(16f / 3, average.getIntensities()[1], 1e-5);
        // the last point is averaged too: (6 + 10 + 2) / 3
        assertEquals(6, average.getIntensities()[2], 1e-5);
        // An empty input list gives a spectrum with no intensities rather than an error.
        assertEquals(0, AverageSpectrumCalculator.averageSpectrumFrom(DataType.CENTROID, Arrays.asList()).getIntensities().length);

        MSSpectrum chromatogram = AverageSpectrumCalculator.averageChromatogramFrom(Arrays.asList(
                new MSSpectrum(new int[]{0, 10, 20}, new float[]{1, 2, 3}),
                new MSSpectrum(new int[]{0, 20}, new float[]{3, 5})));
        assertArrayEquals(new int[]{0, 10, 20}, chromatogram.getRts());
        // At rt 0 the result is (1 + 3) / 2 = 2. At rt 10 the second chromatogram has no point and
        // uses the mean of 3 and 5, so (2 + 4) / 2 = 3.
        assertArrayEquals(new float[]{2, 3, 3}, chromatogram.getIntensities(), 1e-5f);

        // empty chromatograms neither break nor lower the average
        assertEquals(0, AverageSpectrumCalculator.averageChromatogramFrom(Arrays.asList(
                new MSSpectrum(new int[0], new float[0]))).getIntensities().length);
        // The empty chromatogram is left out of the divisor, so {2, 4} comes back unchanged
        // instead of halved.
        assertArrayEquals(new float[]{2, 4}, AverageSpectrumCalculator.averageChromatogramFrom(Arrays.asList(
                new MSSpectrum(new int[]{0, 10}, new float[]{2, 4}),
                new MSSpectrum(new int[0], new float[0]))).getIntensities(), 1e-5f);
    }

    @Test
    void ms1ChunkRanges() {
        MSGrid grid = MSTestData.grid(MSImageType.FLOAT_IMAGE);
        assertEquals(new ChunkRange(0, 2), MS1DataService.calculateChunkRange(grid.getMetaData(), 2, 9));
        assertEquals(new ChunkRange(1, 1), MS1DataService.calculateChunkRange(grid.getMetaData(), 4, 8));
        // With this fixture, chunk 2 covers indices 8 to 10 in the last two fields.
        assertEquals(new MSIndexRect(0, 5, 8, 10), MS1DataService.getIndexRectForChunk(grid, 2));
        assertEquals(new MSIndexRect(0, 5, 4, 10), MS1DataService.getIndexRectForChunks(grid.getMetaData(), 1, 2, 5, 10));
        // Local coordinates subtract chunk 1's start index 4 from the last two fields: 5 to 7
        // becomes 1 to 3.
        assertEquals(new MSIndexRect(1, 3, 1, 3), MS1DataService.getChunkLocalIndexRect(grid, 1, new MSIndexRect(1, 3, 5, 7)));
        // The range 2 to 9 is first clipped to chunk 1's span of 4 to 8, then shifted to 0 to 4.
        assertEquals(new MSIndexRect(0, 5, 0, 4), MS1DataService.getChunkLocalIndexRect(grid, 1, new MSIndexRect(0, 5, 2, 9)));
        // The range 6 to 9 does not overlap chunk 0, so the call throws instead of returning an
        // empty rectangle.
        assertThrows(IllegalStateException.class, () -> MS1DataService.getChunkLocalIndexRect(grid, 0, new MSIndexRect(0, 5, 6, 9)));
    }
}
