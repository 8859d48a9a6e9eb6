/*
 * Reads a function directory written by MSTestData, once for each image type, and checks chunk
 * images, cut and scaled images, cache movement, chromatograms and spectra. The TIC and BPI
 * chromatograms and spectra are also written to their own files on first use and read back on
 * later calls. The fixture has five scans and ten m/z values starting at 1000. By default the m/z
 * values are split into chunks of four, while the third test asks for chunks of five.
 * MSTestData.value gives the expected intensity for a scan index and an m/z index.
 */
package com.lanteno.msdata.image;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.junit.jupiter.api.io.TempDir;

import com.lanteno.common.io.FileChannelHelper;

class MS1DataFileTest {

    @TempDir
    Path tmp;

    @ParameterizedTest
    @EnumSource(MSImageType.class)
    void imagesChromatogramsAndSpectra(MSImageType type) throws Exception {
        File funcDir = MSTestData.writeFunction(tmp.toFile(), type);
        MS1DataFile file = new MS1DataFile(funcDir);
        // Ten m/z values in chunks of four give three chunks, the last holding only two.
        assertEquals(3, file.getChunkCount());

        // Chunk 1 covers m/z indices 4 to 7, so its column 0 is 1400, and its cell (2, 0) holds
        // the value for scan 2, m/z 4.
        MSImage chunk = file.getImageForChunk(1);
        assertEquals(4, chunk.getMzCount());
        assertEquals(1400, chunk.getMzs()[0]);
        assertEquals(MSTestData.value(2, 4), chunk.getIntensityAsNumber(2, 0).floatValue());

        // rt 100..300, m/z 1300..1600 spans chunks 0 and 1
        MSImage image = file.getMSImage(new MSRect(100, 300, 1300, 1600));
        // Rows for rt 100, 200 and 300 and columns for 1300 to 1600 are joined across the chunk
        // boundary, so cell (0, 0) is scan 1, m/z 3, and cell (2, 3) is scan 3, m/z 6.
        assertEquals(3, image.getRtCount());
        assertEquals(4, image.getMzCount());
        assertEquals(MSTestData.value(1, 3), image.getIntensityAsNumber(0, 0).floatValue());
        assertEquals(MSTestData.value(3, 6), image.getIntensityAsNumber(2, 3).floatValue());

        // Scans 0 to 3 and m/z indices 0 to 3 are binned two by two; each expected cell is the
        // value at the last scan and m/z of its bin, (1, 1) and (3, 3).
        MSImage scaled = file.getScaledImage(new MSIndexRect(0, 4, 0, 4), 2, 2);
        assertEquals(MSTestData.value(1, 1), scaled.getIntensityAsNumber(0, 0).floatValue());
        assertEquals(MSTestData.value(3, 3), scaled.getIntensityAsNumber(1, 1).floatValue());
        // one grid entry per bin, the last one keeping the end of the range
        assertEquals(2, scaled.getRtCount());
        assertEquals(2, scaled.getMzCount());
        assertArrayEquals(new int[]{0, 300}, scaled.getRts());

        // Cache movement is checked only for float images.
        if (type == MSImageType.FLOAT_IMAGE) {
            // After caching chunks 0 and 1, one move up should expose m/z indices 4 to 9; a second
            // move fails because no chunk lies above.
            file.getCacheChunks(0, 2);
            assertTrue(file.moveCacheUp());
            assertArrayEquals(Arrays.copyOfRange(MSTestData.MZS, 4, 10), file.getCachedImage().getMzs());
            assertFalse(file.moveCacheUp());
        }

        // rt bounds of -1 select every scan, giving one average per scan over the first four m/z
        // columns.
        MSSpectrum avg = file.getAvgChromatogram(new MSIndexRect(-1, -1, 0, 4));
        assertArrayEquals(new float[]{2.5f, 5f, 7.5f, 10f, 12.5f}, avg.getIntensities(), 1e-4f);

        File ticFile = new File(funcDir, MS1DataFile.TIC_CHROMATOGRAM_FILE_NAME);
        // The first call computes the TIC and writes it to its file; the repeat call must return
        // the same intensities.
        MSSpectrum tic = file.getTicChromatogram();
        assertArrayEquals(new float[]{55, 110, 165, 220, 275}, tic.getIntensities(), 1e-4f);
        assertTrue(ticFile.exists());
        assertArrayEquals(tic.getIntensities(), file.getTicChromatogram().getIntensities());
        // a range running to the last scan keeps it when read from the file
        assertArrayEquals(new float[]{110, 165, 220, 275}, file.getTicChromatogram(new MSRect(100, 400, -1, -1)).getIntensities(), 1e-4f);
        // The BPI keeps each scan's highest intensity and is saved under its own file name, like
        // the TIC.
        assertArrayEquals(new float[]{10, 20, 30, 40, 50}, file.getBpiChromatogram().getIntensities(), 1e-4f);
        assertTrue(new File(funcDir, MS1DataFile.BPI_CHROMATOGRAM_FILE_NAME).exists());

        // These spectra run across scans for each m/z: at m/z index 9 the sum over the five scans
        // is expected to be 150 and the maximum 50, and each is saved and reread.
        MSSpectrum ticSpectrum = file.getTicSpectrum();
        assertEquals(15 * 10, ticSpectrum.getIntensities()[9], 1e-4f);
        assertTrue(new File(funcDir, MS1DataFile.TIC_SPECTRUM_FILE_NAME).exists());
        assertArrayEquals(ticSpectrum.getIntensities(), file.getTicSpectrum().getIntensities());
        MSSpectrum bpiSpectrum = file.getBpiSpectrum();
        assertEquals(5 * 10, bpiSpectrum.getIntensities()[9], 1e-4f);
        assertTrue(new File(funcDir, MS1DataFile.BPI_SPECTRUM_FILE_NAME).exists());

        // rt 150 lies between the scans at 100 and 200, so the result is interpolated; integer and
        // short images get a tolerance of 0.5 for rounding.
        MSSpectrum interpolated = file.getInerpolatedSpectrum(150, 1000, 1900);
        assertEquals(2.5f * 9, interpolated.getIntensities()[8], type == MSImageType.FLOAT_IMAGE ? 1e-4f : 0.5f);
        // an rt on a scan gives that scan's row
        assertEquals(MSTestData.value(2, 8), file.getInerpolatedSpectrum(200, 1000, 1900).getIntensities()[8], 1e-4f);

        // rt 190 is nearest the scan at 200, so that scan's row is returned, starting at m/z 1000.
        MSSpectrum closest = file.getClosestSpectrum(190, 0, 10);
        assertEquals(1000, closest.getMzs()[0]);
        assertEquals(MSTestData.value(2, 9), closest.getIntensities()[9], 1e-4f);
    }

