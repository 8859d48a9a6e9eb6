/*
 * Manual run that opens one MS1 data directory, loops over its chunks, reads each chunk's
 * intensities according to the image's element type, prints the maximum for int images and writes
 * every chunk as a PNG image.
 */
package com.lanteno.msdata.image;

import java.io.File;

public class MSImageTest {

    public static void main(String[] args) {
        try {
            File funcDir = new File("/Users/analyst/Downloads/RAD425/149000.RAW/FTMS + p NSI Full ms [300.00-2000.00]");

            MS1DataFile dataFile = new MS1DataFile(funcDir);
            MSGrid msGrid = dataFile.getMsGrid();

            // The results of these lookups, and of the getRts and getMzs calls below, are
            // discarded; the calls only run those code paths.
            msGrid.getClosestRtIndex(1000000);
            msGrid.getClosestRtIndex(5000000);

            for (int i = 0; i < dataFile.getChunkCount(); i++) {

                MSImage image = dataFile.getImageForChunk(i);
                MSGrid grid = image.getGrid();
                grid.getRts();
                grid.getMzs();
                if (image instanceof MSImageFloat) {
                    float[][] intensitiesAsObject = (float[][]) image.getIntensitiesAsObject();
                } else if (image instanceof MSImageInt) {
                    int[][] intensities = (int[][]) image.getIntensitiesAsObject();
                    int maxInt = ((MSImageInt) image).getMaxIntensity();
                    System.out.println(maxInt);
                } else if (image instanceof MSImageShort) {
                    short[][] intensitiesAsObject = (short[][]) image.getIntensitiesAsObject();
                }


                // One PNG per chunk index is written into the parent of the input directory.
                File pngFile = new File(funcDir.getParentFile(), "MS2_ChunkG_" + i + ".png");
                image.write2png(pngFile);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
