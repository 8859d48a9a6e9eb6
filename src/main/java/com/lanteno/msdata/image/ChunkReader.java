/*
 * Reads one binary chunk file of packed intensity rows, expands each row to a fixed width of
 * 10000, and can render the resulting matrix as a PNG heat map. The file holds a row count, an
 * ignored int, one packet count per row, and then each row's packed floats, all big-endian because
 * the ByteBuffer default order is used. Because each read advances the same FileChannel, the
 * header must be read before the rows and the rows in order. In the image, each row becomes one
 * column of pixels and its values are plotted bottom to top, coloured by their percentage of the
 * global maximum.
 */
package com.lanteno.msdata.image;

import com.lanteno.common.utils.ColorFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import javax.imageio.ImageIO;

public class ChunkReader {

    public static void main(String[] args) {
        // Reads one fixed chunk file, writes a PNG of it beside the chunk folder, and prints how
        // many rows were read.
        File file = new File("/Users/jdoe/Downloads/clean-148987/FTMS + p NSI Full ms [300.00-2000.00]/filtered_chunks/Chunk_16.bin");
        try {
            float[][] intensities = readAllIntensities(file);
            File pngFile = new File("/Users/jdoe/Downloads/clean-148987/FTMS + p NSI Full ms [300.00-2000.00]/Chunk_16.png");
            write2png(pngFile, intensities);
            System.out.println(intensities.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static float[][] readAllIntensities (File inFile) throws Exception{
        FileChannel inputChannel = new FileInputStream(inFile).getChannel();
        // The first header int sizes both the packet-count array and the result; for example, a
        // value of 3 means three counts are read next, followed by three packed rows.
        int rtCount = readInt(inputChannel);
        // second header value is not used here
        readInt(inputChannel);
        int[] packetCounts = readIntArray(inputChannel, rtCount);
        float [][] intensities = new float[rtCount][];
        for (int i = 0; i < rtCount; i++) {
            try {
                float [] reducedIntensities = readFloatArray(inputChannel, packetCounts[i]);
                // Each row expands to exactly 10000 entries, so every row in the result has the
                // same length; packed data that reaches past index 9999 throws
                // ArrayIndexOutOfBoundsException, which is then printed and rethrown.
                intensities[i] = unpackIntensities(reducedIntensities, 10000);
            } catch (Exception e) {
                System.out.println("Error reading scan " + i + " from file " + inFile.getName() + "\n" + e.getStackTrace());
                throw e;
            }
        }
        inputChannel.close();
        return intensities;    }

    private static float[] unpackIntensities(float[] reducedIntensities, int mzCount) {
        float[] rtIntensities = new float[mzCount];
        int reducedCount = reducedIntensities.length;
        int ind = 0;
        for (int i = 0; i < reducedCount; i++) {
            float intensity = reducedIntensities[i];
            // A negative value -n skips n zero entries, and the cast drops any fraction; for
            // example, packed [5, -3, 7] sets index 0 to 5, moves ind from 1 to 4, then sets index
            // 4 to 7, giving 5,0,0,0,7 followed by zeros.
            if (intensity < 0) {
                // number of zeros (unwrapped to integer)
                ind -= (int)intensity;
            } else {
                rtIntensities[ind] = intensity;
                ind++;
            }
        }

        return rtIntensities;
    }

    public static int readInt(FileChannel fileChannel) throws IOException {
        // Each call reads exactly four bytes at the channel's current position and decodes them
        // big-endian.
        ByteBuffer bb = ByteBuffer.allocateDirect(4);
        fileChannel.read(bb);
        bb.rewind();
        int value = bb.asIntBuffer().get();
        bb = null;
        return value;
    }
    public static float[] readFloatArray(FileChannel fileChannel, int packetCount) throws IOException {
        // Shifting left by 2 multiplies by 4, the byte size of a float, so 250 floats need 1000
        // bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 2);
        fileChannel.read(bb);
        bb.rewind();
        float[] floatArray = new float[packetCount];
        bb.asFloatBuffer().get(floatArray);
        bb = null;
        return floatArray;
    }

    public static int[] readIntArray(FileChannel fileChannel, int packetCount) throws IOException {
        ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 2);
        fileChannel.read(bb);
        bb.rewind();
        int[] intArray = new int[packetCount];
        bb.asIntBuffer().get(intArray);
        bb = null;
        return intArray;
    }

    public static void write2png(File fileName, float[][] intensities) {
        try {
            BufferedImage image = createMatrixImage(intensities);
            ImageIO.write(image, "png", fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static BufferedImage createMatrixImage(float[][] intensities) {
        int rowCount = intensities.length;
        int colCount = intensities[0].length;
        // Width is the row count and height is the length of the first row, so all rows must be at
        // least that long; rows from readAllIntensities are always 10000 long.
        BufferedImage image = new BufferedImage(rowCount, colCount, BufferedImage.TYPE_INT_ARGB);
        Dimension imageSize = new Dimension(image.getWidth(), image.getHeight());
        Graphics g = image.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, imageSize.width, imageSize.height);
        ColorFactory clorFactory = new ColorFactory(0f);
        float maxIntensity = getMaxIntensity(intensities);
        WritableRaster raster = image.getRaster();
        // One RGBA buffer is reused for every pixel; it is passed to getColor before each setPixel
        // call.
        int[] colors = new int[]{0,0,0,255};

        float relativeAbundance;
        for (int i=0; i<rowCount; i++ ) {
            float[] row = intensities[i];
            for (int j=0; j<row.length; j++){
                float intensity = row[j];
                // Only positive cells are drawn and the rest stay white; since a positive cell
                // implies a positive maximum, the division below never divides by zero.
                if (intensity > 0){
                    int mzInd = j;
                    // Scales to a percentage of the global maximum; for example, 50 with a maximum
                    // of 200 gives 25.
                    relativeAbundance = intensity / maxIntensity * 100;
                    clorFactory.getColor(relativeAbundance, colors);
                    // Flips vertically so column index 0 lands on the bottom pixel row.
                    raster.setPixel(i, imageSize.height-mzInd-1, colors);
                }
            }
        }
        return image;
    }

    public static float getMaxIntensity(float[][] intensities) {
        // Starting at 0 means a matrix with no positive values returns 0.
        float maxIntensity = 0;
        for (int i=0; i < intensities.length; i++) {
            for (int j=0; j < intensities[i].length; j++){
                float intensity = intensities[i][j];
                if (intensity > maxIntensity) {
                    maxIntensity = intensity;
                }
            }
        }
        return maxIntensity;
    }

}
