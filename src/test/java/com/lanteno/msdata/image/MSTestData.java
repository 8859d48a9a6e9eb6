/*
 * Builds a fixed 5 x 10 MS1 test image in float, int or short form over the RTS and MZS axes, and
 * writes it to disk for other tests. grid() makes the MSGrid from copies of the axis arrays.
 * image() fills every cell from value() and wraps the cells in the MSImage subclass that matches
 * the type. writeFunction() writes that image into dir/raw as the folder "func" and returns that
 * folder. The chunk size is 4 unless a caller gives another.
 */
package com.lanteno.msdata.image;

import java.io.File;
import java.io.IOException;

/**
 * Writes a small MS1 function folder through MSImage*.writeImage: 5 scans (rt 0..400 step 100),
 * 10 m/z points (1000..1900 step 100) in chunks of 4 unless told, intensity (rt index + 1) * (mz index + 1).
 */
public class MSTestData {

    /**
     * Retention-time axis, indexed 0..4 by value() and image().
     */
    public static final int[] RTS = {0, 100, 200, 300, 400};
    /**
     * m/z axis; with the default chunk size of 4 it splits into chunks of 4, 4 and 2 points.
     */
    public static final int[] MZS = {1000, 1100, 1200, 1300, 1400, 1500, 1600, 1700, 1800, 1900};

    public static MSGrid grid(MSImageType type) {
        return grid(type, 4);
    }

    public static MSGrid grid(MSImageType type, int chunkSize) {
        // The clones mean that changing a grid's axis arrays leaves the constants shared by every
        // test untouched.
        return new MSGrid(RTS.clone(), MZS.clone(), chunkSize, type, TransformationType.NO_TRANSFORMATION,
                CompressionType.SNAPPY, DataType.PROFILE, false);
    }

    public static float value(int rt, int mz) {
        // Takes indexes, not axis values: value(2, 4) = 3 * 5 = 15, and the largest cell, value(4,
        // 9), is 50.
        return (rt + 1) * (mz + 1);
    }

    public static MSImage image(MSImageType type) {
        return image(type, 4);
    }

    public static MSImage image(MSImageType type, int chunkSize) {
        MSGrid grid = grid(type, chunkSize);
        // Any type other than FLOAT_IMAGE and INT_IMAGE falls through to the short branch below.
        if (type == MSImageType.FLOAT_IMAGE) {
            float[][] v = new float[RTS.length][MZS.length];
            for (int i = 0; i < RTS.length; i++) for (int j = 0; j < MZS.length; j++) v[i][j] = value(i, j);
            return new MSImageFloat(grid, v);
        } else if (type == MSImageType.INT_IMAGE) {
            int[][] v = new int[RTS.length][MZS.length];
            for (int i = 0; i < RTS.length; i++) for (int j = 0; j < MZS.length; j++) v[i][j] = (int) value(i, j);
            return new MSImageInt(grid, v);
        }
        short[][] v = new short[RTS.length][MZS.length];
        // The short cast is exact because no cell exceeds 50.
        for (int i = 0; i < RTS.length; i++) for (int j = 0; j < MZS.length; j++) v[i][j] = (short) value(i, j);
        return new MSImageShort(grid, v);
    }

    /** Writes the folder dir/raw/func and returns it. */
    public static File writeFunction(File dir, MSImageType type) throws IOException {
        return writeFunction(dir, type, 4);
    }

    public static File writeFunction(File dir, MSImageType type, int chunkSize) throws IOException {
        File raw = new File(dir, "raw");
        // writeImage is given the parent folder and the name, so the folder it writes is raw/func,
        // which is what gets returned.
        image(type, chunkSize).writeImage(raw, "func");
        return new File(raw, "func");
    }
}
