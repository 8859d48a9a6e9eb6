/*
 * Writes a small MS2 function of four scans with MS2DataFile and MSScan, reopens it, and checks
 * lookups by index, scan number, retention time and precursor, as well as the MS1 scan numbers
 * derived from the MS2 ones. Scan i is written with m/z values 100 + i, 500 and 900 and
 * intensities i + 1, 10 and 20, so each read can be traced back to its index. Two more tests cover
 * centroid scans with a zero-intensity peak and profile scans read in centroided form.
 */
package com.lanteno.msdata.image;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MS2DataFileTest {

    @TempDir
    Path tmp;

    /**
     * The four arrays are parallel, with one entry per scan index: retention time, scan number and
     * precursor.
     */
    static final int[] RTS = {10, 20, 30, 40};
    static final int[] SCANS = {3, 6, 7, 9};
    static final int[] PRECURSORS = {5000, 3000, 4000, 2000};

    /** Writes ms2scans.bin with MSScan.writeMs2 and ms2header.bin with writeMS2Header. */
    static File writeMs2(File dir) throws Exception {
        dir.mkdirs();
        MS2DataFile writer = new MS2DataFile(DataType.CENTROID, MSImageType.FLOAT_IMAGE, dir, RTS, SCANS, PRECURSORS,
                new int[]{100, 100, 100, 100}, new int[]{900, 900, 900, 900}, null);
        try (FileChannel out = new FileOutputStream(new File(dir, MS2DataFile.MS2_SCANS_FILE_NAME)).getChannel()) {
            for (int i = 0; i < RTS.length; i++) {
                int[] lengths = new MSScan(DataType.CENTROID, new int[]{100 + i, 500, 900}, new float[]{i + 1, 10, 20}).writeMs2(out);
                // writeMs2 returns two packet counts per scan, and reading a scan needs these
                // counts, so all of them are recorded before writeMS2Header runs.
                writer.setCompressedPacketCounts(i, lengths[0], lengths[1]);
            }
        }
        writer.writeMS2Header();
        return dir;
    }

    @Test
    void scansLookupsAndMs1Scans() throws Exception {
        MS2DataFile file = new MS2DataFile(writeMs2(new File(tmp.toFile(), "MS2_DDA-FTMS")));
        assertEquals(4, file.getScanCount());
        Ms2Scan scan = file.getScanByIndex(2);
        assertEquals(7, scan.getScanNumber());
        assertEquals(30, scan.getRt());
        assertArrayEquals(new int[]{102, 500, 900}, scan.getMzs());
        assertArrayEquals(new float[]{3, 10, 20}, scan.getIntensitiesFloat());
        assertEquals(4000, scan.getParentMass());
        Ms2Scan byNumber = file.getScanByNumber(9);
        assertEquals(40, byNumber.getRt());
        assertArrayEquals(new int[]{103, 500, 900}, byNumber.getMzs());
        // 8 is not among the scan numbers 3, 6, 7 and 9, so the lookup throws.
        assertThrows(Exception.class, () -> file.getScanByNumber(8));

        // Only indexes 1 and 2 have a retention time within 15 to 40 and a precursor within 2500
        // to 4500; index 3 fails on precursor 2000 and index 0 on time 10.
        assertArrayEquals(new int[]{1, 2}, file.getScanIndexes(new MSRect(15, 40, 2500, 4500)));
        assertEquals(5000, file.getPrecursor(0));
        assertEquals(40, file.getRtByIndex(3));
        assertEquals(2, file.getClosestRtIndex(26));
        // 26 is 4 from time 30 and 6 from time 20, which gives index 2; 25 is equally far from
        // both and resolves to the lower index, 1.
        assertEquals(1, file.getClosestRtIndex(25));
        // 3600 is 400 from precursor 4000 at index 2 and 600 from 3000 at index 1.
        assertEquals(2, file.getClosestPrecursorIndex(3600));
        file.close();

        // MS1 scan numbers fill the gaps between the MS2 scans: 1, 2, 4, 5, 8
        MS1DataFile ms1 = new MS1DataFile(MSTestData.writeFunction(tmp.toFile(), MSImageType.FLOAT_IMAGE));
        MS1Scans ms1Scans = new MS1Scans(ms1, file);
        assertArrayEquals(new int[]{1, 2, 4, 5, 8}, ms1Scans.getMs1scans());
        assertEquals(400, ms1Scans.getRtByScanNumber(8));
        // 3 is an MS2 scan number, so it has no MS1 retention time.
        assertThrows(RuntimeException.class, () -> ms1Scans.getRtByScanNumber(3));
    }

    @Test
    void centroidMzsFollowTheirIntensitiesPastAZeroPeak() throws Exception {
        File file = new File(tmp.toFile(), "scan.bin");
        for (MSScan scan : new MSScan[]{new MSScan(DataType.CENTROID, new int[]{101, 102, 103, 104}, new float[]{5, 0, 7, 9}),
                new MSScan(DataType.CENTROID, new int[]{101, 102, 103, 104}, new int[]{5, 0, 7, 9}),
                new MSScan(DataType.CENTROID, new int[]{101, 102, 103, 104}, new short[]{5, 0, 7, 9})}) {
            int[] lengths;
            // FileOutputStream truncates the file on each pass, and the two returned counts tell
            // readMs2 how much to read back.
            try (FileChannel out = new FileOutputStream(file).getChannel()) {
                lengths = scan.writeMs2(out);
            }
            MSScan read = new MSScan(DataType.CENTROID, scan.imageType);
            try (FileChannel in = new FileInputStream(file).getChannel()) {
                read.readMs2(in, lengths[0], lengths[1]);
            }
            // The peak at 102 has intensity 0 and is expected to be dropped, which leaves 101, 103
            // and 104 for all three intensity types.
            assertArrayEquals(new int[]{101, 103, 104}, read.getMzs(), scan.imageType.toString());
        }
    }

    @Test
    void centroidedReadKeepsTheFileDataType() throws Exception {
        File dir = new File(tmp.toFile(), "MS2_profile");
        dir.mkdirs();
        MS2DataFile writer = new MS2DataFile(DataType.PROFILE, MSImageType.FLOAT_IMAGE, dir, RTS, SCANS, PRECURSORS,
                new int[]{100, 100, 100, 100}, new int[]{900, 900, 900, 900}, null);
        try (FileChannel out = new FileOutputStream(new File(dir, MS2DataFile.MS2_SCANS_FILE_NAME)).getChannel()) {
            for (int i = 0; i < RTS.length; i++) {
                int[] lengths = new MSScan(DataType.PROFILE, new int[]{500, 501, 502, 503, 504}, new float[]{0, 5, 10, 5, 0}).writeMs2(out);
                writer.setCompressedPacketCounts(i, lengths[0], lengths[1]);
            }
        }
        writer.writeMS2Header();
        MS2DataFile file = new MS2DataFile(dir);
        // Passing true asks for centroided data, and the five profile points are expected to
        // shrink to fewer m/z values.
        int[] centroidMzs = file.getScanByIndex(3, true).getMzs();
        assertTrue(centroidMzs.length < 5, java.util.Arrays.toString(centroidMzs));
        assertEquals(DataType.PROFILE, file.getDataType());
        // Scan number 9 is index 3, so both lookups must give the same centroided m/z values.
        assertArrayEquals(centroidMzs, file.getScanByNumber(9, true).getMzs());
        file.close();
    }
}