    @ParameterizedTest
    @EnumSource(MSImageType.class)
    void saveChunksToNewDirReadsUncompressedChunks(MSImageType type) throws Exception {
        // saveChunksToNewDir takes raw chunk files in the layout below and writes a directory that
        // a new MS1DataFile can open.
        MS1DataFile file = new MS1DataFile(MSTestData.writeFunction(tmp.toFile(), type));
        File[] chunks = new File[3];
        for (int c = 0; c < 3; c++) {
            chunks[c] = new File(tmp.toFile(), "Chunk_" + c + ".bin");
            // the ChunkReader layout: scan count, a second int, packet count per scan, then per
            // scan the packed values -1 (one zero slot) and c + 7
            try (FileChannel out = new FileOutputStream(chunks[c]).getChannel()) {
                // Five scans, then a second int of 4, then a packet count of two for each scan.
                FileChannelHelper.writeInt(out, 5);
                FileChannelHelper.writeInt(out, 4);
                FileChannelHelper.writeIntArray(out, new int[]{2, 2, 2, 2, 2});
                for (int i = 0; i < 5; i++) {
                    // The packed values are written as the image's own element type.
                    if (type == MSImageType.FLOAT_IMAGE) FileChannelHelper.writeFloatArray(out, new float[]{-1, c + 7});
                    else if (type == MSImageType.INT_IMAGE) FileChannelHelper.writeIntArray(out, new int[]{-1, c + 7});
                    else FileChannelHelper.writeShortArray(out, new short[]{-1, (short) (c + 7)});
                }
            }
        }
        File newDir = new File(tmp.toFile(), "saved");
        newDir.mkdirs();
        file.saveChunksToNewDir(newDir, chunks);
        MS1DataFile saved = new MS1DataFile(newDir);
        for (int c = 0; c < 3; c++) {
            MSImage chunk = saved.getImageForChunk(c);
            // Following the packing, -1 gives a zero at m/z 0 and c + 7 lands at m/z 1; scan 4 is
            // the last scan of each chunk.
            assertEquals(0f, chunk.getIntensityAsNumber(4, 0).floatValue());
            assertEquals(c + 7f, chunk.getIntensityAsNumber(4, 1).floatValue());
        }
    }

    @ParameterizedTest
    @EnumSource(MSImageType.class)
    void lastChunkFullWhenMzCountIsAMultipleOfChunkSize(MSImageType type) throws Exception {
        // With chunks of five, the ten m/z values fill exactly two chunks, and the second chunk
        // and the chromatograms must still include m/z index 9.
        MS1DataFile file = new MS1DataFile(MSTestData.writeFunction(tmp.toFile(), type, 5));
        assertEquals(2, file.getChunkCount());
        assertEquals(MSTestData.value(2, 9), file.getImageForChunk(1).getIntensityAsNumber(2, 4).floatValue());
        assertArrayEquals(new float[]{55, 110, 165, 220, 275}, file.getTicChromatogram().getIntensities(), 1e-4f);
        assertArrayEquals(new float[]{10, 20, 30, 40, 50}, file.getBpiChromatogram().getIntensities(), 1e-4f);
    }

    @ParameterizedTest
    @EnumSource(MSImageType.class)
    void fullRangeAverageDoesNotReplaceTheTicChromatogram(MSImageType type) throws Exception {
        MS1DataFile file = new MS1DataFile(MSTestData.writeFunction(tmp.toFile(), type));
        // The full-range average runs first; the TIC asserted next must still hold sums, not
        // averages, and a second average call must match the first.
        MSSpectrum avg = file.getAvgChromatogram();
        assertArrayEquals(new float[]{55, 110, 165, 220, 275}, file.getTicChromatogram().getIntensities(), 1e-4f);
        assertArrayEquals(avg.getIntensities(), file.getAvgChromatogram().getIntensities(), 1e-4f);
    }
}
