package com.lanteno.msdata.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteno.computations.api.SimpleMath;
import com.lanteno.msdata.image.MSSpectrum;
import org.junit.jupiter.api.Test;

class CentroidUtilsTest {

    // two Gaussian profile peaks (sigma 0.01) at m/z 500.0123 and 501.0150, heights 1 and 0.5,
    // sampled every 0.003 m/z from 499.5; m/z in the fixed-point units of the scans (x 100000)
    private static final int N = 1000;
    private static final double[] MZS = new double[N];
    private static final float[] PROFILE = new float[N];
    static {
        for (int i = 0; i < N; i++) {
            // 300 fixed-point units is 0.003 m/z, so the 1000 samples cover 499.5 to 502.497.
            MZS[i] = 49950000 + 300 * i;
            double mz = MZS[i] / 1e5;
            PROFILE[i] = (float) (Math.exp(-Math.pow((mz - 500.0123) / 0.01, 2) / 2)
                    + 0.5 * Math.exp(-Math.pow((mz - 501.0150) / 0.01, 2) / 2));
        }
    }

    @Test
    void profilePeaksBecomeCentroids() {
        for (boolean filter : new boolean[]{false, true}) {   // true: FFT low and high pass first
            MSSpectrum centroids = CentroidUtils.getCentroidData(MZS, PROFILE.clone(), filter);
            int[] mzs = centroids.getMzs();
            float[] intensities = centroids.getIntensities();
            assertEquals(2, mzs.length);
            assertEquals(50001230, mzs[0], 300);   // within one sampling step
            assertEquals(50101500, mzs[1], 300);
            // Heights 1 and 0.5 with equal widths give an intensity ratio of 2.
            assertEquals(2.0, intensities[0] / intensities[1], 0.1);
        }
        // (500.0123 - 499.5) / 0.003 ≈ 170.8 rounds to sample 171, and (501.0150 - 499.5) / 0.003
        // = 505.
        assertArrayEquals(new int[]{171, 505}, SimplePeakFinder.findPeaks(PROFILE));
        // weights 1,2,1 at 1,2,3: mean 2, standard deviation sqrt(0.5), width 4 sd
        MSCentroid centroid = new MSCentroid(new double[]{1, 2, 3}, new float[]{1, 2, 1});
        assertEquals(2.0, centroid.center(), 1e-9);
        assertEquals(4 * Math.sqrt(0.5), centroid.width(), 1e-6);
        // The double[] overload gives the same weighted mean.
        assertEquals(2.0, CentroidUtils.calculateCentroid(new double[]{1, 2, 3}, new double[]{1, 2, 1}).center, 1e-9);
    }

    @Test
    void fourierTransformOfEightPoints() {
        // DFT sum x_k exp(+2 pi i jk/8) of {1,2,3,4,0,0,0,0}: F0 = 10, F4 = -2, F1 = -0.4142 + 7.2426i, F2 = -2 - 2i
        float[] data = {1, 2, 3, 4, 0, 0, 0, 0};
        FourierTransformation.realft(data, 8, 1);
        // Packed layout: slots 0 and 1 hold the real F0 and F4, followed by the real and imaginary
        // parts of F1 and F2.
        assertArrayEquals(new float[]{10, -2, -0.41421f, 7.24264f, -2, -2}, java.util.Arrays.copyOf(data, 6), 1e-4f);
        // Sign -1 runs the inverse, and the round trip restores the input within 1e-5.
        FourierTransformation.realft(data, 8, -1);
        assertArrayEquals(new float[]{1, 2, 3, 4, 0, 0, 0, 0}, data, 1e-5f);
        // the Gaussian low pass of a smoothing threshold in (0, 0.5) keeps a slow signal
        float[] smooth = CentroidUtils.smoothScan(PROFILE.clone(), 2, 0.3f, 0f, 0f);
        // After smoothing, the maximum stays at sample 171, the larger peak.
        assertEquals(171, SimpleMath.max(smooth));
    }
}
